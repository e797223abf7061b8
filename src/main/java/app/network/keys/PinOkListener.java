/*
 * Forwards the PIN dialog's OK click, with the input field and the dialog, to the fragment's
 * listener, which decides whether to close it.
 */
package app.network.keys;

import android.view.View;

class PinOkListener implements View.OnClickListener {
    
    
    final  PinDialogShowListener   showListener;
    
    PinOkListener(PinDialogShowListener pinDialogShowListener) {
        showListener = pinDialogShowListener;
    }
    
    @Override
    public void onClick(View view) {
        showListener.fragment.listener.onPinConfirmed(showListener.pinInput, showListener.dialog);
    }
}
