/*
 * Holds display data taken from an X.509 certificate: the issuer and subject common names, a
 * validity range and a doubly Base64-encoded copy of the certificate. One constructor derives
 * these values from a live certificate, and the other takes them ready-made. The live certificate
 * is transient, so after serialization only the string fields and id remain. parseCertificate can
 * rebuild the certificate from encodedCertificate by reversing encodeCertificate.
 */
package app.res;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.text.SimpleDateFormat;

import app.util.Logger;

/**
 * It contains information about a certificate.
 */
public class CertificateInfo implements Serializable{

    /**
     * Only the issuer's common name, not the full distinguished name; subject below holds the same
     * for the subject.
     */
    private String issuer;
    private String subject;
    /**
     * Two dates in MM/dd/yyyy joined by " - ", for example "01/15/2020 - 01/15/2022".
     */
    private String validPeriod;
    /**
     * Output of encodeBase64Twice, which parseCertificate turns back into a certificate.
     */
    private String encodedCertificate;
    private String name;
    private String alias;
    /**
     * Taken from the serial number's hashCode, so distinct certificates can share an id. It stays
     * 0 unless set.
     */
    private int id;

    /**
     * Not serialized. It is null after deserialization, or after the string constructor, until
     * setCertificate is called.
     */
    private transient X509Certificate certificate;

    /**
     * Throws CertificateEncodingException only when encoding the certificate; a failure while
     * parsing the internal copy is logged instead.
     */
    public CertificateInfo(X509Certificate certificate) throws CertificateEncodingException {
        // If the subject name is null, nothing is assigned: every string field stays null and id
        // stays 0.
        if (certificate.getSubjectDN().getName() != null) {
            String encodedCertificate = encodeCertificate(certificate);
            DateFormat format = new SimpleDateFormat("MM/dd/yyyy");
            String validity = format.format(certificate.getNotBefore()) + " - " + format.format(certificate.getNotAfter());
            String issuerName = certificate.getIssuerDN().getName();
            // Keeps the text after "CN=" up to the next comma, e.g. "CN=Root CA, O=Example" gives
            // "Root CA"; a quoted value is kept whole inside its quotes, and an escaped comma ("\,")
            // stays part of the name.
            String issuerCn = issuerName.substring(issuerName.indexOf("CN") + 3, issuerName.length());
            issuerCn = issuerCn.startsWith("\"") ? issuerCn.substring(1, issuerCn.indexOf("\"", 1)) : issuerCn.split("(?<!\\\\),", 2)[0].replace("\\,", ",");
            String subjectName = certificate.getSubjectDN().getName();
            // Uses the same CN extraction as the issuer: text from three characters past the first
            // "CN", up to an unescaped comma or the closing quote.
            String subjectCn = subjectName.substring(subjectName.indexOf("CN") + 3, subjectName.length());
            subjectCn = subjectCn.startsWith("\"") ? subjectCn.substring(1, subjectCn.indexOf("\"", 1)) : subjectCn.split("(?<!\\\\),", 2)[0].replace("\\,", ",");

            this.issuer = issuerCn;
            this.subject = subjectCn;
            this.validPeriod = validity;
            this.encodedCertificate = encodedCertificate;

            try {
                CertificateFactory factory = CertificateFactory.getInstance("X.509");
                // Keeps an independent copy rebuilt from the DER bytes. If parsing fails, the
                // error is only logged, the field stays null and the string fields remain set.
                this.certificate = (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(certificate.getEncoded()));
            } catch (Exception e) {
                Logger.error(e);
            }

            this.id = certificate.getSerialNumber().hashCode();
        }
    }

    /**
     * Leaves id at 0 and holds no live certificate; setId and setCertificate can fill them later.
     */
    public CertificateInfo(String issuer, String subject, String validPeriod, String encodedCertificate, String name, String alias) {
        this.issuer = issuer;
        this.subject = subject;
        this.validPeriod = validPeriod;
        this.encodedCertificate = encodedCertificate;
        this.name = name;
        this.alias = alias;
        this.certificate = null;
    }

    public String getIssuer() {
        return issuer;
    }

    public String getSubject() {
        return subject;
    }

    public String getValidPeriod() {
        return validPeriod;
    }

    public String getEncodedCertificate() {
        return encodedCertificate;
    }

    public void setCertificate(X509Certificate certificate) {
        this.certificate = certificate;
    }

    public String getName() {
        return name;
    }

    public String getAlias() {
        return alias;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    /**
     * Encodes a certificate.
     */
    public static String encodeCertificate(X509Certificate certificate) throws CertificateEncodingException {
        return encodeBase64Twice(certificate.getEncoded());
    }

    /**
     * Encodes to base64 [data] twice using NO_WRAP and returns the result.
     */
    public static String encodeBase64Twice(byte[] data) throws CertificateEncodingException {
        // The first pass turns the DER bytes into ASCII Base64, and the second encodes that text
        // again. For example, 3 bytes become 4 characters and then 8 characters.
        String finalResult = Base64.encodeToString(data, Base64.NO_WRAP);
        if (finalResult != null) {
            // getBytes uses the default charset, but Base64 output is plain ASCII, so the bytes
            // match under any ASCII-compatible charset.
            finalResult = Base64.encodeToString(finalResult.getBytes(), Base64.NO_WRAP);
        }
        return finalResult;
    }

    /**
     * Decode a base64 certificate
     */
    public static X509Certificate parseCertificate(String certificateB64) throws CertificateException {
        CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");

        byte[] b64Cert;
        byte[] certBytes;

        // Base64 cert -> Base64 Cert -> Base64.decode(cert) -> certificate
        b64Cert = Base64.decode(certificateB64, Base64.NO_WRAP);
        // The second decode yields the DER bytes. Input not made by encodeBase64Twice makes decode
        // throw IllegalArgumentException or makes the factory throw CertificateException.
        certBytes = Base64.decode(b64Cert, Base64.NO_WRAP);

        InputStream inCert = new ByteArrayInputStream(certBytes);
        X509Certificate certificate = (X509Certificate) certificateFactory.generateCertificate(inCert);
        try {
            // Closing a ByteArrayInputStream has no effect, so the catch only logs.
            inCert.close();
        } catch (IOException e) {
            Logger.error(e);
        }

        return certificate;
    }
}
