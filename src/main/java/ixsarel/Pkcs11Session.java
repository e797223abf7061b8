package ixsarel;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import cfca.mobile.keydevice.AudioToken;

import drarivia.key.audio.sdk.AudioKeyExcep;

import iaik.pkcs.pkcs11.wrapper.CK_ATTRIBUTE;
import iaik.pkcs.pkcs11.wrapper.CK_MECHANISM;
import iaik.pkcs.pkcs11.wrapper.PKCS11;
import iaik.pkcs.pkcs11.wrapper.PKCS11Connector;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import app.util.Logger;

/**
 * Static wrapper around one PKCS#11 module and one session handle shared by all callers. None of
 * its methods are synchronized.
 */
public class Pkcs11Session {
    public static PKCS11 pkcs11;
    /**
     * Every call in this class passes this handle to the module.
     */
    public static long sessionHandle = -1;

    // 0 while the native module is not connected, 1 once it is
    public static int moduleState = 0;

    static {
        // Runs when the class is first used, so a missing native library fails class
        // initialization before any method can run.
        System.loadLibrary("AudioPass2003");
    }

    /**
     * Gets all the X509Certificates from the device using the C_FindObjects API
     *
     * @return X509Certificate[] containing all the X509Certificates found in the device
     * @throws PKCS11Exception
     * @throws CertificateException
     */
    public static X509Certificate[] getCertificates() throws PKCS11Exception, CertificateException {

        // Matches public certificates stored on the token: class certificate, token object, not
        // private.
        CK_ATTRIBUTE[] template = new CK_ATTRIBUTE[3]; // see PKCS#11.h, see pkcs11wrapper.h

        template[0] = new CK_ATTRIBUTE();
        template[0].type = PKCS11Constants.CKA_CLASS;
        template[0].pValue = new Long(PKCS11Constants.CKO_CERTIFICATE);

        template[1] = new CK_ATTRIBUTE();
        template[1].type = PKCS11Constants.CKA_TOKEN;
        template[1].pValue = new Boolean(true);

        template[2] = new CK_ATTRIBUTE();
        template[2].type = PKCS11Constants.CKA_PRIVATE;
        template[2].pValue = new Boolean(false);

        try {
            pkcs11.C_FindObjectsInit(sessionHandle, template);

            // Reads at most 64 handles in a single call. Any further matching certificates are not
            // returned.
            long[] handles = pkcs11.C_FindObjects(sessionHandle, 64);

            // Each search in this class is finalized before any attribute read or the next search
            // starts.
            pkcs11.C_FindObjectsFinal(sessionHandle);

            if (handles == null)
                return null;

            // Same length as handles. An entry stays null when its object returns no CKA_VALUE, so
            // callers must skip nulls.
            X509Certificate[] result = new X509Certificate[handles.length];

            // Set appropiate X509Certificates
            for (int i = 0; i < handles.length; i++) {

                CK_ATTRIBUTE[] template2 = new CK_ATTRIBUTE[1];
                // CKA_VALUE holds the encoded certificate
                template2[0] = new CK_ATTRIBUTE();
                template2[0].type = PKCS11Constants.CKA_VALUE;
                template2[0].pValue = null;

                try {
                    pkcs11.C_GetAttributeValue(sessionHandle, handles[i], template2);
                } catch (PKCS11Exception e) {
                    throw e;
                }
                if (template2[0].pValue != null) {
                    // get the certificate from template
                    byte[] baValue = null;
                    int size = ((byte[]) template2[0].pValue).length;
                    baValue = new byte[size];
                    for (int j = 0; j < size; j++)
                        baValue[j] = ((byte[]) template2[0].pValue)[j];

                    try {
                        CertificateFactory cf = CertificateFactory.getInstance("X.509");
                        InputStream in = new ByteArrayInputStream(baValue);
                        result[i] = (X509Certificate) cf.generateCertificate(in);
                    } catch (CertificateException exception) {
                        // A single unparsable certificate makes the whole call return null instead
                        // of a partial array.
                        return null;
                    }
                }

            }

            return result;
        } catch (PKCS11Exception e) {
            throw e;
        }
    }

