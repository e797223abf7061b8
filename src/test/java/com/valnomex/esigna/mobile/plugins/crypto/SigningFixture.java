/*
 * Makes an RSA key pair and a self-signed X.509 certificate with a chosen validity, and imports
 * them into the app behind a PIN. Tests create one with valid() or with explicit dates, then call
 * importInto before signing. decodeCertificate and decodeTwice undo the app's double Base64 on
 * certificates and signatures, and bindableSignService lets bindService reach a real SignService.
 */
package com.valnomex.esigna.mobile.plugins.crypto;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.util.Base64;

import com.valnomex.esigna.mobile.box.activities.MainActivity;
import com.valnomex.esigna.mobile.crypto.signservice.SignService;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.TBSCertificate;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;

import app.network.keys.Credentials;
import app.network.keys.DnieCertManager;
import app.res.CertificateInfo;
import app.signature.SignatureAdapterProvider;

/**
 * A software certificate made for the test and imported as the app imports a PKCS#12 file, and
 * the SignService that the system would bind.
 */
final class SigningFixture {

    /**
     * Protects the app's key store at import; tests type it into PIN dialogs.
     */
    static final String PIN = "1234abc";

    /**
     * The pair whose private key is stored at import and whose public key is in cert.
     */
    final KeyPair keys;
    final X509Certificate cert;

    /** A key pair and a self-signed certificate valid from notBefore to notAfter. */
    SigningFixture(long notBefore, long notAfter) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        keys = generator.generateKeyPair();
        // sha256WithRSAEncryption with NULL parameters, used both inside the to-be-signed part and
        // in the outer certificate, where the two must match.
        AlgorithmIdentifier algorithm = new AlgorithmIdentifier(PKCSObjectIdentifiers.sha256WithRSAEncryption, DERNull.INSTANCE);
        V3TBSCertificateGenerator tbs = new V3TBSCertificateGenerator();
        // nanoTime gives each certificate a different serial.
        tbs.setSerialNumber(new ASN1Integer(System.nanoTime()));
        // Issuer equals subject and the key signs its own certificate, so it is self-signed.
        tbs.setIssuer(new X500Name("CN=Test Signer,O=Tests"));
        tbs.setSubject(new X500Name("CN=Test Signer,O=Tests"));
        tbs.setStartDate(new Time(new Date(notBefore)));
        tbs.setEndDate(new Time(new Date(notAfter)));
        tbs.setSignature(algorithm);
        tbs.setSubjectPublicKeyInfo(SubjectPublicKeyInfo.getInstance(keys.getPublic().getEncoded()));
        TBSCertificate certificate = tbs.generateTBSCertificate();
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(keys.getPrivate());
        signature.update(certificate.getEncoded());
        // A certificate is the sequence of the to-be-signed part, the algorithm and the signature
        // as a bit string; CertificateFactory then parses that DER into an X509Certificate.
        ASN1EncodableVector parts = new ASN1EncodableVector();
        parts.add(certificate);
        parts.add(algorithm);
        parts.add(new DERBitString(signature.sign()));
        cert = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(new DERSequence(parts).getEncoded()));
    }

    static SigningFixture valid() throws Exception {
        long now = System.currentTimeMillis();
        // Valid from an hour ago until a day ahead.
        return new SigningFixture(now - 3600000L, now + 86400000L);
    }

    /** Imports the certificate as the settings screen does: a PIN-protected store, then the file. */
    void importInto(MainActivity main) throws Exception {
        File p12 = new File(main.getCacheDir(), "signer.p12");
        // BouncyCastle's PKCS12 store; loading with nulls makes it empty before the key entry is
        // added.
        KeyStore store = KeyStore.getInstance("PKCS12", "BC");
        store.load(null, null);
        store.setKeyEntry("signer", keys.getPrivate(), "p12-pass".toCharArray(), new Certificate[]{cert});
        try (OutputStream out = new FileOutputStream(p12)) {
            store.store(out, "p12-pass".toCharArray());
        }
        // The cast holds only when the app's signature adapter is a DnieCertManager; otherwise the
        // import fails with ClassCastException.
        DnieCertManager manager = (DnieCertManager) SignatureAdapterProvider.getSignatureAdapter(main);
        // The PIN-protected store is saved first, then the certificate read from the file is
        // imported with the same PIN and the file's password.
        manager.saveKeyStore(PIN, null);
        CertificateInfo info = DnieCertManager.loadCertificateFromPfx(p12.getPath(), "p12-pass");
        manager.importCertificate(PIN, p12.getPath(), new Credentials(null, "p12-pass"), info);
    }

    /** The certificate as the app encodes it, Base64 twice. */
    static X509Certificate decodeCertificate(String value) throws Exception {
        return (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(decodeTwice(value)));
    }

    /**
     * The inner decode yields Base64 text, the outer one the raw bytes.
     */
    static byte[] decodeTwice(String value) {
        return Base64.decode(Base64.decode(value, Base64.NO_WRAP), Base64.NO_WRAP);
    }

    /** Lets bindService reach a created SignService, as the system does. */
    static SignService bindableSignService() {
        Application app = RuntimeEnvironment.getApplication();
        // create() runs onCreate; the binder from onBind is registered for SignService's
        // component, so a bindService from the app receives it.
        SignService service = Robolectric.buildService(SignService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SignService.class), service.onBind(null));
        return service;
    }
}
