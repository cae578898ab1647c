/*
 * Runs the ATM part of a kiosk step, where process dispatches on a step parameter to start an ATM
 * transaction, post it as authorized or denied, or report whether the ATM function is enabled.
 * State passes through the data dictionary: InitializeATMTransaction stores a CATransaction as
 * JSON in ASAICASHADV_TRANSACTION, and the post commands read it back. The post commands then
 * check the host sequence number and receipt printer variables and send a PostData record through
 * ASAILOFW. Each post also starts a thread that builds a TblPostTransactions from receipt lines
 * and sends it as JSON over HTTP with Basic authentication, using a URL and credentials read from
 * kiosk parameters at construction. WriteJournal is synchronized because both threads journal
 * through the same data item.
 */
package com.velrivel.ASAIAtmStep;

import com.asai.helpers.CATransaction;
import com.asai.helpers.ContractAccountTypes;
import com.asai.helpers.ContractOperationTypes;
import com.asai.helpers.ContractStatus;
import com.asai.helpers.ContractTransactionTypes;
import com.asai.helpers.PostData;
import com.asai.helpers.Translator;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.velrivel.ASAIAtmStep.PostDieboldTransaction.TblPostTransactions;
import com.velrivel.AsaiLOFW.ASAILOFW;
import com.velrivel.CCCdmFW.CCCDMCUDATA;
import com.velrivel.CCCdmFW.CCCDMCUINFO;
import com.velrivel.CCCdmFW.CCCDMSTATUS;
import com.velrivel.CCCdmFW.CCCdmFW;
import com.velrivel.CCDataDictionaryFW.CCDataDictionaryFW;
import com.velrivel.CCJournalFW.CCJournalFW;
import com.velrivel.steploader.AbstractStep;
import com.velrivel.steploader.IStepFramework;
import com.velrivel.util.CCTrcErrEx;
import com.velrivel.util.PCHAR;
import com.velrivel.util.ULONG;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.commons.codec.binary.Base64;

public class ASAIAtmStep extends AbstractStep<ASAIAtmStep>{
	/**
	 * RC_OK is returned for handled commands and also for any stepParameter that matches none of
	 * the commands.
	 */
	public static final int RC_OK = 0;
	public static final int RC_NOOK = 10;
	//ATD Internal Return Codes
	public static final int ATM_NOREGISTERED = -2;
	/**
	 * Values ATMIsAuthorized stores in CATransaction.ErrorCode. NOREGISTERED means the host left
	 * no sequence number or no receipt text, and process posts nothing for it; DENIED and
	 * AUTHORIZED are posted with auth false and true.
	 */
	public static final int ATM_DENIED = -1;
	public static final int ATM_AUTHORIZED = 0;
	

	//Commands
	public static final String POSTAUTHORIZEDTRANSACTIONCOMMAND = "POSTAUTHORIZEDATMCOMMAND";
	/**
	 * Matched with equalsIgnoreCase in process, so any letter case works; the checks run one after
	 * another and no parameter can match two of them.
	 */
	public static final String POSTDENIEDTRANSACTIONCOMMAND = "POSTDENIEDATMCOMMAND";
	public static final String INITIALIZEATMTRANSACTIONCOMMAND = "INITIALIZEATMTRANSACTIONCOMMAND";
	public static final String ATMISENABLED = "ATMISENABLED";
	
	//CCTAFW
	
	public static final String CCTAFW_PROP_TRACK_2_DATA = "CCTAFW_PROP_TRACK_2_DATA";
	public static final String CCTAFW_PROP_TRANSACTION_AMOUNT = "CCTAFW_PROP_TRANSACTION_AMOUNT";
	public static final String CCTAFW_PROP_FEE_AMOUNT = "CCTAFW_PROP_FEE_AMOUNT";
	public static final String CCTAFW_PROP_FUNCTION_SELECTION_CODE = "CCTAFW_PROP_FUNCTION_SELECTION_CODE";
	
	//EmvCreditDebitFW
	public static final String EMVDEBITCREDITFW_PROP_TAG_57 = "EMVDEBITCREDITFW_PROP_TAG_57";
	public static final String EMVDEBITCREDITFW_PROP_TAG_9F26 =  "EMVDEBITCREDITFW_PROP_TAG_9F26";
	public static final String EMVDEBITCREDITFW_PROP_TAG_ARPC = "EMVDEBITCREDITFW_PROP_TAG_ARPC";
	
	
	//CCHPFW
	public static final String CCHPFW_PROP_TA_SEQ_NUMBER = "CCHPFW_PROP_TA_SEQ_NUMBER";
	public static final String CCHPFW_PROP_PRINTER_VARIABLE = "CCHPFW_PROP_PRINTER_VARIABLE";
	public static final String CCTAFW_PROP_TRANSACTION_STATUS = "CCTAFW_PROP_TRANSACTION_STATUS";
	public static final String CCTAFW_PROP_TRANSACTION_STATUS_EXT = "CCTAFW_PROP_TRANSACTION_STATUS_EXT";
	public static final String CCTAFW_PROP_DISPENSE_AMOUNT = "CCTAFW_PROP_DISPENSE_AMOUNT";
	public static final String CCTAFW_PROP_AUTHORIZATION_STATUS  = "CCTAFW_PROP_AUTHORIZATION_STATUS";
	public static final String CCTAFW_PROP_AUTHORIZATION_STATUS_EXT = "CCTAFW_PROP_AUTHORIZATION_STATUS_EXT";
	public static final String CCHPFW_PROP_HOSTRESPONSECODE = "CCHPFW_PROP_HOSTRESPONSECODE";
	public static final String CCHPFW_PROP_HOSTACTIVATED_DATA = "CCHPFW_PROP_HOSTACTIVATED_DATA";
	
	
	public static final String  CCTAFW_PROP_FROM_ACCOUNT_DATA = "CCTAFW_PROP_FROM_ACCOUNT_DATA";
	
	public static final String CCHPFW_PROP_GEN_B_DATA = "CCHPFW_PROP_GEN_B_DATA";
	public static final String CCHPFW_PROP_GEN_C_DATA = "CCHPFW_PROP_GEN_C_DATA";
	
	//ASAICASHINFO
	public static final String ASAICASHADVANCE_PROP_JOURNAL = "ASAICASHADV_JOURNAL";
	
	
	//Messages
	public static final int MSG403002 = 403002;	
	/**
	 * Message ids passed to journal.Write. Most step tracing uses MSG403002, while the REST
	 * posting path (SetTransactions, SendPost) journals under MSG404002.
	 */
	public static final int MSG404002 = 404002;	
	
	/**
	 * Taken from the step framework in the constructor; it must be set before ATMIsEnabled runs
	 * there, because that method traces.
	 */
	private CCTrcErrEx trc = null;
	/**
	 * Shared key/value store through which this step exchanges every input and output with the
	 * other frameworks: transaction JSON, receipt lines, host data, LO parameters and journal
	 * text.
	 */
	private final CCDataDictionaryFW dataDictionary = new CCDataDictionaryFW();
	private CCJournalFW journal = new CCJournalFW();
	
	/**
	 * Read once in the constructor; later ATMISENABLED commands reuse this value and do not query
	 * the back office again.
	 */
	private boolean ATMIsEnabled = false;
	/**
	 * Used only by InitializeATMTransaction, for device status and cash unit info.
	 */
	private CCCdmFW dispenser = null;
	
	/**
	 * Static, so shared by every instance; each constructor blanks and rereads them, and a posting
	 * thread uses whatever the latest read left.
	 */
	private static String atmPostingURL= ""; 
	private static String atmPostingUser = "" ; 
	private static String atmPostingPwd = "";
	
	/**
	 * Order matters here: trc must come from the framework before ATMIsEnabled and the traces use
	 * it. The posting parameters are blanked before ReadAPIParameters, so a failed read leaves
	 * empty values instead of those from an earlier instance.
	 */
	public ASAIAtmStep(IStepFramework stepFramework) {
		super("ASAIAtmStep");
		trc = stepFramework.getTrc();
		trc.traceEntry(251, ">>>ASAIAtmStep");
		dispenser = new CCCdmFW();
		ATMIsEnabled = ATMIsEnabled();
		WriteJournal(String.format("ASAIATmStep Constructor ATMISEnabled %s",ATMIsEnabled), MSG403002);
		atmPostingURL= ""; 
		atmPostingUser = "" ; 
		atmPostingPwd = "";
		ReadAPIParameters();
		trc.traceExit(251, "<<<<ASAIAtmStep");
		
		
	}

