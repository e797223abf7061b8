/*
 * Emulates in software the token that the IAIK wrapper reaches through native code. connect hands
 * back one instance for the whole process, whose key pair and self-signed certificate are made on
 * the first connect. Its login, session and find state therefore carries over to a caller that
 * connects again.
 */
package iaik.pkcs.pkcs11.wrapper;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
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

import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * STAND-IN for the native PKCS#11 module of the audio-jack token (libIxsaRel2003.so), which
 * PKCS11Implementation binds through JNI on a phone. It is a software token in one slot: an RSA key
 * pair made when the module is first connected, with its self-signed certificate, all three objects
 * sharing one CKA_ID; the user PIN is USER_PIN. It checks sessions and the PIN, finds objects by
 * template (private objects only after login) and signs with the mechanism asked.
 */
public class PKCS11Module implements PKCS11
{

  public static final String USER_PIN = "1234";

  private static final long SLOT = 1;
  private static final long CERTIFICATE = 1, PUBLIC_KEY = 2, PRIVATE_KEY = 3;

  // the token keeps its state for the whole process, whichever path it is loaded from
  private static PKCS11Module token_;

  private final Map<Long, Map<Long, Object>> objects_ = new HashMap<>();
  private final PrivateKey privateKey_;
  private final Map<Long, List<Long>> finds_ = new HashMap<>();
  private final Map<Long, Signature> signs_ = new HashMap<>();
  private boolean initialized_;
  private boolean loggedIn_;
  private long lastSession_;

  /**
   * The path and args are ignored here, unlike the real wrapper, which loads the native module
   * named by the path.
   */
  static synchronized PKCS11 connect(String path, String args) throws IOException
  {
    if (token_ == null) {
      try {
        token_ = new PKCS11Module();
      } catch (GeneralSecurityException e) {
        throw new IOException(e);
      }
    }
    return token_;
  }

  private PKCS11Module() throws GeneralSecurityException, IOException
  {
    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
    generator.initialize(2048);
    KeyPair pair = generator.generateKeyPair();
    privateKey_ = pair.getPrivate();
    byte[] id = MessageDigest.getInstance("SHA-1").digest(((RSAPublicKey) pair.getPublic()).getModulus().toByteArray());

    AlgorithmIdentifier algorithm = new AlgorithmIdentifier(PKCSObjectIdentifiers.sha256WithRSAEncryption, DERNull.INSTANCE);
    X500Name name = new X500Name("CN=Token User,O=IxsaRel Token");
    long now = System.currentTimeMillis();
    V3TBSCertificateGenerator tbs = new V3TBSCertificateGenerator();
    tbs.setSerialNumber(new ASN1Integer(BigInteger.valueOf(now)));
    tbs.setSignature(algorithm);
    tbs.setIssuer(name);
    tbs.setSubject(name);
    tbs.setStartDate(new Time(new Date(now - 86400000L)));
    tbs.setEndDate(new Time(new Date(now + 3L * 365 * 86400000L)));
    tbs.setSubjectPublicKeyInfo(SubjectPublicKeyInfo.getInstance(pair.getPublic().getEncoded()));
    TBSCertificate certificate = tbs.generateTBSCertificate();
    Signature signature = Signature.getInstance("SHA256withRSA");
    signature.initSign(privateKey_);
    signature.update(certificate.getEncoded(ASN1Encoding.DER));
    ASN1EncodableVector parts = new ASN1EncodableVector();
    parts.add(certificate);
    parts.add(algorithm);
    parts.add(new DERBitString(signature.sign()));

    addObject(CERTIFICATE, PKCS11Constants.CKO_CERTIFICATE, false, id).put(PKCS11Constants.CKA_VALUE, new DERSequence(parts).getEncoded(ASN1Encoding.DER));
    addObject(PUBLIC_KEY, PKCS11Constants.CKO_PUBLIC_KEY, false, id);
    addObject(PRIVATE_KEY, PKCS11Constants.CKO_PRIVATE_KEY, true, id);
  }

