package app.ui;

import android.view.View;

import java.util.Arrays;
import java.util.List;

import butterknife.internal.Utils;

/**
 * View lookups for the hand-written view bindings, over ButterKnife's runtime.
 */
public final class ViewUtils {

    private ViewUtils() {
    }

    /**
     * Throws IllegalStateException naming who needs the view when the id is not in source.
     */
    public static View findRequiredView(View source, int id, String who) {
        return Utils.findRequiredView(source, id, who);
    }

    public static <T> T findRequiredViewAsType(View source, int id, String who, Class<T> cls) {
        return Utils.findRequiredViewAsType(source, id, who, cls);
    }

    /**
     * The non-null items in their order, as a list over a copy of the array.
     */
    @SafeVarargs
    public static <T> List<T> filterNull(T... items) {
        T[] kept = Arrays.copyOf(items, items.length);
        int count = 0;
        for (T item : items) {
            if (item != null) {
                kept[count++] = item;
            }
        }
        return new ArrayBackedList<>(Arrays.copyOf(kept, count));
    }
}