	/**
	 * Precondition: stepParameter is not null, since equalsIgnoreCase is called on it.
	 * INITIALIZEATMTRANSACTIONCOMMAND returns the device evaluation result and ATMISENABLED
	 * returns 0 or 1, while the post commands leave ret at RC_OK and report problems only in the
	 * journal.
	 */
	public int process(String stepParameter) {
		int ret = RC_OK;
		WriteJournal(String.format("ASAIAtmStep - process: StepParameter: %s",stepParameter),MSG403002);
		if(stepParameter.equalsIgnoreCase(INITIALIZEATMTRANSACTIONCOMMAND)) {
			trc.traceEntry(251, "ASAIAtmStep - INITIALIZEATMTRANSACTIONCOMMAND");
			ret = InitializeATMTransaction();
		}
			
		if(stepParameter.equalsIgnoreCase(POSTAUTHORIZEDTRANSACTIONCOMMAND)) {
			
    		// Reads back the CATransaction JSON stored by InitializeATMTransaction, so that
    		// command must have run earlier in the same transaction.
    		PCHAR buffer = new PCHAR(500);
    		dataDictionary.GetDataItem(new PCHAR("ASAICASHADV_TRANSACTION"), buffer, new ULONG(0));
    		WriteJournal(String.format("ASAIAtmStep - POSTAUTHORIZEDTRANSACTIONCOMMAND: Property: {%s}",buffer.getString()),MSG403002);
			CATransaction transaction = (CATransaction)Translator.DeserializeJSON(buffer.getString(), CATransaction.class);
			if(transaction != null) {				
				// Balance inquiries skip the host check and are posted as completed; withdrawals
				// and transfers first get their ErrorCode from the host data.
				if(transaction.TrnType != CATransaction.TransactionType.ATMBalance.GetValue()) {
					transaction = ATMIsAuthorized(transaction);
					if(transaction != null) {
						// ATM_NOREGISTERED matches neither branch, so such a transaction is not
						// posted at all.
						if (transaction.ErrorCode == ATM_DENIED)
						{
							PostTransaction(transaction,false);
						}
						if (transaction.ErrorCode == ATM_AUTHORIZED)
						{
							PostTransaction(transaction,true);
						}
					}
					else {
						WriteJournal(String.format("Unable to post an ATM authorized to LO"),MSG403002);
					}
				}
				else {
						
						PostTransaction(transaction,true);
				}
			}
			else {
				
				WriteJournal(String.format("Unable to post an ATM authorized to LO ******"),MSG403002);
			}
		}
		
		if(stepParameter.equalsIgnoreCase(POSTDENIEDTRANSACTIONCOMMAND)) {

    		PCHAR buffer = new PCHAR(500);
    		dataDictionary.GetDataItem(new PCHAR("ASAICASHADV_TRANSACTION"), buffer, new ULONG(0));
    		WriteJournal(String.format("ASAIAtmStep - POSTDENIEDTRANSACTIONCOMMAND: Property: {%s}",buffer.getString()),MSG403002);
			CATransaction transaction = (CATransaction)Translator.DeserializeJSON(buffer.getString(), CATransaction.class);
			try {
				if(transaction != null) {				
					
							// Whatever the host said, this command posts with a denied status;
							// PostTransaction can still mark a withdrawal completed if bills were
							// dispensed.
							transaction.ErrorCode = ATM_DENIED;
							PostTransaction(transaction,false);
			
					
				}
				else {
					
					WriteJournal(String.format("Unable to post an ATM authorized to LO"),MSG403002);
				}					
			}
			catch(Exception e) {
				
			}
		}
		
		if(stepParameter.equalsIgnoreCase(ATMISENABLED)) {
			
			// Uses the value cached at construction.
			if(ATMIsEnabled) {
				ret = RC_OK;
				}
			else {
				
				ret = 1;
			}
		}
		WriteJournal(String.format("ASAIAtmStep - process: StepParameter: %s Return %s",stepParameter,ret),MSG403002);
		return ret;
	}
	/*
	 * 
	 * Función que se verifican todas las condiciones del ATM de los recicladores
	 */
	
	private short EvaluateDeviceConditionsForATM(CCCDMSTATUS devStatus, CCCDMCUINFO cassInfo, float amount )
    {
    	// Starts at 1, so any sDevice, safe door, transport or cash unit state other than those
    	// below returns 1 without looking at the cassettes.
    	short rc = 1;
   	
		// A result of 0 can only come from EvaluateCassettesForATM, and only after every nested
		// check holds: device state 0, safe door state 1, 3 or 4, transport state 0 and cash unit
		// state 0 or 1.
		if (devStatus.sDevice.get() == 0 ) 
    	{
			
			// Safe door must be closed and locked
			short safeDoor = devStatus.sSafeDoor.get();
	    	if (safeDoor == 1 || safeDoor == 3 || safeDoor == 4  )
	    	{
	    		int transportWay = devStatus.usTransportWay.get();
    			if( transportWay == 0 ) 
		    	{
    				short cass = devStatus.sCashUnits.get();
		    		if (cass == 0 ||  cass == 1)
				    {
	    				
	    				rc = EvaluateCassettesForATM(cassInfo, amount);	    				
				    	
				    }
		    		
    			}
	    	}	
    	}
        return rc;
    }
	
	/**
	 * Returns 0 when usable cassettes fit the amount's shape and 1 otherwise. The amount is split
	 * into hundreds and a remainder: 120 gives res 1 and remaining 20, so it needs a usable 10000
	 * cassette plus a 2000 or 5000 one. 100 needs only the 10000 one, and 60 gives res 0 and needs
	 * a 2000 or 5000 one.
	 */
	private short EvaluateCassettesForATM(CCCDMCUINFO cassInfo, float amount)
	{
		boolean status20OK = false;
		boolean status50OK = false;
		boolean status100OK = false;
		boolean binNameOK = true;
		int status = 0;
		// The int cast drops any cents before the split, so 120.75 is treated as 120.
		int res = ((int)amount)/100;
		int remaining = ((int)amount)%100;
		WriteJournal(String.format(" EvaluateCassettesForATM: Amount %s Quotient %s Residual %s",amount,res,remaining),MSG403002);
		
		// Assumes the cash unit info has at least 12 cassette entries; all 12 are scanned.
		for( int i = 0 ; i < 12 ; i++ )
		{
			CCCDMCUDATA cassette = cassInfo.Cassette[i];
			int cassType = cassette.usType.get();
			// Only cassettes of type 3 with a value of at least 2000 are considered; any other
			// cassette is skipped and not journaled.
			if (cassType == 3)
			{
				
				status = cassette.usStatus.get();
				
				trc.traceEntry(251,"ASAIDispenserStep - EvaluateCassettesForATM["+i+"] : Status:" + status);
				if (cassette.ulValues.get() >= 2000 )
				{
					// A cassette is usable only in status 0, 2 or 3 and with a remaining count
					// above 5.
					if ((status == 0 || status == 2 || status == 3) &&
							cassette.ulCurrentTotalRemainingInCassette.get() > 5)
					{
						// When the amount has hundreds, the 2000 and 5000 flags are set only if
						// there is also a remainder to cover; when it has none, they are set
						// directly.
						if (res > 0)
						{
							if (cassette.ulValues.get() == 10000  )
								status100OK = true;
							if(remaining > 0)
							{
								if (cassette.ulValues.get() == 2000)
									status20OK = true;
								if (cassette.ulValues.get() == 5000)
									status50OK = true;
							}
						}
						else
						{
							if (cassette.ulValues.get() == 2000)
								status20OK = true;
							if (cassette.ulValues.get() == 5000)
								status50OK = true;
						}
						
					}
					
					WriteJournal(String.format(" EvaluateCassettesForATM: Cassette  %s Remaining %s Status %s",cassette.ulValues.get(),cassette.ulCurrentTotalRemainingInCassette.get(),status),MSG403002);	
				}
			}
			
		}
		// Hundreds need the 10000 flag, and a remainder additionally needs the 2000 or 5000 flag;
		// an amount under 100 needs only one of those two.
		boolean statusOK = false;
		if (res > 0)
		{	// 100s, It must have 100$
			statusOK = status100OK ;   
			if (remaining > 0)
			{
				// 20s and 50s
				statusOK =  statusOK && (status20OK || status50OK);
			}
		}
		else
			statusOK = status20OK || status50OK;
			
		WriteJournal(String.format("EvaluateCassettesForATM:  %s", (statusOK && binNameOK)? 0: 1),MSG403002);
		return (short) ((statusOK && binNameOK)? 0: 1);
		
	}	
	
