/*
 * Signs hashes or documents with a SignatureProvider and packages the results as JSON. signHashes
 * and signDocuments loop over their input, sign each entry by its typeSign, and store the
 * signature Base64-encoded twice under the entry's id or guid. The outcome becomes a status
 * string: 0 success, 1110 cancelled, 1100 adapter error, -1 other error. buildResult and
 * buildKeyedResponse add the signer's encoded certificate alongside the array.
 */
package app.signature;

import android.util.Base64;

import com.valnomex.esigna.mobile.crypto.exception.AdapterException;
import com.valnomex.esigna.mobile.crypto.exception.CancelDialogException;
import com.valnomex.esigna.mobile.crypto.exception.SignatureException;

import java.nio.charset.Charset;
import java.security.cert.CertificateEncodingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.res.CertificateInfo;
import app.res.SignatureProvider;
import app.util.Logger;

public class SignResponseBuilder {

    /**
     * A partial array is still included when signing stopped on an exception; certificate encoding
     * errors here propagate even though the loop caught its own.
     */
    private static JSONObject buildResult(SignatureProvider signer, JSONArray arrSignedHashes,
                                        String codeStatus)
            throws JSONException, CertificateEncodingException {
        JSONObject json = new JSONObject();
        json.put("result", codeStatus);
        json.put("cert", CertificateInfo.encodeCertificate(signer.getCertificate()));
        json.put("signatures", arrSignedHashes);
        return json;
    }

    /**
     * Like buildResult without a status, putting the array under the caller's key.
     */
    public static JSONObject buildKeyedResponse(SignatureProvider signer,
                                                JSONArray arrSignedHashes,
                                                String key)
            throws JSONException, CertificateEncodingException {
        JSONObject json = new JSONObject();
        json.put("cert", CertificateInfo.encodeCertificate(signer.getCertificate()));
        json.put(key, arrSignedHashes);
        return json;
    }

    public static JSONObject signHashes(SignatureProvider signer, JSONArray hashes)
            throws JSONException, CertificateEncodingException {
        String codeStatus;
        JSONArray arrSignedHashes = new JSONArray();
        try {
            for(int i = 0; i < hashes.length(); i++) {
                // signHash is taken as the UTF-8 bytes of its text, not decoded, unlike
                // signDocuments which Base64-decodes it.
                byte [] signed = signer.sign(hashes.getJSONObject(i)
                        .getString("signHash")
                        .getBytes(Charset.forName("UTF-8")), hashes.getJSONObject(i)
                        .getString("typeSign"));

                // A null signature aborts the whole call with null instead of a status object,
                // discarding earlier signatures.
                if(signed == null) {
                    Logger.logMessage("signRaw", "Error, signed == null");
                    return null;
                }

                JSONObject objSignedHash = new JSONObject();
                objSignedHash.put("id", hashes.getJSONObject(i).getString("id"));
                objSignedHash.put("signedHash", CertificateInfo.encodeBase64Twice(signed));
                arrSignedHashes.put(objSignedHash);
            }
            codeStatus = "0";
        } catch(CancelDialogException e) {
            Logger.logException(e);
            codeStatus = "1110"; //Cancel sign
        } catch(AdapterException e) {
            Logger.logException(e);
            codeStatus = "1100"; //Error
        } catch(CertificateEncodingException | SignatureException | JSONException e) {
            Logger.logException(e);
            codeStatus = "-1"; //Error
        }
        return buildResult(signer, arrSignedHashes, codeStatus);
    }

    public static JSONObject signDocuments(SignatureProvider signer, JSONObject objDocuments)
            throws JSONException {
        // Starts as -1 and becomes 0 only after a complete loop; certificate, signature and JSON
        // errors leave it at -1.
        String codeStatus = "-1";
        JSONArray arrSignatures = new JSONArray();
        try {
            JSONArray arrDocuments = objDocuments.getJSONArray("documents");
            int i = 0;
            for(; i < arrDocuments.length(); i++) {
                Logger.logMessage("Firmando", "firmando documento: "  + i);
                // Here signHash is Base64 text decoded without line wrapping before signing.
                byte [] signed = signer.sign(Base64.decode(arrDocuments.getJSONObject(i)
                        .getString("signHash"), Base64.NO_WRAP), arrDocuments.getJSONObject(i)
                        .getString("typeSign"));

                // A null signature clears the array and leaves i below the length, so the status
                // stays -1 with no documents. Example: three documents, the second returns null, i
                // stops at 1, giving -1 and an empty list.
                if(signed == null) {
                    arrSignatures = new JSONArray();
                    break;
                }

                JSONObject objSignature = new JSONObject();
                objSignature.put("guid", arrDocuments.getJSONObject(i).getString("guid"));
                objSignature.put("signedHash", CertificateInfo.encodeBase64Twice(signed));
                arrSignatures.put(objSignature);
            }
            // Success only when every document was signed
            if(i >= arrDocuments.length()) {
                // An empty documents array also passes, giving 0 with no signatures.
                codeStatus = "0";
            }
        } catch(CancelDialogException e) {
            Logger.logException(e);
            codeStatus = "1110"; //Cancel sign
        } catch(AdapterException e) {
            Logger.logException(e);
            codeStatus = "1100"; //Error
        } catch(CertificateEncodingException | SignatureException | JSONException e) {
            Logger.logException(e);
        }
        JSONObject json = new JSONObject();
        json.put("result", codeStatus);
        // idTask is read outside the try, so a missing key throws JSONException to the caller even
        // when signing succeeded.
        json.put("idTask", objDocuments.getString("idTask"));
        json.put("documents", arrSignatures);
        return json;
    }

    /**
     * Builds the keyed response under signatures, without the result field that buildResult adds.
     */
    public static JSONObject buildSignatures(SignatureProvider signer, JSONArray arrSignatures)
            throws JSONException, CertificateEncodingException {
        return buildKeyedResponse(signer, arrSignatures, "signatures");
    }

}
