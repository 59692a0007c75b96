package com.sap.security.core.ticket.imp;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;

/**
 * Stand-in for SAP's logon ticket class, which no registry serves, with only the members that
 * SAPTicketVerifier calls. A ticket is Base64 of: user, issuing system, client and code page
 * (DataOutput UTF strings), the issue time (long, ms) and validity (int, minutes), followed by a
 * SHA256withRSA signature over those bytes, made with the issuing system's private key
 * (portal.IssueTicket writes one).
 */
public class Ticket {
	public boolean debug;
	private X509Certificate[] certificates = new X509Certificate[0];
	private byte[] content;
	private byte[] signature;
	private String user;
	private String systemID;
	private String systemClient;
	private String codepage;
	private long issued;
	private int validMinutes;

	public void setCertificates(X509Certificate[] certificates){
		this.certificates = certificates;
	}
	/**
	 * Reads the fields; a value that cannot be read leaves the ticket unread, so isValid is false.
	 */
	public void setTicket(String base64){
		try{
			byte[] bytes = Base64.getDecoder().decode(base64);
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
			user = in.readUTF();
			systemID = in.readUTF();
			systemClient = in.readUTF();
			codepage = in.readUTF();
			issued = in.readLong();
			validMinutes = in.readInt();
			int length = bytes.length - in.available();
			content = Arrays.copyOf(bytes, length);
			signature = Arrays.copyOfRange(bytes, length, bytes.length);
		}catch(Exception ex){
			content = null;
		}
	}
	/**
	 * False for a ticket that could not be read or whose expiry, plus the allowed clock skew in
	 * minutes, has passed.
	 */
	public boolean isValid(int skewMinutes){
		return content != null && System.currentTimeMillis() <= getExpirationDate().getTimeInMillis() + skewMinutes * 60000L;
	}
	/**
	 * Throws unless the public key of one of the certificates set verifies the signature.
	 */
	public void verify() throws Exception{
		for(int i = 0; content != null && i < certificates.length; i++){
			Signature verifier = Signature.getInstance("SHA256withRSA");
			verifier.initVerify(certificates[i].getPublicKey());
			verifier.update(content);
			if(verifier.verify(signature))
				return;
		}
		throw new SignatureException("Ticket signature is not verified by any trusted certificate");
	}
	/**
	 * The ticket holds one user name, given for any name asked.
	 */
	public String getUser(String name){
		return user;
	}
	public String getSystemID(){
		return systemID;
	}
	public String getSystemClient(){
		return systemClient;
	}
	public Calendar getExpirationDate(){
		Calendar expiration = Calendar.getInstance();
		expiration.setTimeInMillis(issued + validMinutes * 60000L);
		return expiration;
	}
	public String getCodepage(){
		return codepage;
	}
	public String toString(){
		if(content == null)
			return "unreadable ticket";
		return new StringBuffer("user=").append(user).append(", system=").append(systemID).append(", client=").append(systemClient)
			.append(", codepage=").append(codepage).append(", expires=").append(getExpirationDate().getTime()).toString();
	}
}
