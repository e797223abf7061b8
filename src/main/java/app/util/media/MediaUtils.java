/*
 * Helpers for images and display. They turn a bitmap into PNG text, cache the display density and
 * an icon typeface in static fields after the first call, and write the base64 payload of a data
 * URI to a timestamped PNG file in the app cache.
 */
package app.util.media;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.util.Base64;
import android.util.TypedValue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class MediaUtils {
    private static float density = -1;
    private static Typeface iconTypeface;

    public static String bitmapToBase64(Bitmap image) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value of 100 is ignored by the encoder.
        image.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
        byte[] byteArray = outputStream.toByteArray();
        return Base64Codec.encode(byteArray);
    }

    public static float getDensity(Context context) {
        // The value -1 marks density as not yet computed; converting 1 dp gives pixels per dp, for
        // example 2.0 on a 320 dpi screen.
        if(density==-1) {
            density = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, context.getResources().getDisplayMetrics());
        }
        return density;
    }

    public static Typeface getIconTypeface(Context context) {
        if (iconTypeface==null) {
            // Loaded once from the assets of the first context passed, then reused.
            iconTypeface = Typeface.createFromAsset(context.getAssets(),"fonts/Material-Design-Iconic-Font.ttf");
        }
        return iconTypeface;
    }

    public static String saveDataUriToCache(Activity context, String dataUri) throws IOException {
        if (dataUri==null) return null;

        InputStream in = null;
        OutputStream out = null;
        // Drops everything up to and including the first comma, so "data:image/png;base64,AAAA"
        // becomes "AAAA"; without a comma indexOf returns -1 and the whole string is kept.
        dataUri = dataUri.substring(dataUri.indexOf(",") + 1);
        // The file is named after the current milliseconds and always ends in .png, whatever the
        // decoded bytes are.
        File finalFile = new File(context.getCacheDir(), System.currentTimeMillis()+".png");
        try {
            in = new ByteArrayInputStream(Base64.decode(dataUri.getBytes(), Base64.DEFAULT));
            out = new FileOutputStream(finalFile);
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
        }
        catch (IOException ioe) {
            // A copy error is logged and reaches the caller, so no path to a missing or partial
            // file is returned.
            Logger.logException(ioe);
            throw ioe;
        }
        finally {
            // Both streams are closed on success and on error.
            if (in != null) {
                in.close();
            }
            if (out != null) {
                out.close();
            }
        }
        return finalFile.getAbsolutePath();
    }

}
