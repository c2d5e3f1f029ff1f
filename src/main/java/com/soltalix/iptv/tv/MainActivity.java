/*
 * Hosts the bundled TV web page in a full-screen WebView and links it to native parts. onCreate
 * builds ApiClient and ApiConfigDialog, then either loads the page with the saved server URL or
 * opens the dialog. A successful dialog, or a saveApiUrl call from the page, reloads the page
 * through loadTvWebApp. Each load strips a trailing /api, /tv and slashes from the URL and passes
 * the result as the api query parameter, and onPageFinished writes the same cleaned value into
 * localStorage. Menu opens the dialog, Back is offered to the page's navigation handler first, and
 * the AndroidApp bridge lets the page open the dialog, start PlayerActivity or close the activity.
 */
package com.soltalix.iptv.tv;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.soltalix.iptv.tv.api.ApiClient;
import com.soltalix.iptv.tv.api.ChannelItem;
import com.soltalix.iptv.tv.ui.ApiConfigDialog;

import org.json.JSONObject;

import java.io.Serializable;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * MainActivity — WebView container for the TV web app loaded from local assets.
 * Bridges remote control keys (Menu, Back) to the web app.
 */
public class MainActivity extends Activity {

    private WebView webView;
    private LinearLayout layoutAppLoading;
    private ApiClient apiClient;
    private ApiConfigDialog configDialog;

    /**
     * Time in milliseconds of the last Back press the page did not handle. 0 means no press is
     * pending, and a second unhandled press within 2500 ms of this one closes the activity.
     */
    private long lastBackPressTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keep screen awake during IPTV viewing, and hide system UI bars for immersive full-screen
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The bars come back when focus changes, so onWindowFocusChanged, onResume and
        // onPageFinished apply the same flags again.
        hideSystemUI();

        setContentView(R.layout.activity_main);

        apiClient = new ApiClient(this);
        configDialog = new ApiConfigDialog(this, apiClient);
        webView = findViewById(R.id.tvWebView);
        layoutAppLoading = findViewById(R.id.layoutAppLoading);

        // setupWebView must run before any loadTvWebApp call below, so that the bridge, the
        // settings and the page-finished handler are in place for the first load.
        setupWebView();

        // Connect config dialog listener to reload WebView
        configDialog.setOnApiConfiguredListener(workingUrl -> loadTvWebApp(workingUrl));

