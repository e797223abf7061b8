package iaik.pkcs.pkcs11.wrapper;

import java.io.IOException;

/**
 * The PKCS#11 module loaded from a library file. Every call is handed to the module with its
 * arguments as they are, and the module's CKR_ code comes back as a PKCS11Exception.
 */
public class PKCS11Implementation implements PKCS11
{

  private final PKCS11 module_;

  /**
   * @param pkcs11ModulePath
   *          the path of the PKCS#11 library file.
   * @exception IOException
   *            if the library could not be loaded.
   */
  public PKCS11Implementation(String pkcs11ModulePath) throws IOException
  {
    this(pkcs11ModulePath, null);
  }

  /**
   * @param pkcs11ModulePath
   *          the path of the PKCS#11 library file.
   * @param pkcs11ModuleArgs
   *          the initialization arguments of the module, or null.
   * @exception IOException
   *            if the library could not be loaded.
   */
  public PKCS11Implementation(String pkcs11ModulePath, String pkcs11ModuleArgs) throws IOException
  {
    module_ = PKCS11Module.connect(pkcs11ModulePath, pkcs11ModuleArgs);
  }

  public void C_Initialize(Object pInitArgs) throws PKCS11Exception
  {
    module_.C_Initialize(pInitArgs);
  }

  public long[] C_GetSlotList(boolean tokenPresent) throws PKCS11Exception
  {
    return module_.C_GetSlotList(tokenPresent);
  }

  public long C_OpenSession(long slotID, long flags, Object pApplication, Object Notify) throws PKCS11Exception
  {
    return module_.C_OpenSession(slotID, flags, pApplication, Notify);
  }

  public void C_Login(long hSession, long userType, char[] pPin) throws PKCS11Exception
  {
    module_.C_Login(hSession, userType, pPin);
  }

  public void C_Logout(long hSession) throws PKCS11Exception
  {
    module_.C_Logout(hSession);
  }

  public void C_GetAttributeValue(long hSession, long hObject, CK_ATTRIBUTE[] pTemplate) throws PKCS11Exception
  {
    module_.C_GetAttributeValue(hSession, hObject, pTemplate);
  }

  public void C_FindObjectsInit(long hSession, CK_ATTRIBUTE[] pTemplate) throws PKCS11Exception
  {
    module_.C_FindObjectsInit(hSession, pTemplate);
  }

  public long[] C_FindObjects(long hSession, long ulMaxObjectCount) throws PKCS11Exception
  {
    return module_.C_FindObjects(hSession, ulMaxObjectCount);
  }

  public void C_FindObjectsFinal(long hSession) throws PKCS11Exception
  {
    module_.C_FindObjectsFinal(hSession);
  }

  public void C_SignInit(long hSession, CK_MECHANISM pMechanism, long hKey) throws PKCS11Exception
  {
    module_.C_SignInit(hSession, pMechanism, hKey);
  }

  public byte[] C_Sign(long hSession, byte[] pData) throws PKCS11Exception
  {
    return module_.C_Sign(hSession, pData);
  }

}
