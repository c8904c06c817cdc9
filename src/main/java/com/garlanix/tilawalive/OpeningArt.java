/*
 * The pattern that the cover strokes once per row of 10076.3 x 387.55 design units. This is a plain
 * placeholder: one diamond that spans the row.
 */
package com.garlanix.tilawalive;

import android.graphics.Path;

final class OpeningArt {
    static final Path STRIP = new Path();

    static {
        STRIP.moveTo(0, 193.775f);
        STRIP.lineTo(5038.15f, 20);
        STRIP.lineTo(10076.3f, 193.775f);
        STRIP.lineTo(5038.15f, 367.55f);
        STRIP.close();
    }

    private OpeningArt() {}
}
