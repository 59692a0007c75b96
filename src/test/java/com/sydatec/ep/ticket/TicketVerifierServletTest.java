/*
 * Deploys src/main/webapp on Jetty once per class and calls /verify with MYSAPSSO2 cookies holding
 * tickets that IssueTicket signed. The answer must echo the user HTML-escaped, and bad tickets and
 * bad servlet setup must fail.
 */
package com.sydatec.ep.ticket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import portal.IssueTicket;

public class TicketVerifierServletTest {
	private static Server server;
	private static String url;

	@BeforeClass
	public static void startWebApp() throws Exception{
		// Port 0 takes a free port, and the actual port is read back from the first connector
		// after start.
		server = new Server(0);
		WebAppContext webapp = new WebAppContext("src/main/webapp", "/");
		webapp.setParentLoaderPriority(true);
		// A failed deployment makes server.start throw, so class setup fails at once.
		webapp.setThrowUnavailableOnStartupException(true);
		server.setHandler(webapp);
		server.start();
		url = "http://localhost:" + ((ServerConnector)server.getConnectors()[0]).getLocalPort() + "/verify";
	}
	@AfterClass
	public static void stopWebApp() throws Exception{
		server.stop();
	}
	static String issue(String alias, String user, int validMinutes) throws Exception{
		return IssueTicket.issue("stubs/keystores/issuer.jks", "changeit", alias, user, "EP1", "100", validMinutes);
	}
	private static HttpURLConnection send(String method, String cookie) throws Exception{
		HttpURLConnection connection = (HttpURLConnection)new URL(url).openConnection();
		connection.setRequestMethod(method);
		if(cookie != null)
			connection.setRequestProperty("Cookie", cookie);
		return connection;
	}
	private static String firstLine(String method, String user) throws Exception{
		// The Base64 ticket is percent-encoded so its plus, slash and equals signs survive as a
		// cookie value.
		HttpURLConnection connection = send(method, "MYSAPSSO2=" + SAPTicketVerifier.PartEncoder(issue("issuer", user, 60)));
		// getInputStream throws on an error status, so this also asserts success; only the first
		// body line is compared.
		return new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8")).readLine();
	}
	@Test
	public void getAndPostAnswerTheTicketsUserEscaped() throws Exception{
		assertEquals("User is &lt;alice&gt;", firstLine("GET", "<alice>"));
		assertEquals("User is bob", firstLine("POST", "bob"));
	}
	@Test
	public void refusedRequestsGetAnErrorStatus() throws Exception{
		// No cookie, a ticket signed under the untrusted alias, and one that expired ten minutes
		// ago must each get status 500.
		assertEquals(500, send("GET", null).getResponseCode());
		assertEquals(500, send("GET", "MYSAPSSO2=" + SAPTicketVerifier.PartEncoder(issue("untrusted", "alice", 60))).getResponseCode());
		assertEquals(500, send("GET", "MYSAPSSO2=" + SAPTicketVerifier.PartEncoder(issue("issuer", "alice", -10))).getResponseCode());
	}
	/**
	 * Deploys the servlet alone with init order 1, so its init runs during start and a failure
	 * there comes out of start; returns that exception or null, and stops the server either way.
	 */
	private static Throwable startFailure(String keystore, String password) throws Exception{
		ServletContextHandler context = new ServletContextHandler();
		ServletHolder holder = context.addServlet(TicketVerifierServlet.class, "/");
		holder.setInitParameter("KEYSTOREPATH", keystore);
		if(password != null)
			holder.setInitParameter("KEYSTOREPASSWORD", password);
		holder.setInitOrder(1);
		Server refused = new Server(0);
		refused.setHandler(context);
		try{
			refused.start();
			return null;
		}catch(Exception ex){
			return ex;
		}finally{
			refused.stop();
		}
	}
	@Test
	public void startUpIsRefused() throws Exception{
		assertTrue(startFailure("stubs/keystores/trusted.jks", null).getMessage().startsWith("No init parameter KEYSTOREPASSWORD"));
		assertTrue(startFailure("stubs/keystores/issuer.jks", "changeit").getCause() instanceof TicketVerifierException);
	}
}
