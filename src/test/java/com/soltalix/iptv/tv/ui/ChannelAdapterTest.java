/*
 * Checks ChannelAdapter inside a real RecyclerView on a Robolectric activity. The test covers card
 * texts, the placeholder logo being replaced once ImageLoader's download from TestServer arrives,
 * the arguments passed to the click listener, and that a card rebound to a channel without a logo
 * never shows the logo of its earlier binding.
 */
package com.soltalix.iptv.tv.ui;

import static com.soltalix.iptv.tv.TestServer.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.soltalix.iptv.tv.R;
import com.soltalix.iptv.tv.TestServer;
import com.soltalix.iptv.tv.api.ChannelItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ChannelAdapterTest {

    /**
     * A downloaded bitmap was not created from a resource, so the resource id separates it from
     * the ic_launcher placeholder.
     */
    private static boolean isPlaceholder(Drawable drawable) {
        return shadowOf(drawable).getCreatedFromResId() == R.drawable.ic_launcher;
    }

    @Test
    public void cardsShowChannelsLogosAndHandClicksOn() throws Exception {
        // A real PNG gives BitmapFactory something it can decode; the path is relative to the
        // project root.
        byte[] png = Files.readAllBytes(Path.of("stubs/media/logos/news.png"));
        try (TestServer server = new TestServer().answer("/media/a.png", 200, png).answer("/media/b.png", 200, png)) {
            List<ChannelItem> channels = List.of(
                    new ChannelItem(1, 5, "ข่าว", 1, "ทีวีสด", server.url() + "/media/a.png", "http://s/a.m3u8", true),
                    new ChannelItem(2, 123, "กีฬา", 2, "กีฬา", server.url() + "/media/b.png", "http://s/b.m3u8", true));
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            RecyclerView recycler = new RecyclerView(activity);
            recycler.setLayoutManager(new LinearLayoutManager(activity));
            ChannelAdapter adapter = new ChannelAdapter();
            List<Object[]> clicks = new ArrayList<>();
            adapter.setOnChannelClickListener((channel, position, all) -> clicks.add(new Object[] {channel, position, all}));
            recycler.setAdapter(adapter);
            activity.setContentView(recycler);
            adapter.setChannels(channels);
            // Explicit measure and layout make the RecyclerView bind both rows without a window
            // pass, which starts the first two logo requests.
            recycler.measure(1000, 1000);
            recycler.layout(0, 0, 1000, 1000);

            ChannelAdapter.ViewHolder second = (ChannelAdapter.ViewHolder) recycler.findViewHolderForAdapterPosition(1);
            // Three-digit numbers are shown in full after the CH prefix.
            assertEquals("CH 123", ((TextView) second.itemView.findViewById(R.id.txtChannelNumber)).getText().toString());
            assertEquals("กีฬา", ((TextView) second.itemView.findViewById(R.id.txtChannelName)).getText().toString());
            assertEquals("กีฬา", ((TextView) second.itemView.findViewById(R.id.txtCategoryBadge)).getText().toString());
            assertTrue(isPlaceholder(second.imgLogo.getDrawable()));
            waitUntil(() -> !isPlaceholder(second.imgLogo.getDrawable()));

            // The listener must receive the clicked channel itself, its adapter position and the
            // whole list.
            second.itemView.performClick();
            assertSame(channels.get(1), clicks.get(0)[0]);
            assertEquals(1, clicks.get(0)[1]);
            assertEquals(channels, clicks.get(0)[2]);

            // A recycled card takes a channel without a logo before its old logo arrives.
            ChannelAdapter.ViewHolder recycled = adapter.onCreateViewHolder(new LinearLayout(activity), 0);
            // Binding position 0 of the old list requests a.png again, the third request.
            adapter.onBindViewHolder(recycled, 0);
            adapter.setChannels(List.of(new ChannelItem(3, 7, "หนัง", 3, "หนัง", "", "http://s/c.mp4", true)));
            adapter.onBindViewHolder(recycled, 0);
            // Waiting for that request, sleeping for the download to finish and then idling the
            // looper lets the stale callback run; it must find the tag changed and leave the
            // placeholder.
            waitUntil(() -> server.requests.size() == 3);
            Thread.sleep(300);
            shadowOf(activity.getMainLooper()).idle();
            assertTrue(isPlaceholder(recycled.imgLogo.getDrawable()));
        }
    }
}
