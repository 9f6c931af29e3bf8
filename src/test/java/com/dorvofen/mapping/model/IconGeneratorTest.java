/*
 * Checks labelled POI icons drawn with native graphics: the label adds height below the default
 * POI icon, a longer text wraps to a second line, and a word too long for one line still yields
 * only two lines. The bitmap is at least as wide as the icon, and its anchor keeps the icon's
 * middle on the point.
 */
package com.dorvofen.mapping.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.content.ContextCompat;

import com.dorvofen.mapping.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics mode makes text really measured and drawn, so the bitmap sizes the test compares
 * are real.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IconGeneratorTest {

    @Test
    public void labelledIconStacksWrappedLinesBelowTheDefaultPoiIcon() {
        Context context = RuntimeEnvironment.getApplication();
        Bitmap icon = ((BitmapDrawable) ContextCompat.getDrawable(context, R.drawable.pw__mapping__default_poi_ic)).getBitmap();

        IconGenerator.Icon one = IconGenerator.makeIcon(context, "Cafe", icon);
        IconGenerator.Icon two = IconGenerator.makeIcon(context, "Main entrance to the north hall", icon);

        assertTrue(two.bitmap.getHeight() > one.bitmap.getHeight());
        // A word longer than a line after the first space still makes just two lines.
        IconGenerator.Icon longWord = IconGenerator.makeIcon(context, "Go to Supercalifragilisticexpialidocious", icon);
        assertEquals(two.bitmap.getHeight(), longWord.bitmap.getHeight());
        assertTrue(one.bitmap.getWidth() >= icon.getWidth());
        // anchor.y is a fraction of the whole bitmap's height: for example, a 32 px icon in a 60
        // px bitmap gives 16 / 60 ≈ 0.267, which places the icon's middle on the POI.
        assertEquals(icon.getHeight() / 2f / one.bitmap.getHeight(), one.anchor.y, 1e-6);
    }
}
