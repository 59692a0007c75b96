/*
 * Checks that Appendlog returns SUCC and that the log file's last line then ends with the message.
 */
package com.sydatec.ep.ticket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;

public class LogerTest {
	@Test
	public void appendlogAddsATimestampedLine() throws Exception{
		// The nanoTime suffix keeps an earlier run's line from passing the check.
		String msg = "LogerTest " + System.nanoTime();
		assertEquals("SUCC", Loger.getInstance().Appendlog(msg));
		List<String> lines = Files.readAllLines(Paths.get("/usr/sap/dbinfo/log/result.log"));
		assertTrue(lines.get(lines.size() - 1).endsWith(" : " + msg));
	}
}
