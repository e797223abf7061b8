package iaik.pkcs.pkcs11.wrapper;

import java.io.IOException;

/**
 * This class constructs the current implementation of the PKCS#11 interface
 * {@link iaik.pkcs.pkcs11.wrapper.PKCS11}. Simply call method {@link #connectToPKCS11Module} with
 * the name of the PKCS#11 library that should be loaded.
 *
 */
public class PKCS11Connector
{

  /**
   * Loads the PKCS#11 library with the given name and connects to it.
   *
   * @param libraryName
   *          the name of the library to load.
   * @return the implementation of the PKCS#11 library.
   * @exception IOException
   *            if the PKCS#11 library could not be instantiated correctly.
   */
  public static PKCS11 connectToPKCS11Module (final String libraryName) throws IOException
  {
    // Each call loads the library again and returns a new instance; a load failure reaches the
    // caller as the IOException.
    return new PKCS11Implementation(libraryName);
  }

  /**
   * This method loads the PKCS11 module with the given name and the additional initialization argument and
   * returns an object to just that module.
   *
   * @param libraryName
   *          the name of the PKCS#11 module to be loaded.
   * @param moduleArgs
   *          the initialization arguments passed to the module.
   *
   * @return an object to the module just loaded.
   *
   * @exception IOException
   *            if the PKCS#11 library could not be instantiated correctly.
   */
  public static PKCS11 connectToPKCS11Module (final String libraryName, final String moduleArgs) throws IOException
  {
    // Same as the one-argument form, but moduleArgs is also handed to the module for its
    // initialization.
    return new PKCS11Implementation(libraryName, moduleArgs);
  }

  /**
   * Not to be instantiated.
   */
  protected PKCS11Connector()
  {}

}