	/**
	 * Builds a fresh CATransaction from the function code, amount, fee and card data and stores it
	 * as JSON for the later post commands. For a balance inquiry no device check runs and RC_OK is
	 * returned. Otherwise ret is reassigned by each call and ends as the device evaluation result,
	 * 0 or 1.
	 */
	private int InitializeATMTransaction() {
		int ret = RC_OK;
		CATransaction transaction = new CATransaction();
		transaction.TrnType = AtmTransactionType();
		transaction.Total = 0;
		
		// Withdrawals and transfers read an amount and check the dispenser; a balance inquiry
		// keeps Total at 0.
		if(transaction.TrnType != CATransaction.TransactionType.ATMBalance.GetValue()) {
			
			transaction.Total = AtmAmount();
			
 			CCCDMSTATUS devStatus = new CCCDMSTATUS();
 			ret = dispenser.GetStatus(devStatus, null);
			CCCDMCUINFO cassInfo = new CCCDMCUINFO();
			ret = dispenser.GetCUInfo( cassInfo);
			ret = EvaluateDeviceConditionsForATM(devStatus, cassInfo, transaction.Total);
		}
		
		// AtmPAN throws if the card number is shorter than four characters; nothing here catches
		// that, so the exception leaves this method and process, and no transaction is stored.
		transaction.Fee = AtmFee();		
		transaction.PAN = AtmPAN();
		try {
        	
			
			// PostTransaction parses LocalSeqNumber as a long, so this pattern must produce
			// digits only. Its 16 digits fit in a long.
			transaction.LocalSeqNumber = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmssMM"));
			
		}
		catch(Exception ex) {
			trc.traceEntry(250, "ASAIAtmStep - InitializeATMTransaction: Error :", ex.getMessage());
		}
		
		// Replaces whatever transaction an earlier run left in the item, so each initialize starts
		// from these fields only.
		String json = transaction.ToJSON();		
		dataDictionary.SetDataItem("ASAICASHADV_TRANSACTION", json);
		
		WriteJournal("Initializing :" + json, MSG403002);
		
		return ret;
	}
	
	/**
	 * Maps the function selection code: TF gives a transfer, GA or GB gives a withdrawal, and
	 * anything else, including an empty value, gives a balance inquiry.
	 */
	private int  AtmTransactionType() {
		int ret =  CATransaction.TransactionType.ATMBalance.GetValue(); 
		
		PCHAR atmType = new PCHAR(20);
		dataDictionary.GetDataItem(new PCHAR(CCTAFW_PROP_FUNCTION_SELECTION_CODE), atmType, new ULONG(0));
		
		trc.traceEntry(250, String.format("ASAIAtmStep - ATmTransactionType: Property: {%s}",atmType.getString()));
		
		
		if(atmType.getString().equalsIgnoreCase("TF")) {
			ret =  CATransaction.TransactionType.ATMTransference.GetValue();
		}else {
			if(atmType.getString().equalsIgnoreCase("GA") || atmType.getString().equalsIgnoreCase("GB")) {
				ret = CATransaction.TransactionType.ATMWithdrawal.GetValue();
			}
		}
		
		return ret;
	}
	
	/**
	 * The data item value is divided by 100, so "12000" becomes 120.0. An empty item gives 0, and
	 * a non-numeric one makes Float.valueOf throw a NumberFormatException that is not caught here
	 * or in InitializeATMTransaction.
	 */
	private float AtmAmount()
	{
		float ret = 0.0f;
		PCHAR atmAmount = new PCHAR(20);
		
		dataDictionary.GetDataItem(new PCHAR(CCTAFW_PROP_TRANSACTION_AMOUNT), atmAmount, new ULONG(0));
		
		trc.traceEntry(250, String.format("ASAIAtmStep - AtmAmount: Property: {%s}",atmAmount.getString()));
		
		if(!atmAmount.getString().isEmpty()) {
			ret = Float.valueOf(atmAmount.getString());
		}
		ret /=100.0f;
		return ret;
	}

	/**
	 * Unlike AtmAmount, the fee item is used as is, with no division by 100, and empty gives 0.
	 * For withdrawals and transfers ATMIsAuthorized later replaces this value with the receipt
	 * fee.
	 */
	private float AtmFee()
	{
		float ret = 0.0f;
		PCHAR feeAmount = new PCHAR(20);
		
		dataDictionary.GetDataItem(new PCHAR(CCTAFW_PROP_FEE_AMOUNT), feeAmount, new ULONG(0));
		
		trc.traceEntry(250, String.format("ASAIAtmStep - AtmFee: Property: {%s}",feeAmount.getString()));
		
		if(!feeAmount.getString().isEmpty()) {
			ret = Float.valueOf(feeAmount.getString());
		}
		
		return ret;
	}
	/**
	 * Parses the FEE line of the receipt text: "FEE   $2.50" becomes "$2.50" in GetValue and 2.5
	 * here. A missing line gives 0; text that is still not a number after the $ is removed throws,
	 * which ATMIsAuthorized catches.
	 */
	private float AtmFee(String printingBuffer) {
		
		float ret = 0.0f;
		String fee = GetValue(printingBuffer,"FEE","\n");
		if(!fee.isEmpty()) {
			WriteJournal(String.format("ASAIAtmStep - AtmFee:  value {%s}",fee),MSG403002);
			fee = fee.replace("$", "");
			ret = Float.valueOf(fee);
		}
		else {
			WriteJournal(String.format("ASAIAtmStep - AtmFee:  Fee is empty"),MSG403002);
		}
		return ret;
			
	}
	
	/**
	 * Splits the text into lines at ls. For each line containing key, it keeps the text after the
	 * first occurrence of the key, up to any second one, with all spaces removed, and the last
	 * matching line wins. split reads key and ls as regular expressions. If the key ends a line,
	 * split returns one element and values[1] throws ArrayIndexOutOfBoundsException to the caller.
	 */
	private String GetValue(String printingBuffer,String key,String ls) {
		String value = "";
		
		if (	printingBuffer.contains( key)	)
		{				
			String[] tokens =  printingBuffer.split(ls);
		
			for (String keyvalue : tokens)
			{
				if( keyvalue.contains(key) )
				{
					String[] values = keyvalue.split(key);
					value = values[1].trim().replace(" ", "");			
					
				}
				
				
			}
		}
		else {
			WriteJournal(String.format("ASAIAtmStep - GetValue: key: {%s} does not exist on PrintingBuffer",key),MSG403002);
		}
		WriteJournal(String.format("ASAIAtmStep - GetValue: key: {%s} value {%s}",key,value),MSG403002);
		
		return value;		
	}
	
	
	  /**
	   * Takes the card number from track 2 data up to the first '=', or, when that is empty, from
	   * EMV tag 57 up to the first 'D'. All but its last four characters are replaced by a fixed
	   * seven-character mask: "1234567890123456=..." gives "XXXXXXX3456". A number under four
	   * characters makes substring throw.
	   */
	  private String AtmPAN()
	  {
	    PCHAR buffer = new PCHAR(100);
	    this.dataDictionary.GetDataItem(new PCHAR("CCTAFW_PROP_TRACK_2_DATA"), buffer, new ULONG(0));
	    this.trc.traceEntry(250, String.format("ASAIAtmStep - AtmPAN: Property: {%s}", buffer.getString()));
	    String track2 = buffer.getString();
	    String pan = "";
	    if (track2.isEmpty())
	    {
	      // Reuses the same buffer for the tag 57 read.
	      this.dataDictionary.GetDataItem(new PCHAR("EMVDEBITCREDITFW_PROP_TAG_57"), buffer, new ULONG(0));
	      this.trc.traceEntry(250, String.format("ASAIAtmStep - AtmPAN: Property2: {%s}", buffer.getString()));
	      track2 = buffer.getString();
	      String[] newTrack = track2.split("D");
	      pan = newTrack[0];
	    }
	    else
	    {
	      String[] newTrack = track2.split("=");
	      pan = newTrack[0];
	    }

	    return "XXXXXXX" + pan.substring(pan.length() - 4);
	  }
	
