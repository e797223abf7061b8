package app.res;

import com.valnomex.esigna.mobile.box.R;

/**
 * String resource ids used by the key store managers and their dialogs.
 */
public final class StringIds {

    public static final int accept = R.string.accept;
    public static final int cancel = R.string.cancel;
    public static final int authentication_error = R.string.authentication_error;
    public static final int certificate_password_title = R.string.certificate_password_title;
    public static final int change_pin_title = R.string.change_pin_title;
    public static final int enter_pin_title = R.string.enter_pin_title;
    public static final int new_pin_title = R.string.new_pin_title;
    public static final int invalid_pin_format = R.string.invalid_pin_format;
    public static final int wrong_pin = R.string.wrong_pin;
    public static final int wrong_certificate_password = R.string.wrong_certificate_password;
    public static final int pin_changed = R.string.pin_changed;
    public static final int pin_change_error = R.string.pin_change_error;
    public static final int no_certificates = R.string.no_certificates;
    public static final int select_certificate_title = R.string.select_certificate_title;
    public static final int fingerprint_enabled = R.string.fingerprint_enabled;
    public static final int fingerprint_disabled = R.string.fingerprint_disabled;
    public static final int fingerprint_enable_error = R.string.fingerprint_enable_error;
    public static final int fingerprint_error = R.string.fingerprint_error;
    public static final int remove_fingerprint_title = R.string.remove_fingerprint_title;
    public static final int remove_fingerprint_message = R.string.remove_fingerprint_message;
    public static final int cs_key_password_title = R.string.cs_key_password_title;
    public static final int wrongPassword = R.string.cs_wrong_password;
    public static final int certType = R.string.cs_cert_type;
    public static final int apiEndpoint = R.string.cs_api_endpoint;
    public static final int requestHeaderName = R.string.cs_request_header_name;
    public static final int requestHeaderValue = R.string.cs_request_header_value;
    public static final int ok = R.string.ok;
    public static final int pin_title = R.string.pin_title;
    public static final int select_certificate = R.string.select_certificate;
    public static final int readError = R.string.readError;
    public static final int error_can_invalido = R.string.error_can_invalido;
    public static final int dialog_can_title = R.string.dialog_can_title;
    public static final int dnie_pin_title = R.string.dnie_pin_title;
    public static final int dnie_pin_retries = R.string.dnie_pin_retries;
}
