/*
 * Runs two command-line entry points with standard output captured and checks what they print. One
 * is the cost estimator, whose schedule line and cost labels are checked; the other is the
 * credentials check, which is given a serialized uid and password in a temporary file. printed
 * swaps System.out for a buffer around the call and restores it in finally, so a failing main
 * cannot leave later tests printing into the buffer.
 */
package com.zalsafen.anaysis.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class CommandLineTest
{
	static String printed(Runnable main)
	{
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		// Autoflush makes every println reach the buffer before toString reads it.
		System.setOut(new PrintStream(buffer, true));
		try
		{
			main.run();
		}
		finally
		{
			System.setOut(out);
		}
		return buffer.toString();
	}

	@Test
	void tradingCostEstimatorPrintsTheScheduleAndCosts()
	{
		// System properties stay set for the rest of the JVM, so later tests in the same run see
		// this value too.
		System.setProperty("equityFile", "equityInfo.data");
		String text = printed(() -> TradingCostEstimator.main(new String[] {"RY.TO", "1000", "1530", "3", "20000"}));
		// Takes the text after the 18-character label up to the line end; its colon-separated
		// counts must run from the full 20000 order down to 0.
		String schedule = text.substring(text.indexOf("Trading Schedule: ") + 18).split("\n")[0].trim();
		String[] shares = schedule.split(":");
		assertEquals(20000.0, Double.parseDouble(shares[0]));
		assertEquals(0.0, Double.parseDouble(shares[shares.length - 1]));
		for (String line : new String[] {"Total Cost per share: ", "Perm Cost per share: ", "Std per share: ", "Execution Horizon (min): "})
			assertTrue(text.contains(line), line);
	}

	@Test
	void credentialsCheckShowsTheUidAndMasksThePassword() throws Exception
	{
		File file = new File("t.tmp");
		try
		{
			// The uid is written before the password, the order the expected output shows them in;
			// the stream is closed before main runs.
			try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file)))
			{
				out.writeObject("trader7");
				out.writeObject("s3cret");
			}
			String text = printed(() -> com.zalsafen.anaysis.core.Test.main(new String[0]));
			assertEquals("== uid == trader7 == pwd == ****", text.trim());
			assertFalse(text.contains("s3cret"));
		}
		finally
		{
			// Runs even when an assertion fails, so the file with the password does not stay
			// behind.
			file.delete();
		}
	}
}
