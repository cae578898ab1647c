package com.velrivel.CCJournalFW;

import com.velrivel.CCDataDictionaryFW.CCDataDictionaryFW;
import com.velrivel.util.PCHAR;
import com.velrivel.util.ULONG;

/**
 * Stand-in for the terminal's journal: a message id and the text that the step hands in the
 * ASAICASHADV_JOURNAL item, one line on standard output.
 */
public class CCJournalFW {
	private final CCDataDictionaryFW dataDictionary = new CCDataDictionaryFW();

	public void Write(int messageId) {
		PCHAR text = new PCHAR(5000);
		dataDictionary.GetDataItem(new PCHAR("ASAICASHADV_JOURNAL"), text, new ULONG(0));
		System.out.println("JOURNAL " + messageId + " " + text.getString());
	}
}
