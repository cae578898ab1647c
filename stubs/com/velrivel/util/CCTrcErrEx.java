package com.velrivel.util;

import java.util.Arrays;

/** Stand-in for the terminal's trace: each entry and exit is written to standard error. */
public class CCTrcErrEx {
	public void traceEntry(int level, String message, Object... args) {
		System.err.println("TRC " + level + " " + message + (args.length > 0 ? " " + Arrays.toString(args) : ""));
	}

	public void traceExit(int level, String message) {
		System.err.println("TRC " + level + " " + message);
	}
}
