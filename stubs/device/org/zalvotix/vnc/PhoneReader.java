/*
 * Part of the phone stand-in (stubs/device): Robolectric's screen-capture reader hands the last queued
 * frame out again on every acquire, so Android's "acquire until none is left" never ends. Here the
 * latest frame is the one just queued, as the phone queues one frame at a time.
 */
package org.zalvotix.vnc;

import android.media.Image;
import android.media.ImageReader;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowNativeImageReader;

@Implements(value = ImageReader.class, callNativeMethodsByDefault = true)
public class PhoneReader extends ShadowNativeImageReader {
    @RealObject private ImageReader reader;

    @Implementation protected Image acquireLatestImage() { return reader.acquireNextImage(); }
}
