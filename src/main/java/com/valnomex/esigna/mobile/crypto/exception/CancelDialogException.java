/*
 * Checked exception carrying no message, built only through its no-argument constructor.
 */
package com.valnomex.esigna.mobile.crypto.exception;

public class CancelDialogException extends Exception  {
  public CancelDialogException() {
    super();
  }

}