  private Map<Long, Object> addObject(long handle, long objectClass, boolean isPrivate, byte[] id)
  {
    Map<Long, Object> attributes = new HashMap<>();
    attributes.put(PKCS11Constants.CKA_CLASS, objectClass);
    attributes.put(PKCS11Constants.CKA_TOKEN, true);
    attributes.put(PKCS11Constants.CKA_PRIVATE, isPrivate);
    attributes.put(PKCS11Constants.CKA_ID, id);
    objects_.put(handle, attributes);
    return attributes;
  }

  private void checkSession(long hSession) throws PKCS11Exception
  {
    if (!initialized_) {
      throw new PKCS11Exception(PKCS11Constants.CKR_CRYPTOKI_NOT_INITIALIZED);
    }
    if (hSession <= 0 || hSession > lastSession_) {
      throw new PKCS11Exception(PKCS11Constants.CKR_SESSION_HANDLE_INVALID);
    }
  }

  private Map<Long, Object> visibleObject(long hObject)
  {
    Map<Long, Object> attributes = objects_.get(hObject);
    if (attributes == null || (Boolean.TRUE.equals(attributes.get(PKCS11Constants.CKA_PRIVATE)) && !loggedIn_)) {
      return null;
    }
    return attributes;
  }

  /**
   * pInitArgs is ignored in this stub, where the real wrapper hands it to the module's own
   * C_Initialize.
   */
  public synchronized void C_Initialize(Object pInitArgs) throws PKCS11Exception
  {
    if (initialized_) {
      throw new PKCS11Exception(PKCS11Constants.CKR_CRYPTOKI_ALREADY_INITIALIZED);
    }
    initialized_ = true;
  }

  /**
   * tokenPresent is ignored, so the single slot is always listed.
   */
  public synchronized long[] C_GetSlotList(boolean tokenPresent) throws PKCS11Exception
  {
    if (!initialized_) {
      throw new PKCS11Exception(PKCS11Constants.CKR_CRYPTOKI_NOT_INITIALIZED);
    }
    return new long[] { SLOT };
  }

  /**
   * The flags are not checked here, whereas PKCS#11 answers CKR_SESSION_PARALLEL_NOT_SUPPORTED
   * when CKF_SERIAL_SESSION is missing.
   */
  public synchronized long C_OpenSession(long slotID, long flags, Object pApplication, Object Notify) throws PKCS11Exception
  {
    if (!initialized_) {
      throw new PKCS11Exception(PKCS11Constants.CKR_CRYPTOKI_NOT_INITIALIZED);
    }
    if (slotID != SLOT) {
      throw new PKCS11Exception(PKCS11Constants.CKR_SLOT_ID_INVALID);
    }
    return ++lastSession_;
  }

  public synchronized void C_Login(long hSession, long userType, char[] pPin) throws PKCS11Exception
  {
    checkSession(hSession);
    if (loggedIn_) {
      throw new PKCS11Exception(PKCS11Constants.CKR_USER_ALREADY_LOGGED_IN);
    }
    // A security-officer login is refused here as a wrong PIN, while PKCS#11 gives that user type
    // its own PIN.
    if (userType != PKCS11Constants.CKU_USER || !Arrays.equals(USER_PIN.toCharArray(), pPin)) {
      throw new PKCS11Exception(PKCS11Constants.CKR_PIN_INCORRECT);
    }
    loggedIn_ = true;
  }

  public synchronized void C_Logout(long hSession) throws PKCS11Exception
  {
    checkSession(hSession);
    if (!loggedIn_) {
      throw new PKCS11Exception(PKCS11Constants.CKR_USER_NOT_LOGGED_IN);
    }
    loggedIn_ = false;
  }

  public synchronized void C_GetAttributeValue(long hSession, long hObject, CK_ATTRIBUTE[] pTemplate) throws PKCS11Exception
  {
    checkSession(hSession);
    Map<Long, Object> attributes = visibleObject(hObject);
    if (attributes == null) {
      throw new PKCS11Exception(PKCS11Constants.CKR_OBJECT_HANDLE_INVALID);
    }
    // PKCS#11 still fills the other template entries when one type is unknown before returning
    // CKR_ATTRIBUTE_TYPE_INVALID. This loop stops at the first unknown type.
    for (CK_ATTRIBUTE attribute : pTemplate) {
      Object value = attributes.get(attribute.type);
      if (value == null) {
        throw new PKCS11Exception(PKCS11Constants.CKR_ATTRIBUTE_TYPE_INVALID);
      }
      attribute.pValue = value instanceof byte[] ? ((byte[]) value).clone() : value;
    }
  }

