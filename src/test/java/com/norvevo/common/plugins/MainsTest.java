/*
 * Runs several plugins' static main methods with standard output captured and checks the exact
 * printed text: a timestamp line, a six-digit line followed by 002, or true.
 */
package com.norvevo.common.plugins;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

/**
 * The plugins' own main methods print a date and JSON checks.
 */
public class MainsTest {

	@Test
	void mainsPrintTheirChecks() {
		String dateTime = "\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}";
		assertTrue(printed(() -> UniqueUctOrgOnlyPluginImpl.main(new String[0])).matches(dateTime + "\n"));
		assertTrue(printed(() -> PlateformDataStatisticsPluginImpl.main(new String[0])).matches(dateTime + "\n"));
		assertTrue(printed(() -> PlateformVersionUpCheckPluginImpl.main(new String[0])).matches(dateTime + "\n"));
		// Expects six digits on the first line, then the counter 002.
		assertTrue(printed(() -> NumberFactoryPluginImpl.main(new String[0])).matches("\\d{6}\n002\n"));
		assertTrue(printed(() -> UniqueCheckPluginImpl.main(new String[0])).equals("true\n"));
	}

	/**
	 * Restores System.out in finally so a throwing main cannot leave output redirected. The buffer
	 * is read only after the restore.
	 */
	private String printed(Runnable main) {
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer, true));
		try {
			main.run();
		} finally {
			System.setOut(out);
		}
		return buffer.toString();
	}
}
