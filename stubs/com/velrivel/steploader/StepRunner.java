package com.velrivel.steploader;

import com.velrivel.ASAIAtmStep.ASAIAtmStep;
import com.velrivel.CCDataDictionaryFW.CCDataDictionaryFW;
import com.velrivel.util.CCTrcErrEx;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Properties;

/**
 * Stand-in for the terminal's step loader. It loads a properties file: keys dd.NAME and
 * dd.NAME.INDEX set data items, every other key is a system property for the stand-ins. Then it
 * creates ASAIAtmStep and calls process with each command given, in order, printing each return
 * code. The JVM stays up until the step's REST thread has ended.
 * Run: StepRunner FILE COMMAND...
 */
public class StepRunner {

	public static void main(String[] args) throws IOException {
		if (args.length < 1) {
			System.err.println("usage: StepRunner FILE COMMAND...");
			System.exit(2);
		}
		Properties settings = new Properties();
		try (Reader in = new FileReader(args[0])) {
			settings.load(in);
		}
		CCDataDictionaryFW dataDictionary = new CCDataDictionaryFW();
		for (String key : settings.stringPropertyNames()) {
			String value = settings.getProperty(key);
			if (key.startsWith("dd.")) {
				String name = key.substring(3);
				String index = name.substring(name.lastIndexOf('.') + 1);
				if (name.contains(".") && index.matches("\\d+")) {
					dataDictionary.SetDataItem(name.substring(0, name.lastIndexOf('.')), value, Long.parseLong(index));
				}
				else {
					dataDictionary.SetDataItem(name, value);
				}
			}
			else {
				System.setProperty(key, value);
			}
		}
		CCTrcErrEx trc = new CCTrcErrEx();
		ASAIAtmStep step = new ASAIAtmStep(() -> trc);
		for (int i = 1; i < args.length; i++) {
			int rc = step.process(args[i]);
			System.out.println("STEP " + args[i] + " returned " + rc);
		}
	}
}