	/**
	 * Sets ErrorCode, HostSeqNumber, the DCC marker and the fee on the given transaction and
	 * returns that same object; if anything inside the try block throws, it returns null.
	 */
	private CATransaction ATMIsAuthorized(CATransaction transaction) {
		//1. Validate if the transaction was authorized
		
		PCHAR buffer = new PCHAR(500);
		
		WriteJournal("___ ATMIsAuthorized____" ,MSG403002);
		///Host Pieces
		dataDictionary.GetDataItem(new PCHAR(CCHPFW_PROP_TA_SEQ_NUMBER), buffer, new ULONG(0));
		String hostSeqNumber = buffer.getString();
		
		String printerBuffer ="";
		
		// Reads printer variables 0 to 20 inclusive, 21 entries joined one per line; because the
		// buffer is reused, each getString is taken before the next read.
		for (int i = 0 ; i<=20; i++) {			
			dataDictionary.GetDataItem(new PCHAR(CCHPFW_PROP_PRINTER_VARIABLE), buffer, new ULONG(i));
			printerBuffer +=buffer.getString()  ;
			printerBuffer += "\n";
		}
		String msg = "Host Seq Number: " + hostSeqNumber + "\n" +"Host Printer Buffer: " + printerBuffer +"\n";
		
		WriteJournal(msg,MSG403002);
		
		try {
			msg = "Host Seq Number Empty:-" + hostSeqNumber.trim().isEmpty() + "-\n";
			msg += "Host Printer Buffer Empty:-" + printerBuffer.trim().isEmpty() + "-\n";
			msg += " Host Printer Buffer (APPROVED):- " + printerBuffer.trim().contains("APPROVED") + "-\n";
			msg += " Host Printer Buffer (AVAIL):- " + printerBuffer.trim().contains("AVAIL") + "-\n";
			
			WriteJournal(msg,MSG403002);
			
			// The default is DENIED. An empty sequence number gives NOREGISTERED; otherwise AVAIL
			// or APPROVED anywhere in the receipt gives AUTHORIZED, and an all-empty receipt
			// overrides that with NOREGISTERED. trim is needed because the loop adds 21 newlines
			// even when every entry is empty.
			transaction.ErrorCode = ATM_DENIED;
	
			if( hostSeqNumber.isEmpty() ) {
				transaction.ErrorCode = ATM_NOREGISTERED;
			}
			else {
				if (printerBuffer.trim().contains("AVAIL") || printerBuffer.trim().contains("APPROVED") ) {
					transaction.ErrorCode = ATM_AUTHORIZED;
				}
				if(printerBuffer.trim().isEmpty() ) {
					transaction.ErrorCode = ATM_NOREGISTERED;
				}
			}
			
	
			// EXCHANGE anywhere in the receipt marks the transaction as DCC; PostTransaction
			// copies that into TicketData.
			if(printerBuffer.contains("EXCHANGE")) {
				transaction.ErrorDescription = "DCC";
			}
			
			transaction.HostSeqNumber =hostSeqNumber;
			
			//Update fee
			transaction.Fee = AtmFee(printerBuffer);
			if( transaction.ErrorCode == ATM_NOREGISTERED) {
				WriteJournal("ATMIsAuthorized - This transaction should not be posted to LO " + transaction.ToJSON(),MSG403002);
			}
			WriteJournal("ATMIsAuthorized - Updating Fee and ErrorCode: " + transaction.ToJSON(),MSG403002);
			return transaction;
			
		}
		catch(Exception e) {
			WriteJournal("CA Transaction does not exist. Surely, it was caude by CANCEL from keypad",MSG403002);			
			return null;
		}
		
		
	}

