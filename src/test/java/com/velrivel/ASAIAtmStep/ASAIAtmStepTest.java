package com.velrivel.ASAIAtmStep;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.asai.helpers.CATransaction;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.velrivel.CCDataDictionaryFW.CCDataDictionaryFW;
import com.velrivel.postingapi.PostingApiServer;
import com.velrivel.util.CCTrcErrEx;
import com.velrivel.util.PCHAR;
import com.velrivel.util.ULONG;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Drives the step as the step loader does: settings for the stand-ins, data items in the data
 * dictionary, then process(command). Every step is created with the right posting credentials
 * unless a test says otherwise.
 */
class ASAIAtmStepTest {
	/**
	 * Receipt lines live under this item at indexes 0 to 20.
	 */
	private static final String PRINTER = "CCHPFW_PROP_PRINTER_VARIABLE";
	private static final CCDataDictionaryFW dd = new CCDataDictionaryFW();
	private static PostingApiServer api;
	private ASAIAtmStep step;

	@BeforeAll
	static void startApi() throws Exception {
		// Port 0 lets the system choose a free port, which getPort then reports.
		api = new PostingApiServer(0, "atmuser", "atmpass", null);
		System.setProperty("lo.kiosk.ATMPostingURL", "http://127.0.0.1:" + api.getPort() + "/api/transactions");
		System.setProperty("lo.kiosk.ATMPostingUser", "atmuser");
		System.setProperty("lo.cashadvance.DebitCashAdvanceTerminalID", "CA000001");
	}

	@AfterAll
	static void stopApi() {
		api.stop();
	}

	/** The example's approved withdrawal of 170.00 and a dispenser that can pay it. */
	@BeforeEach
	void withdrawal() {
		// The step reads these settings when it is created, so they are set before newStep.
		System.setProperty("lo.boserver.ATMFunction", "TRUE");
		System.setProperty("lo.kiosk.ATMPostingPwd", "atmpass");
		// Fields are device, safe door, transport way and cash units, in that order.
		System.setProperty("cdm.status", "0,3,0,0");
		// Type, status, note value in hundredths and notes left: 10000 is a 100 note and 2000 is a
		// 20 note.
		System.setProperty("cdm.cassette.0", "3,0,10000,200");
		System.setProperty("cdm.cassette.1", "3,0,2000,300");
		// Clears what earlier tests left in the shared dictionary.
		for (String name : new String[] { "ASAICASHADV_TRANSACTION", "ASAILOFW_POSTDATA", "EMVDEBITCREDITFW_PROP_TAG_57" }) {
			dd.SetDataItem(name, "");
		}
		dd.SetDataItem("CCTAFW_PROP_FUNCTION_SELECTION_CODE", "GA");
		// Read in hundredths, as 170.00.
		dd.SetDataItem("CCTAFW_PROP_TRANSACTION_AMOUNT", "17000");
		dd.SetDataItem("CCTAFW_PROP_FEE_AMOUNT", "1.00");
		// The PAN comes before the '=' and is masked to XXXXXXX plus its last four digits.
		dd.SetDataItem("CCTAFW_PROP_TRACK_2_DATA", "4761739001010119=22122011143804400000");
		// Becomes the AuthNumber. When it is empty, the step posts nothing.
		dd.SetDataItem("CCHPFW_PROP_TA_SEQ_NUMBER", "4521");
		dd.SetDataItem("CCTAFW_PROP_AUTHORIZATION_STATUS", "N");
		dd.SetDataItem("CCTAFW_PROP_TRANSACTION_STATUS", "N");
		for (int i = 0; i <= 20; i++) {
			dd.SetDataItem(PRINTER, "", i);
		}
		// The step reads the terminal, date and time, result, account, fee and balance from these
		// fixed receipt lines.
		dd.SetDataItem(PRINTER, "R 12/17/26 14:32 ATM00042", 6);
		dd.SetDataItem(PRINTER, "WITHDRAWAL APPROVED", 10);
		dd.SetDataItem(PRINTER, "FROM CHECKING", 12);
		dd.SetDataItem(PRINTER, "FEE $ 2.50", 13);
		dd.SetDataItem(PRINTER, "AVAIL $ 1,234.56", 15);
		step = newStep();
	}

