package com.valnomex.esigna.mobile.crypto.exception;

/**
 * Excepción para capturar errores en los formateadores.
 * 
 */
public class ESignFormatterException extends Exception {

}