    /**
     * Asks the back office for the ATMFunction parameter and reads Result.ParameterValue from the
     * JSON left in ASAILOFW_BOSERVERPARAMETERS. "TRUE" in any case gives true and any other value
     * gives false. Any exception, such as a missing Result or ParameterValue, leaves the default
     * true.
     */
    private boolean ATMIsEnabled()
    {
      boolean ret = true;
      try
      {
        this.trc.traceEntry(251, "ASAIAtmStep - ATMIsEnabled");
        ASAILOFW lo = new ASAILOFW();
        // Must run before the data item is read, because the item is read right after this call.
        lo.GetBOServerParameters("ATMFunction");

        PCHAR json = new PCHAR(5000);
        this.dataDictionary.GetDataItem(new PCHAR("ASAILOFW_BOSERVERPARAMETERS"), json, new ULONG(0L));

        JsonElement jelement = new JsonParser().parse(json.toString());
        JsonObject jobject = jelement.getAsJsonObject();
        jobject = jobject.getAsJsonObject("Result");
        String valueOfAtmFunction = jobject.get("ParameterValue").getAsString();
        valueOfAtmFunction = valueOfAtmFunction.toUpperCase();
        ret = valueOfAtmFunction.equalsIgnoreCase("TRUE");
        this.trc.traceEntry(251, "ASAIAtmStep - ATMIsEnabled PARAMETER " + valueOfAtmFunction);
      }
      catch (Exception e)
      {
        this.trc.traceEntry(251, "ASAIAtmStep - ATMIsEnabled Exceptions" + e.getMessage());
      }

      return ret;
    }

	
	/**
	 * Maps a CATransaction to a PostData record and hands it to ASAILOFW through the
	 * ASAILOFW_POSTDATA data item. It then starts a thread for the REST posting and returns
	 * without waiting for it. An exception before the hand-over, such as a LocalSeqNumber that is
	 * not a number, stops the post and is only traced and journaled.
	 */
	public void PostTransaction( final CATransaction  transaction ,boolean auth )
	{
		
		ASAILOFW  loPosting = new ASAILOFW();
		PostData transactionTR = new PostData();
		ContractOperationTypes operationtypes = new ContractOperationTypes();
		ContractAccountTypes accounttypes	= new ContractAccountTypes();
		ContractStatus cstatus = new ContractStatus();
		ContractTransactionTypes trnTypes = new ContractTransactionTypes();
		
		

		try {
			
			if(transaction != null) {
				trc.traceEntry(250, "ASAIAtmStep.PostTransaction: Starting");
				transactionTR.type = operationtypes.OperationTypes_ATM;
				transactionTR.accountType = accounttypes.AccountTypes_CheckingAccount;
				transactionTR.seqNumber = transaction.LocalSeqNumber;
				
				transactionTR.Operation = transactionTR.new OperationInfo();
				transactionTR.Operation.SequenceNumber = transactionTR.seqNumber;
				transactionTR.Operation.Amount = transaction.Total;
				transactionTR.Operation.BillDespensed = transaction.TotalDispensed();
				// PAN was already masked by AtmPAN, so this keeps its last four digits; a null PAN
				// throws and is caught below.
				transactionTR.Operation.CardNumber = transaction.PAN.substring(transaction.PAN.length()-4);
				// auth picks Completed or Denied, but a withdrawal with any dispensed bills is
				// forced to Completed further down.
				transactionTR.Operation.Status = (auth) ? cstatus.Status_Completed : cstatus.Status_Denied;
				if("DCC".equals(transaction.ErrorDescription)) {
					transactionTR.Operation.TicketData = "DCC";
				}
				
				
				transactionTR.Operation.HostIP = "";
	
				Calendar cal = Calendar.getInstance();
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX"); 
				transactionTR.Operation.RegistrationDatetime = sdf.format(cal.getTime());
				transactionTR.TransactionDetail = transactionTR.new TransactionDetailInfo();
				if (transaction.TrnType == CATransaction.TransactionType.ATMBalance.GetValue() ) {
					
					transactionTR.TransactionDetail.TransactionType = trnTypes.BalanceInquiry;
					
				}
				else if (transaction.TrnType == CATransaction.TransactionType.ATMWithdrawal.GetValue() ) {
					transactionTR.TransactionDetail.TransactionType = trnTypes.Withdrawal;
	
					//Any bills dispensed?
					if(transactionTR.Operation.BillDespensed > 0) {
						
						// Overrides a Denied status from auth: once bills were dispensed, the
						// withdrawal is reported as completed.
						transactionTR.Operation.Status = cstatus.Status_Completed;
					}
					
				}
				else {
					// Any TrnType other than balance and withdrawal is posted as Transfer.
					transactionTR.TransactionDetail.TransactionType = trnTypes.Transfer;
				}
				
				transactionTR.TransactionDetail.Amount = transaction.Total;
				transactionTR.TransactionDetail.ManualPay = 0.0f;
				transactionTR.TransactionDetail.DispensedTotal = transaction.TotalDispensed();			
				
				// A fixed denomination table; the BillCount slots below line up with it, so
				// BillCount_04 counts 20-unit notes.
				transactionTR.TransactionDetail.BillDenom_01 = 1;
				transactionTR.TransactionDetail.BillDenom_02 = 5;
				transactionTR.TransactionDetail.BillDenom_03 = 10;
				transactionTR.TransactionDetail.BillDenom_04 = 20;
				transactionTR.TransactionDetail.BillDenom_05 = 50;
				transactionTR.TransactionDetail.BillDenom_06 = 100;
				
				transactionTR.TransactionDetail.CoinDenom_01 = 1;
				transactionTR.TransactionDetail.CoinDenom_02 = 5;
				transactionTR.TransactionDetail.CoinDenom_03 = 10;
				transactionTR.TransactionDetail.CoinDenom_04 = 25;
				
				transactionTR.TransactionDetail.BillCount_01 = 0;
				transactionTR.TransactionDetail.BillCount_02 = 0;
				transactionTR.TransactionDetail.BillCount_03 = 0;
				transactionTR.TransactionDetail.BillCount_04 = 0;
				transactionTR.TransactionDetail.BillCount_05 = 0;
				transactionTR.TransactionDetail.BillCount_06 = 0;
				
				transactionTR.TransactionDetail.CoinCount_01 = 0;
				transactionTR.TransactionDetail.CoinCount_02 = 0;
				transactionTR.TransactionDetail.CoinCount_04 = 0;
				//Get The Bills and Update
				if(transaction.bills != null)
				{
					// Adds each bill entry's note count to the slot for its denomination, so
					// several entries of one denomination add up. A denomination outside 1, 5, 10,
					// 20, 50 and 100 is dropped, and shortValue keeps only the low 16 bits of the
					// count.
					for (CATransaction.Dispensing  bill: transaction.bills)
					{					
						Integer notes = new Integer(bill.numberOfNotes);
						
						switch(bill.denomination) {
							case 1:
								
								transactionTR.TransactionDetail.BillCount_01 += notes.shortValue();
								break;
								
							case 5:
								
								transactionTR.TransactionDetail.BillCount_02 += notes.shortValue();
								break;
							case 10:
								
								transactionTR.TransactionDetail.BillCount_03 += notes.shortValue();
								break;
							case 20:
								
								transactionTR.TransactionDetail.BillCount_04 += notes.shortValue();
								break;
							case 50:
								
								transactionTR.TransactionDetail.BillCount_05 += notes.shortValue();
								break;								
							case 100:
								transactionTR.TransactionDetail.BillCount_06 += notes.shortValue();
				
								break;
								
							default:
									break;
						}		
	
					}				
				}			
				
				transactionTR.Authorization = transactionTR.new TransactionAuthorizationInfo();
				// The host sequence number serves as both AuthNumber and OrderId.
				transactionTR.Authorization.AuthNumber = transaction.HostSeqNumber;
				transactionTR.Authorization.Fee = transaction.Fee;
				transactionTR.Authorization.RegisterTime = transactionTR.Operation.RegistrationDatetime;
				transactionTR.Authorization.OrderId = transaction.HostSeqNumber;
				
				// Parsed from the 16-digit LocalSeqNumber made in InitializeATMTransaction; a null
				// or non-digit value throws NumberFormatException, and nothing is posted.
				transactionTR.Authorization.TransactionNumber = Long.parseLong(transaction.LocalSeqNumber);
				transactionTR.Authorization.ErrorCode = "0";
				transactionTR.Authorization.ErrorDescription = "0";
				
				String sPosting = Translator.SerializeJSON(transactionTR);
				trc.traceEntry(250, ">ASAIAtmStep. ASAILOFW_POSTDATA to JsonPost: '{0}'", sPosting);
			   	// Set before loPosting.PostTransaction is called; that call itself is given only
			   	// an empty string.
			   	short ret = dataDictionary.SetDataItem("ASAILOFW_POSTDATA", sPosting);
	
				loPosting.PostTransaction("");
				
				WriteJournal("Posting Transaction Result  " + ret + ":" + sPosting,MSG403002);
				
				//API Journalling
				WriteJournal("API Journaling",MSG404002);
				
				// The REST post runs on its own thread so the step does not wait for HTTP, and
				// that thread may read receipt items after this method has returned. transaction
				// is final so the anonymous class can capture it.
				Thread thread = new Thread(new Runnable() {
					@Override
					public void run() {
						TblPostTransactions tblPostTransactions = SetTransactions(transaction);
						SendPost(tblPostTransactions);
					}
				});
				thread .start();
				

			}
			else
			{
				trc.traceEntry(250, "<ASAIAtmStep.PostTransaction.Transaction is null or Empty:");
				WriteJournal("ASAIAtmStep.PostTransaction.Transaction is null or Empty",MSG403002);
			}
			
		}	
		catch(Exception ex)
		{
			trc.traceEntry(250, "<ASAIPosting. ASAILOFW_POSTDATA Error Posting Transaction, Message: '{0}'", ex);
			WriteJournal("ASAILOFW_POSTDATA Error Posting Transaction: " + ex.getMessage(),MSG403002);
		}
		
	}	
	
	/**
	 * The text is handed over in the ASAICASHADV_JOURNAL data item, so it must be set before
	 * journal.Write; the REST thread journals too, so the two happen under one lock.
	 */
	private synchronized void WriteJournal( String message ,int messageId) {
		dataDictionary.SetDataItem(ASAICASHADVANCE_PROP_JOURNAL, message);
		journal.Write(messageId);
	}
	