    /**
     * Finds the key pair whose ID matches the first certificate on the token.
     *
     * @throws PKCS11Exception
     * @return long[] with the public key handle at [0] and the private key handle at [1],
     * or null if no certificate was found
     */
    public static long[] findKeyHandles() throws PKCS11Exception {
        // Only one certificate handle is requested, so with several certificates the key pair
        // follows whichever one the token returns first.
        long[] certHandles = null;
        long[] privateKeyHandles = null;
        long[] publicKeyHandles = null;

        long[] result = null;

        // Template value
        CK_ATTRIBUTE[] template = new CK_ATTRIBUTE[3]; // see PKCS#11.h, see pkcs11wrapper.h

        template[0] = new CK_ATTRIBUTE();
        template[0].type = PKCS11Constants.CKA_CLASS;
        template[0].pValue = new Long(PKCS11Constants.CKO_CERTIFICATE);

        template[1] = new CK_ATTRIBUTE();
        template[1].type = PKCS11Constants.CKA_TOKEN;
        template[1].pValue = new Boolean(true);

        template[2] = new CK_ATTRIBUTE();
        template[2].type = PKCS11Constants.CKA_PRIVATE;
        template[2].pValue = new Boolean(false);

        // FindObjectsInit
        try {
            pkcs11.C_FindObjectsInit(sessionHandle, template);

            // FindObjects
            certHandles = pkcs11.C_FindObjects(sessionHandle, 1);

            // FindObjectsFinal
            pkcs11.C_FindObjectsFinal(sessionHandle);
            if (certHandles == null || certHandles.length == 0) {
                return null;
            } else {
                // use the certificate to get the ID
                CK_ATTRIBUTE[] template2 = new CK_ATTRIBUTE[1];

                // CKA_ID
                template2[0] = new CK_ATTRIBUTE();
                template2[0].type = PKCS11Constants.CKA_ID;
                template2[0].pValue = null;

                try {
                    // CKA_ID links the certificate to its keys. The private-key and public-key
                    // searches below use the same ID bytes.
                    pkcs11.C_GetAttributeValue(sessionHandle, certHandles[0], template2);
                } catch (PKCS11Exception e) {
                    throw e;
                }

                byte[] baValue = null;
                // get the id from template

                int size = ((byte[]) template2[0].pValue).length;
                baValue = new byte[size];
                for (int i = 0; i < size; i++) {

                    baValue[i] = ((byte[]) template2[0].pValue)[i];

                }

                // find the private key with the same id
                template2 = new CK_ATTRIBUTE[4];
                template2[0] = new CK_ATTRIBUTE();
                template2[0].type = PKCS11Constants.CKA_CLASS;
                template2[0].pValue = new Long(PKCS11Constants.CKO_PRIVATE_KEY);

                template2[1] = new CK_ATTRIBUTE();
                template2[1].type = PKCS11Constants.CKA_TOKEN;
                template2[1].pValue = new Boolean(true);

                template2[2] = new CK_ATTRIBUTE();
                template2[2].type = PKCS11Constants.CKA_PRIVATE;
                template2[2].pValue = new Boolean(true);

                template2[3] = new CK_ATTRIBUTE();
                template2[3].type = PKCS11Constants.CKA_ID;
                template2[3].pValue = baValue;

                // FindObjectsInit
                try {
                    pkcs11.C_FindObjectsInit(sessionHandle, template2);

                    // FindObjects
                    privateKeyHandles = pkcs11.C_FindObjects(sessionHandle, 1);

                    // FindObjectsFinal
                    pkcs11.C_FindObjectsFinal(sessionHandle);
                } catch (PKCS11Exception e) {
                    throw e;
                }

                // find the public key now
                template2 = new CK_ATTRIBUTE[4];
                template2[0] = new CK_ATTRIBUTE();
                template2[0].type = PKCS11Constants.CKA_CLASS;
                template2[0].pValue = new Long(PKCS11Constants.CKO_PUBLIC_KEY);

                template2[1] = new CK_ATTRIBUTE();
                template2[1].type = PKCS11Constants.CKA_TOKEN;
                template2[1].pValue = new Boolean(true);

                template2[2] = new CK_ATTRIBUTE();
                template2[2].type = PKCS11Constants.CKA_PRIVATE;
                template2[2].pValue = new Boolean(false);

                template2[3] = new CK_ATTRIBUTE();
                template2[3].type = PKCS11Constants.CKA_ID;
                // use the same id as the private key
                template2[3].pValue = baValue;

                // FindObjectsInit
                try {
                    pkcs11.C_FindObjectsInit(sessionHandle, template2);

                    // FindObjects
                    publicKeyHandles = pkcs11.C_FindObjects(sessionHandle, 1);

                    // FindObjectsFinal
                    pkcs11.C_FindObjectsFinal(sessionHandle);
                } catch (PKCS11Exception e) {
                    throw e;
                }
            }
            // When a certificate was found, a slot stays 0 if its key is not found.
            result = new long[2];

            if (publicKeyHandles != null && publicKeyHandles.length > 0)
                result[0] = publicKeyHandles[0];
            if (privateKeyHandles != null && privateKeyHandles.length > 0)
                result[1] = privateKeyHandles[0];

        } catch (PKCS11Exception e) {
            throw e;
        }

        return result;
    }

