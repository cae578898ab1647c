package com.asai.helpers;

/** Status of an operation posted to LO. */
public class ContractStatus {
	public final String Status_Completed = "Completed";
	public final String Status_Denied = "Denied";
}
