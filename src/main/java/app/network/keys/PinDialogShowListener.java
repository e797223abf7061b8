/*
 * Attaches the PIN dialog's button handlers once the dialog is shown, when getButton no longer
 * returns null. Handlers set this way replace the builder's, so clicks do not dismiss the dialog
 * by themselves and a wrong PIN can leave it open.
 */
package app.network.keys;

import android.content.DialogInterface;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatEditText;

class PinDialogShowListener implements DialogInterface.OnShowListener {
    
    final   AlertDialog dialog;
    final   DnieCertManager.PinDialogFragment   fragment;
    final   AppCompatEditText pinInput;
    
    PinDialogShowListener(DnieCertManager.PinDialogFragment pinDialogFragment, AlertDialog alertDialog, AppCompatEditText pin) {
        fragment = pinDialogFragment;
        dialog = alertDialog;
        pinInput = pin;
    }
    
    @Override
    public void onShow(DialogInterface dialogInterface) {

        final Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        positiveButton.setOnClickListener(new PinOkListener(this));

        final Button negativeButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        negativeButton.setOnClickListener(new PinCancelListener(this));
    }
}