  public synchronized void C_FindObjectsInit(long hSession, CK_ATTRIBUTE[] pTemplate) throws PKCS11Exception
  {
    checkSession(hSession);
    if (finds_.containsKey(hSession)) {
      throw new PKCS11Exception(PKCS11Constants.CKR_OPERATION_ACTIVE);
    }
    List<Long> found = new ArrayList<>();
    for (Long handle : objects_.keySet()) {
      Map<Long, Object> attributes = visibleObject(handle);
      boolean matches = attributes != null;
      for (int i = 0; matches && pTemplate != null && i < pTemplate.length; i++) {
        Object value = attributes.get(pTemplate[i].type);
        Object wanted = pTemplate[i].pValue;
        matches = value instanceof byte[] && wanted instanceof byte[] ? Arrays.equals((byte[]) value, (byte[]) wanted) : value != null && value.equals(wanted);
      }
      if (matches) {
        found.add(handle);
      }
    }
    finds_.put(hSession, found);
  }

  public synchronized long[] C_FindObjects(long hSession, long ulMaxObjectCount) throws PKCS11Exception
  {
    checkSession(hSession);
    List<Long> found = finds_.get(hSession);
    if (found == null) {
      throw new PKCS11Exception(PKCS11Constants.CKR_OPERATION_NOT_INITIALIZED);
    }
    long[] handles = new long[(int) Math.min(ulMaxObjectCount, found.size())];
    for (int i = 0; i < handles.length; i++) {
      handles[i] = found.remove(0);
    }
    return handles;
  }

  public synchronized void C_FindObjectsFinal(long hSession) throws PKCS11Exception
  {
    checkSession(hSession);
    if (finds_.remove(hSession) == null) {
      throw new PKCS11Exception(PKCS11Constants.CKR_OPERATION_NOT_INITIALIZED);
    }
  }

  public synchronized void C_SignInit(long hSession, CK_MECHANISM pMechanism, long hKey) throws PKCS11Exception
  {
    checkSession(hSession);
    if (!loggedIn_) {
      throw new PKCS11Exception(PKCS11Constants.CKR_USER_NOT_LOGGED_IN);
    }
    if (hKey != PRIVATE_KEY) {
      throw new PKCS11Exception(PKCS11Constants.CKR_KEY_HANDLE_INVALID);
    }
    String algorithm;
    if (pMechanism.mechanism == PKCS11Constants.CKM_RSA_PKCS) {
      algorithm = "NONEwithRSA";
    } else if (pMechanism.mechanism == PKCS11Constants.CKM_SHA1_RSA_PKCS) {
      algorithm = "SHA1withRSA";
    } else if (pMechanism.mechanism == PKCS11Constants.CKM_SHA256_RSA_PKCS) {
      algorithm = "SHA256withRSA";
    } else if (pMechanism.mechanism == PKCS11Constants.CKM_SHA384_RSA_PKCS) {
      algorithm = "SHA384withRSA";
    } else if (pMechanism.mechanism == PKCS11Constants.CKM_SHA512_RSA_PKCS) {
      algorithm = "SHA512withRSA";
    } else {
      throw new PKCS11Exception(PKCS11Constants.CKR_MECHANISM_INVALID);
    }
    try {
      Signature signature = Signature.getInstance(algorithm);
      signature.initSign(privateKey_);
      signs_.put(hSession, signature);
    } catch (GeneralSecurityException e) {
      throw new PKCS11Exception(PKCS11Constants.CKR_FUNCTION_FAILED);
    }
  }

  public synchronized byte[] C_Sign(long hSession, byte[] pData) throws PKCS11Exception
  {
    checkSession(hSession);
    Signature signature = signs_.remove(hSession);
    if (signature == null) {
      throw new PKCS11Exception(PKCS11Constants.CKR_OPERATION_NOT_INITIALIZED);
    }
    try {
      signature.update(pData);
      return signature.sign();
    } catch (GeneralSecurityException e) {
      throw new PKCS11Exception(PKCS11Constants.CKR_FUNCTION_FAILED);
    }
  }

}
