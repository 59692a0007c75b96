/*
 * Servlet that reads the MYSAPSSO2 cookie, verifies it with the shared SAPTicketVerifier and
 * writes the ticket's user name back as HTML. init loads the keystore named by the KEYSTOREPATH
 * and KEYSTOREPASSWORD init parameters into the verifier, so certificates are present before
 * requests arrive. GET is handled the same way as POST. For each request the cookie is found and
 * URL-decoded to its Base64 form, the ticket is verified, and the user is read from the result.
 * Failures surface as TicketVerifierException, which doPost does not catch.
 */
package com.sydatec.ep.ticket;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Arrays;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class TicketVerifierServlet extends HttpServlet {
	private static final String MYSAPCOOKIENAME = "MYSAPSSO2";
	private static final String KEYSTORE_PATH = "KEYSTOREPATH";
	private static final String KEYSTORE_PASSWORD = "KEYSTOREPASSWORD";
	public void init(ServletConfig cfg) throws ServletException{
		super.init(cfg);
		String keystore = cfg.getInitParameter(KEYSTORE_PATH);
		if(SAPTicketVerifier.isNullOrEmptyString(keystore))
			throw new ServletException("No init parameter KEYSTOREPATH  specified for a path to the keystore");
		if(SAPTicketVerifier.isNullOrEmptyString(cfg.getInitParameter(KEYSTORE_PASSWORD)))
			throw new ServletException(new StringBuffer("No init parameter KEYSTOREPASSWORD specified for the password to open the keystore ").append(keystore).toString());
		// The password goes to the keystore load as a char array, and the array is overwritten
		// with spaces once setCertificatesFromKeyStoreFile returns.
		char[] passwd = cfg.getInitParameter(KEYSTORE_PASSWORD).toCharArray();
		SAPTicketVerifier SAPVerifier = SAPTicketVerifier.getInstance();
		// A keystore failure leaves init as an unchecked TicketVerifierException, not as a
		// ServletException.
		SAPVerifier.setCertificatesFromKeyStoreFile(keystore,passwd);
		Arrays.fill(passwd,' ');
	}
	protected void doGet(HttpServletRequest request,HttpServletResponse response) throws ServletException,IOException{
		doPost(request,response);
	}
	protected void doPost(HttpServletRequest request,HttpServletResponse response) throws ServletException,IOException{
		String user = getUserFromRequest(request);
		// The writer is obtained only after verification, so a failed ticket throws before
		// anything is written.
		PrintWriter out = response.getWriter();
		out.println(new StringBuffer("User is ").append(escapeHtml(user)).toString());
		out.println("<br>");
	}
	/**
	 * Replaces the five HTML-special characters with entities; for example a<b&c becomes
	 * a&lt;b&amp;c.
	 */
	private static String escapeHtml(String text){
		if(text == null)
			return null;
		StringBuffer sb = new StringBuffer(text.length());
		for(int i = 0; i < text.length(); i++){
			char c = text.charAt(i);
			switch(c){
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '&': sb.append("&amp;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}	
	public String getUserFromRequest(HttpServletRequest request){
		Cookie ssoCookie = getSSOCookie(request);
		String base64Value = getCookieValueAsBase64(ssoCookie);
		SAPTicketVerifier verifier = SAPTicketVerifier.getInstance();
		SAPTicketVerifier.SAPTicketInfo info = verifier.verifyTicket(base64Value);
		if(info == null){
			throw new TicketVerifierException("Ticket is invalid");
		}
		return info.getUser();
	}
	private String getCookieValueAsBase64(Cookie cook){
		if(cook == null){
			throw new TicketVerifierException("TicektVerifierServlet.getCookieValueAsBase64 called with input of null");
		}
		String base64Value = null;
		String cookieValue = cook.getValue();
		// A blank cookie value is not decoded and yields null, which verifyTicket then rejects as
		// empty.
		if(!SAPTicketVerifier.isNullOrEmptyString(cookieValue)){
			try{
				// Decoding turns escapes such as %2B back into "+", and URLDecoder also turns a
				// literal "+" into a space.
				base64Value = URLDecoder.decode(cookieValue,"UTF-8");
			}catch(UnsupportedEncodingException useex){
				throw new TicketVerifierException("UTF-8 encoding not supported",useex);
			}
		}
		return base64Value;
	}	
	private Cookie getSSOCookie(HttpServletRequest request)throws TicketVerifierException{
		if(request == null){
			throw new TicketVerifierException("method getSSOCooie called with input request of null");
		}
		Cookie SAPCookie = null;
		Cookie[] cookies = request.getCookies();
		// getCookies returns null when the request carries no cookies at all.
		if(cookies == null){
			Loger.getInstance().Appendlog("Request does not contain cookies");
			throw new TicketVerifierException("Request does not contain cookies");
		}
		for(int i = 0; i < cookies.length; i++){
			Cookie cook = cookies[i];
			// Names are trimmed before the comparison, and the first matching cookie is used if
			// the name occurs more than once.
			if(cook.getName().trim().equals(MYSAPCOOKIENAME)){
				SAPCookie = cook;
				break;
			}
		}
		if(SAPCookie == null){
			Loger.getInstance().Appendlog(new StringBuffer("Request does not contain a cookie named ").append(MYSAPCOOKIENAME).toString());
			throw new TicketVerifierException(new StringBuffer("Request does not contain a cookie named ").append(MYSAPCOOKIENAME).toString());
		}
		return SAPCookie;
	}	
}
