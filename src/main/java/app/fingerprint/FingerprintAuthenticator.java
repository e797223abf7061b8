/*
 * Sets up fingerprint authentication backed by an AES key in the Android keystore and reports
 * outcomes to a FingerprintListener. The constructor builds the services and crypto objects, then
 * checkAvailability checks hardware, screen lock and enrolled fingerprints and creates the key,
 * which marks the instance ready. authenticate initializes the cipher for encryption and shows a
 * dialog fragment holding it as a CryptoObject, using support or framework fragments by the
 * activity's type. The instance is also the dialog's listener: it updates the ready flag and
 * forwards each callback, and availability, key and cipher problems reach the owner as numeric
 * codes through showError.
 */
package app.fingerprint;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.KeyguardManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import app.fingerprint.support.FingerprintFactory;
import app.fingerprint.support.FingerprintPrerequisites;
import app.fingerprint.ui.FingerprintDialogFragment;
import app.fingerprint.ui.FingerprintDialogFragmentLegacy;

import com.valnomex.esigna.mobile.crypto.fingerprint.FingerprintException;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Random;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

@TargetApi(Build.VERSION_CODES.M)
public class FingerprintAuthenticator implements FingerprintListener {

    /**
     * Its content only has to encrypt without error; it is fixed per class load and shared by all
     * instances.
     */
    private static final String randomChallenge = "random_" + new Random().nextInt();

    private KeyguardManager keyguardManager;
    private FingerprintManager fingerprintManager;
    private KeyStore keyStore;
    private KeyGenerator keyGenerator;
    private Cipher cipher;

    private FingerprintListener listener;
    /**
     * Set only through onReady, which createKey calls after generating the key.
     */
    private boolean ready = false;
    /**
     * Held weakly, so each use rechecks get() and skips the work or falls back when it is null.
     */
    private WeakReference<Activity> activityRef;
    private View.OnClickListener cancelListener;

