package com.raltarix.mp4compressor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.android.providers.media.MediaStoreProvider;

import org.jcodec.api.SequenceEncoder;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.common.model.Rational;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Random;
import java.util.function.BooleanSupplier;

/** What the tests do as the phone or its user: the media store, its videos, waiting, tapping. */
final class Phone {

    static void mediaStore() {
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
    }

    /** Adds a video to the media store as a camera or another app would, and returns its row. */
    static Uri addVideo(String folder, String name, byte[] content) throws Exception {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues values = new ContentValues();
        values.put(MediaStore.Video.Media.DISPLAY_NAME, name);
        values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
        values.put(MediaStore.Video.Media.RELATIVE_PATH, folder);
        Uri uri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
        try (OutputStream out = resolver.openOutputStream(uri)) {
            out.write(content);
        }
        return uri;
    }

    /** A small H.264 MP4 of noisy frames, made with JCodec. */
    static byte[] mp4(int width, int height, int frames) throws Exception {
        File file = File.createTempFile("clip", ".mp4");
        SequenceEncoder encoder = SequenceEncoder.createWithFps(NIOUtils.writableChannel(file), Rational.R(25, 1));
        Random random = new Random(1);
        for (int i = 0; i < frames; i++) {
            Picture picture = Picture.create(width, height, ColorSpace.RGB);
            byte[] data = picture.getPlaneData(0);
            for (int p = 0; p < data.length; p++) {
                data[p] = (byte) (((p / 3 % width + i * 4) & 0x7f) + random.nextInt(48) - 64);
            }
            encoder.encodeNativeFrame(picture);
        }
        encoder.finish();
        return Files.readAllBytes(file.toPath());
    }

    /** Runs the main looper until the condition holds, while background work goes on. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 3000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        if (!condition.getAsBoolean()) throw new AssertionError("waited 30 s in vain");
    }

    /** Taps the grid's tile at position, then the popup's action at actionPos. */
    static void tapTile(Activity screen, int position, int actionPos) {
        GridView grid = screen.findViewById(R.id.gridGallery);
        shadowOf(Looper.getMainLooper()).idle();
        View tile = grid.getChildAt(position);
        grid.performItemClick(tile, position, grid.getItemIdAtPosition(position));
        ViewGroup popup = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        popup.getChildAt(actionPos).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
