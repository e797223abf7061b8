/*
 * Shows a waiting screen until an NFC tag arrives, then hands the tag, or an error code, to the
 * listener held by DnieAdapter and closes. Screen updates go through a Handler keyed by integer
 * codes: 1 shows the waiting image, 0 the read image, -1 an error toast with a log entry, and -2 a
 * toast and closes. The resultSent flag records that the listener has been told, so onDestroy
 * reports error 1 only when the screen closes without an outcome.
 */
package app.nfc;

import android.app.Activity;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;
import android.widget.Toast;

import app.util.Logger;
import app.res.DrawableIds;
import app.res.IdResources;
import app.res.LayoutIds;
import app.res.StringIds;
import dnie.auth.DnieAdapter;

public class NfcReadActivity extends Activity
{
    protected Tag tag;
    protected ImageView statusImage;
    /**
     * Set just before finish() in both outcome paths, so onDestroy does not send a second report.
     */
    private boolean resultSent = false;

    //region Flujo
    public void failNoTag()
    {
        // The handler's -1 case keeps the waiting image and logs this text, while the listener
        // receives its own code -2.
        sendStatusWithData(-1, "No tag from intent");
        if( DnieAdapter.getTagListener() != null )
        {
            DnieAdapter.getTagListener().onTagError(-2);
        }
        resultSent = true;
        finish();
    }

    public void finishWithTag()
    {
        sendStatus(0);
        if( DnieAdapter.getTagListener() != null )
        {
            DnieAdapter.getTagListener().onTagDiscovered(tag);
        }
        resultSent = true;
        finish();
    }
    //endregion

    //region Handling
    protected Handler handler = new Handler(new Handler.Callback()
    {
        @Override
        public boolean handleMessage(Message message)
        {
            // Codes come from sendStatus and sendStatusWithData; any other value is ignored.
            switch( message.what )
            {
                case -2:
                    Toast.makeText(NfcReadActivity.this, StringIds.readError, Toast.LENGTH_SHORT)
                            .show();
                    NfcReadActivity.this.finish();
                    break;
                case 1:
                    statusImage.setImageResource(DrawableIds.tagWaiting);
                    break;
                case 0:
                    statusImage.setImageResource(DrawableIds.tagRead);
                    break;
                case -1:
                    statusImage.setImageResource(DrawableIds.tagWaiting);
                    Toast.makeText(NfcReadActivity.this, StringIds.readError, Toast.LENGTH_SHORT).show();
                    Logger.error("NFC Reader", "Error reading tag: " + message.obj);
                    break;
            }
            // Returning false lets the Handler's own handleMessage run after this callback.
            return false;
        }
    });

    protected void sendStatus(int status)
    {
        // The message is handled later on the handler's looper thread, so the image changes after
        // the current call returns.
        Message m = new Message();
        m.what = status;
        m.obj = null;
        handler.sendMessage(m);
    }

    protected void sendStatusWithData(int status, Object obj)
    {
        Message m = new Message();
        m.what = status;
        m.obj = obj;
        handler.sendMessage(m);
    }
    //endregion

    //region Ciclo de vida
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(LayoutIds.nfcRead);

        this.statusImage = (ImageView) findViewById(IdResources.statusImageId);

        // Shows the waiting image before the launch intent is checked, since that intent may
        // already carry a tag.
        sendStatus(1);
        readTag(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // A tag found while this screen is open arrives here instead of through onCreate.
        readTag(intent);
    }

    /**
     * Takes the card's tag from the NFC intent that the system delivers; the app's own start
     * carries none, and the screen keeps waiting.
     */
    protected void readTag(Intent intent)
    {
        // Any other action returns without effect, so the screen stays waiting.
        if( NfcAdapter.ACTION_TECH_DISCOVERED.equals(intent.getAction()) )
        {
            tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            if( tag != null )
            {
                finishWithTag();
            }
            else
            {
                failNoTag();
            }
        }
    }

    @Override
    protected void onDestroy()
    {
        if( !resultSent )
        {
            if( DnieAdapter.getTagListener() != null )
            {
                // The user left before any tag was read.
                DnieAdapter.getTagListener().onTagError(1);
            }
        }
        super.onDestroy();
    }
    //endregion

}
