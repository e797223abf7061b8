/*
 * Subclasses the androidx FileProvider without adding or overriding any behaviour.
 */
package com.valnomex.esigna.mobile.plugins.opendoc;

public class FileProvider extends androidx.core.content.FileProvider {
}
