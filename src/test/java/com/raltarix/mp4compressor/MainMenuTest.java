/*
 * Checks MainMenu's two tiles, its back dialog and the PrivacyPolicy page. The first tile asks for
 * READ_MEDIA_VIDEO and opens MyVideosActivity only once that permission is granted. The second
 * tile opens EdittedVideosActivity. The tests set the static player counter and isEEA themselves
 * before they read them.
 */
package com.raltarix.mp4compressor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.google.android.ump.ConsentInformation;
import com.google.android.ump.UserMessagingPlatform;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

    @Test
    public void firstTile_opensMyVideosOnceGranted_andRefusalShowsToast() {
        MainMenu menu = Robolectric.buildActivity(MainMenu.class).setup().get();
        menu.findViewById(R.id.rlmenu1).performClick();
        // Robolectric shows no permission prompt, so the request is read back from the shadow and
        // answered by hand.
        ShadowActivity.PermissionsRequest request = shadowOf(menu).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_MEDIA_VIDEO, request.requestedPermissions[0]);
        // A denied answer must show the refusal toast checked below.
        menu.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals("Permission denied, you must enable to continue", ShadowToast.getTextOfLatestToast());

        // With the permission granted up front, the next tap skips the request, opens the list and
        // finishes the menu.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_VIDEO);
        menu.findViewById(R.id.rlmenu1).performClick();
        assertTrue(AppStart.follow(menu, Duration.ZERO) instanceof MyVideosActivity);
        assertTrue(menu.isFinishing());
    }

    @Test
    public void myVideosTile_opensEditedVideosWithPlayerCounterAtTwo() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_VIDEO);
        // The counter is static and other tests change it, so it is set to 1 here. After the
        // edited list opens it must be 2, and 2 % 2 == 0 makes MyVideoPlayer show the interstitial
        // on the next watch.
        MyVideoPlayer.wathCounter = 1;
        MainMenu menu = Robolectric.buildActivity(MainMenu.class).setup().get();
        menu.findViewById(R.id.rlmenu2).performClick();
        assertTrue(AppStart.follow(menu, Duration.ZERO) instanceof EdittedVideosActivity);
        assertEquals(2, MyVideoPlayer.wathCounter);
    }

    @Test
    public void back_asksBeforeClosing() {
        MainMenu menu = Robolectric.buildActivity(MainMenu.class).setup().get();
        // Back opens a confirmation dialog and leaves the menu open until the dialog is answered.
        menu.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Are you sure to close?", shadowOf(dialog).getMessage());
        assertFalse(menu.isFinishing());
        // Here the negative button is the one that closes: once the looper runs, the menu is
        // finishing.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(menu.isFinishing());
    }

    @Test
    public void privacyPolicy_showsPageAndRevokeOnlyInEea() throws Exception {
        // Outside the EEA the page loads the bundled privacypolicy.html and keeps the revoke
        // button invisible.
        ConsentActivity.isEEA = false;
        PrivacyPolicy page = Robolectric.buildActivity(PrivacyPolicy.class).setup().get();
        assertEquals("file:///android_asset/privacypolicy.html",
                shadowOf((WebView) page.findViewById(R.id.webContent)).getLastLoadedUrl());
        // AssetManager.open throws when the asset is missing, so this line checks that the page's
        // file is packaged.
        page.getAssets().open("privacypolicy.html").close();
        assertEquals(View.INVISIBLE, page.findViewById(R.id.btnRevoke).getVisibility());

        // In the EEA with consent obtained, the revoke button shows, and tapping it ends in the
        // sSucess toast once the looper has run.
        ConsentActivity.isEEA = true;
        UserMessagingPlatform.getConsentInformation(RuntimeEnvironment.getApplication())
                .setConsentStatus(ConsentInformation.ConsentStatus.OBTAINED);
        page = Robolectric.buildActivity(PrivacyPolicy.class).setup().get();
        View revoke = page.findViewById(R.id.btnRevoke);
        assertEquals(View.VISIBLE, revoke.getVisibility());
        revoke.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(page.getString(R.string.sSucess), ShadowToast.getTextOfLatestToast());
    }
}
