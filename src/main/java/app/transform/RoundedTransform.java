/*
 * Picasso transformation that redraws a bitmap at its full size as a rounded rectangle, inset by a
 * margin on every side and with corners of the given radius. The area outside the rectangle stays
 * transparent in the new ARGB_8888 bitmap.
 */
package app.transform;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.squareup.picasso.Transformation;

public class RoundedTransform implements Transformation {
    private final int radius;
    private final int margin;

    public RoundedTransform(final int radius, final int margin) {
        this.radius = radius;
        this.margin = margin;
    }

    @Override
    public Bitmap transform(final Bitmap source) {
        final Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setShader(new BitmapShader(source, BitmapShader.TileMode.CLAMP, BitmapShader.TileMode.CLAMP));

        Bitmap output = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        // Example: a 100x80 source with margin 4 gives a rectangle from (4,4) to (96,76); the
        // shader maps source pixels one to one, so the image is clipped at the edges, not scaled
        // down.
        RectF rect = new RectF(margin, margin, source.getWidth() - margin, source.getHeight() - margin);
        canvas.drawRoundRect(rect, radius, radius, paint);

        // The output is always a newly created bitmap, so the source is recycled here, after
        // drawing has finished using it through the shader.
        if (source != output) {
            source.recycle();
        }

        return output;
    }

    @Override
    public String key() {
        // The cache key holds radius and margin, so differently configured instances keep their
        // own cached results.
        return "rounded(radius=" + radius + ", margin=" + margin + ")";
    }
}
