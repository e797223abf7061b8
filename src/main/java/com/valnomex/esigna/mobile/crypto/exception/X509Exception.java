package com.valnomex.esigna.mobile.crypto.exception;

/**
 * Excepción capturada en el módulo de Certificados X509
 * 
 */
public class X509Exception extends Exception {

}
