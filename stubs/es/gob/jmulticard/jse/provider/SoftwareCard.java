/*
 * open checks the tag, then the CAN, and only on the first successful call creates the
 * process-wide card under the class lock, so every later call gets the same key and certificate.
 * The certificate is signed with the card's own key, and its getSubjectDN returns the fixed
 * subject text. sign asks for the PIN in a loop before signing with Bouncy Castle.
 */
package es.gob.jmulticard.jse.provider;

import android.nfc.Tag;

import es.gob.jmulticard.ui.passwordcallback.DNIeDialogManager;
import es.gob.jmulticard.ui.passwordcallback.DialogUIHandler;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.TBSCertificate;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.jce.provider.X509CertificateObject;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Principal;
import java.security.Provider;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.X509Certificate;
import java.util.Date;

/**
 * Stand-in for the ID card itself, a device: one software card per process, with the CAN printed
 * on it, the holder's signing PIN, and a signing key and certificate made at first use. The
 * certificate's subject holds the holder's name (CN, with the card's "(FIRMA)" mark) and number
 * (serial number attribute); the card renders that subject with the number as "OID.2.5.4.5".
 */
public final class SoftwareCard {

    public static final String CAN = "428513";
    public static final String PIN = "pin12345";
    static final String SIGN_ALIAS = "CertFirmaDigital";

    private static final String SUBJECT = "C=ES,OID.2.5.4.5=00000000T,SURNAME=PRUEBA,GIVENNAME=TARJETA,CN=PRUEBA TARJETA (FIRMA)";
    private static final String ISSUER = "C=ES,O=PRUEBA,CN=AC FIRMA PRUEBA";
    private static final int PIN_TRIES = 3;
    private static final Provider BC = new BouncyCastleProvider();
    private static SoftwareCard card;

    private final KeyPair keys;
    private final X509Certificate certificate;

    /**
     * Opens the channel to the card behind the tag; a wrong CAN is refused with the card's
     * message.
     */
    static synchronized SoftwareCard open(final Tag tag, final String can) throws IOException {
        if (tag == null) {
            throw new IOException("No se ha detectado ninguna tarjeta");
        }
        if (!CAN.equals(can)) {
            throw new IOException("Error al montar canal PACE. CAN incorrecto.");
        }
        if (card == null) {
            try {
                card = new SoftwareCard();
            } catch (final GeneralSecurityException e) {
                throw new IOException(e);
            }
        }
        return card;
    }

    private SoftwareCard() throws GeneralSecurityException, IOException {
        final KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", BC);
        generator.initialize(2048);
        keys = generator.generateKeyPair();

        final AlgorithmIdentifier algorithm = new AlgorithmIdentifier(PKCSObjectIdentifiers.sha256WithRSAEncryption, DERNull.INSTANCE);
        final V3TBSCertificateGenerator tbs = new V3TBSCertificateGenerator();
        tbs.setSerialNumber(new ASN1Integer(System.currentTimeMillis()));
        tbs.setIssuer(new X500Name(ISSUER));
        tbs.setSubject(new X500Name(SUBJECT));
        tbs.setStartDate(new Time(new Date()));
        tbs.setEndDate(new Time(new Date(System.currentTimeMillis() + 5L * 365 * 24 * 3600 * 1000)));
        tbs.setSubjectPublicKeyInfo(SubjectPublicKeyInfo.getInstance(keys.getPublic().getEncoded()));
        tbs.setSignature(algorithm);
        final TBSCertificate body = tbs.generateTBSCertificate();

        final Signature signer = Signature.getInstance("SHA256withRSA", BC);
        signer.initSign(keys.getPrivate());
        signer.update(body.getEncoded());
        final ASN1EncodableVector parts = new ASN1EncodableVector();
        parts.add(body);
        parts.add(algorithm);
        parts.add(new DERBitString(signer.sign()));

        certificate = new X509CertificateObject(Certificate.getInstance(new DERSequence(parts))) {
            @Override
            public Principal getSubjectDN() {
                return new Principal() {
                    @Override
                    public String getName() {
                        return SUBJECT;
                    }

                    @Override
                    public String toString() {
                        return SUBJECT;
                    }
                };
            }
        };
    }

    X509Certificate getCertificate() {
        return certificate;
    }

    /**
     * Signs with the card's key once the PIN asked through the registered dialog handler is right.
     */
    byte[] sign(final String algorithm, final byte[] data) throws GeneralSecurityException {
        final DialogUIHandler handler = DNIeDialogManager.getDialogUIHandler();
        int retriesLeft = -1;
        while (!PIN.equals(new String(handler.showPasswordDialog(retriesLeft)))) {
            // The handler gets -1 on the first prompt, then 2 and 1; a third wrong PIN brings
            // retriesLeft to 0 and throws SignatureException.
            retriesLeft = retriesLeft < 0 ? PIN_TRIES - 1 : retriesLeft - 1;
            if (retriesLeft == 0) {
                throw new SignatureException("PIN incorrecto");
            }
        }
        final Signature signature = Signature.getInstance(algorithm, BC);
        signature.initSign(keys.getPrivate());
        signature.update(data);
        return signature.sign();
    }
}
