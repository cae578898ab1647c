package com.asai.helpers;

import java.util.List;

/**
 * A cash-advance ATM transaction, kept as JSON in ASAICASHADV_TRANSACTION between the step's
 * commands.
 */
public class CATransaction {
	public enum TransactionType {
		ATMBalance(0), ATMWithdrawal(1), ATMTransference(2), Debit(3), Reversal(4);

		private final int value;

		TransactionType(int value) {
			this.value = value;
		}

		public int GetValue() {
			return value;
		}
	}

	/** Notes of one denomination that the dispenser paid out. */
	public static class Dispensing {
		public int denomination;
		public int numberOfNotes;
	}

	public int TrnType;
	public float Total;
	public float Fee;
	public String PAN;
	public String LocalSeqNumber;
	public int ErrorCode;
	public String ErrorDescription;
	public String HostSeqNumber;
	public List<Dispensing> bills;

	/** Sum of denomination times notes over bills; 0 when there are none. */
	public float TotalDispensed() {
		float total = 0;
		if (bills != null) {
			for (Dispensing bill : bills) {
				total += bill.denomination * bill.numberOfNotes;
			}
		}
		return total;
	}

	public String ToJSON() {
		return Translator.SerializeJSON(this);
	}
}
