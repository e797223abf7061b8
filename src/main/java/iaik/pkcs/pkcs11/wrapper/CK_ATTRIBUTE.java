package iaik.pkcs.pkcs11.wrapper;

/**
 * One attribute of a PKCS#11 object: its type and its value (Long, Boolean, byte[] or char[]).
 * A null pValue asks the module to fill the value in.
 */
public class CK_ATTRIBUTE
{

  public long type;

  public Object pValue;

}