	private static ASAIAtmStep newStep() {
		CCTrcErrEx trc = new CCTrcErrEx();
		// The step framework has the single method getTrc, so a lambda can supply it.
		return new ASAIAtmStep(() -> trc);
	}

	private static String item(String name) {
		PCHAR buffer = new PCHAR(9000);
		dd.GetDataItem(new PCHAR(name), buffer, new ULONG(0));
		return buffer.getString();
	}

	private CATransaction initialize(int expectedRc) {
		assertEquals(expectedRc, step.process("INITIALIZEATMTRANSACTIONCOMMAND"));
		// The step keeps the transaction as JSON in this item between commands.
		return new Gson().fromJson(item("ASAICASHADV_TRANSACTION"), CATransaction.class);
	}

	/** Runs the post command and gives the LO posting; waits for the body that the REST thread sends. */
	private JsonObject post(String command) throws InterruptedException {
		// Bodies pile up across tests, so the count is taken before the call.
		int before = api.getBodies().size();
		assertEquals(0, step.process(command));
		// process returns before the REST thread has sent its body.
		awaitBody(before + 1);
		return JsonParser.parseString(item("ASAILOFW_POSTDATA")).getAsJsonObject();
	}

	private static JsonObject awaitBody(int count) throws InterruptedException {
		// Waits at most 100 times 100 ms, about 10 seconds.
		for (int i = 0; i < 100 && api.getBodies().size() < count; i++) {
			Thread.sleep(100);
		}
		// An exact count, so an extra or a missing send fails the test.
		assertEquals(count, api.getBodies().size(), "bodies the posting API received");
		return JsonParser.parseString(api.getBodies().get(count - 1)).getAsJsonObject();
	}

	private static String status(JsonObject posting) {
		return posting.getAsJsonObject("Operation").get("Status").getAsString();
	}

	@Test
	void atmIsEnabledFollowsTheBackOfficeFlagReadAtLoad() {
		assertEquals(0, step.process("ATMISENABLED"));
		System.setProperty("lo.boserver.ATMFunction", "FALSE");
		// The flag was read at creation, so the running step still says 0. Only a new step returns
		// 1.
		assertEquals(0, step.process("ATMISENABLED"));
		assertEquals(1, newStep().process("ATMISENABLED"));
	}

	@Test
	void initializeStoresTheWithdrawal() {
		CATransaction transaction = initialize(0);
		assertEquals(CATransaction.TransactionType.ATMWithdrawal.GetValue(), transaction.TrnType);
		assertEquals(170.0f, transaction.Total);
		assertEquals(1.0f, transaction.Fee);
		assertEquals("XXXXXXX0119", transaction.PAN);
		assertTrue(transaction.LocalSeqNumber.matches("\\d{16}"));
	}

	@Test
	void postAuthorizedPostsCompletedWithHostSequenceAndPrintedFee() throws Exception {
		initialize(0);
		JsonObject posting = post("POSTAUTHORIZEDATMCOMMAND");
		assertEquals("Completed", status(posting));
		assertEquals("Withdrawal", posting.getAsJsonObject("TransactionDetail").get("TransactionType").getAsString());
		assertEquals(170.0f, posting.getAsJsonObject("Operation").get("Amount").getAsFloat());
		assertEquals("0119", posting.getAsJsonObject("Operation").get("CardNumber").getAsString());
		JsonObject authorization = posting.getAsJsonObject("Authorization");
		assertEquals("4521", authorization.get("AuthNumber").getAsString());
		// The fee comes from the printed FEE $ 2.50 line, not from the 1.00 fee item.
		assertEquals(2.5f, authorization.get("Fee").getAsFloat());
	}

	@Test
	void postDeniedPostsDenied() throws Exception {
		initialize(0);
		assertEquals("Denied", status(post("POSTDENIEDATMCOMMAND")));
	}

