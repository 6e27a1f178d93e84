/*
 * Checks that an opaque JPEG loaded through Glide comes back as an ARGB_8888 bitmap, which shows
 * that the app's Glide configuration is applied.
 */
package com.ixsalin.sholawat.swan.puanissa;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.graphics.Bitmap;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest {

    /** Glide's own default decodes an opaque JPEG as RGB_565; the manifest's module asks for ARGB_8888. */
    @Test
    public void glideDecodesArgb8888() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // An 8x8 RGB_565 bitmap has no alpha, so its JPEG at quality 90 is the opaque input that
        // the default would decode as RGB_565.
        Bitmap.createBitmap(8, 8, Bitmap.Config.RGB_565).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        Bitmap[] decoded = new Bitmap[1];
        Glide.with(app).load(jpeg.toByteArray()).asBitmap().into(new SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> animation) {
                decoded[0] = bitmap;
            }
        });
        // Glide delivers the bitmap asynchronously, so the test waits until the target has
        // received it.
        StartApp.await(() -> decoded[0] != null);
        assertEquals(Bitmap.Config.ARGB_8888, decoded[0].getConfig());
    }
}
