package com.cyletix.vula.widget;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

/**
 * Rounds a chat picture into the shape of its bubble: every corner is rounded except the top one
 * on the bubble's tail side.
 */
public class ChatImageCreator {

    // Incoming bubble: the top-left corner stays square.
    public static Bitmap getRoundedCornerBitmapLeft(Bitmap bitmap, int radius) {
        return getRoundedCornerBitmap(bitmap, radius, 0);
    }

    // Outgoing bubble: the top-right corner stays square.
    public static Bitmap getRoundedCornerBitmapRight(Bitmap bitmap, int radius) {
        return getRoundedCornerBitmap(bitmap, radius, bitmap.getWidth() - radius);
    }

    private static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int radius, int squareCornerLeft) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        canvas.drawRoundRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), radius, radius, paint);
        // The square patch fills the rounding back in on the tail side.
        canvas.drawRect(squareCornerLeft, 0, squareCornerLeft + radius, radius, paint);
        return output;
    }
}
