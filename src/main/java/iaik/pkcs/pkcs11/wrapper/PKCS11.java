package iaik.pkcs.pkcs11.wrapper;

/**
 * The PKCS#11 functions that this application calls, one method each, with the arguments of the
 * C functions. Every failure is a PKCS11Exception carrying the module's CKR_ code.
 */
public interface PKCS11
{

  public void C_Initialize(Object pInitArgs) throws PKCS11Exception;

  public long[] C_GetSlotList(boolean tokenPresent) throws PKCS11Exception;

  public long C_OpenSession(long slotID, long flags, Object pApplication, Object Notify) throws PKCS11Exception;

  public void C_Login(long hSession, long userType, char[] pPin) throws PKCS11Exception;

  public void C_Logout(long hSession) throws PKCS11Exception;

  public void C_GetAttributeValue(long hSession, long hObject, CK_ATTRIBUTE[] pTemplate) throws PKCS11Exception;

  public void C_FindObjectsInit(long hSession, CK_ATTRIBUTE[] pTemplate) throws PKCS11Exception;

  public long[] C_FindObjects(long hSession, long ulMaxObjectCount) throws PKCS11Exception;

  public void C_FindObjectsFinal(long hSession) throws PKCS11Exception;

  public void C_SignInit(long hSession, CK_MECHANISM pMechanism, long hKey) throws PKCS11Exception;

  public byte[] C_Sign(long hSession, byte[] pData) throws PKCS11Exception;

}
