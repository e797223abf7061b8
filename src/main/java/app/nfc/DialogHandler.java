/*
 * showPasswordDialog is called on the card's thread: it posts the dialog to the UI thread and
 * blocks on a latch until a button is pressed, so calling it from the UI thread would wait
 * forever. The answer comes back through a one-cell array. A cancel leaves that cell null, which
 * becomes a CancelledOperationException, and a PIN that is entered is returned and, with
 * rememberPin, kept. The remembered PIN is static, so it is shared by every instance.
 */
package app.nfc;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatEditText;

import java.util.concurrent.CountDownLatch;

import app.res.IdResources;
import app.res.LayoutIds;
import app.res.StringIds;
import es.gob.jmulticard.ui.passwordcallback.CancelledOperationException;
import es.gob.jmulticard.ui.passwordcallback.DialogUIHandler;

/**
 * Asks for the card's PIN on the activity while the card waits on its own thread. With
 * rememberPin the first PIN entered is kept and given again until clear is called or the card
 * reports a wrong PIN.
 */
public class DialogHandler implements DialogUIHandler
{
    /**
     * Static, so a PIN remembered by one handler is returned by any other handler that has
     * rememberPin set, until clear runs.
     */
    private static char[] rememberedPin;
    private final Activity activity;
    private final boolean rememberPin;

    public DialogHandler(Activity activity, boolean rememberPin)
    {
        this.activity = activity;
        this.rememberPin = rememberPin;
    }

    /**
     * Forgets the remembered PIN; the argument is not read.
     */
    public static void clear(Object ignored)
    {
        rememberedPin = null;
    }

    @Override
    public char[] showPasswordDialog(final int retriesLeft)
    {
        // A negative retriesLeft is the first request. When the card passes a count, say 2 after a
        // wrong PIN, the dialog shows again even with a PIN remembered, and the new entry replaces
        // the old one below.
        if( rememberPin && rememberedPin != null && retriesLeft < 0 )
        {
            return rememberedPin;
        }
        final CountDownLatch answered = new CountDownLatch(1);
        // A final one-cell array lets the UI-thread listener hand the entered PIN back to this
        // thread; the cell stays null when the user cancels.
        final char[][] pin = new char[1][];
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                View view = View.inflate(activity, LayoutIds.dialog_pin, null);
                final AppCompatEditText pinField = (AppCompatEditText) view.findViewById(IdResources.pin_input);
                AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                        .setTitle(StringIds.dnie_pin_title)
                        .setView(view)
                        .setCancelable(false)
                        .setPositiveButton(StringIds.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                pin[0] = pinField.getText().toString().toCharArray();
                                // Only the two buttons release the latch; setCancelable(false)
                                // keeps back presses and outside taps from closing the dialog
                                // without counting down.
                                answered.countDown();
                            }
                        })
                        .setNegativeButton(StringIds.cancel, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                answered.countDown();
                            }
                        });
                if( retriesLeft >= 0 )
                {
                    builder.setMessage(activity.getString(StringIds.dnie_pin_retries, retriesLeft));
                }
                builder.show();
            }
        });
        try
        {
            answered.await();
        }
        catch( InterruptedException e )
        {
            // After an interrupt the flag is restored and the method carries on; with no answer
            // yet, pin[0] is null and the call ends as a cancellation.
            Thread.currentThread().interrupt();
        }
        if( pin[0] == null )
        {
            throw new CancelledOperationException("Operaci\u00f3n cancelada por el usuario");
        }
        if( rememberPin )
        {
            rememberedPin = pin[0];
        }
        return pin[0];
    }
}
