/*
 * Plays a list of channels handed over in the intent with ExoPlayer, one channel at a time, and
 * lets the remote step through them. onCreate must find the views, read the channels and position
 * extras, and build the player before the first playChannel call. Channel keys wrap around the
 * list, and each switch shows the info overlay, which a Handler hides after four seconds. Player
 * state drives the buffering spinner and the error panel, and the panel's retry button replays the
 * current index.
 */
package com.soltalix.iptv.tv;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

import com.soltalix.iptv.tv.api.ChannelItem;

import java.util.ArrayList;
import java.util.List;

/**
 * PlayerActivity — Full-screen ExoPlayer live TV viewer with auto overlay and Up/Down channel switch.
 */
public class PlayerActivity extends Activity {

    private PlayerView playerView;
    private ExoPlayer player;
    private ProgressBar progressBuffer;
    private LinearLayout layoutOverlay;
    private TextView txtChannelNum;
    private TextView txtChannelName;
    private TextView txtCategory;
    private LinearLayout layoutError;
    private TextView txtErrorMessage;
    private Button btnRetry;

    /**
     * The list starts empty so that playChannel and switchChannel do nothing when the intent
     * carries no list, instead of failing on null.
     */
    private List<ChannelItem> channels = new ArrayList<>();
    private int currentIndex = 0;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Fades the overlay over 300 ms and only then sets it GONE. showOverlay resets the alpha to 1
     * because the fade leaves it at 0.
     */
    private final Runnable hideOverlayRunnable = () -> {
        if (layoutOverlay != null) {
            layoutOverlay.animate().alpha(0f).setDuration(300).withEndAction(() -> layoutOverlay.setVisibility(View.GONE)).start();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Hide bars and keep screen awake
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        applyImmersive();
        setContentView(R.layout.activity_player);

        initViews();
        extractIntentData();
        setupPlayer();
        // An out-of-range position from the intent makes playChannel return early, so nothing
        // plays and no overlay appears.
        playChannel(currentIndex);
    }

    private void applyImmersive() {
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        );
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            applyImmersive();
        }
    }

    private void initViews() {
        playerView = findViewById(R.id.playerView);
        progressBuffer = findViewById(R.id.progressBuffer);
        layoutOverlay = findViewById(R.id.layoutOverlay);
        txtChannelNum = findViewById(R.id.txtPlayerChannelNum);
        txtChannelName = findViewById(R.id.txtPlayerChannelName);
        txtCategory = findViewById(R.id.txtPlayerCategory);
        layoutError = findViewById(R.id.layoutError);
        txtErrorMessage = findViewById(R.id.txtErrorMessage);
        btnRetry = findViewById(R.id.btnRetry);

        playerView.setUseController(false); // Channel info overlay is shown instead of the default controller

        // Retry hides the error panel and rebuilds the media item for the same channel. It does
        // not move to the next channel.
        btnRetry.setOnClickListener(v -> {
            layoutError.setVisibility(View.GONE);
            playChannel(currentIndex);
        });
    }

    private void extractIntentData() {
        @SuppressWarnings("unchecked")
        List<ChannelItem> list = (List<ChannelItem>) getIntent().getSerializableExtra("channels");
        if (list != null) {
            this.channels = list;
        }
        // Defaults to 0 when the position extra is missing. The range check happens later, in
        // playChannel.
        this.currentIndex = getIntent().getIntExtra("position", 0);
    }

    private void setupPlayer() {
        player = new ExoPlayer.Builder(this).build();
        playerView.setPlayer(player);

        player.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int playbackState) {
                if (playbackState == Player.STATE_BUFFERING) {
                    progressBuffer.setVisibility(View.VISIBLE);
                } else if (playbackState == Player.STATE_READY) {
                    progressBuffer.setVisibility(View.GONE);
                    // READY also hides the error panel, so a stream that starts after a retry
                    // clears it.
                    layoutError.setVisibility(View.GONE);
                } else if (playbackState == Player.STATE_ENDED) {
                    progressBuffer.setVisibility(View.GONE);
                }
            }

            @Override
            public void onPlayerError(PlaybackException error) {
                progressBuffer.setVisibility(View.GONE);
                layoutError.setVisibility(View.VISIBLE);
                txtErrorMessage.setText("ไม่สามารถเปิดสตรีมได้:\n" + error.getMessage());
            }
        });
    }

    private void playChannel(int index) {
        // An empty list or a bad index returns before any change to the UI or the player, so
        // currentIndex keeps its old value.
        if (channels.isEmpty() || index < 0 || index >= channels.size()) return;
        currentIndex = index;
        ChannelItem item = channels.get(currentIndex);

        // Update UI overlay info
        txtChannelNum.setText(String.format("CH %02d", item.getChannelNumber()));
        txtChannelName.setText(item.getName());
        txtCategory.setText(item.getCategoryName());

        showOverlay();

        String streamUrl = item.getStreamUrl();
        if (streamUrl == null || streamUrl.trim().isEmpty()) {
            // Clearing the items stops the previous channel, so it does not keep playing under the
            // details of the new one.
            player.clearMediaItems();
            Toast.makeText(this, "ไม่พบ URL สำหรับสตรีมนี้", Toast.LENGTH_SHORT).show();
            return;
        }

        MediaItem.Builder mediaItemBuilder = new MediaItem.Builder().setUri(Uri.parse(streamUrl.trim()));

        // Check if stream is DASH with DRM key
        String type = item.getStreamType();
        // The type field or the URL text picks the format, tested in the order DASH, HLS, MP4. A
        // URL containing .mpd plays as DASH even if its type says hls. A URL that matches none
        // gets no MIME type, so ExoPlayer has to infer the format itself.
        boolean isMpd = (type != null && type.equalsIgnoreCase("mpd_drm")) || streamUrl.contains(".mpd");
        boolean isHls = (type != null && type.equalsIgnoreCase("hls")) || streamUrl.contains(".m3u8");

        if (isMpd) {
            mediaItemBuilder.setMimeType(MimeTypes.APPLICATION_MPD);
            String licenseKey = item.getLicenseKey();
            if (licenseKey != null && !licenseKey.trim().isEmpty()) {
                String formattedKey = licenseKey.trim();
                if (formattedKey.startsWith("http://") || formattedKey.startsWith("https://")) {
                    MediaItem.DrmConfiguration drmConfig = new MediaItem.DrmConfiguration.Builder(C.WIDEVINE_UUID)
                            .setLicenseUri(formattedKey)
                            .build();
                    mediaItemBuilder.setDrmConfiguration(drmConfig);
                }
            }
        } else if (isHls) {
            mediaItemBuilder.setMimeType(MimeTypes.APPLICATION_M3U8);
        } else if (streamUrl.contains(".mp4")) {
            mediaItemBuilder.setMimeType(MimeTypes.VIDEO_MP4);
        }

        MediaItem mediaItem = mediaItemBuilder.build();
        // setMediaItem replaces whatever was playing, so switching channels needs no separate
        // stop. prepare must run before playback can start.
        player.setMediaItem(mediaItem);
        player.prepare();
        player.play();
    }

    private void showOverlay() {
        // The pending hide is removed first, so each call restarts the full four-second timer
        // instead of being cut short by an earlier one.
        handler.removeCallbacks(hideOverlayRunnable);
        layoutOverlay.setAlpha(1f);
        layoutOverlay.setVisibility(View.VISIBLE);
        // Auto hide after 4 seconds
        handler.postDelayed(hideOverlayRunnable, 4000);
    }

    private void switchChannel(int direction) {
        if (channels.isEmpty()) return;
        // With 5 channels, up from index 4 gives 5, which wraps to 0. Down from index 0 gives -1,
        // which wraps to 4.
        int nextIndex = currentIndex + direction;
        if (nextIndex < 0) {
            nextIndex = channels.size() - 1;
        } else if (nextIndex >= channels.size()) {
            nextIndex = 0;
        }
        playChannel(nextIndex);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_CHANNEL_UP:
                switchChannel(1);
                return true;
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_CHANNEL_DOWN:
                switchChannel(-1);
                return true;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_NUMPAD_ENTER:
                // The centre key hides a visible overlay at once, without the fade. Otherwise it
                // shows the overlay and restarts the timer.
                if (layoutOverlay.getVisibility() == View.VISIBLE) {
                    layoutOverlay.setVisibility(View.GONE);
                } else {
                    showOverlay();
                }
                return true;
            case KeyEvent.KEYCODE_MENU:
            case KeyEvent.KEYCODE_INFO:
                showOverlay();
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        // Back finishes the activity from the error panel. Otherwise it first hides a visible
        // overlay, and a fading overlay counts as visible until its end action runs.
        if (layoutError.getVisibility() == View.VISIBLE) {
            finish();
        } else if (layoutOverlay.getVisibility() == View.VISIBLE) {
            layoutOverlay.setVisibility(View.GONE);
        } else {
            finish();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (player != null) {
            // This pairs with onStop. The player is released only in onDestroy, so returning from
            // the background resumes the same item.
            player.play(); // Resume when coming back from the background
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (player != null) {
            player.pause(); // Pause when going to background
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dropping queued callbacks stops hideOverlayRunnable from running after the activity is
        // destroyed. release frees the player's resources, and the null lets the checks in onStart
        // and onStop skip it.
        handler.removeCallbacksAndMessages(null);
        if (player != null) {
            player.release();
            player = null;
        }
    }
}
