/*
 * Glide transformation that turns an image into a circle: it takes the centred square of the input
 * and draws it through a bitmap shader as a filled circle on a square bitmap taken from Glide's
 * pool. The requested output width and height are not used, so the side of the result equals the
 * input's shorter side.
 */
package com.cyletix.vula.lib;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import java.security.MessageDigest;

public class RoundImageTransform extends BitmapTransformation {

    // Crops the centre square of the bitmap into a circle
    private static Bitmap circleCrop(BitmapPool pool, Bitmap inBitmap) {
        if (inBitmap == null) {
            return null;
        }
        final int minor = Math.min(inBitmap.getWidth(), inBitmap.getHeight());


        // Example: a 300x200 input gives minor 200, so the square starts at x 50, y 0.
        final Bitmap in = Bitmap.createBitmap(inBitmap, (inBitmap.getWidth() - minor)/2, (inBitmap.getHeight() - minor)/2, minor, minor);

        final Bitmap result = pool.get(minor, minor, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(result);
        final Paint paint = new Paint();
        paint.setShader(new BitmapShader(in, Shader.TileMode.CLAMP,
                Shader.TileMode.CLAMP));
        paint.setAntiAlias(true);
        // The radius and the centre coordinates are all half the side, so the circle touches all
        // four edges.
        final float r = minor / 2f;
        canvas.drawCircle(r, r, r, paint);
        return result;
    }



    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        return circleCrop(pool,toTransform);

    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {

    }
}
