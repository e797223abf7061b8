package app.listeners;

import app.res.CertificateInfo;

/**
 * The certificate that the user chose.
 */
public interface SelectListener {

    void onSelected(CertificateInfo certificateInfo);
}
