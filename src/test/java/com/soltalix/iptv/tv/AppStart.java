/*
 * Finds a free local port, starts the Python stub on it as a child process and polls until the
 * stub accepts TCP connections, then drives the first-start server dialog of a Robolectric
 * MainActivity. The status is printed once right after Connect and again after the dialog has
 * closed, so both the in-progress text and the final text appear. The stub is destroyed in
 * finally, even when a step throws.
 */
package com.soltalix.iptv.tv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.net.ServerSocket;
import java.net.Socket;

/**
 * The start: Android's part played by Robolectric. Starts stubs/api_server.py, launches MainActivity,
 * types the server's address into the server dialog, presses Connect and prints what the screen holds.
 * Run it with `mvn -B -q test -Dtest=AppStart`; the default test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        int port;
        // Port 0 lets the OS choose a free port; the socket is closed at once so the stub can bind
        // that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // The relative script path assumes the working directory is the project root; inheritIO
        // puts the stub's output on this console.
        Process server = new ProcessBuilder("python3", "stubs/api_server.py", String.valueOf(port)).inheritIO().start();
        try {
            // Each round tries a plain TCP connect; waitUntil gives up with an AssertionError
            // after 200 failed rounds.
            TestServer.waitUntil(() -> {
                try (Socket s = new Socket("127.0.0.1", port)) {
                    return true;
                } catch (Exception e) {
                    return false;
                }
            });
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            Dialog dialog = ShadowDialog.getLatestDialog();
            TextView status = dialog.findViewById(R.id.txtStatus);
            ((EditText) dialog.findViewById(R.id.editApiUrl)).setText("http://127.0.0.1:" + port);
            dialog.findViewById(R.id.btnConnect).performClick();
            // Read straight after the click, this is still the in-progress status, because the
            // result is applied only while waitUntil idles the main looper.
            System.out.println("Status: " + status.getText());
            TestServer.waitUntil(() -> !dialog.isShowing());
            System.out.println("Status: " + status.getText());
            System.out.println("Page loaded: " + shadowOf((WebView) activity.findViewById(R.id.tvWebView)).getLastLoadedUrl());
        } finally {
            server.destroy();
        }
    }
}
