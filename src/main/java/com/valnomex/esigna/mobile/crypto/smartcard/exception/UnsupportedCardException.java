/*
 * Checked exception with no fields or methods of its own.
 */
package com.valnomex.esigna.mobile.crypto.smartcard.exception;

public class UnsupportedCardException extends Exception {
}
