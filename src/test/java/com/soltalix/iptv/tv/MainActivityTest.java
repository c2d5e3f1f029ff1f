/*
 * Checks MainActivity under Robolectric. The tests cover the server dialog on first start and from
 * the menu key, the URL helper buttons, connecting through ApiClient to a TestServer, how a saved
 * server becomes the WebView's page URL, the WebView's restricted settings, the back-key round
 * trip through the page's JavaScript and the AndroidApp bridge. A saved server is seeded through
 * ApiClient before the activity is built, because setup already decides between dialog and page.
 * Asynchronous results are awaited with TestServer.waitUntil.
 */
package com.soltalix.iptv.tv;

import static com.soltalix.iptv.tv.TestServer.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.soltalix.iptv.tv.api.ApiClient;
import com.soltalix.iptv.tv.api.ChannelItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * ARGB colour that the status text must have after an error, compared with
     * getCurrentTextColor.
     */
    private static final int RED = 0xFFF44336;

    /**
     * With null nothing is saved and the activity opens the non-cancellable server dialog;
     * otherwise the URL is saved first, so setup loads the page at once.
     */
    private MainActivity start(String savedUrl) {
        if (savedUrl != null) new ApiClient(RuntimeEnvironment.getApplication()).saveApiUrl(savedUrl);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private ShadowWebView web(MainActivity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.tvWebView));
    }

    /**
     * One back press is a round trip: the activity must evaluate window.tvNav.handleBack() in the
     * page, and the test then feeds the page's answer, the string true or false, to the captured
     * callback.
     */
    private void answerBack(MainActivity activity, String pageResult) {
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(web(activity).getLastEvaluatedJavascript().contains("window.tvNav.handleBack()"));
        web(activity).getLastEvaluatedJavascriptCallback().onReceiveValue(pageResult);
    }

    @Test
    public void firstStartShowsServerDialogThatCannotBeCancelled() {
        start(null);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(View.GONE, dialog.findViewById(R.id.btnCancel).getVisibility());
        assertFalse(shadowOf(dialog).isCancelable());
    }

    @Test
    public void savedServerLoadsPageThatHidesLoadingAndStoresServerWhenFinished() {
        MainActivity activity = start("http://tv.example:8080/tv/api/");

        String url = "file:///android_asset/tv/index.html?api=http%3A%2F%2Ftv.example%3A8080";
        assertEquals(url, web(activity).getLastLoadedUrl());
        WebSettings settings = ((WebView) activity.findViewById(R.id.tvWebView)).getSettings();
        assertFalse(settings.getAllowFileAccess() || settings.getAllowContentAccess()
                || settings.getAllowFileAccessFromFileURLs() || settings.getAllowUniversalAccessFromFileURLs());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, settings.getMixedContentMode());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutAppLoading).getVisibility());
        // A saved server means no dialog is created at all, not even a hidden one.
        assertEquals(null, ShadowDialog.getLatestDialog());

        // Finishing the page hides the loading layer and writes the server origin into the page's
        // localStorage; in the expected script the slashes are JSON-escaped as \/.
        web(activity).getWebViewClient().onPageFinished(activity.findViewById(R.id.tvWebView), url);
        assertEquals(View.GONE, activity.findViewById(R.id.layoutAppLoading).getVisibility());
        assertTrue(web(activity).getLastEvaluatedJavascript()
                .contains("localStorage.setItem('utv_server_url', \"http:\\/\\/tv.example:8080\")"));
    }

    @Test
    public void dialogHelpersEditTheUrlAndEmptyFieldIsRefusedWithoutRequest() {
        start(null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText edit = dialog.findViewById(R.id.editApiUrl);
        TextView status = dialog.findViewById(R.id.txtStatus);

        edit.setText("http://tv.example/");
        dialog.findViewById(R.id.btnPrefixHttps).performClick();
        assertEquals("https://tv.example/", edit.getText().toString());
        dialog.findViewById(R.id.btnSuffixApi).performClick();
        dialog.findViewById(R.id.btnSuffixApi).performClick();
        assertEquals("https://tv.example/api", edit.getText().toString());
        dialog.findViewById(R.id.btnPrefixHttp).performClick();
        assertEquals("https://tv.example/api", edit.getText().toString());
        edit.setText("tv.example");
        dialog.findViewById(R.id.btnPrefixHttp).performClick();
        assertEquals("http://tv.example", edit.getText().toString());

        // Whitespace alone counts as empty: the Done action must show the red message with no
        // spinner and Connect still enabled, and no request is made.
        edit.setText("  ");
        edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("กรุณาระบุ URL เซิร์ฟเวอร์ API", status.getText().toString());
        assertEquals(RED, status.getCurrentTextColor());
        assertEquals(View.GONE, dialog.findViewById(R.id.progressConnect).getVisibility());
        assertTrue(dialog.findViewById(R.id.btnConnect).isEnabled());
    }

    @Test
    public void connectFindsServerUnderApiSavesItAndReloadsPage() throws Exception {
        // Only /api/settings/public answers. The request log shows that the root candidate's first
        // probe gets a 404 and the /api candidate passes, so the saved URL gains /api while the
        // page parameter stays the bare server URL.
        try (TestServer server = new TestServer().answer("/api/settings/public", 200, "{\"success\":true}")) {
            MainActivity activity = start(null);
            Dialog dialog = ShadowDialog.getLatestDialog();
            EditText edit = dialog.findViewById(R.id.editApiUrl);
            TextView status = dialog.findViewById(R.id.txtStatus);

            edit.setText(server.url());
            // The Go action starts the connection just as the button does; until the result
            // arrives, the status shows the in-progress text and Connect stays disabled.
            edit.onEditorAction(EditorInfo.IME_ACTION_GO);
            assertEquals("กำลังเชื่อมต่อ…", status.getText().toString());
            assertFalse(dialog.findViewById(R.id.btnConnect).isEnabled());

            waitUntil(() -> !dialog.isShowing());
            assertEquals("เชื่อมต่อสำเร็จ", status.getText().toString());
            assertEquals(List.of("/settings/public", "/api/settings/public"), server.requests);
            assertEquals(server.url() + "/api", new ApiClient(activity).getSavedApiUrl());
            assertEquals("file:///android_asset/tv/index.html?api=" + server.url().replace(":", "%3A").replace("/", "%2F"),
                    web(activity).getLastLoadedUrl());
        }
    }

    @Test
    public void serverThatIsDownShowsErrorInRedAndEnablesConnectAgain() throws Exception {
        // A server that is started and then stopped gives a local port with no listener, so the
        // attempt fails with a refused connection.
        TestServer closed = new TestServer();
        closed.close();
        start(null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editApiUrl)).setText(closed.url());
        dialog.findViewById(R.id.btnConnect).performClick();

        // Connect being enabled again marks the end of the failed attempt; the dialog must stay
        // open and show the exception text in red.
        waitUntil(() -> dialog.findViewById(R.id.btnConnect).isEnabled());
        TextView status = dialog.findViewById(R.id.txtStatus);
        assertTrue(status.getText().toString().contains("Connection refused"));
        assertEquals(RED, status.getCurrentTextColor());
        assertTrue(dialog.isShowing());
    }

    @Test
    public void menuKeyOpensCancellableDialogThatCancelCloses() {
        MainActivity activity = start("http://tv.example/api");

        // onKeyDown must return true to consume MENU; the dialog opened this way can be cancelled
        // and is prefilled with the saved URL.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(shadowOf(dialog).isCancelable());
        assertEquals("http://tv.example/api", ((EditText) dialog.findViewById(R.id.editApiUrl)).getText().toString());
        dialog.findViewById(R.id.btnCancel).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void backAsksThePageThenToastsAndExitsOnSecondUnhandledPress() {
        MainActivity activity = start("http://tv.example/api");

        // An unhandled press, where the page answers false, only toasts. A press the page handles
        // does nothing, and the next unhandled press toasts again instead of exiting, so the
        // handled press reset the pending exit. Only two unhandled presses in a row finish the
        // activity; no clock time passes between them.
        answerBack(activity, "false");
        assertEquals(1, ShadowToast.shownToastCount());
        assertFalse(activity.isFinishing());

        answerBack(activity, "true");
        answerBack(activity, "false");
        assertEquals(2, ShadowToast.shownToastCount());
        assertFalse(activity.isFinishing());

        answerBack(activity, "false");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void bridgeSavesOpensPlaysAndExits() {
        MainActivity activity = start("http://tv.example/api");
        // The bridge is looked up by its JavaScript name and cast to the activity's inner class,
        // so the test calls the same methods the page would call.
        MainActivity.WebAppInterface bridge = (MainActivity.WebAppInterface) web(activity).getJavascriptInterface("AndroidApp");

        assertEquals("http://tv.example/api", bridge.getSavedApiUrl());
        bridge.saveApiUrl("http://other.example/api");
        assertEquals("http://other.example/api", bridge.getSavedApiUrl());
        // Saving through the bridge reloads the page, with the new server's origin as the
        // parameter.
        assertEquals("file:///android_asset/tv/index.html?api=http%3A%2F%2Fother.example", web(activity).getLastLoadedUrl());

        bridge.openApiConfig();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(shadowOf(ShadowDialog.getLatestDialog()).isCancelable());

        // A lone stream URL with a null second argument must become a one-item channel list named
        // Live TV, started at position 0.
        bridge.playInNativePlayer("http://other.example/live.m3u8", null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(0, intent.getIntExtra("position", -1));
        @SuppressWarnings("unchecked")
        List<ChannelItem> channels = (List<ChannelItem>) intent.getSerializableExtra("channels");
        assertEquals(1, channels.size());
        assertEquals("Live TV", channels.get(0).getName());
        assertEquals("http://other.example/live.m3u8", channels.get(0).getStreamUrl());

        bridge.exitApp();
        assertTrue(activity.isFinishing());
    }
}