	@Test
	void dispensedBillsAreCountedAndMakeTheWithdrawalCompleted() throws Exception {
		// Stores a transaction directly, without initialize: 100 × 1 + 20 × 3 = 160.
		dd.SetDataItem("ASAICASHADV_TRANSACTION", "{\"TrnType\":1,\"Total\":160.0,\"PAN\":\"XXXXXXX0119\",\"LocalSeqNumber\":\"2026121710000012\","
				+ "\"bills\":[{\"denomination\":100,\"numberOfNotes\":1},{\"denomination\":20,\"numberOfNotes\":3}]}");
		// The bills paid out make the posting Completed, even under the denied command.
		JsonObject posting = post("POSTDENIEDATMCOMMAND");
		assertEquals("Completed", status(posting));
		JsonObject detail = posting.getAsJsonObject("TransactionDetail");
		assertEquals(160.0f, detail.get("DispensedTotal").getAsFloat());
		assertEquals(1, detail.get("BillCount_06").getAsInt());
		assertEquals(3, detail.get("BillCount_04").getAsInt());
		// The body is already there, so awaitBody(size) gives the latest one.
		assertEquals("160.00", awaitBody(api.getBodies().size()).get("dispensedAmount").getAsString());
	}

	@Test
	void restPostingSendsTheRecordWithTheCredentials() throws Exception {
		initialize(0);
		post("POSTAUTHORIZEDATMCOMMAND");
		JsonObject body = awaitBody(api.getBodies().size());
		assertEquals("ATM00042", body.get("terminalId").getAsString());
		assertEquals("01", body.get("transactionType").getAsString());
		assertEquals("170.00", body.get("requestedAmount").getAsString());
		assertEquals("2026-12-17", body.get("hostDate").getAsString());
		assertEquals("14:32:00", body.get("hostTime").getAsString());
		assertEquals("APPROVED", body.get("errorDetails").getAsString());
		assertEquals("1,234.56", body.get("availableBalance").getAsString());
		assertEquals("2.50", body.get("terminalFee").getAsString());
		assertEquals("CHECKING", body.get("accountFrom").getAsString());
		assertEquals("1217" + java.time.Year.now() + "143200ATM000424521", body.get("transactionId").getAsString());
	}

	@Test
	void functionCodeMapsTheTypeAndTag57GivesThePan() {
		dd.SetDataItem("CCTAFW_PROP_FUNCTION_SELECTION_CODE", "TF");
		assertEquals(CATransaction.TransactionType.ATMTransference.GetValue(), initialize(0).TrnType);
		// The lowercase gb still maps to a withdrawal.
		dd.SetDataItem("CCTAFW_PROP_FUNCTION_SELECTION_CODE", "gb");
		assertEquals(CATransaction.TransactionType.ATMWithdrawal.GetValue(), initialize(0).TrnType);

		// Anything else is a balance inquiry: no amount, and no dispenser check.
		dd.SetDataItem("CCTAFW_PROP_FUNCTION_SELECTION_CODE", "BI");
		// Device 1 refuses a withdrawal, but a balance inquiry skips the dispenser check.
		System.setProperty("cdm.status", "1,3,0,0");
		dd.SetDataItem("CCTAFW_PROP_TRACK_2_DATA", "");
		// With track 2 empty, the PAN is read from tag 57 up to the 'D', giving last four 0434.
		dd.SetDataItem("EMVDEBITCREDITFW_PROP_TAG_57", "5413330089010434D2512201");
		CATransaction transaction = initialize(0);
		assertEquals(CATransaction.TransactionType.ATMBalance.GetValue(), transaction.TrnType);
		assertEquals(0.0f, transaction.Total);
		assertEquals("XXXXXXX0434", transaction.PAN);
	}

	@Test
	void initializeRefusesWhatTheDispenserCannotPay() {
		// Device 1, safe door 2, cassette 0 with 5 notes left, and cassette 0 with a 50.00 note
		// value each make initialize return 1.
		System.setProperty("cdm.status", "1,3,0,0");
		initialize(1);
		System.setProperty("cdm.status", "0,2,0,0");
		initialize(1);
		System.setProperty("cdm.status", "0,3,0,0");
		System.setProperty("cdm.cassette.0", "3,0,10000,5");
		initialize(1);
		System.setProperty("cdm.cassette.0", "3,0,5000,200");
		initialize(1);

		// 170.00 needs a 20 or 50 for the 70, and 60.00 needs no 100 at all.
		System.setProperty("cdm.cassette.0", "3,0,10000,200");
		// An unset cassette reads all zeros.
		System.setProperty("cdm.cassette.1", "");
		initialize(1);
		dd.SetDataItem("CCTAFW_PROP_TRANSACTION_AMOUNT", "6000");
		initialize(1);
		// With a second cassette of 50.00 notes, status 2 and 6 left, the 60.00 withdrawal is
		// accepted.
		System.setProperty("cdm.cassette.1", "3,2,5000,6");
		initialize(0);
	}