	private void  WriteDisputesJournal( CATransaction transaction)
	{		
		PCHAR receipt = new PCHAR(500);

		String separator = "_____________________________________";
		
		WriteJournal(separator,MSG404002);
		String header = "BALANCE";
		if(transaction.TrnType == CATransaction.TransactionType.ATMWithdrawal.GetValue()) {
			 header = String.format("%15c",' ') + "WITHDRAWAL";
		}
		else if (transaction.TrnType == CATransaction.TransactionType.ATMTransference.GetValue()) {
			header = String.format("%15c",' ') + "TRANSFERENCE";
		}
		WriteJournal(header,MSG404002);
		//Terminal
		dataDictionary.GetDataItem(new PCHAR(CCHPFW_PROP_PRINTER_VARIABLE), receipt, new ULONG(6));
		String terminal = "";
		try {
			terminal = receipt.getString().split(" ")[3];
		}catch(Exception e) {
			
		}
		
		String hostDate = "";
		try {
			hostDate = receipt.getString().split(" ")[1];
			
		}catch(Exception e) {
			
		}
		String hostTime = "";
		try {
			hostTime = receipt.getString().split(" ")[2];
		}catch(Exception e) {
			
		}		

		terminal = String.format("TERMINAL:%s", terminal);
		WriteJournal(terminal,MSG404002);
		//SeqNumber
		PCHAR buffer = new PCHAR(100);
		dataDictionary.GetDataItem(new PCHAR(CCHPFW_PROP_TA_SEQ_NUMBER), buffer, new ULONG(0));
		String seqNumber = String.format("SEQ. NUMBER:%s", buffer.getString());
		WriteJournal(seqNumber,MSG404002);
		//Account
		dataDictionary.GetDataItem(new PCHAR(CCHPFW_PROP_PRINTER_VARIABLE), receipt, new ULONG(12));
		WriteJournal("RECEIPT 12 " + receipt.getString(),MSG403002);
		String accFrom = String.format("ACCOUNT:%s",receipt.getString());
		WriteJournal(accFrom,MSG404002);
		//CardData
		String cardData = String.format("CARD DATA:%s", transaction.PAN);
		WriteJournal(cardData,MSG404002);
		//Host Date
		hostDate = String.format("HOST DATE:%s",hostDate);
		WriteJournal(hostDate,MSG404002);
		//Host Time
		hostTime = String.format("HOST TIME:%s",hostTime);
		WriteJournal(hostTime,MSG404002);
		//Aid
		dataDictionary.GetDataItem(new PCHAR(CCHPFW_PROP_PRINTER_VARIABLE), receipt, new ULONG(13));
		String aid =String.format("AID:%s",receipt.getString());
		WriteJournal(aid,MSG404002);
		//Aid Name
		dataDictionary.GetDataItem(new PCHAR(CCHPFW_PROP_PRINTER_VARIABLE), receipt, new ULONG(14));
		String aidName =String.format("AID NAME:%s",receipt.getString());
		WriteJournal(aidName,MSG404002);
		//Arq
		PCHAR emv = new PCHAR(100);
		dataDictionary.GetDataItem(new PCHAR(EMVDEBITCREDITFW_PROP_TAG_9F26), emv, new ULONG(0));
		String arqc =String.format("ARQC:%s",emv.getString());
		WriteJournal(arqc,MSG404002);
		
		try {
			NumberFormat fmt = NumberFormat.getCurrencyInstance();			
			String requested = String.format("REQUESTED:%s",fmt.format(transaction.Total));
			WriteJournal(requested,MSG404002);
			String dispensed =  String.format("DISPENSED:%s",fmt.format(transaction.TotalDispensed()));			
			WriteJournal(dispensed,MSG404002);
			for(CATransaction.Dispensing item:transaction.bills){
				if(item.numberOfNotes != 0) {
			    	String message = String.format("     [Denomination: $%s Number Of Notes: %s]",item.denomination,item.numberOfNotes);
			    	WriteJournal(message,MSG404002);
			    }				
			}
			
		}catch(Exception e) {
			WriteJournal("WriteDisputesJournal error:" + e.getMessage(),MSG404002);
		}		

		
		//Status
		dataDictionary.GetDataItem(new PCHAR(CCTAFW_PROP_AUTHORIZATION_STATUS), buffer, new ULONG(0));
		String authStatus = buffer.getString().toUpperCase();
		
		dataDictionary.GetDataItem(new PCHAR(CCTAFW_PROP_AUTHORIZATION_STATUS_EXT), buffer, new ULONG(0));
		String authStatusExt = buffer.getString().toUpperCase();
		
		dataDictionary.GetDataItem(new PCHAR(CCTAFW_PROP_TRANSACTION_STATUS), buffer, new ULONG(0));
		String trnStatus = buffer.getString().toUpperCase();
		
		dataDictionary.GetDataItem(new PCHAR(CCTAFW_PROP_TRANSACTION_STATUS_EXT), buffer, new ULONG(0));
		String trnStatusExt = buffer.getString().toUpperCase();
		
		dataDictionary.GetDataItem(new PCHAR(CCHPFW_PROP_HOSTRESPONSECODE), buffer, new ULONG(0));
		String hostRespCode = buffer.getString();
		
		dataDictionary.GetDataItem(new PCHAR(CCHPFW_PROP_HOSTACTIVATED_DATA), buffer, new ULONG(0));
		String hostActivatedData = buffer.getString();
		
		String error = "";
		
		if(authStatus.equalsIgnoreCase("F")) {
			error = String.format("STATUS:DENIED");
		}
		
		if(authStatus.equalsIgnoreCase("N") && trnStatus.equalsIgnoreCase("N")) {
			error = String.format("STATUS:NORMAL TRANSACTION");
		}
		
		if (authStatus.equalsIgnoreCase("N") && trnStatus.equalsIgnoreCase("G")){
			error = String.format("STATUS:DENIED/TRANSACTION ABORTED");
		}
		if(authStatus.equalsIgnoreCase("I") && trnStatus.equalsIgnoreCase("C")) {
			error = String.format("STATUS:DENIED/TRANSACTION ABORTED");
		}
		if(authStatus.equalsIgnoreCase("C") && trnStatus.equalsIgnoreCase("H")) {
			error = String.format("STATUS:DENIED/TRANSACTION ABORTED");
		}
		WriteJournal(error,MSG404002);
		if(!(authStatus.equalsIgnoreCase("N") && trnStatus.equalsIgnoreCase("N"))) {
			WriteJournal(String.format("{%s}{%s}{%s}{%s}",authStatus,authStatusExt,trnStatus,trnStatusExt),MSG404002);
		}
		
		WriteJournal(String.format("{%s}{%s}",hostRespCode,hostActivatedData),MSG403002);
						
	}
	
	/**
	 * Builds the REST record from receipt printer variables, host data items and the transaction.
	 * Each field is filled in its own step with its own fallback. An exception that escapes those
	 * steps is journaled and ends the filling early, and the record is returned with the fields
	 * set so far.
	 */
	public  TblPostTransactions SetTransactions(CATransaction transaction)
    {
		TblPostTransactions tblPostTransactions = new TblPostTransactions();
		
		WriteJournal("ASAIATmStep: SetTransactions start",MSG404002);

		try
		  {
		        PCHAR receipt = new PCHAR(500);
		        // Printer variable 6 is split at spaces: element 1 is taken as the host date, 2 as
		        // the host time and 3 as the terminal ID.
		        dataDictionary.GetDataItem(new PCHAR("CCHPFW_PROP_PRINTER_VARIABLE"), receipt, new ULONG(6L));
		        boolean error = false;
		        WriteJournal("ASAIATmStep: SetTransactions start receipt " + receipt.getString(), MSG404002);
		        String terminal = "";
		        try
		        {
		          terminal = receipt.getString().split(" ")[3].trim();
		          WriteJournal("ASAIATmStep: SetTransactions start Terminal" + terminal, MSG404002);
		        }
		        catch (Exception e)
		        {
		          WriteJournal("ASAIATmStep: Error SetTransactions terminal: " + e.getMessage(), MSG404002);
		          error = true;
		        }
		        WriteJournal("ASAIATmStep: SetTransactions start Terminal Before Try", MSG404002);
		        this.trc.traceEntry(251, "ASAIAtmStep - Posting Terminal" + terminal);
		        // When printer variable 6 gives no terminal, the ID comes from the
		        // DebitCashAdvanceTerminalID entry of the cash advance server info. If that also
		        // fails, the terminal stays empty and SendPost sends nothing.
		        if (error || terminal.length() < 1)
		        {
		          try
		          {
		            ASAILOFW lo = new ASAILOFW();
		            String strParameter = "DebitCashAdvanceTerminalID";
		            lo.GetCashAdvanceServerInfo(strParameter);
		            PCHAR propertyValue = new PCHAR(3000);
		            dataDictionary.GetDataItem(new PCHAR("ASAILOFW_CASHADVANCESERVERINFO"), propertyValue, new ULONG(0L));
		            String json = propertyValue.getString();
		            JsonElement jelement = new JsonParser().parse(json);
		            JsonObject jobject = jelement.getAsJsonObject();
		            jobject = jobject.getAsJsonObject("Result");
		            terminal = jobject.get(strParameter).getAsString();
		            WriteJournal("ASAIATmStep: SetTransactions terminal for CashAdvance: " + terminal, MSG404002);
		          }
		          catch (Exception e)
		          {
		            WriteJournal("ASAIATmStep: Error SetTransactions terminal CashAdvance: " + e.getMessage(), MSG404002);
		            error = true;
		          }
		        }
		        tblPostTransactions.setTerminalId(terminal);
		        WriteJournal("ASAIATmStep: SetTransactions terminal: " + tblPostTransactions.getTerminalId(), MSG404002);

		        PCHAR buffer = new PCHAR(100);
		        dataDictionary.GetDataItem(new PCHAR("CCHPFW_PROP_TA_SEQ_NUMBER"), buffer, new ULONG(0L));
		        String seqNumber = buffer.getString();
		        tblPostTransactions.setTerminalSeqNumber(seqNumber);
		        WriteJournal("ASAIATmStep: SetTransactions SeqNumber: " + tblPostTransactions.getTerminalSeqNumber(), MSG404002);
		        tblPostTransactions.setCardData(transaction.PAN);
		        WriteJournal("ASAIATmStep: SetTransactions CardData: " + tblPostTransactions.getCardData(), MSG404002);

		        SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy");
		        String hostDate = "";
		        // date defaults to now and is replaced only if parsing succeeds; the transaction
		        // ID later takes its month and day from it.
		        Date date = new Date();
		        try
		        {
		          // Parsed as MM/dd/yyyy and rewritten as yyyy-MM-dd. A two-digit year in
		          // "01/05/24" parses to year 24 and formats as "0024-01-05", and forcing the
		          // first character to '2' turns it into "2024-01-05". A four-digit year that
		          // already starts with 2 is unchanged.
		          hostDate = receipt.getString().split(" ")[1];

		          date = formatter.parse(hostDate);
		          String pattern = "yyyy-MM-dd";
		          SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern);
		          hostDate = simpleDateFormat.format(date);
		          StringBuilder sb = new StringBuilder(hostDate);

		          sb.setCharAt(0, '2');
		          hostDate = sb.toString();
		        }
		        catch (Exception e)
		        {
		          // On any failure the host date is today's date.
		          String pattern = "yyyy-MM-dd";
		          SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern);
		          Date today = new Date();
		          hostDate = simpleDateFormat.format(today);
		          WriteJournal("ASAIATmStep: Error SetTransactions hostDate: " + e.getMessage(), MSG404002);
		        }
		        tblPostTransactions.setHostDate(hostDate);
		        WriteJournal("ASAIATmStep: SetTransactions HostDate: " + tblPostTransactions.getHostDate(), MSG404002);

