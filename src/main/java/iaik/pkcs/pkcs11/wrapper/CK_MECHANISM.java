package iaik.pkcs.pkcs11.wrapper;

/**
 * A PKCS#11 mechanism and its parameter, null when it takes none.
 */
public class CK_MECHANISM
{

  public long mechanism;

  public Object pParameter;

}
