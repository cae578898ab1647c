package com.velrivel.util;

/** Stand-in for the terminal's SHORT holder. */
public class SHORT {
	private final short value;

	public SHORT(short value) {
		this.value = value;
	}

	public short get() {
		return value;
	}
}
