/*
 * Checks both video grids against the test media store. MyVideosActivity lists videos to pick, and
 * EdittedVideosActivity lists only the VideoCompressor_MVS album. The grids fill after the screen
 * starts, so each test waits for the count it expects. Phone.tapTile then chooses a popup action
 * by its index.
 */
package com.raltarix.mp4compressor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.GridView;
import android.widget.VideoView;

import com.raltarix.mp4compressor.adapter.MovieBean;
import com.vincent.videocompressor.VideoController;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class VideoListsTest {
    /**
     * The content only has to exist as a file, since no test here compresses it.
     */
    private static final byte[] VIDEO = {0, 0, 0, 8, 'f', 'r', 'e', 'e'};

    @Before
    public void setUp() {
        Phone.mediaStore();
    }

    @Test
    public void pickList_mp4NewestFirst_compressOpensCompressScreen() throws Exception {
        Phone.addVideo("DCIM/Camera", "first.mp4", VIDEO);
        Phone.addVideo("DCIM/Camera", "other.3gp", VIDEO);
        Uri newest = Phone.addVideo("DCIM/Camera", "second.MP4", VIDEO);
        MyVideosActivity screen = Robolectric.buildActivity(MyVideosActivity.class).setup().get();
        GridView grid = screen.findViewById(R.id.gridGallery);
        // Only two of the three rows are listed: other.3gp is left out, while second.MP4 counts
        // despite its upper-case extension.
        Phone.waitFor(() -> grid.getCount() == 2);
        // Newest first: second.MP4 was added last, so it has the highest id and comes first.
        assertTrue(((MovieBean) grid.getItemAtPosition(0)).sdcardPath.endsWith("/second.MP4"));
        assertTrue(((MovieBean) grid.getItemAtPosition(1)).sdcardPath.endsWith("/first.mp4"));

        // Action 0 opens the compress screen for that video, sets pathFileInput and
        // VideoController.videoUri, and finishes the list.
        Phone.tapTile(screen, 0, 0);
        assertTrue(AppStart.follow(screen, Duration.ZERO) instanceof CompressVideoActivity);
        // The path is the store's _data column, built from external storage, the relative folder
        // and the display name.
        assertTrue(MyVideosActivity.pathFileInput.endsWith("/DCIM/Camera/second.MP4"));
        assertEquals(newest, VideoController.videoUri);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void emptyList_showsNotice() throws Exception {
        MyVideosActivity screen = Robolectric.buildActivity(MyVideosActivity.class).setup().get();
        // An empty store ends in a toast, so waiting for the toast also waits for the load to
        // finish.
        Phone.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(screen.getString(R.string.sNoFiles), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.llNomedia).getVisibility());
    }

    @Test
    public void editedList_onlyCompressorAlbum_deleteAfterConfirm() throws Exception {
        // One video lies outside the album and one inside it. This store uses the folder name
        // VideoCompressor_MVS as the album, so only the second may appear.
        Phone.addVideo("DCIM/Camera", "camera.mp4", VIDEO);
        Uri edited = Phone.addVideo("Movies/VideoCompressor_MVS", "VID_1.mp4", VIDEO);
        EdittedVideosActivity screen = Robolectric.buildActivity(EdittedVideosActivity.class).setup().get();
        GridView grid = screen.findViewById(R.id.gridGallery);
        Phone.waitFor(() -> grid.getCount() == 1);
        String path = ((MovieBean) grid.getItemAtPosition(0)).sdcardPath;
        assertTrue(path.endsWith("/Movies/VideoCompressor_MVS/VID_1.mp4"));

        // Action 3 deletes after a confirmation. The positive button removes the row and its file,
        // and the grid empties.
        Phone.tapTile(screen, 0, 3);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.askDelete), shadowOf(dialog).getMessage());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.waitFor(() -> grid.getCount() == 0);
        // Querying the row's own uri checks that the row is gone from the store.
        try (Cursor cursor = screen.getContentResolver().query(edited, null, null, null, null)) {
            assertEquals(0, cursor.getCount());
        }
        assertFalse(new File(path).exists());
    }

    @Test
    public void editedList_rateOpensStorePage_playOpensPlayer() throws Exception {
        Uri edited = Phone.addVideo("Movies/VideoCompressor_MVS", "VID_1.mp4", VIDEO);
        EdittedVideosActivity screen = Robolectric.buildActivity(EdittedVideosActivity.class).setup().get();
        GridView grid = screen.findViewById(R.id.gridGallery);
        Phone.waitFor(() -> grid.getCount() == 1);

        Phone.tapTile(screen, 0, 2);
        // getNextStartedActivity takes the store intent off the queue, so the follow call below
        // sees only the player's intent.
        Intent store = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.raltarix.mp4compressor", store.getDataString());

        // Action 0 plays the video: the player gets the row's content uri rather than a file path,
        // and it is already started.
        Phone.tapTile(screen, 0, 0);
        MyVideoPlayer player = (MyVideoPlayer) AppStart.follow(screen, Duration.ZERO);
        ShadowVideoView video = shadowOf((VideoView) player.findViewById(R.id.videoView));
        assertEquals(edited.toString(), video.getVideoURIString());
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
    }
}
