/*
 * Size helpers for popups: a dp-to-pixel conversion, an even fit of content into the available
 * space, and a scale factor that shrinks content to fit the screen.
 */
package com.oblazo.android.inapp.Utils;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;

public class PopUpUtils {

    public static float changeToDP (Context context, int value){
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, context.getResources().getDisplayMetrics());
    }

    /**
     * Adds the smaller of the two leftover margins to both sides, so the content grows by the same
     * amount each way without overflowing. If the content already exceeds either side, the local
     * size is returned instead. Example: local 500x400 and content 300x300 give deltas 200 and
     * 100, so the result is 400x400.
     */
    public static double[] fullScreenResize (double localWidth, double localHeight, int contentWidth, int contentHeight){
        double deltaHeight, deltaWidth;
        double square[] = new double[2];
        deltaWidth = localWidth - contentWidth;
        deltaHeight = localHeight - contentHeight;

        if (!(deltaWidth >= 0 && deltaHeight >= 0)){
            square [0] = localWidth;
            square [1] = localHeight;
            return square;
        }
        else if (deltaWidth > deltaHeight){
            square [0] = contentWidth + deltaHeight;
            square [1] = contentHeight + deltaHeight;
            return square;
        }
        square [0] = contentWidth + deltaWidth;
        square [1] = contentHeight + deltaWidth;
        return square;
    }

    /**
     * Takes the tighter of the two screen ratios, each 1.0 when that side fits, then multiplies by
     * 0.9. Example: 2000x500 on a 1000x2000 screen gives 0.5 * 0.9 = 0.45.
     */
    public static double scalePopUp (int width, int height){
        double localWidth = Resources.getSystem().getDisplayMetrics().widthPixels;
        double localHeight = Resources.getSystem().getDisplayMetrics().heightPixels;
        double ratioWidth = 1.00, ratioHeight = 1.00, ratio = 1.00;
        if (width>localWidth){
            ratioWidth = localWidth/width;
        }
        if (height>localHeight) {
            ratioHeight = localHeight/height;
        }

        if (ratioWidth<ratioHeight){
            ratio = ratioWidth;
        }
        else {ratio = ratioHeight; }

        ratio = ratio*0.9;

        return ratio;

    }

}
