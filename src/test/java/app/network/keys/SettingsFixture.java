/*
 * Gives the settings tests a device-like JVM and must run before each test's app code. install()
 * clears static fields on app classes by reflection and sets external storage to mounted. It makes
 * paused AsyncTasks run inline, empties the key map, and registers an "AndroidKeyStore" provider
 * that names the two nested classes. Those classes share the static KEYS map. A key that
 * AesGenerator makes for a KeyGenParameterSpec alias is therefore what Store returns for that
 * alias, until the next install() clears it.
 */
package app.network.keys;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.KeyGenerator;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

import android.os.Environment;
import android.security.keystore.KeyGenParameterSpec;

import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import app.network.CsAuthClient;
import app.securestorage.SecureStore;
import app.ui.DebouncedClickListener;
import app.support.PrefsStore;
import store.StoreCertificate;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * What a device gives the settings tests on a plain JVM: the "BC" provider that Android has, an
 * in-memory "AndroidKeyStore" that keeps the AES keys generated under a KeyGenParameterSpec alias,
 * and mounted storage. It also forgets the singletons that an earlier test's app left behind.
 */
public final class SettingsFixture {

    /**
     * Alias-to-key map shared by Store and AesGenerator. It is static so keys outlive each
     * KeyStore or KeyGenerator object, and install() empties it so no key carries over into the
     * next test.
     */
    static final Map<String, Key> KEYS = new HashMap<>();

    /**
     * Each getDeclaredField throws NoSuchFieldException if a class lacks that static field, so a
     * renamed field makes every test that calls install() fail in setup.
     */
    public static synchronized void install() throws Exception {
        for (Class<?> type : new Class<?>[]{DnieCertManager.class, CsManager.class, CsAuthClient.class, StoreCertificate.class, PrefsStore.class}) {
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            // A null receiver is how a static field is written by reflection, so this nulls each
            // class's static instance field.
            instance.set(null, null);
        }
        Field stores = SecureStore.class.getDeclaredField("instances");
        stores.setAccessible(true);
        stores.set(null, null);
        Field clicks = DebouncedClickListener.class.getDeclaredField("clickEnabled");
        clicks.setAccessible(true);
        // The static click flag is set back to true, so its value from an earlier test does not
        // carry over.
        clicks.set(null, true);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Background work then runs on the calling thread inside execute(), so results are in
        // place without waiting for another thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        KEYS.clear();
        // BC is added only once, as the JVM-wide provider list outlives a single test.
        if (Security.getProvider("BC") == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
        // Replaced each time, as another test sandbox may have loaded these classes anew.
        Security.removeProvider("AndroidKeyStore");
        // Provider's constructors are protected, hence the empty anonymous subclass.
        Provider provider = new Provider("AndroidKeyStore", "1.0", "in-memory key store for tests") {
        };
        // The JCA creates engine classes from these names by reflection, so both must stay public
        // with a public no-argument constructor.
        provider.put("KeyStore.AndroidKeyStore", Store.class.getName());
        provider.put("KeyGenerator.AES", AesGenerator.class.getName());
        Security.addProvider(provider);
    }

    /**
     * Keeps keys only: certificate lookups give null or false, and byte or certificate entries are
     * refused. load and store do nothing, so load(null) succeeds and shows whatever KEYS holds.
     * Passwords are ignored.
     */
    public static final class Store extends KeyStoreSpi {
        @Override public Key engineGetKey(String alias, char[] password) { return KEYS.get(alias); }
        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
        @Override public Certificate engineGetCertificate(String alias) { return null; }
        @Override public Date engineGetCreationDate(String alias) { return null; }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { KEYS.put(alias, key); }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
        @Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
        @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
        @Override public int engineSize() { return KEYS.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        @Override public void engineStore(OutputStream stream, char[] password) { }
        @Override public void engineLoad(InputStream stream, char[] password) { }
    }

    /**
     * Only the AlgorithmParameterSpec form of init works. The spec is cast to KeyGenParameterSpec,
     * so any other spec type throws ClassCastException, and the two size/random forms throw.
     */
    public static final class AesGenerator extends KeyGeneratorSpi {
        private String alias;

        @Override protected void engineInit(SecureRandom random) { throw new UnsupportedOperationException(); }
        @Override protected void engineInit(int keysize, SecureRandom random) { throw new UnsupportedOperationException(); }

        @Override
        protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) {
            alias = ((KeyGenParameterSpec) params).getKeystoreAlias();
        }

        @Override
        protected SecretKey engineGenerateKey() {
            try {
                // The key material comes from a plain 256-bit AES generator got by algorithm name
                // alone. It is then kept under the alias given to init, so generateKey must follow
                // init.
                KeyGenerator generator = KeyGenerator.getInstance("AES");
                generator.init(256);
                SecretKey key = generator.generateKey();
                KEYS.put(alias, key);
                return key;
            } catch (Exception e) {
                // engineGenerateKey cannot throw checked exceptions, so a missing AES provider
                // surfaces as IllegalStateException.
                throw new IllegalStateException(e);
            }
        }
    }
}