    /**
     * Generates an AES key in the freshly loaded keystore under a fixed alias, for CBC with PKCS7
     * padding and requiring user authentication, so the cipher can only use it after the user
     * authenticates. Success fires onReady; a load or generation failure becomes code 7.
     */
    private void createKey() {
        try {
            keyStore.load(null);
            keyGenerator.init(new KeyGenParameterSpec.Builder("esigna_fp_ks",
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    .setUserAuthenticationRequired(true)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                    .build());
            keyGenerator.generateKey();
            onReady(this);
        } catch (NoSuchAlgorithmException | InvalidAlgorithmParameterException
                | CertificateException | IOException exc) {

            showError(7);

        }

    }

    /**
     * Loads the key under the alias createKey used and initializes the shared cipher in the given
     * mode. Returns false when the key is reported permanently invalidated, which authenticate
     * turns into code 8; other keystore or key failures are rethrown as FingerprintException
     * instead of reaching the listener.
     */
    private boolean initCipher(int opmode) {
        try {
            keyStore.load(null);
            SecretKey key = (SecretKey) keyStore.getKey("esigna_fp_ks", null);
            FingerprintPrerequisites.checkApiLevel();
            cipher.init(opmode, key);
            return true;
        } catch (KeyPermanentlyInvalidatedException e) {
            return false;
        } catch (KeyStoreException | CertificateException | UnrecoverableKeyException
                | IOException | NoSuchAlgorithmException | InvalidKeyException e) {

            throw new FingerprintException("Failed to init Cipher", e);

        }
    }

    private void initManagers() {
        if(activityRef.get() != null) {
            keyguardManager = FingerprintFactory.getKeyguardManager(activityRef.get());
            fingerprintManager = FingerprintFactory.getFingerprintManager(activityRef.get());
            keyStore = FingerprintFactory.createKeyStore();
            keyGenerator = FingerprintFactory.createKeyGenerator();
            cipher = FingerprintFactory.createCipher();
        }
    }

    /**
     * Cancelling and error both clear ready, so authenticate reports code 9 until checkAvailability
     * succeeds again.
     */
    @Override
    public void onCanceled(FingerprintAuthenticator auth) {
        this.ready = false;
        this.listener.onCanceled(auth);
    }

    @Override
    public void onError(FingerprintAuthenticator auth, int code, String message) {
        this.ready = false;
        this.listener.onError(auth, code, message);
    }

    /**
     * Sets ready before forwarding, so a listener that calls authenticate from onReady passes the
     * ready check.
     */
    @Override
    public void onReady(FingerprintAuthenticator auth) {
        this.ready = true;
        this.listener.onReady(auth);
    }

    /**
     * Finds the dialog by the tag authenticate shows it under, in the support fragment manager for
     * a FragmentActivity and the framework one otherwise, so that tag must stay the same in both
     * places. The isAdded check makes a call with no dialog open, or a repeated call, do nothing.
     */
    public void dismissDialog() {
        if(this.activityRef.get() != null) {
            if(this.activityRef.get() instanceof FragmentActivity) {
                FingerprintDialogFragment fragment = (FingerprintDialogFragment)
                        ((FragmentActivity)this.activityRef.get())
                        .getSupportFragmentManager().findFragmentByTag("fpDialogFragment");
                if(fragment != null && fragment.isAdded()) {
                    fragment.dismiss();
                }
            } else {
                FingerprintDialogFragmentLegacy fragmentLegacy = (FingerprintDialogFragmentLegacy)
                        this.activityRef.get().getFragmentManager()
                                .findFragmentByTag("fpDialogFragment");
                if(fragmentLegacy != null && fragmentLegacy.isAdded()) {
                    fragmentLegacy.dismiss();
                }
            }
        }
    }

    /**
     * Maps a code to its string resource, for example 3 to the no-keyguard text and any code
     * outside 1 to 9 to the general error, then goes through onError, so every reported error also
     * clears ready. A collected activity gets a fixed English message.
     */
    public void showError(int code) {
        String message;
        if(this.activityRef.get() != null) {
            switch(code) {
                case 1:
                    message = this.activityRef.get().getString(StringIds.noHardware); break;
                case 2:
                    message = this.activityRef.get().getString(StringIds.noEnrolled); break;
                case 3:
                    message = this.activityRef.get().getString(StringIds.noKeyguard); break;
                case 4:
                    message = this.activityRef.get().getString(StringIds.errorSecurity); break;
                case 5:
                    message = this.activityRef.get().getString(StringIds.errorLocked); break;
                case 6:
                    message = this.activityRef.get().getString(StringIds.errorAttempts); break;
                case 7:
                    message = this.activityRef.get().getString(StringIds.errorKeyCreation); break;
                case 8:
                    message = this.activityRef.get().getString(StringIds.errorCipher); break;
                case 9:
                    message = this.activityRef.get().getString(StringIds.errorNotReady); break;
                default:
                    message = this.activityRef.get().getString(StringIds.errorGeneral);
            }
        } else {
            message = "Error general";
        }
        onError(this, code, message);
    }

    /**
     * The availability check runs here, so the listener can receive onReady or onError before the
     * constructor returns, and the listener must already be assigned when it does.
     */
    public FingerprintAuthenticator(Activity activity, FingerprintListener listener) {
        this.activityRef = new WeakReference<>(activity);
        this.listener = listener;
        initManagers();
        checkAvailability();
    }

    /**
     * Checks hardware (code 1), secure lock screen (3) and enrolled fingerprints (2) in that order
     * and reports only the first failure; a SecurityException from these calls becomes 4. Only
     * when all pass is the key created, the sole path to ready, so calling this again is how the
     * instance recovers.
     */
    public void checkAvailability() {
        try {
            if (!fingerprintManager.isHardwareDetected()) {
                showError(1); return;
            }
            if(!keyguardManager.isKeyguardSecure()) {
                showError(3); return;
            }
            if(!fingerprintManager.hasEnrolledFingerprints()) {
                showError(2); return;
            }
        } catch (SecurityException e) {
            showError(4); return;
        }
        createKey();
    }

    /**
     * Needs ready and a live activity, else code 9. The cipher is initialized before the dialog
     * exists, and an invalidated key yields code 8 with no dialog shown. The non-cancelable dialog
     * gets this instance as its callback target and the cancel listener as currently set.
     */
    public void authenticate() {
        if(ready && activityRef.get() != null) {
            if(!initCipher(Cipher.ENCRYPT_MODE)) {
                showError(8);
            } else {
                if(activityRef.get() instanceof FragmentActivity) {
                    FingerprintDialogFragment fragment = new FingerprintDialogFragment();
                    fragment.setCancelable(false);
                    fragment.setAuthenticator(this);
                    fragment.setCancelListener(cancelListener);
                    fragment.setCryptoObject(new FingerprintManager.CryptoObject(cipher));
                    fragment.show(((FragmentActivity)activityRef.get())
                            .getSupportFragmentManager(), "fpDialogFragment");
                } else {
                    FingerprintDialogFragmentLegacy fragmentLegacy = new FingerprintDialogFragmentLegacy();
                    fragmentLegacy.setCancelable(false);
                    fragmentLegacy.setAuthenticator(this);
                    fragmentLegacy.setCancelListener(cancelListener);
                    fragmentLegacy.setCryptoObject(new FingerprintManager.CryptoObject(cipher));
                    fragmentLegacy.show(activityRef.get().getFragmentManager(),
                            "fpDialogFragment");
                }
            }
        } else {
            showError(9);
        }
    }

    /**
     * Only codes 1 to 4, the device and permission failures from checkAvailability, count as
     * fatal; 8 or 9, for example, return false.
     */
    public static boolean isFatalError(int code) {
        return (code == 1 || code == 2 || code == 3 || code == 4);
    }

    /**
     * Leaves ready untouched, so another authenticate call can follow a success.
     */
    @Override
    public void onSuccess(FingerprintAuthenticator auth) {
        listener.onSuccess(auth);
    }

    /**
     * Read when authenticate builds the dialog, so set it beforehand; a later change does not
     * reach a dialog already shown.
     */
    public void setCancelListener(View.OnClickListener listener) {
        this.cancelListener = listener;
    }

    // Encrypts a throwaway value to check that the cipher is usable
    public boolean verifyCipher() {
        boolean ok = false;
        try {
            // Uses the cipher as authenticate last initialized it for the dialog; only padding and
            // block-size exceptions become false, others propagate to the caller.
            cipher.doFinal(randomChallenge.getBytes());
            ok = true;
        } catch(BadPaddingException | IllegalBlockSizeException ignore) {
        }
        return ok;
    }

}
