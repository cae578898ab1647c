package com.velrivel.CCDataDictionaryFW;

import com.velrivel.util.PCHAR;
import com.velrivel.util.ULONG;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the terminal's data dictionary: items shared by every instance, each value under a
 * name and an index.
 */
public class CCDataDictionaryFW {
	private static final Map<String, String> items = new ConcurrentHashMap<>();

	/** Writes index 0 of the item. */
	public short SetDataItem(String name, String value) {
		return SetDataItem(name, value, 0);
	}

	public short SetDataItem(String name, String value, long index) {
		items.put(name + "#" + index, value);
		return 0;
	}

	/** Fills buffer with the value, or with "" where the item is not set; returns 1 then. */
	public short GetDataItem(PCHAR name, PCHAR buffer, ULONG index) {
		String value = items.get(name.getString() + "#" + index.get());
		buffer.setString(value == null ? "" : value);
		return (short) (value == null ? 1 : 0);
	}
}
