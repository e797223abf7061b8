package iaik.pkcs.pkcs11.wrapper;

/**
 * A PKCS#11 call that answered with a CKR_ code other than CKR_OK.
 */
public class PKCS11Exception extends Exception
{

  protected long errorCode_;

  public PKCS11Exception(long errorCode)
  {
    super("PKCS#11 error 0x" + Long.toHexString(errorCode));
    errorCode_ = errorCode;
  }

  /**
   * @return the CKR_ code that the module returned.
   */
  public long getErrorCode()
  {
    return errorCode_;
  }

}
