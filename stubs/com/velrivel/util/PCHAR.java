package com.velrivel.util;

/**
 * Stand-in for the terminal's PCHAR: a text buffer that a framework fills.
 */
public class PCHAR {
	private String text;

	public PCHAR(int size) {
		this.text = "";
	}

	public PCHAR(String text) {
		this.text = text;
	}

	public String getString() {
		return text;
	}

	public void setString(String text) {
		this.text = text;
	}

	@Override
	public String toString() {
		return text;
	}
}
