/*
 * Plain stand-in for the device's imaging renderer, which applies an effect filter library to a
 * bitmap. It loads no library: doProcess gives a copy of the input, of the same size.
 */
package com.samsung.android.secimaging;

import android.content.Context;
import android.graphics.Bitmap;

public class SecImaging {
    public SecImaging(Context context) {
    }

    public void initialize() {
    }

    public void setEffect(String effect) {
    }

    public Bitmap doProcess(Bitmap input) {
        return input.copy(Bitmap.Config.ARGB_8888, true);
    }

    public void release() {
    }
}