	@Test
	void authorizationDecidesWhatIsPosted() throws Exception {
		initialize(0);
		// The not-authorized receipt makes the authorized command post Denied.
		dd.SetDataItem(PRINTER, "WITHDRAWAL NOT AUTHORIZED", 10);
		dd.SetDataItem(PRINTER, "", 15);
		assertEquals("Denied", status(post("POSTAUTHORIZEDATMCOMMAND")));

		// No host sequence number: the transaction was not registered, so nothing is posted.
		dd.SetDataItem("ASAILOFW_POSTDATA", "");
		dd.SetDataItem("CCHPFW_PROP_TA_SEQ_NUMBER", "");
		assertEquals(0, step.process("POSTAUTHORIZEDATMCOMMAND"));
		assertEquals("", item("ASAILOFW_POSTDATA"));

		dd.SetDataItem("CCTAFW_PROP_FUNCTION_SELECTION_CODE", "BI");
		initialize(0);
		JsonObject posting = post("POSTAUTHORIZEDATMCOMMAND");
		assertEquals("Completed", status(posting));
		assertEquals("BalanceInquiry", posting.getAsJsonObject("TransactionDetail").get("TransactionType").getAsString());
		// A balance inquiry keeps the 1.00 fee item.
		assertEquals(1.0f, posting.getAsJsonObject("Authorization").get("Fee").getAsFloat());
	}

	@Test
	void restRecordFallsBackAndReadsTheStatusAndAccount() throws Exception {
		initialize(0);
		dd.SetDataItem(PRINTER, "", 6);
		dd.SetDataItem(PRINTER, "FROM SAVINGS", 12);
		dd.SetDataItem("CCTAFW_PROP_AUTHORIZATION_STATUS", "F");
		post("POSTDENIEDATMCOMMAND");
		JsonObject body = awaitBody(api.getBodies().size());
		assertEquals("CA000001", body.get("terminalId").getAsString());
		assertEquals("DENIED", body.get("errorDetails").getAsString());
		assertEquals("SAVING", body.get("accountFrom").getAsString());

		// Lowercase statuses are still recognized and give DECLINED.
		dd.SetDataItem("CCTAFW_PROP_AUTHORIZATION_STATUS", "i");
		dd.SetDataItem("CCTAFW_PROP_TRANSACTION_STATUS", "c");
		post("POSTDENIEDATMCOMMAND");
		assertEquals("DECLINED", awaitBody(api.getBodies().size()).get("errorDetails").getAsString());
	}

	@Test
	void unknownCommandOrNoTransactionPostsNothing() {
		// An unknown command returns 0 and stores nothing. Post commands with no stored
		// transaction return 0 and post nothing.
		assertEquals(0, step.process("DISPENSECOMMAND"));
		assertEquals("", item("ASAICASHADV_TRANSACTION"));
		assertEquals(0, step.process("POSTAUTHORIZEDATMCOMMAND"));
		assertEquals(0, step.process("POSTDENIEDATMCOMMAND"));
		assertEquals("", item("ASAILOFW_POSTDATA"));
	}

	@Test
	void journalCarriesTheServersRefusalOfWrongCredentials() throws Exception {
		System.setProperty("lo.kiosk.ATMPostingPwd", "wrong");
		// A new step is created so that it reads the wrong password.
		step = newStep();
		initialize(0);
		PrintStream out = System.out;
		ByteArrayOutputStream journal = new ByteArrayOutputStream();
		System.setOut(new PrintStream(journal, true));
		try {
			int before = api.getBodies().size();
			step.process("POSTAUTHORIZEDATMCOMMAND");
			for (int i = 0; i < 100 && !journal.toString().contains("RestClient IOException"); i++) {
				Thread.sleep(100);
			}
			// The server answers 401 without recording the body.
			assertEquals(before, api.getBodies().size());
		}
		finally {
			// Restored in finally, so a failed wait does not leave standard output redirected.
			System.setOut(out);
		}
		assertTrue(journal.toString().contains("JOURNAL 404002 ASAIATmStep: Error RestClient IOException: Server returned HTTP response code: 401"), journal.toString());
	}
}
