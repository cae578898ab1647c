package com.asai.helpers;

/** Account types of an LO posting. */
public class ContractAccountTypes {
	public final String AccountTypes_CheckingAccount = "CheckingAccount";
}
