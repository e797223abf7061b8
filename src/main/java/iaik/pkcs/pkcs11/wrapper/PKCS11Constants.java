/*
 * The CKF_ flags go into C_OpenSession, CKU_ into C_Login, and CKO_ and CKA_ into CK_ATTRIBUTE
 * templates. CKM_ fills CK_MECHANISM.mechanism, and the CKR_ codes are compared with
 * PKCS11Exception.getErrorCode().
 */
package iaik.pkcs.pkcs11.wrapper;

/**
 * The PKCS#11 constants that this application uses, with the values of the standard.
 */
public interface PKCS11Constants
{

  /**
   * Session flags are bits that are OR-ed together, e.g. CKF_RW_SESSION | CKF_SERIAL_SESSION =
   * 0x6; the standard requires the serial bit in every C_OpenSession.
   */
  public static final long CKF_RW_SESSION = 0x00000002L;
  public static final long CKF_SERIAL_SESSION = 0x00000004L;

  public static final long CKU_USER = 1L;

  /**
   * Values of a CKA_CLASS attribute, e.g. Long CKO_PRIVATE_KEY in a C_FindObjectsInit template.
   */
  public static final long CKO_CERTIFICATE = 0x00000001L;
  public static final long CKO_PUBLIC_KEY = 0x00000002L;
  public static final long CKO_PRIVATE_KEY = 0x00000003L;

  public static final long CKA_CLASS = 0x00000000L;
  public static final long CKA_TOKEN = 0x00000001L;
  public static final long CKA_PRIVATE = 0x00000002L;
  public static final long CKA_VALUE = 0x00000011L;
  public static final long CKA_ID = 0x00000102L;

  /**
   * CKM_RSA_PKCS signs the bytes as given, so the caller supplies the encoded digest; the SHA
   * variants hash the data inside the module.
   */
  public static final long CKM_RSA_PKCS = 0x00000001L;
  public static final long CKM_SHA1_RSA_PKCS = 0x00000006L;
  public static final long CKM_SHA256_RSA_PKCS = 0x00000040L;
  public static final long CKM_SHA384_RSA_PKCS = 0x00000041L;
  public static final long CKM_SHA512_RSA_PKCS = 0x00000042L;

  public static final long CKR_SLOT_ID_INVALID = 0x00000003L;
  public static final long CKR_FUNCTION_FAILED = 0x00000006L;
  public static final long CKR_ATTRIBUTE_TYPE_INVALID = 0x00000012L;
  public static final long CKR_KEY_HANDLE_INVALID = 0x00000060L;
  public static final long CKR_MECHANISM_INVALID = 0x00000070L;
  public static final long CKR_OPERATION_ACTIVE = 0x00000090L;
  public static final long CKR_OPERATION_NOT_INITIALIZED = 0x00000091L;
  public static final long CKR_PIN_INCORRECT = 0x000000A0L;
  public static final long CKR_SESSION_HANDLE_INVALID = 0x000000B3L;
  public static final long CKR_USER_ALREADY_LOGGED_IN = 0x00000100L;
  public static final long CKR_USER_NOT_LOGGED_IN = 0x00000101L;
  public static final long CKR_OBJECT_HANDLE_INVALID = 0x00000082L;
  public static final long CKR_CRYPTOKI_NOT_INITIALIZED = 0x00000190L;
  public static final long CKR_CRYPTOKI_ALREADY_INITIALIZED = 0x00000191L;

}
