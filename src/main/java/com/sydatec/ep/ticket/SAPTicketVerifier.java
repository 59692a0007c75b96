/*
 * Verifies SAP logon tickets against X.509 certificates loaded from a JKS keystore, and returns
 * the ticket's user, system, client, expiry and code page. One instance is built when the class
 * loads, and building it registers the IAIK security provider. setCertificatesFromKeyStoreFile
 * must succeed before verifyTicket; otherwise verifyTicket fails with "No certificates present".
 * Failures in both are written to the shared Loger file and rethrown as the unchecked
 * TicketVerifierException. The static string helpers do not use the instance state.
 */
package com.sydatec.ep.ticket;

import com.sap.security.core.ticket.imp.Ticket;

import iaik.security.provider.IAIK;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.Security;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;

public class SAPTicketVerifier {
	/**
	 * Holds the fields read from a verified ticket; sapCodePage is stored, but no accessor returns
	 * it.
	 */
	public static class SAPTicketInfo{
		private String user;
		private String issuingSystem;
		private String issuingSystemClient;
		private Calendar expirationDate;
		private String sapCodePage;		
		public  String getUser(){
			return user;
		}
		public String System(){
			return issuingSystem;
		}
		public String Client(){
			return issuingSystemClient;
		}
		public Calendar Expiration(){
			return expirationDate;
		}
		public SAPTicketInfo(String user,String issuingSystem,String issuingSystemClient,Calendar expirationDate,String sapCodePage){
			this.user = user;
			this.issuingSystem = issuingSystem;
			this.issuingSystemClient = issuingSystemClient;
			this.expirationDate = expirationDate;
			this.sapCodePage = sapCodePage;
		}
	}
	/**
	 * Overwritten with the client of the most recent ticket that passed verification, and shared
	 * by every caller of the single instance.
	 */
	String systemclient = "";
	/**
	 * Null until a keystore load succeeds; a later failed load keeps the earlier array, because
	 * assignment happens only after at least one certificate was found.
	 */
	private X509Certificate[] certificates;
	private static SAPTicketVerifier instance = null;
	static{
		instance  = new SAPTicketVerifier();
	}
	public static SAPTicketVerifier getInstance(){
		return instance;
	}
	private SAPTicketVerifier(){
		certificates = null;
		Security.addProvider(new IAIK());
	}
	public void setCertificatesFromKeyStoreFile(String filePath,char[] passwd){
		// passwd must be non-null; a null, empty or whitespace-only path, or a zero-length
		// password, is rejected before the file is opened.
		if(isNullOrEmptyString(filePath) || passwd.length <= 0){
			loger.Appendlog("SAPTicketVerifier.setCertificatesFromKeyStoreFile called with invalid file path or empty password");
			throw new TicketVerifierException("SAPTicketVerifier.setCertificatesFromKeyStoreFile called with invalid file path or empty password");
		}		
		InputStream inputStream = null;
		ArrayList certs = new ArrayList();
		try{		
			inputStream = new FileInputStream(filePath);
			KeyStore keyStore = KeyStore.getInstance("JKS");
			keyStore.load(inputStream, passwd);
			Enumeration enu = keyStore.aliases();
			while(enu.hasMoreElements()){
				String alias = (String)enu.nextElement();
				// Only certificate entries are collected; key entries are skipped even though they
				// carry a certificate chain.
				if(keyStore.isCertificateEntry(alias))
					certs.add(keyStore.getCertificate(alias));
			}
			if(certs.size() < 1) {
				loger.Appendlog(new StringBuffer("Keystore ").append(filePath).append(" does not contain imported certificates").toString());
				throw new TicketVerifierException(new StringBuffer("Keystore ").append(filePath).append(" does not contain imported certificates").toString());
			}
			// The cast assumes every entry is X.509; any other certificate type makes toArray
			// throw ArrayStoreException, which the generic handler below reports as "Error".
			certificates = (X509Certificate[])certs.toArray(new X509Certificate[0]);
		}catch(FileNotFoundException fnfex){
			loger.Appendlog(new StringBuffer("File ").append(filePath).append(" could not be found in filesystem").toString());
			throw new TicketVerifierException(new StringBuffer("File ").append(filePath).append(" could not be found in filesystem").toString(),fnfex);
		}catch(SecurityException seeex){
			loger.Appendlog(new StringBuffer("Access to file ").append(filePath).append(" denied").toString());
			throw new TicketVerifierException(new StringBuffer("Access to file ").append(filePath).append(" denied").toString(),seeex);
		}catch(KeyStoreException kex){
			loger.Appendlog("Internal Error: keystore Type JKS not available");
			throw new TicketVerifierException("Internal Error: keystore Type JKS not available",kex);
		}catch(CertificateException cex){
			loger.Appendlog(new StringBuffer("Internal Error: Not all certificates in keystore ").append(filePath).append(" could be loaded").toString());
			throw new TicketVerifierException(new StringBuffer("Internal Error: Not all certificates in keystore ").append(filePath).append(" could be loaded").toString(),cex);
		}catch(Exception ex){
			loger.Appendlog("Error");
			throw new TicketVerifierException("Error",ex);
		}finally{
			if(inputStream != null){
				try{
					inputStream.close();
				}catch(Exception ex){
					loger.Appendlog("Error");
					throw new TicketVerifierException("Error",ex);
				}
			}
		}
	}
	public SAPTicketInfo verifyTicket(String base64Value){
		if(isNullOrEmptyString(base64Value)){
			loger.Appendlog("SAPTicketVerifier.verifyTicket called with input Base64 value of nul or empty");
			throw new TicketVerifierException("SAPTicketVerifier.verifyTicket called with input Base64 value of nul or empty");
		}
		if(certificates == null){
			loger.Appendlog("No certificates present");
			throw new TicketVerifierException("No certificates present");
		}
		try{
			Ticket ticket = new Ticket();			
			ticket.setCertificates(certificates);
			ticket.setTicket(base64Value);			
			ticket.toString();
			// verify() and the construction of the info object run only when isValid(5) returns
			// true.
			boolean isValid = ticket.isValid(5);
			if(isValid){
				ticket.verify();
				ticket.debug = true;
				systemclient = ticket.getSystemClient();
				// The user name is read with the argument "portal".
				return new SAPTicketInfo(ticket.getUser("portal"),ticket.getSystemID(),ticket.getSystemClient(),ticket.getExpirationDate(),ticket.getCodepage());
			}
			loger.Appendlog("Ticket is invalid");
			throw new TicketVerifierException(new StringBuffer("Ticket is invalid. Ticket Info[").append(ticket.toString()).append("]").toString());
		}catch(Exception ex){
			ex.printStackTrace();
			System.out.println(new StringBuffer("Error in verifying ticket. ").append(ex.getMessage()).toString());
			loger.Appendlog(new StringBuffer("Error in verifying ticket. ").append(ex.getMessage()).toString());
			throw new TicketVerifierException(new StringBuffer("Error in verifying ticket. ").append(ex.getMessage()).toString(),ex);
		}
	}
	// Percent-encodes the Base64 characters '+', '=' and '/'
	public static String PartEncoder(String en){
		// For "ab+/=" the result is "ab%2B%2F%3D", and every other character is copied as it is.
		StringBuffer sb = new StringBuffer();
		for(int i = 0; i < en.length(); i++){
			if(en.substring(i,i+1).equals("+"))
				sb.append("%2B");
			else if(en.substring(i,i+1).equals("="))
				sb.append("%3D");
			else if(en.substring(i,i+1).equals("/"))
				sb.append("%2F");
			else
				sb.append(en.substring(i,i+1));
		}
		return sb.toString();
	}
	/**
	 * Field initializers run before the constructor body, so loger is already set when the static
	 * block builds the instance.
	 */
	private Loger loger = Loger.getInstance();
	/**
	 * Whitespace counts as empty: "  " trims to length 0 and returns true.
	 */
	public static boolean isNullOrEmptyString(String value){
		if(value == null || value.trim().length()==0)
			return true;
		return false;
	}
	/**
	 * Pads to two digits: 7 gives "07" and 12 gives "12"; any value below 10 gets the zero, so -3
	 * gives "0-3".
	 */
	public String toZero(int i){
		String str = String.valueOf(i);
		if(i<10)
			str = new StringBuffer("0").append(str).toString();
		return str;
			
	}
}
