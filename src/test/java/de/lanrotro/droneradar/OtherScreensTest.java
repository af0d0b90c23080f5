/*
 * Robolectric tests for the about and more-apps screens: each builds its activity through resume,
 * checks what it shows and its menu or error handling, then sends the shared back-key event to see
 * whether it finishes.
 */
package de.lanrotro.droneradar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OtherScreensTest {

    /**
     * Only a down event is sent; the screens react to it without a matching up event.
     */
    private static final KeyEvent BACK = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

    @Test
    public void aboutShowsItsTextSharesAndBackCloses() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertNotNull(((ImageView) about.findViewById(R.id.ivTitle)).getDrawable());
        assertEquals(about.getString(R.string.about_text), ((TextView) about.findViewById(R.id.tvAbout)).getText().toString());

        shadowOf(about).clickMenuItem(R.id.menu_sharefriends);
        // The share item starts a chooser, and the ACTION_SEND intent travels in its EXTRA_INTENT
        // extra.
        Intent share = shadowOf(about).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(about.getString(R.string.app_sharelink), share.getStringExtra(Intent.EXTRA_TEXT));
        shadowOf(about).clickMenuItem(R.id.menu_rateapp);
        assertEquals(about.getString(R.string.app_marketlink), shadowOf(about).getNextStartedActivity().getDataString());

        about.dispatchKeyEvent(BACK);
        assertTrue(about.isFinishing());
    }

    @Test
    public void moreAppsLoadsTheDeveloperPageFallsBackOfflineAndBackCloses() {
        MoreGamesActivity moreApps = Robolectric.buildActivity(MoreGamesActivity.class).setup().get();
        WebView browser = moreApps.findViewById(R.id.wvBrowser);
        assertEquals(moreApps.getString(R.string.app_moreappsbydeveloper), shadowOf(browser).getLastLoadedUrl());

        // Reports a load error for the page through the screen's own client, as when offline; the
        // screen then loads a local offline page and shows a toast.
        shadowOf(browser).getWebViewClient().onReceivedError(browser, -2, "offline", shadowOf(browser).getLastLoadedUrl());
        assertEquals("file:///android_asset/html/offline.html", shadowOf(browser).getLastLoadedUrl());
        assertEquals(moreApps.getString(R.string.app_moreappsbydeveloper_offline), ShadowToast.getTextOfLatestToast());

        moreApps.dispatchKeyEvent(BACK);
        assertTrue(moreApps.isFinishing());
    }

    @Test
    public void moreAppsOpenedToQuitLeavesBackToTheSystem() {
        // QuitApp set to true, as the main screen's quit dialog sends it.
        Intent quit = new Intent(RuntimeEnvironment.getApplication(), MoreGamesActivity.class).putExtra("QuitApp", true);
        MoreGamesActivity moreApps = Robolectric.buildActivity(MoreGamesActivity.class, quit).setup().get();
        moreApps.dispatchKeyEvent(BACK);
        // Opened this way, the screen doesn't finish itself on back.
        assertFalse(moreApps.isFinishing());
    }
}
