/*
 * Connects RetrofitSignBatch's version 2 signing flow to a SignatureProvider. The batch asks for
 * hash signatures and the encoded certificate through the two overrides.
 */
package signing;

import org.json.JSONObject;

import app.common.ServiceConfig;
import app.res.CertificateInfo;
import app.res.SignatureProvider;
import app.signing.tasks.RetrofitSignBatch;
import app.util.Logger;

/**
 * Attended signing through version 2 of the signing server's API, with the provider in use.
 */
public class SignTaskV2 extends RetrofitSignBatch {

    private final SignatureProvider signer;

    public SignTaskV2(ServiceConfig config, JSONObject input, SignatureProvider signer) {
        super(config, input);
        this.signer = signer;
    }

    /**
     * Any failure in the provider is logged and returned as null rather than thrown, so the batch
     * gets null in place of signed bytes.
     */
    @Override
    protected byte[] signHash(byte[] dataToSign, String typeSignature) {
        try {
            return signer.sign(dataToSign, typeSignature);
        } catch (Exception e) {
            Logger.logException(e);
            return null;
        }
    }

    /**
     * Any failure, whether reading the certificate or encoding it, is likewise logged and turned
     * into a null certificate string.
     */
    @Override
    protected String getCertificate() {
        try {
            return CertificateInfo.encodeCertificate(signer.getCertificate());
        } catch (Exception e) {
            Logger.logException(e);
            return null;
        }
    }
}