        // Check if saved API exists, else open setup
        String saved = apiClient.getSavedApiUrl();
        // A blank or whitespace-only saved URL counts as none, so the dialog is shown instead of
        // loading the page with no server.
        if (saved != null && !saved.trim().isEmpty()) {
            loadTvWebApp(saved);
        } else {
            configDialog.show(false);
        }
    }

    private void hideSystemUI() {
        // Sticky immersive mode lets a swipe show the bars only briefly. The layout flags lay the
        // content out as if the bars were absent, so the page does not resize when they appear.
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
            hideSystemUI();
        }
    }

    private void setupWebView() {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true); // Essential for the web app UI
        settings.setDomStorageEnabled(true); // For storing local server URL & cache
        settings.setDatabaseEnabled(true);
        settings.setMediaPlaybackRequiresUserGesture(false); // Allow auto video playback
        
        // The local asset page reads no files or content; it reaches the server through CORS
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        
        // Explicitly declare User-Agent
        String userAgent = settings.getUserAgentString();
        // The suffix is appended to the platform user agent rather than replacing it, so the
        // server still receives the normal WebView string in front of it.
        settings.setUserAgentString(userAgent + " UTV-Cinema-IPTV/2.2.0 (Smart TV; Android)");

        // Block http content in https pages
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.setFocusable(true);
        webView.setFocusableInTouchMode(true);
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null); // Hardware acceleration

        // Javascript interface bridge for dialog and native player
        webView.addJavascriptInterface(new WebAppInterface(), "AndroidApp");

        // getDefaultVideoPoster is overridden so that video elements without a poster show black
        // instead of the WebView's default placeholder image.
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public Bitmap getDefaultVideoPoster() {
                // Use a 1x1 black pixel as the default video poster
                Bitmap blackBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
                blackBitmap.eraseColor(Color.BLACK);
                return blackBitmap;
            }

            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                return super.onConsoleMessage(consoleMessage);
            }
        });

        // After the page loads, save the server URL to WebView LocalStorage
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // This hides the loading layout that loadTvWebApp shows. It runs after every
                // finished load, including reloads after a new URL is saved.
                layoutAppLoading.setVisibility(View.GONE);
                hideSystemUI();

                // Sync the ApiConfigDialog saved URL to Web LocalStorage (utv_server_url)
                String saved = apiClient.getSavedApiUrl();
                if (saved != null && !saved.trim().isEmpty()) {
                    String clean = saved.replaceAll("/api/?$", "")
                                       .replaceAll("/tv/?$", "")
                                       .replaceAll("/+$", "");
                    // JSONObject.quote turns the URL into a quoted, escaped JavaScript string
                    // literal, so quotes or backslashes inside it stay within the literal. The
                    // typeof check keeps the script from throwing where localStorage is missing.
                    view.evaluateJavascript("if (typeof localStorage !== 'undefined') { localStorage.setItem('utv_server_url', " + JSONObject.quote(clean) + "); }", null);
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
            }
        });
    }

    private void loadTvWebApp(String apiUrl) {
        layoutAppLoading.setVisibility(View.VISIBLE);
        
        // A null URL leaves clean empty, so the page loads with an empty api parameter.
        String clean = "";
        if (apiUrl != null) {
            clean = apiUrl.replaceAll("/api/?$", "")
                          .replaceAll("/tv/?$", "")
                          .replaceAll("/+$", "");
        }

        try {
            // Encode the clean API url to pass as query parameter safely
            String encoded = URLEncoder.encode(clean, "UTF-8");
            String localAssetUrl = "file:///android_asset/tv/index.html?api=" + encoded;
            webView.loadUrl(localAssetUrl);
        } catch (Exception e) {
            // Fallback load
            webView.loadUrl("file:///android_asset/tv/index.html");
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 1. Menu button shortcut to configure API instantly
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            // Menu is consumed here, so it never reaches the WebView or the default key handling.
            configDialog.show(true);
            return true;
        }

        // 2. BACK press behavior
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // First ask the TV web navigation manager whether it handles Back itself
            webView.evaluateJavascript(
                "(function() { " +
                "  if (window.tvNav && typeof window.tvNav.handleBack === 'function') { " +
                "    return window.tvNav.handleBack(); " +
                "  } else if (window.TvNavigation && typeof window.TvNavigation.handleBack === 'function') { " +
                "    return window.TvNavigation.handleBack(); " +
                "  } " +
                "  return false; " +
                "})()",
                result -> {
                    // evaluateJavascript delivers its result as JSON text, so a true from the page
                    // arrives as the string true. Anything else, including null from a missing
                    // handler, counts as unhandled.
                    boolean handled = "true".equalsIgnoreCase(result);
                    if (handled) {
                        // TV navigation manager handled the back press, reset timer
                        lastBackPressTime = 0;
                    } else {
                        // Default behavior: Double click Back to exit TV App, or Toast
                        long currentTime = System.currentTimeMillis();
                        // With presses at 10000 and 11500 ms the gap is 1500, which is under 2500,
                        // so the activity finishes. With presses at 10000 and 13000 the timer only
                        // restarts and the toast shows again.
                        if (currentTime - lastBackPressTime < 2500) {
                            finish();
                        } else {
                            lastBackPressTime = currentTime;
                            Toast.makeText(this, "\u0e01\u0e14\u0e1b\u0e38\u0e48\u0e21 \u0e22\u0e49\u0e2d\u0e19\u0e01\u0e25\u0e31\u0e1a (Back) \u0e2d\u0e35\u0e01\u0e04\u0e23\u0e31\u0e49\u0e07\u0e40\u0e1e\u0e37\u0e48\u0e2d\u0e2d\u0e2d\u0e01\u0e08\u0e32\u0e01\u0e41\u0e2d\u0e1b", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            );
            // Back is consumed at once because the page's answer arrives later, in the callback
            // above. The default Back handling therefore never runs, and only the finish() call
            // above closes the activity.
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        hideSystemUI();
        if (webView != null) {
            // The WebView is paused and resumed together with the activity, so its processing
            // stops while the activity is in the background.
            webView.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (webView != null) {
            webView.onPause();
        }
    }

    @Override
    protected void onDestroy() {
        if (webView != null) {
            webView.destroy();
        }
        super.onDestroy();
    }

    /**
     * Javascript Interface bridging TV web and native ExoPlayer app
     */
    public class WebAppInterface {
        /**
         * The page calls bridge methods on a WebView background thread. Anything that touches
         * views, the dialog or activity state is therefore posted with runOnUiThread.
         */
        @JavascriptInterface
        public void openApiConfig() {
            runOnUiThread(() -> configDialog.show(true));
        }

        @JavascriptInterface
        public String getSavedApiUrl() {
            return apiClient.getSavedApiUrl();
        }

        @JavascriptInterface
        public void saveApiUrl(String url) {
            // The URL is saved before the reload is posted, so the reload's onPageFinished reads
            // the saved value back when it writes localStorage.
            apiClient.saveApiUrl(url);
            // Reload web app on UI thread
            runOnUiThread(() -> loadTvWebApp(url));
        }

        @JavascriptInterface
        public void playInNativePlayer(String url, String title) {
            runOnUiThread(() -> {
                try {
                    // Create single channel list for playback
                    ChannelItem item = new ChannelItem(1, 1, title != null ? title : "Live TV", 1, "Live TV", "", url,
                            true);

                    List<ChannelItem> list = new ArrayList<>();
                    list.add(item);

                    Intent intent = new Intent(MainActivity.this, PlayerActivity.class);
                    // PlayerActivity reads this list back from the channels extra and its start
                    // index from position. The cast selects the Serializable overload of putExtra,
                    // because there is none for List.
                    intent.putExtra("channels", (Serializable) list);
                    intent.putExtra("position", 0);
                    startActivity(intent);
                } catch (Exception e) {
                    // Failures while building or starting the intent appear as a short toast with
                    // the exception message, and the exception goes no further.
                    Toast.makeText(MainActivity.this, "ไม่สามารถเปิด Native Player ได้: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            });
        }

        @JavascriptInterface
        public void exitApp() {
            runOnUiThread(MainActivity.this::finish);
        }
    }
}
