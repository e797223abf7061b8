/*
 * Forwards the PIN dialog's Cancel click to the fragment's listener together with the dialog,
 * which that listener dismisses.
 */
package app.network.keys;

import android.view.View;

class PinCancelListener implements View.OnClickListener {
    final  PinDialogShowListener   showListener;
    
    PinCancelListener(PinDialogShowListener pinDialogShowListener) {
        showListener = pinDialogShowListener;
    }
    
    @Override
    public void onClick(View view) {
        showListener.fragment.listener.onPinCancelled(showListener.dialog);
    }
}
