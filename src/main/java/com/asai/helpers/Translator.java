package com.asai.helpers;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

/** JSON conversion of the helper objects with Gson. */
public class Translator {
	private static final Gson gson = new Gson();

	public static String SerializeJSON(Object value) {
		return gson.toJson(value);
	}

	/** Gives null for empty or unreadable text. */
	public static Object DeserializeJSON(String json, Class<?> type) {
		try {
			return gson.fromJson(json, type);
		}
		catch (JsonParseException e) {
			return null;
		}
	}
}
