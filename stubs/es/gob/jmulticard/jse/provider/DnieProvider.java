/*
 * The tag and CAN set on the provider are read when the key store service is instantiated, which
 * JCA does inside KeyStore.getInstance, so both must be set before that call. load then opens the
 * card, and only after that does the CertFirmaDigital alias count as a key entry for which getKey
 * returns a CardKey. A Signature initialised with a CardKey buffers every update and passes the
 * whole buffer to the card at sign. The buffer is cleared whether or not signing succeeds, and any
 * other key type is refused at initSign.
 */
package es.gob.jmulticard.jse.provider;

import android.nfc.Tag;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.cert.Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;

/**
 * Stand-in for the DNIe SDK's JCA provider (no registry serves that SDK; the card is a device, see
 * SoftwareCard): "DNIeJCAProvider" with an "MRTD" key store that opens the card behind the tag with
 * the CAN, and RSA signatures made by the card.
 */
public final class DnieProvider extends Provider {

    private static final String[] SIGNATURES = {"NONEwithRSA", "SHA1withRSA", "SHA256withRSA", "SHA384withRSA", "SHA512withRSA"};

    private Tag tag;
    private String can;

    @SuppressWarnings("deprecation")
    public DnieProvider() {
        super("DNIeJCAProvider", 1.0, "DNIe stand-in over a software card");
        putService(new CardService("KeyStore", "MRTD", MrtdKeyStore.class, null));
        for (final String algorithm : SIGNATURES) {
            putService(new CardService("Signature", algorithm, CardSignature.class,
                    Collections.singletonMap("SupportedKeyClasses", CardKey.class.getName())));
        }
    }

    public void setProviderTag(final Tag t) {
        tag = t;
    }

    public void setProviderCan(final String c) {
        can = c;
    }

    private final class CardService extends Service {

        CardService(final String type, final String algorithm, final Class<?> spi, final Map<String, String> attributes) {
            super(DnieProvider.this, type, algorithm, spi.getName(), null, attributes);
        }

        @Override
        public Object newInstance(final Object parameter) {
            return "KeyStore".equals(getType()) ? new MrtdKeyStore(tag, can) : new CardSignature(getAlgorithm());
        }
    }

    /** The card's signing key: a handle, its value never leaves the card. */
    static final class CardKey implements PrivateKey {

        final SoftwareCard card;

        CardKey(final SoftwareCard card) {
            this.card = card;
        }

        @Override
        public String getAlgorithm() {
            return "RSA";
        }

        @Override
        public String getFormat() {
            return null;
        }

        @Override
        public byte[] getEncoded() {
            return null;
        }
    }

    static final class MrtdKeyStore extends KeyStoreSpi {

        private final Tag tag;
        private final String can;
        private SoftwareCard card;

        MrtdKeyStore(final Tag tag, final String can) {
            this.tag = tag;
            this.can = can;
        }

        @Override
        public void engineLoad(final InputStream stream, final char[] password) throws IOException {
            card = SoftwareCard.open(tag, can);
        }

        @Override
        public Key engineGetKey(final String alias, final char[] password) {
            return engineIsKeyEntry(alias) ? new CardKey(card) : null;
        }

        @Override
        public Certificate[] engineGetCertificateChain(final String alias) {
            return engineIsKeyEntry(alias) ? new Certificate[] {card.getCertificate()} : null;
        }

        @Override
        public Certificate engineGetCertificate(final String alias) {
            return engineIsKeyEntry(alias) ? card.getCertificate() : null;
        }

        @Override
        public Date engineGetCreationDate(final String alias) {
            return null;
        }

        @Override
        public void engineSetKeyEntry(final String alias, final Key key, final char[] password, final Certificate[] chain) throws KeyStoreException {
            throw new KeyStoreException("The card is read-only");
        }

        @Override
        public void engineSetKeyEntry(final String alias, final byte[] key, final Certificate[] chain) throws KeyStoreException {
            throw new KeyStoreException("The card is read-only");
        }

        @Override
        public void engineSetCertificateEntry(final String alias, final Certificate cert) throws KeyStoreException {
            throw new KeyStoreException("The card is read-only");
        }

        @Override
        public void engineDeleteEntry(final String alias) throws KeyStoreException {
            throw new KeyStoreException("The card is read-only");
        }

        @Override
        public Enumeration<String> engineAliases() {
            return Collections.enumeration(Collections.singletonList(SoftwareCard.SIGN_ALIAS));
        }

        @Override
        public boolean engineContainsAlias(final String alias) {
            return engineIsKeyEntry(alias);
        }

        @Override
        public int engineSize() {
            return 1;
        }

        @Override
        public boolean engineIsKeyEntry(final String alias) {
            return card != null && SoftwareCard.SIGN_ALIAS.equals(alias);
        }

        @Override
        public boolean engineIsCertificateEntry(final String alias) {
            return false;
        }

        @Override
        public String engineGetCertificateAlias(final Certificate cert) {
            return card != null && card.getCertificate().equals(cert) ? SoftwareCard.SIGN_ALIAS : null;
        }

        @Override
        public void engineStore(final OutputStream stream, final char[] password) throws IOException {
            throw new IOException("The card is read-only");
        }
    }

    static final class CardSignature extends SignatureSpi {

        private final String algorithm;
        private final ByteArrayOutputStream data = new ByteArrayOutputStream();
        private CardKey key;

        CardSignature(final String algorithm) {
            this.algorithm = algorithm;
        }

        @Override
        protected void engineInitSign(final PrivateKey privateKey) throws InvalidKeyException {
            if (!(privateKey instanceof CardKey)) {
                throw new InvalidKeyException("Not a key of the card");
            }
            key = (CardKey) privateKey;
            data.reset();
        }

        @Override
        protected void engineUpdate(final byte b) {
            data.write(b);
        }

        @Override
        protected void engineUpdate(final byte[] b, final int off, final int len) {
            data.write(b, off, len);
        }

        @Override
        protected byte[] engineSign() throws SignatureException {
            try {
                return key.card.sign(algorithm, data.toByteArray());
            } catch (final GeneralSecurityException e) {
                throw new SignatureException(e.getMessage(), e);
            } finally {
                data.reset();
            }
        }

        @Override
        protected void engineInitVerify(final PublicKey publicKey) throws InvalidKeyException {
            throw new InvalidKeyException("The card only signs");
        }

        @Override
        protected boolean engineVerify(final byte[] sigBytes) throws SignatureException {
            throw new SignatureException("The card only signs");
        }

        @Override
        @Deprecated
        protected void engineSetParameter(final String param, final Object value) {
            throw new InvalidParameterException("No parameters");
        }

        @Override
        @Deprecated
        protected Object engineGetParameter(final String param) {
            throw new InvalidParameterException("No parameters");
        }
    }
}
