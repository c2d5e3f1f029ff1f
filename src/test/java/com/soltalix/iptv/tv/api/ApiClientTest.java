/*
 * Exercises ApiClient against TestServer. The tests cover how testAndConnect tries URL candidates
 * and probe endpoints and what it saves, how fetchCategories reads several JSON shapes and fills
 * in defaults, and how fetchChannels builds its query, resolves relative URLs against the server
 * origin and reads is_active. Every callback result, whether a value or an 'error: ' text, goes
 * into one list in arrival order, and next waits for the following entry.
 */
package com.soltalix.iptv.tv.api;

import static com.soltalix.iptv.tv.TestServer.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.soltalix.iptv.tv.TestServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unchecked")
@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {

    private final ApiClient client = new ApiClient(RuntimeEnvironment.getApplication());
    private final List<Object> results = new ArrayList<>();

    /**
     * Both outcomes land in the same list, errors with an 'error: ' prefix, so a test can check
     * the order and kind of every result.
     */
    private <T> ApiClient.ApiCallback<T> record() {
        return new ApiClient.ApiCallback<T>() {
            @Override public void onSuccess(T result) { results.add(result); }
            @Override public void onError(String error) { results.add("error: " + error); }
        };
    }

    private Object next() throws InterruptedException {
        // The wanted index is fixed before waiting, so each call returns exactly one new result:
        // with two results recorded, it waits for the third.
        int count = results.size() + 1;
        waitUntil(() -> results.size() >= count);
        return results.get(count - 1);
    }

    @Test
    public void testAndConnectTriesThreeCandidatesWithThreeProbesAndKeepsLastError() throws Exception {
        // Candidates are tried in the order root, /api, /public/api. Each probes settings/public,
        // categories and channels, stopping at the first failure. The root fails at once with 404,
        // /api fails on its channels answer {}, where the next test shows [] passing, and
        // /public/api fails with 500 on categories. Only that last error is reported, and nothing
        // is saved.
        try (TestServer server = new TestServer()
                .answer("/api/settings/public", 200, "{}")
                .answer("/api/categories", 200, "{}")
                .answer("/api/channels", 200, "{}")
                .answer("/public/api/settings/public", 200, "{\"ok\":1}")
                .answer("/public/api/categories", 500, "")) {
            client.testAndConnect(server.url(), record());

            assertEquals("error: HTTP 500 Internal Server Error", next());
            assertEquals(List.of("/settings/public", "/api/settings/public", "/api/categories", "/api/channels",
                    "/public/api/settings/public", "/public/api/categories"), server.requests);
            assertEquals("", client.getSavedApiUrl());
        }
    }

    @Test
    public void testAndConnectAddsSchemeTakesChannelsProbeAndRefusesEmptyAtOnce() throws Exception {
        // Blank input is refused before any request is made; the error is already recorded without
        // waiting.
        client.testAndConnect("  ", record());
        assertEquals("error: กรุณาระบุ URL เซิร์ฟเวอร์", results.get(0));

        try (TestServer server = new TestServer()
                .answer("/settings/public", 200, "{}")
                .answer("/categories", 200, "{}")
                .answer("/channels", 200, "[]")) {
            client.testAndConnect(server.url().substring("http://".length()) + "/", record());

            assertEquals(server.url(), next());
            assertEquals(server.url(), client.getSavedApiUrl());
        }
    }

    @Test
    public void fetchCategoriesReadsThreeShapesAndReportsOthers() throws Exception {
        // With no URL saved, the error comes back at once, without waiting.
        client.fetchCategories(record());
        assertEquals("error: ยังไม่ได้กำหนดค่า URL API", results.get(0));

        try (TestServer server = new TestServer()) {
            client.saveApiUrl(server.url() + "/api");
            // Accepted shapes are an object with categories, an object with data, and a bare
            // array.
            server.answer("/api/categories", 200, "{\"categories\":[{\"id\":7,\"name\":\"ข่าว\",\"type\":\"vod\"}]}");
            client.fetchCategories(record());
            CategoryItem item = ((List<CategoryItem>) next()).get(0);
            assertEquals(7, item.getId());
            assertEquals("ข่าว", item.getName());
            assertEquals("vod", item.getType());

            // Missing fields are filled by position: the second of two empty objects gets id 2, a
            // default name and type live.
            server.answer("/api/categories", 200, "{\"data\":[{},{}]}");
            client.fetchCategories(record());
            item = ((List<CategoryItem>) next()).get(1);
            assertEquals(2, item.getId());
            assertEquals("หมวดหมู่", item.getName());
            assertEquals("live", item.getType());

            server.answer("/api/categories", 200, "[{\"id\":3}]");
            client.fetchCategories(record());
            assertEquals(3, ((List<CategoryItem>) next()).get(0).getId());

            // An object with neither key, or an array that holds a non-object, is reported as a
            // load error with the cause appended.
            server.answer("/api/categories", 200, "{\"items\":[]}");
            client.fetchCategories(record());
            assertTrue(((String) next()).startsWith("error: โหลดหมวดหมู่ไม่สำเร็จ: "));

            server.answer("/api/categories", 200, "[{\"id\":1},2]");
            client.fetchCategories(record());
            assertTrue(((String) next()).startsWith("error: โหลดหมวดหมู่ไม่สำเร็จ: "));
        }
    }

    @Test
    public void fetchChannelsFiltersResolvesRelativeUrlsAndFallsBack() throws Exception {
        // Four channels: one complete, with relative logo and stream paths; one with sort_order 9,
        // an absolute stream URL and is_active 0; one with is_active 2; and an empty object.
        try (TestServer server = new TestServer().answer("/api/channels", 200, "{\"channels\":["
                + "{\"id\":1,\"channel_number\":3,\"name\":\"A\",\"category_name\":\"ข่าว\",\"logo_url\":\"/media/a.png\","
                + "\"stream_url\":\"/live/a.m3u8\",\"is_active\":1},"
                + "{\"sort_order\":9,\"stream_url\":\"http://cdn.example/b.mp4\",\"is_active\":0},"
                + "{\"is_active\":2},{}]}")) {
            client.saveApiUrl(server.url() + "/api");
            client.fetchChannels(4, record());
            List<ChannelItem> channels = (List<ChannelItem>) next();

            // The category id travels only as a query parameter of the single request.
            assertEquals(List.of("/api/channels?category_id=4"), server.requests);
            assertEquals(server.url() + "/media/a.png", channels.get(0).getLogoUrl());
            assertEquals(server.url() + "/live/a.m3u8", channels.get(0).getStreamUrl());
            // The number comes from channel_number, else sort_order, else position plus one: the
            // third channel, index 2, gets 3, and the empty fourth gets a default name with 4.
            // Only is_active 1 or a missing flag counts as active.
            assertEquals(3, channels.get(0).getChannelNumber());
            assertEquals("http://cdn.example/b.mp4", channels.get(1).getStreamUrl());
            assertEquals(9, channels.get(1).getChannelNumber());
            assertEquals(3, channels.get(2).getChannelNumber());
            assertEquals("ช่อง 4", channels.get(3).getName());
            assertEquals("ทีวีสด", channels.get(3).getCategoryName());
            assertTrue(channels.get(0).isActive());
            assertFalse(channels.get(1).isActive());
            assertFalse(channels.get(2).isActive());
            assertTrue(channels.get(3).isActive());

            // Through the test server as a proxy, a server on port 80 gets URLs without the port.
            System.setProperty("http.proxyHost", "127.0.0.1");
            // The proxy port is the test server's own port, taken from after the last colon of its
            // URL.
            System.setProperty("http.proxyPort", server.url().substring(server.url().lastIndexOf(':') + 1));
            try {
                client.saveApiUrl("http://iptv.test:80/api");
                client.fetchChannels(0, record());
                channels = (List<ChannelItem>) next();
            } finally {
                System.clearProperty("http.proxyHost");
                System.clearProperty("http.proxyPort");
            }
            // A proxied request carries the absolute URL, so the log keeps :80, while the resolved
            // logo URL drops the default port.
            assertEquals("http://iptv.test:80/api/channels", server.requests.get(1));
            assertEquals("http://iptv.test/media/a.png", channels.get(0).getLogoUrl());
        }
    }
}