    /**
     * Logs the user in with the given PIN. If the user is already logged in,
     * logs out and tries again.
     *
     * @throws PKCS11Exception
     */
    public static void login(String pin) throws PKCS11Exception {
        // A null PIN returns without logging in and without an error.
        if (pin == null)
            return;

        // Logs in as the normal user, not the security officer.
        long userType = PKCS11Constants.CKU_USER;
        char[] pinChars = pin.toCharArray();

        try {
            pkcs11.C_Login(sessionHandle, userType, pinChars);
        } catch (PKCS11Exception e) {
            // Already logged in: logs out and calls login again with the same PIN. Every other
            // error, including a wrong PIN, is rethrown.
            if (e.getErrorCode() == PKCS11Constants.CKR_USER_ALREADY_LOGGED_IN) {
                Pkcs11Session.logout();
                login(pin);
            } else if (e.getErrorCode() == PKCS11Constants.CKR_PIN_INCORRECT) {
                throw e;
            } else {
                throw e;
            }
        }
    }

    /**
     * Initializes the audio token and connects to and initializes the PKCS#11 module
     *
     * @param context used to initialize the audio token and to locate the native module
     * @return boolean which indicates the state of initialize operation
     */
    public static boolean initialize(Context context) {
        // A null context returns false before anything is touched.
        if (context == null)
            return false;

        try {
            // The audio token is initialized on every call, before the module check. If that
            // fails, the module is not touched.
            AudioToken.initAudioToken(context);
        } catch (AudioKeyExcep e) {

            e.printStackTrace();
            return false;
        }

        // Open the PKCS#11 module and initialize the library
        try {
            // The module is connected at most once per process. After success moduleState stays 1,
            // and later calls go straight to C_Initialize.
            if (moduleState == 0) {
                // Get the package manager
                PackageManager packageMgr = context.getPackageManager();
                String packageName = context.getPackageName();

                // Path of the native module relative to the app's data directory.
                String osLib = "/lib/libIxsaRel2003.so";

                try {
                    PackageInfo packageInfo = packageMgr.getPackageInfo(packageName, 0);
                    String packageDataPath = packageInfo.applicationInfo.dataDir.concat(osLib);
                    pkcs11 = PKCS11Connector.connectToPKCS11Module(packageDataPath);
                    moduleState = 1;
                } catch (PackageManager.NameNotFoundException e) {
                    Logger.logException(e);
                    moduleState = 0;
                    return false;
                }

            }

        } catch (IOException e) {
            e.printStackTrace();
            moduleState = 0;
            return false;
        }

        try {
            pkcs11.C_Initialize(null);
        } catch (PKCS11Exception e) {
            // An already initialized module counts as success, so repeated calls return true.
            if (e.getErrorCode() == PKCS11Constants.CKR_CRYPTOKI_ALREADY_INITIALIZED) {
                return true;
            } else {
                e.printStackTrace();
                return false;
            }
        }

        // Every call in this class goes through this session, opened on the token's slot once the
        // module is initialized.
        try {
            long[] slots = pkcs11.C_GetSlotList(true);
            if (slots == null || slots.length == 0)
                return false;
            sessionHandle = pkcs11.C_OpenSession(slots[0], PKCS11Constants.CKF_SERIAL_SESSION | PKCS11Constants.CKF_RW_SESSION, null, null);
        } catch (PKCS11Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Signs data using the PKCS#11 C_Sign method.
     *
     * @param toSign data to sign
     * @param keyHandle handle of the private key
     * @param mechanismType PKCS#11 mechanism
     * @return byte[] the signature, or null if there is nothing to sign
     * @throws PKCS11Exception
     * @see SignatureProvider#sign
     */
    public static byte[] signData(byte[] toSign, long keyHandle, long mechanismType) throws PKCS11Exception {
        // If no bytes to sign return null (precondition error)
        if (toSign == null)
            return null;

        // Empty input also returns null, so callers get null in both nothing-to-sign cases.
        if (toSign.length == 0)
            return null;

        CK_MECHANISM mechanism = new CK_MECHANISM();
        // The mechanism is used without parameters.
        mechanism.mechanism = mechanismType;

        mechanism.pParameter = null;

        // Initialize the sign operation
        pkcs11.C_SignInit(sessionHandle, mechanism, keyHandle);

        // Single-part signing: C_SignInit must come first on the same session, and C_Sign ends the
        // operation.
        return pkcs11.C_Sign(sessionHandle, toSign);
    }

    /**
     * This method allows to logout from the Pkcs11Session
     *
     * @throws PKCS11Exception
     */
    public static void logout() throws PKCS11Exception {
        // Logs out of the shared session. login calls this on CKR_USER_ALREADY_LOGGED_IN.
        pkcs11.C_Logout(sessionHandle);
    }
}
