/*
 * Recolours a bitmap into a copy of the same size by drawing it through a colour filter, leaving
 * the source as it was.
 */
package com.oblazo.android.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;

/**
 * Bitmap helpers for the notification layouts
 */
public class ImageUtils {

    /**
     * Paints every visible pixel of the bitmap in the given colour, keeping its transparency
     *
     * @param bitmap     image to tint, it is not changed
     * @param colourCode colour accepted by Color.parseColor, e.g. "#FF3F51B5"
     * @return a new mutable bitmap with the tinted image
     */
    public static Bitmap tintBitmap(Bitmap bitmap, String colourCode) {
        // SRC_IN keeps the alpha of the source and takes the colour of the filter. An invalid
        // colour code throws IllegalArgumentException.
        Paint paint = new Paint();
        paint.setColorFilter(new PorterDuffColorFilter(Color.parseColor(colourCode), PorterDuff.Mode.SRC_IN));
        // Example: a source pixel at alpha 128 drawn with #FF3F51B5 comes out as 3F51B5 at alpha
        // 128. ARGB_8888 gives the copy an alpha channel whatever the source's config.
        Bitmap result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(bitmap, 0, 0, paint);
        return result;
    }
}
