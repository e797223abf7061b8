package app.support;

import android.content.Context;
import android.graphics.Color;

import com.valnomex.esigna.mobile.box.R;

public class UiUtils {

    public static int withAlpha(final int color, final float alpha) {
        return Color.argb((int) (alpha * 255.0f), color >> 16 & 0xff, color >> 8 & 0xff, color & 0xff);
    }

    public static boolean isTablet(final Context context) {
        return context.getResources().getBoolean(R.bool.is_tablet);
    }
}
