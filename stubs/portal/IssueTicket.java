package portal;

import com.sydatec.ep.ticket.SAPTicketVerifier;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Base64;

/**
 * Stand-in for the issuing system (the portal that sets the MYSAPSSO2 cookie): signs a ticket in
 * the stand-in Ticket's format with a private key from a keystore.
 * Usage: IssueTicket keystore password alias user system client validityMinutes
 * prints the cookie value, percent-encoded. A negative validity makes an expired ticket.
 */
public class IssueTicket {
	public static void main(String[] args) throws Exception{
		System.out.println(SAPTicketVerifier.PartEncoder(issue(args[0], args[1], args[2], args[3], args[4], args[5], Integer.parseInt(args[6]))));
	}
	/**
	 * Returns the signed ticket in Base64.
	 */
	public static String issue(String keystore, String password, String alias, String user, String system, String client, int validMinutes) throws Exception{
		KeyStore keyStore = KeyStore.getInstance("JKS");
		FileInputStream in = new FileInputStream(keystore);
		try{
			keyStore.load(in, password.toCharArray());
		}finally{
			in.close();
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeUTF(user);
		out.writeUTF(system);
		out.writeUTF(client);
		out.writeUTF("UTF-8");
		out.writeLong(System.currentTimeMillis());
		out.writeInt(validMinutes);
		Signature signer = Signature.getInstance("SHA256withRSA");
		signer.initSign((PrivateKey)keyStore.getKey(alias, password.toCharArray()));
		signer.update(bytes.toByteArray());
		out.write(signer.sign());
		return Base64.getEncoder().encodeToString(bytes.toByteArray());
	}
}
