package com.valnomex.esigna.mobile.crypto.hardwarecert.dnie30.ui;

import app.nfc.NfcReadActivity;

/**
 * The reading screen for the ID card: DnieAdapter starts it, and the system hands it the card's
 * tag (see the manifest's tech filter).
 */
public class DNIe30Reader extends NfcReadActivity
{
}
