package com.velrivel.util;

/** Stand-in for the terminal's ULONG holder. */
public class ULONG {
	private final long value;

	public ULONG(long value) {
		this.value = value;
	}

	public long get() {
		return value;
	}
}
