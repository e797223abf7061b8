package app.network.keys;

import android.view.View;

class PinOkListener implements View.OnClickListener {
    
    
    final  PinDialogShowListener   outer;
    
    PinOkListener(PinDialogShowListener pinDialogShowListener) {
        outer = pinDialogShowListener;
    }
    
    @Override
    public void onClick(View view) {
        outer.fragment.listener.onPinConfirmed(outer.pinInput, outer.dialog);
    }
}
