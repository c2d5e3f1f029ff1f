/*
 * Checks PlayerActivity under Robolectric, with the channel list and start position passed as
 * Intent extras. The tests cover the MIME type and Widevine DRM setup each stream type produces,
 * channel switching with wrap-around, overlay timing and keys, the buffering spinner, the error
 * panel and retry, pausing across stop and restart, and when back closes the screen. No stream
 * ever delivers media, so the player is checked through its current MediaItem and playback state.
 */
package com.soltalix.iptv.tv;

import static com.soltalix.iptv.tv.TestServer.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;

import com.soltalix.iptv.tv.api.ChannelItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.Serializable;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {

    /**
     * Local host used in stream URLs for tests that only inspect the built MediaItem; nothing
     * there is expected to serve a stream.
     */
    private static final String DOWN = "http://127.0.0.1:9";

    /**
     * Only the stream URL, stream type and key vary. The name is a fixed prefix plus the number
     * and the category text is fixed, which the overlay checks rely on.
     */
    private static ChannelItem channel(int number, String stream, String type, String key) {
        return new ChannelItem(number, number, "ช่อง " + number, 1, "ข่าว", "", stream, type, "", key, "", "", true);
    }

    private static ActivityController<PlayerActivity> controller(int position, ChannelItem... channels) {
        // The list must be Serializable to go into the extra, hence the ArrayList copy. setup()
        // runs create through resume, so playback has already been started when a test begins.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayerActivity.class)
                .putExtra("channels", (Serializable) new ArrayList<>(List.of(channels)))
                .putExtra("position", position);
        return Robolectric.buildActivity(PlayerActivity.class, intent).setup();
    }

    private static PlayerActivity start(int position, ChannelItem... channels) {
        return controller(position, channels).get();
    }

    private static Player player(PlayerActivity activity) {
        return ((PlayerView) activity.findViewById(R.id.playerView)).getPlayer();
    }

    private static String text(PlayerActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void press(PlayerActivity activity, int keyCode) {
        activity.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
    }

    private static int visibility(PlayerActivity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    @Test
    public void playsGivenPositionWithOverlayAndMimeTypeByStreamTypeOrUrl() {
        // Channel 1's stream URL is only a space: starting on it toasts and adds no media item,
        // yet the overlay still shows its data, with the number padded to CH 01.
        PlayerActivity activity = start(0,
                channel(1, " ", "auto", ""),
                channel(2, DOWN + "/live", "mpd_drm", "http://licence.example/wv"),
                channel(3, DOWN + "/live.mpd", "auto", " https://licence.example/wv "),
                channel(4, DOWN + "/live.mpd", "auto", "plain-key"),
                channel(5, DOWN + "/live", "hls", ""),
                channel(6, DOWN + "/live.m3u8", "auto", ""),
                channel(7, DOWN + "/movie.mp4", "auto", ""),
                channel(8, DOWN + "/live.ts", "auto", ""));

        assertEquals("ไม่พบ URL สำหรับสตรีมนี้", ShadowToast.getTextOfLatestToast());
        assertEquals(0, player(activity).getMediaItemCount());
        assertEquals("CH 01", text(activity, R.id.txtPlayerChannelNum));
        assertEquals("ช่อง 1", text(activity, R.id.txtPlayerChannelName));
        assertEquals("ข่าว", text(activity, R.id.txtPlayerCategory));
        // The overlay must still be visible after 3.9 s of looper time and gone by 4.4 s, so its
        // auto-hide delay lies between the two.
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofMillis(3900));
        assertEquals(View.VISIBLE, visibility(activity, R.id.layoutOverlay));
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.GONE, visibility(activity, R.id.layoutOverlay));

        // Expected MIME types for channels 2–8 as DPAD_UP steps forward: the mpd_drm type or an
        // .mpd suffix gives DASH, hls or .m3u8 gives HLS, .mp4 gives MP4 and .ts gives none. Only
        // channels 2 and 3 carry Widevine DRM, with the key as licence URI, channel 3's trimmed of
        // its spaces; channel 4's plain-key, not a URL, gives no DRM.
        String[] mimeTypes = {MimeTypes.APPLICATION_MPD, MimeTypes.APPLICATION_MPD, MimeTypes.APPLICATION_MPD,
                MimeTypes.APPLICATION_M3U8,
                MimeTypes.APPLICATION_M3U8, MimeTypes.VIDEO_MP4, null};
        for (int i = 0; i < mimeTypes.length; i++) {
            press(activity, KeyEvent.KEYCODE_DPAD_UP);
            MediaItem.LocalConfiguration item = player(activity).getCurrentMediaItem().localConfiguration;
            assertEquals(mimeTypes[i], item.mimeType);
            if (i < 2) {
                assertEquals(C.WIDEVINE_UUID, item.drmConfiguration.scheme);
                assertEquals(i == 0 ? "http://licence.example/wv" : "https://licence.example/wv",
                        item.drmConfiguration.licenseUri.toString());
            } else {
                assertNull(item.drmConfiguration);
            }
        }
        assertEquals("CH 08", text(activity, R.id.txtPlayerChannelNum));
    }

    @Test
    public void upAndDownSwitchChannelsWrappingAtBothEnds() {
        // Started at the last index, 2, UP wraps to index 0 and CHANNEL_UP also moves forward.
        // DPAD_DOWN and CHANNEL_DOWN each step back, so from index 1 two steps back wrap round to
        // index 2.
        PlayerActivity activity = start(2, channel(1, DOWN + "/1.m3u8", "hls", ""),
                channel(2, DOWN + "/2.m3u8", "hls", ""), channel(3, DOWN + "/3.m3u8", "hls", ""));
        assertEquals("ช่อง 3", text(activity, R.id.txtPlayerChannelName));

        press(activity, KeyEvent.KEYCODE_DPAD_UP);
        assertEquals("ช่อง 1", text(activity, R.id.txtPlayerChannelName));
        assertEquals(DOWN + "/1.m3u8", player(activity).getCurrentMediaItem().localConfiguration.uri.toString());
        press(activity, KeyEvent.KEYCODE_CHANNEL_UP);
        assertEquals("ช่อง 2", text(activity, R.id.txtPlayerChannelName));
        press(activity, KeyEvent.KEYCODE_DPAD_DOWN);
        press(activity, KeyEvent.KEYCODE_CHANNEL_DOWN);
        assertEquals("ช่อง 3", text(activity, R.id.txtPlayerChannelName));
        assertEquals(DOWN + "/3.m3u8", player(activity).getCurrentMediaItem().localConfiguration.uri.toString());
    }

    @Test
    public void overlayKeysSpinnerErrorRetryAndBack() throws Exception {
        // The socket listens but never answers, so the player keeps buffering and the spinner
        // shows; closing it later makes the load fail and brings up the error panel.
        ServerSocket silent = new ServerSocket(0);
        PlayerActivity activity = start(0,
                channel(1, "http://127.0.0.1:" + silent.getLocalPort() + "/live.m3u8", "hls", ""));
        waitUntil(() -> visibility(activity, R.id.progressBuffer) == View.VISIBLE);

        // ENTER and DPAD_CENTER toggle the overlay, back while it shows only hides it without
        // finishing, and INFO shows it; after NUMPAD_ENTER and MENU it must end up visible.
        press(activity, KeyEvent.KEYCODE_ENTER);
        assertEquals(View.GONE, visibility(activity, R.id.layoutOverlay));
        press(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(View.VISIBLE, visibility(activity, R.id.layoutOverlay));
        activity.onBackPressed();
        assertEquals(View.GONE, visibility(activity, R.id.layoutOverlay));
        assertFalse(activity.isFinishing());
        press(activity, KeyEvent.KEYCODE_INFO);
        assertEquals(View.VISIBLE, visibility(activity, R.id.layoutOverlay));
        press(activity, KeyEvent.KEYCODE_NUMPAD_ENTER);
        press(activity, KeyEvent.KEYCODE_MENU);
        assertEquals(View.VISIBLE, visibility(activity, R.id.layoutOverlay));

        silent.close();
        waitUntil(() -> visibility(activity, R.id.layoutError) == View.VISIBLE);
        assertTrue(text(activity, R.id.txtErrorMessage).startsWith("ไม่สามารถเปิดสตรีมได้:\n"));
        assertEquals(View.GONE, visibility(activity, R.id.progressBuffer));

        // Retry hides the error panel and prepares the same item again, so the player is buffering
        // until the closed port fails once more; back while the error panel shows then finishes
        // the activity.
        activity.findViewById(R.id.btnRetry).performClick();
        assertEquals(View.GONE, visibility(activity, R.id.layoutError));
        assertEquals(Player.STATE_BUFFERING, player(activity).getPlaybackState());
        waitUntil(() -> visibility(activity, R.id.layoutError) == View.VISIBLE);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void leavingForHomePausesAndComingBackPlaysAgain() {
        ActivityController<PlayerActivity> controller = controller(0, channel(1, DOWN + "/1.m3u8", "hls", ""));
        // pause().stop() stands for leaving to the home screen, which must clear playWhenReady;
        // restart().resume() must set it again.
        controller.pause().stop();
        assertFalse(player(controller.get()).getPlayWhenReady());
        controller.restart().resume();
        assertTrue(player(controller.get()).getPlayWhenReady());
    }

    @Test
    public void backWithoutOverlayOrErrorCloses() {
        PlayerActivity activity = start(0, channel(1, DOWN + "/1.m3u8", "hls", ""));
        // ENTER hides the overlay shown at start, so back has nothing to dismiss and closes the
        // screen.
        press(activity, KeyEvent.KEYCODE_ENTER);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
