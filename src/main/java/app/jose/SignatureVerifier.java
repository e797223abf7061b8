package app.jose;

import com.nimbusds.jose.JOSEException;

import jwk.JsonWebKey;

/**
 * Returns whether the signature holds for this header, payload and key.
 */
public interface SignatureVerifier {
	boolean verify(JoseHeader header, byte[] payload, JsonWebKey key)
			throws JOSEException;
}
