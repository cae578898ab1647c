package com.velrivel.util;

/** Stand-in for the terminal's USHORT holder. */
public class USHORT {
	private final int value;

	public USHORT(int value) {
		this.value = value;
	}

	public int get() {
		return value;
	}
}
