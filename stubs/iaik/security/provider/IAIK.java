package iaik.security.provider;

import java.security.Provider;

/**
 * Stand-in for the IAIK security provider, which no registry serves: a provider named IAIK with
 * no algorithms of its own, so that the JDK's providers do the crypto.
 */
public class IAIK extends Provider {
	public IAIK(){
		// Registers no algorithms, unlike the real IAIK provider, which implements its own.
		super("IAIK", 1.0, "Stand-in for the IAIK provider, without algorithms");
	}
}
