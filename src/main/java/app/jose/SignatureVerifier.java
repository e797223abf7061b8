/*
 * Checks a signature over raw payload bytes against a JWK, given the JOSE header.
 */
package app.jose;

import com.nimbusds.jose.Header;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.jwk.JWK;

public interface SignatureVerifier {
	boolean verify(Header header, byte[] payload, JWK key)
			throws JOSEException;
}
