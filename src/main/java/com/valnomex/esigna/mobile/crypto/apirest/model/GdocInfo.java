package com.valnomex.esigna.mobile.crypto.apirest.model;

import java.util.LinkedHashMap;

/**
 * The web app's gdocInfo object, passed on to the server as it is given.
 */
public class GdocInfo extends LinkedHashMap<String, Object> {
}
