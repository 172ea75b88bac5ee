package image.glide.transform.effect;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import java.nio.charset.Charset;
import java.security.MessageDigest;

/**
 * Glide blur: the image is scaled down by sampling, then box-blurred with the given radius.
 */
public class GlideTransformation extends BitmapTransformation {

    private final int radius;
    private final int sampling;

    public GlideTransformation(int radius, int sampling) {
        this.radius = radius;
        this.sampling = sampling;
    }

    @Override
    protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {
        int w = Math.max(1, toTransform.getWidth() / sampling);
        int h = Math.max(1, toTransform.getHeight() / sampling);
        Bitmap small = Bitmap.createScaledBitmap(toTransform, w, h, true);
        int[] src = new int[w * h];
        int[] dst = new int[w * h];
        small.getPixels(src, 0, w, 0, 0, w, h);
        // One horizontal and one vertical pass of a box filter.
        boxPass(src, dst, w, h, 1, w);
        boxPass(dst, src, h, w, w, 1);
        Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        result.setPixels(src, 0, w, 0, 0, w, h);
        if (small != toTransform) {
            small.recycle();
        }
        return result;
    }

    // Averages each pixel with its neighbours up to radius along one direction (step), for every
    // line (lineStep apart).
    private void boxPass(int[] in, int[] out, int length, int lines, int step, int lineStep) {
        for (int line = 0; line < lines; line++) {
            int base = line * lineStep;
            for (int i = 0; i < length; i++) {
                int a = 0, r = 0, g = 0, b = 0, n = 0;
                for (int k = Math.max(0, i - radius); k <= Math.min(length - 1, i + radius); k++) {
                    int p = in[base + k * step];
                    a += p >>> 24;
                    r += (p >> 16) & 0xff;
                    g += (p >> 8) & 0xff;
                    b += p & 0xff;
                    n++;
                }
                out[base + i * step] = ((a / n) << 24) | ((r / n) << 16) | ((g / n) << 8) | (b / n);
            }
        }
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        messageDigest.update(("GlideTransformation" + radius + sampling).getBytes(Charset.forName("UTF-8")));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof GlideTransformation && ((GlideTransformation) o).radius == radius
                && ((GlideTransformation) o).sampling == sampling;
    }

    @Override
    public int hashCode() {
        return ("GlideTransformation" + radius + sampling).hashCode();
    }
}
