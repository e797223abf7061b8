package app.network.keys;

import android.view.View;

class PinCancelListener implements View.OnClickListener {
    final  PinDialogShowListener   outer;
    
    PinCancelListener(PinDialogShowListener pinDialogShowListener) {
        outer = pinDialogShowListener;
    }
    
    @Override
    public void onClick(View view) {
        outer.fragment.listener.onPinCancelled(outer.dialog);
    }
}
