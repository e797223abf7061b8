package app.ui2;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import kotlin.jvm.internal.Intrinsics;

public final class CircleDrawable extends Drawable {

    @NotNull
    private final Drawable drawable;
    @NotNull
    private final Path clipPath;
    private final float radius;

    public CircleDrawable(@NotNull final Drawable drawable, final float radius) {
        Intrinsics.checkNotNullParameter(drawable, "drawable");
        this.drawable = drawable;
        this.radius = radius;
        final Path path = new Path();
        path.addCircle(0.0f, 0.0f, radius / 2.0f, Path.Direction.CW);
        this.clipPath = path;
    }

    @Override
    public void draw(@NotNull final Canvas canvas) {
        Intrinsics.checkNotNullParameter(canvas, "canvas");
        final int saved = canvas.save();
        canvas.clipPath(this.clipPath);
        this.drawable.draw(canvas);
        canvas.restoreToCount(saved);
    }

    @Override
    protected void onBoundsChange(@NotNull final Rect bounds) {
        Intrinsics.checkNotNullParameter(bounds, "bounds");
        super.onBoundsChange(bounds);
        this.drawable.setBounds(bounds);
        this.clipPath.reset();
        this.clipPath.addCircle(bounds.exactCenterX(), bounds.exactCenterY(), this.radius / 2.0f, Path.Direction.CW);
    }

    @Override
    public int getOpacity() {
        return this.drawable.getOpacity();
    }

    @Override
    public void setAlpha(final int alpha) {
        this.drawable.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(@Nullable final ColorFilter colorFilter) {
        this.drawable.setColorFilter(colorFilter);
    }
}