		        String hostTime = "";
		        try
		        {
		          hostTime = receipt.getString().split(" ")[2];
		          // Pads hh:mm to hh:mm:ss, so "14:32" becomes "14:32:00"; longer values pass
		          // through unchanged.
		          if (hostTime.length() <= 5)
		          {
		            hostTime = hostTime + ":00";
		          }
		        }
		        catch (Exception e)
		        {
		          String pattern = "HH:mm:ss";
		          SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern);
		          Date today = new Date();
		          hostTime = simpleDateFormat.format(today);
		          WriteJournal("ASAIATmStep: Error SetTransactions hostTime: " + e.getMessage(), MSG404002);
		        }
		        tblPostTransactions.setHostTime(hostTime);
		        WriteJournal("ASAIATmStep: SetTransactions HostTime: " + tblPostTransactions.getHostTime(), MSG404002);
		        // Two decimals from the float total, so 120.0 gives "120.00".
		        String amount = String.format("%.2f", transaction.Total);
		        tblPostTransactions.setRequestedAmount(amount);
		        WriteJournal("ASAIATmStep: SetTransactions requestedAmount: " + tblPostTransactions.getRequestedAmount(), MSG404002);

		        String dispensed = String.format("%.2f", transaction.TotalDispensed());
		        tblPostTransactions.setDispensedAmount(dispensed);
		        WriteJournal("ASAIATmStep: SetTransactions DispensedAmount: " + tblPostTransactions.getDispensedAmount(), MSG404002);

		        dataDictionary.GetDataItem(new PCHAR("CCTAFW_PROP_AUTHORIZATION_STATUS"), buffer, new ULONG(0L));
		        String authStatus = buffer.getString().toUpperCase();
		        dataDictionary.GetDataItem(new PCHAR("CCTAFW_PROP_TRANSACTION_STATUS"), buffer, new ULONG(0L));
		        String trnStatus = buffer.getString().toUpperCase();
		        if (authStatus.equalsIgnoreCase("F"))
		        {
		          tblPostTransactions.setErrorDetails("DENIED");
		        }
		        if ((authStatus.equalsIgnoreCase("N")) && (trnStatus.equalsIgnoreCase("N")))
		        {
		          tblPostTransactions.setErrorDetails("APPROVED");
		        }
		        if ((authStatus.equalsIgnoreCase("N")) && (trnStatus.equalsIgnoreCase("G")))
		        {
		          tblPostTransactions.setErrorDetails("DECLINED");
		        }
		        if ((authStatus.equalsIgnoreCase("I")) && (trnStatus.equalsIgnoreCase("C")))
		        {
		          tblPostTransactions.setErrorDetails("DECLINED");
		        }
		        if ((authStatus.equalsIgnoreCase("C")) && (trnStatus.equalsIgnoreCase("H")))
		        {
		          tblPostTransactions.setErrorDetails("DECLINED");
		        }
		        WriteJournal("ASAIATmStep: SetTransactions ErrorDetails: " + tblPostTransactions.getErrorDetails(), MSG404002);

		        // The available balance is whatever follows AVAIL in printer variable 15, with
		        // spaces and $ removed, so "AVAIL $150.00" gives "150.00"; with no AVAIL it stays
		        // empty.
		        dataDictionary.GetDataItem(new PCHAR("CCHPFW_PROP_PRINTER_VARIABLE"), receipt, new ULONG(15L));
		        String balance = "";
		        try
		        {
		          if (receipt.getString().contains("AVAIL"))
		          {
		            balance = receipt.getString().split("AVAIL")[1].replace(" ", "").replace("$", "");
		          }
		        }
		        catch (Exception e)
		        {
		          WriteJournal("ASAIATmStep: Error SetTransactions AvailableBalance: " + e.getMessage(), MSG404002);
		        }
		        tblPostTransactions.setAvailableBalance(balance);
		        WriteJournal("ASAIATmStep: SetTransactions AvailableBalance: " + tblPostTransactions.getAvailableBalance(), MSG404002);

		        dataDictionary.GetDataItem(new PCHAR("CCHPFW_PROP_PRINTER_VARIABLE"), receipt, new ULONG(17L));
		        // The ledger balance follows the same rule on printer variable 17 but defaults to
		        // "0.00".
		        String ledgerBalance = "0.00";
		        try
		        {
		          if (receipt.getString().contains("AVAIL"))
		          {
		            ledgerBalance = receipt.getString().split("AVAIL")[1].replace(" ", "").replace("$", "");
		          }
		        }
		        catch (Exception e)
		        {
		          WriteJournal("ASAIATmStep: Error SetTransactions ledgerBalance: " + e.getMessage(), MSG404002);
		        }
		        tblPostTransactions.setLedgerBalance(ledgerBalance);
		        WriteJournal("ASAIATmStep: SetTransactions ledgerBalance: " + tblPostTransactions.getLedgerBalance(), MSG404002);

		        dataDictionary.GetDataItem(new PCHAR("CCHPFW_PROP_PRINTER_VARIABLE"), receipt, new ULONG(15L));
		        // Looks for FEE in printer variable 15 and then in 13, defaulting to "0.00"; the
		        // next read overwrites the buffer anyway.
		        String fee = "0.00";
		        try
		        {
		          if (receipt.getString().contains("FEE"))
		          {
		            fee = receipt.getString().split("FEE")[1].replace(" ", "").replace("$", "");
		          }
		          else
		          {
		            dataDictionary.GetDataItem(new PCHAR("CCHPFW_PROP_PRINTER_VARIABLE"), receipt, new ULONG(13L));
		            if (receipt.getString().contains("FEE"))
		            {
		              fee = receipt.getString().split("FEE")[1].replace(" ", "").replace("$", "");
		            }
		          }
		        }
		        catch (Exception e)
		        {
		          WriteJournal("ASAIATmStep: Error SetTransactions fee: " + e.getMessage(), MSG404002);
		        }
		        tblPostTransactions.setTerminalFee(fee);
		        WriteJournal("ASAIATmStep: SetTransactions fee: " + tblPostTransactions.getTerminalFee(), MSG404002);
		        dataDictionary.GetDataItem(new PCHAR("CCHPFW_PROP_PRINTER_VARIABLE"), receipt, new ULONG(12L));
		        WriteJournal("ASAIATmStep: SetTransactions fee: " + receipt, MSG404002);
		        // CHECKING is the default. The account text from printer variable 12 is tested for
		        // CHECK, then CREDIT, then SAV, and the first match wins.
		        tblPostTransactions.setAccountFrom("CHECKING");
		        String accFrom = receipt.getString();
		        if (accFrom.toUpperCase().contains("CHECK"))
		        {
		          tblPostTransactions.setAccountFrom("CHECKING");
		        }
		        else if (accFrom.toUpperCase().contains("CREDIT"))
		        {
		          tblPostTransactions.setAccountFrom("CREDIT");
		        }
		        else if (accFrom.toUpperCase().contains("SAV"))
		        {
		          tblPostTransactions.setAccountFrom("SAVING");
		        }
		        WriteJournal("ASAIATmStep: SetTransactions AccountFrom: " + tblPostTransactions.getAccountFrom(), MSG404002);

		        // Transaction type codes are withdrawal 01, transfer 40, balance 31, debit 00 and
		        // reversal 29; any other type leaves the field unset.
		        if (transaction.TrnType == CATransaction.TransactionType.ATMWithdrawal.GetValue())
		        {
		          tblPostTransactions.setTransactionType("01");
		        }
		        else if (transaction.TrnType == CATransaction.TransactionType.ATMTransference.GetValue())
		        {
		          tblPostTransactions.setTransactionType("40");
		        }
		        else if (transaction.TrnType == CATransaction.TransactionType.ATMBalance.GetValue())
		        {
		          tblPostTransactions.setTransactionType("31");
		        }
		        else if (transaction.TrnType == CATransaction.TransactionType.Debit.GetValue())
		        {
		          tblPostTransactions.setTransactionType("00");
		        }
		        else if (transaction.TrnType == CATransaction.TransactionType.Reversal.GetValue())
		        {
		          tblPostTransactions.setTransactionType("29");
				}

				WriteJournal("ASAIATmStep: SetTransactions Transaction Type: " + tblPostTransactions.getTransactionType(), MSG404002);

				// Denominations are sent as the JSON of the bills list, and only when the list has
				// entries.
				if (transaction.bills != null) {
					if (transaction.bills.size() > 0) {
						List<CATransaction.Dispensing> bills = transaction.bills;
						String billstr = Translator.SerializeJSON(bills);

						tblPostTransactions.setDenomination(billstr);

						WriteJournal("ASAIATmStep: SetTransactions denomination: " + tblPostTransactions.getDenomination(), MSG404002);
					}
				}

				Calendar cal = Calendar.getInstance();
				String transactionID = "";

				// Date.getMonth is zero-based, so 0 maps to "01" and 11 to "12".
				int month = date.getMonth();

				switch (month) {
				case 0:
					transactionID = "01";
					break;
				case 1:
					transactionID = "02";
					break;
				case 2:
					transactionID = "03";
					break;
				case 3:
					transactionID = "04";
					break;
				case 4:
					transactionID = "05";
					break;
				case 5:
					transactionID = "06";
					break;
				case 6:
					transactionID = "07";
					break;
				case 7:
					transactionID = "08";
					break;
				case 8:
					transactionID = "09";
					break;
				case 9:
					transactionID = "10";
					break;
				case 10:
					transactionID = "11";
					break;
				case 11:
					transactionID = "12";
				}

				
				
				// The year comes from the current calendar, not from the parsed host date.
				int year = cal.get(Calendar.YEAR);
				
				// ID layout is month, two-digit day, year, time without colons, terminal, then
				// sequence number. For 2024-01-05 at 14:32:00, terminal T100 and sequence 0042 it
				// is "01052024143200T1000042".
				transactionID = transactionID + String.format("%02d", date.getDate()) + year;
				transactionID = transactionID + hostTime.replaceAll(":", "");
				transactionID = transactionID + terminal + seqNumber;

				tblPostTransactions.setTransactionId(transactionID);

				WriteJournal("ASAIATmStep: SetTransactions TransactionID: " + tblPostTransactions.getTransactionId(), MSG404002);
			} catch (Exception e) {
				WriteJournal(
						"ASAIATmStep: Error SetTransactions General: " + e.getMessage(),
						MSG404002);
			}

			return tblPostTransactions;
		}

	/**
	 * Fetches ATMPostingURL, ATMPostingUser and ATMPostingPwd one at a time. Each
	 * GetKioskParameters call is followed by a read of ASAILOFW_KIOSKPARAMETERS, whose JSON Result
	 * object holds the value under the parameter's own name. All three share one try block, so a
	 * failure stops at that parameter and the later ones keep the empty values set by the
	 * constructor.
	 */
	public void ReadAPIParameters() {
		
		
		PCHAR json = new PCHAR(5000);
		
		try {
			ASAILOFW loParam = new ASAILOFW();	    
			
			//Obtaining value for ATMPostingURL
			String strParameter = "ATMPostingURL";
			// The same data item is read after each call, so each read must follow its own
			// GetKioskParameters.
			loParam.GetKioskParameters(strParameter);
					
			json = new PCHAR(9000);
			dataDictionary.GetDataItem(new PCHAR("ASAILOFW_KIOSKPARAMETERS"), json, new ULONG(0));
			JsonElement jelement = new JsonParser().parse(json.toString());
			JsonObject jobject = jelement.getAsJsonObject();
			jobject = jobject.getAsJsonObject("Result");
			atmPostingURL = jobject.get(strParameter).getAsString();
			WriteJournal("ASAIATmStep: RestClient - atmPostingURL: " + atmPostingURL,MSG403002);
			
			//Obtaining value for ATMPostingUser
			strParameter = "ATMPostingUser";
			loParam.GetKioskParameters(strParameter);		    
		    
			json = new PCHAR(9000);
			dataDictionary.GetDataItem(new PCHAR("ASAILOFW_KIOSKPARAMETERS"), json, new ULONG(0));
			jelement = new JsonParser().parse(json.toString());
			jobject = jelement.getAsJsonObject();
			jobject = jobject.getAsJsonObject("Result");
			atmPostingUser = jobject.get(strParameter).getAsString();
			WriteJournal("ASAIATmStep: RestClient - atmPostingUser: " + atmPostingUser,MSG403002);
			
			//Obtaining value for ATMPostingPwd
			strParameter = "ATMPostingPwd";
			loParam.GetKioskParameters(strParameter);
					
			json = new PCHAR(9000);
			dataDictionary.GetDataItem(new PCHAR("ASAILOFW_KIOSKPARAMETERS"), json, new ULONG(0));
			jelement = new JsonParser().parse(json.toString());
			jobject = jelement.getAsJsonObject();
			jobject = jobject.getAsJsonObject("Result");
			atmPostingPwd = jobject.get(strParameter).getAsString();
			// Only a mask is journaled, never the password value.
			WriteJournal("ASAIATmStep: RestClient - atmPostingPwd: ********",MSG403002);
			
			
		} catch (Exception ex) {
			WriteJournal("ASAIATmStep: Error ReadSendAPIParameters General: " + ex.getMessage(),MSG403002);
		}
				
		
	}

  /**
   * Posts the record as JSON with HTTP Basic authentication and journals the status and the
   * response body. Nothing is sent when the terminal ID is empty, and failures are journaled by
   * kind, never thrown.
   */
  public void SendPost(TblPostTransactions tblPostTransactions)
  {
	WriteJournal("ASAIATmStep: SendPost start", MSG404002);
    HttpURLConnection conn = null;
    try
    {
      if (tblPostTransactions.getTerminalId().length() > 0)
      {
    	URL url = new URL(atmPostingURL);
        conn = (HttpURLConnection)url.openConnection();
        conn.setDoOutput(true);
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "application/json");

        String userCredentials = atmPostingUser + ":" + atmPostingPwd;
        // Credentials are the user and password joined by a colon and Base64-encoded; user u and
        // password p give "Basic dTpw".
        String basicAuth = "Basic " + new String(new Base64().encode(userCredentials.getBytes()));

        conn.setRequestProperty("Authorization", basicAuth);
        // Jackson serializes the record from its getters.
        ObjectMapper mapper = new ObjectMapper();
        
        OutputStream os = conn.getOutputStream();
        os.write(mapper.writeValueAsBytes(tblPostTransactions));

        os.flush();
        os.close();

        // getResponseCode completes the request. For an error status getInputStream throws
        // IOException, so the status line below is not journaled in that case and the IOException
        // handler journals instead.
        int status = conn.getResponseCode();
        StringBuilder sb = new StringBuilder();
        BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), "utf-8"));
        String line = null;
        WriteJournal("ASAIAtmStep - RestClient status: " + status, MSG404002);
        while ((line = br.readLine()) != null)
        {
          sb.append(line.trim());
        }

        br.close();
        WriteJournal("ASAIAtmStep - RestClient Output from Server +  inputLine: " + sb.toString(), MSG404002);
      }
    }
    catch (MalformedURLException e)
    {
      WriteJournal("ASAIATmStep: Error RestClient MalformedURLException: " + e.getMessage(), MSG404002);
    }
    catch (IOException e)
    {
      WriteJournal("ASAIATmStep: Error RestClient IOException: " + e.getMessage(), MSG404002);
    }
    catch (Exception e)
    {
      WriteJournal("ASAIATmStep: Error RestClient General: " + e.getMessage(), MSG404002);
    }
    finally
    {
      // Releases the connection and its streams also when the post or the reply failed.
      if (conn != null)
      {
        conn.disconnect();
      }
    }
  }
}
