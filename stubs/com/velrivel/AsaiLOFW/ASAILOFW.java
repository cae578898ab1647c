package com.velrivel.AsaiLOFW;

import com.google.gson.JsonObject;
import com.velrivel.CCDataDictionaryFW.CCDataDictionaryFW;
import com.velrivel.util.PCHAR;
import com.velrivel.util.ULONG;

import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

/**
 * Stand-in for the LO framework and its back-office server. Parameters come from system
 * properties: lo.kiosk.NAME, lo.boserver.NAME and lo.cashadvance.NAME; the answer goes to the
 * framework's data item, and a parameter that is not set is left out of "Result". A posting is
 * printed and appended as one line to the file that lo.postings names.
 */
public class ASAILOFW {
	private final CCDataDictionaryFW dataDictionary = new CCDataDictionaryFW();

	public short GetKioskParameters(String name) {
		return Answer("ASAILOFW_KIOSKPARAMETERS", name, System.getProperty("lo.kiosk." + name));
	}

	public short GetBOServerParameters(String name) {
		return Answer("ASAILOFW_BOSERVERPARAMETERS", "ParameterValue", System.getProperty("lo.boserver." + name));
	}

	public short GetCashAdvanceServerInfo(String name) {
		return Answer("ASAILOFW_CASHADVANCESERVERINFO", name, System.getProperty("lo.cashadvance." + name));
	}

	/** Records the posting that the step put in ASAILOFW_POSTDATA; the argument is not read. */
	public short PostTransaction(String unused) {
		PCHAR posting = new PCHAR(9000);
		dataDictionary.GetDataItem(new PCHAR("ASAILOFW_POSTDATA"), posting, new ULONG(0));
		System.out.println("LO POSTING " + posting.getString());
		String file = System.getProperty("lo.postings");
		if (file != null && !file.isEmpty()) {
			try (Writer out = new FileWriter(file, true)) {
				out.write(posting.getString() + System.lineSeparator());
			}
			catch (IOException e) {
				System.out.println("LO POSTING not recorded: " + e.getMessage());
				return 1;
			}
		}
		return 0;
	}

	private short Answer(String item, String key, String value) {
		JsonObject result = new JsonObject();
		if (value != null) {
			result.addProperty(key, value);
		}
		JsonObject answer = new JsonObject();
		answer.add("Result", result);
		return dataDictionary.SetDataItem(item, answer.toString());
	}
}
