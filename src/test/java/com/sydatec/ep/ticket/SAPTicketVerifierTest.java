/*
 * Tests the verifier from getInstance in three ways: it reads the fields of a ticket signed by
 * IssueTicket once a keystore is loaded, it refuses blank input, and its encoding and padding
 * helpers work.
 */
package com.sydatec.ep.ticket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SAPTicketVerifierTest {
	private final SAPTicketVerifier verifier = SAPTicketVerifier.getInstance();

	@Test
	public void verifyTicketReadsTheIssuedFields() throws Exception{
		verifier.setCertificatesFromKeyStoreFile("stubs/keystores/trusted.jks", "changeit".toCharArray());
		long before = System.currentTimeMillis();
		SAPTicketVerifier.SAPTicketInfo info = verifier.verifyTicket(TicketVerifierServletTest.issue("issuer", "alice", 60));
		// Subtracting the 60-minute validity from the expiry gives the issue time, which must fall
		// between the clock readings taken before and after verification.
		long expires = info.Expiration().getTimeInMillis() - 60 * 60000L;
		assertEquals("alice", info.getUser());
		assertEquals("EP1", info.System());
		assertEquals("100", info.Client());
		assertTrue(expires >= before && expires <= System.currentTimeMillis());
	}
	@Test
	public void blankTicketAndKeystorePathAreRefused(){
		assertThrows(TicketVerifierException.class, () -> verifier.verifyTicket(" "));
		assertThrows(TicketVerifierException.class, () -> verifier.setCertificatesFromKeyStoreFile(" ", "changeit".toCharArray()));
	}
	@Test
	public void helpers(){
		// Plus, equals and slash are percent-encoded, which lets a Base64 ticket travel in a
		// cookie.
		assertEquals("a%2Bb%3D%2Fc", SAPTicketVerifier.PartEncoder("a+b=/c"));
		// A string of whitespace alone counts as empty.
		assertTrue(SAPTicketVerifier.isNullOrEmptyString(" \t"));
		assertFalse(SAPTicketVerifier.isNullOrEmptyString(" x "));
		assertEquals("07", verifier.toZero(7));
		assertEquals("12", verifier.toZero(12));
	}
}
