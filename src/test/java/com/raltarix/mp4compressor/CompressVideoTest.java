/*
 * Drives the compress screen end to end with Robolectric and the test media store. Each test adds
 * a video, picks it from the MyVideosActivity grid, then compresses it, cancels the compression or
 * copies it. Phone.waitFor keeps the main looper running while the background tasks work, and
 * AppStart.follow turns each started intent into the next screen. setUp registers a new media
 * store before each test.
 */
package com.raltarix.mp4compressor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.vincent.videocompressor.VideoController;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;

@RunWith(RobolectricTestRunner.class)
public class CompressVideoTest {

    @Before
    public void setUp() {
        Phone.mediaStore();
    }

    /** Picks the only video from the pick list, as a user does, and returns the compress screen. */
    private static CompressVideoActivity pick(byte[] video) throws Exception {
        Phone.addVideo("DCIM/Camera", "clip.mp4", video);
        MyVideosActivity list = Robolectric.buildActivity(MyVideosActivity.class).setup().get();
        Phone.waitFor(() -> ((GridView) list.findViewById(R.id.gridGallery)).getCount() == 1);
        // Tile 0 is the only video, and action 0 of its popup leads to the compress screen, as the
        // cast on the next line requires.
        Phone.tapTile(list, 0, 0);
        // Duration.ZERO is enough because tapTile already idled the looper, so the intent is
        // waiting.
        return (CompressVideoActivity) AppStart.follow(list, Duration.ZERO);
    }

    private static String text(CompressVideoActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void compress_writesSmallerVideoIntoCompressorAlbum() throws Exception {
        byte[] input = Phone.mp4(320, 240, 12);
        CompressVideoActivity screen = pick(input);
        Button button = screen.findViewById(R.id.btn_compress);
        button.performClick();
        // The button's text turning to sFinish is the tests' sign that the compression has ended,
        // whether it worked or failed.
        Phone.waitFor(() -> button.getText().toString().equals(screen.getString(R.string.sFinish)));

        assertTrue(text(screen, R.id.tv_indicator).contains(screen.getString(R.string.sSucess)));
        assertTrue(text(screen, R.id.tv_progress).startsWith(screen.getString(R.string.sReduce)));
        // The result is found by its album, which the test store takes from the folder name, so
        // the app must have written it into a VideoCompressor_MVS folder.
        try (Cursor row = screen.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                null, "album=?", new String[]{"VideoCompressor_MVS"}, null)) {
            assertEquals(1, row.getCount());
            row.moveToFirst();
            // The provider's query rescans the files first, so SIZE is the written file's length
            // and not the 0 set at insert.
            long size = row.getLong(row.getColumnIndex(MediaStore.Video.Media.SIZE));
            assertTrue(size > 0 && size < input.length);
        }

        // A second tap on the finished button opens the edited list, which must then show the new
        // video.
        button.performClick();
        EdittedVideosActivity edited = (EdittedVideosActivity) AppStart.follow(screen, Duration.ZERO);
        Phone.waitFor(() -> ((GridView) edited.findViewById(R.id.gridGallery)).getCount() == 1);
    }

    @Test
    public void compress_ofNoVideo_showsFailed() throws Exception {
        // Bytes that are not an MP4 still end with sFinish on the button, but the indicator shows
        // exactly sFailed.
        CompressVideoActivity screen = pick("not a video".getBytes());
        Button button = screen.findViewById(R.id.btn_compress);
        button.performClick();
        Phone.waitFor(() -> button.getText().toString().equals(screen.getString(R.string.sFinish)));
        assertEquals(screen.getString(R.string.sFailed), text(screen, R.id.tv_indicator));
    }

    @Test
    public void backWhileCompressing_yesStopsAndRemovesOutput() throws Exception {
        CompressVideoActivity screen = pick(Phone.mp4(320, 240, 12));
        // The output path is read before compressing, so the test can check afterwards that the
        // cancelled file is gone.
        File output = new File(text(screen, R.id.tv_output));
        screen.findViewById(R.id.btn_compress).performClick();
        // Back during compression asks first. The positive answer must stop the work, set the
        // controller's cancel flag and lead to MainMenu.
        screen.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(AppStart.follow(screen, Duration.ZERO) instanceof MainMenu);
        assertTrue(VideoController.isCanceled);
        // The file is checked only once no AsyncTask thread is active, because the compression
        // task may still be running when the dialog closes.
        Phone.waitFor(() -> ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0);
        assertFalse(output.exists());
    }

    /** The copy into the cache that Android 10 makes of a picked video before compressing it. */
    @Test
    public void copyIntoCache_opensCompressorOnlyWhenTheCopyWorks() throws Exception {
        byte[] video = Phone.mp4(160, 120, 3);
        Uri uri = Phone.addVideo("DCIM/Camera", "clip.mp4", video);
        MyVideosActivity list = Robolectric.buildActivity(MyVideosActivity.class).setup().get();
        GridView grid = list.findViewById(R.id.gridGallery);
        Phone.waitFor(() -> grid.getCount() == 1);
        // Idling lets the grid lay out its child views before one of them is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        // The tile is clicked as a user would; the copy itself is started directly through copy()
        // below.
        grid.performItemClick(grid.getChildAt(0), 0, grid.getItemIdAtPosition(0));

        // The store has no row with this id, so the copy fails: no screen may start, and the list
        // must stay open.
        copy(list, ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, 404));
        assertNull(shadowOf(list).getNextStartedActivity());
        assertFalse(list.isFinishing());

        // With the real row the copy works: the compress screen opens, and pathFileInput holds a
        // byte-for-byte copy of the video.
        copy(list, uri);
        assertTrue(AppStart.follow(list, Duration.ZERO) instanceof CompressVideoActivity);
        assertArrayEquals(video, Files.readAllBytes(new File(MyVideosActivity.pathFileInput).toPath()));
    }

    /**
     * Runs the list's inner CopyFileTask for uri, then waits until the task is FINISHED, whether
     * the copy worked or not.
     */
    private static void copy(MyVideosActivity list, Uri uri) throws InterruptedException {
        AsyncTask<?, ?, ?> task = list.new CopyFileTask(uri, "mp4").execute();
        Phone.waitFor(() -> task.getStatus() == AsyncTask.Status.FINISHED);
    }
}
