/*
 * Talks to an IPTV backend over plain HTTP GET. It finds a working API base URL, stores it in
 * private SharedPreferences, and then loads categories and channels from it as JSON. Each network
 * call runs on a shared four-thread pool, and its result or error is posted back to the main
 * looper through an ApiCallback. testAndConnect must succeed, or saveApiUrl must be called, before
 * fetchCategories or fetchChannels; otherwise they report an error at once. Parsing accepts either
 * an object that wraps the list under a named key or under "data", or a bare JSON array.
 */
package com.soltalix.iptv.tv.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApiClient {
    private static final String PREF_NAME = "utv_iptv_prefs";
    private static final String KEY_API_URL = "api_base_url";

    private final Context context;
    private final SharedPreferences prefs;
    /**
     * Shared by every request, so at most four HTTP calls run at once and any further ones queue.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(4);
    /**
     * Used to post results so that callbacks run on the main thread rather than on a pool thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Each request delivers exactly one of onSuccess or onError.
     */
    public interface ApiCallback<T> {
        void onSuccess(T result);
        void onError(String error);
    }

    public ApiClient(Context context) {
        // Keeps the application context, so a short-lived Activity passed in is not held by the
        // client or its pool threads.
        this.context = context.getApplicationContext();
        this.prefs = this.context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public String getSavedApiUrl() {
        // Returns an empty string when no URL has been saved, and the fetch methods treat that as
        // not configured.
        return prefs.getString(KEY_API_URL, "");
    }

    public void saveApiUrl(String url) {
        // apply() writes to disk asynchronously, but later reads through the same prefs object see
        // the new value at once.
        prefs.edit().putString(KEY_API_URL, url).apply();
    }

    public static String cleanUrl(String raw) {
        if (raw == null) return "";
        String s = raw.trim();
        while (s.endsWith("/")) s = s.substring(0, s.length() - 1);
        if (!s.isEmpty() && !s.startsWith("http://") && !s.startsWith("https://")) {
            s = "http://" + s;
        }
        return s;
    }

    /**
     * Probes up to three base candidates in order, then saves and reports the first one that
     * answers. The empty-input error is delivered synchronously on the caller's thread, and every
     * other outcome arrives via the main thread.
     */
    public void testAndConnect(String inputUrl, ApiCallback<String> callback) {
        String base = cleanUrl(inputUrl);
        if (base.isEmpty()) {
            callback.onError("กรุณาระบุ URL เซิร์ฟเวอร์");
            return;
        }
        executor.execute(() -> {
            List<String> candidates = new ArrayList<>();
            candidates.add(base);
            if (!base.endsWith("/api")) candidates.add(base + "/api");
            if (!base.endsWith("/public/api")) candidates.add(base + "/public/api");

            String workingUrl = null;
            String errorMsg = "ไม่สามารถเชื่อมต่อกับเซิร์ฟเวอร์ได้";
            
            // Each candidate tries /settings/public, then /categories, then /channels, and accepts
            // a response by loose substring checks. An exception, including a non-2xx status from
            // httpGet, skips that candidate's remaining endpoints and moves on to the next
            // candidate; the last such message becomes the reported error.
            for (String candidate : candidates) {
                try {
                    // Try the public settings endpoint first
                    String resp = httpGet(candidate + "/settings/public", 6000);
                    if (resp != null && (resp.contains("success") || resp.contains("settings"))) {
                        workingUrl = candidate;
                        break;
                    }
                    
                    // Try another endpoint to verify connectivity
                    resp = httpGet(candidate + "/categories", 6000);
                    if (resp != null && (resp.contains("categories") || resp.contains("success") || resp.startsWith("["))) {
                        workingUrl = candidate;
                        break;
                    }

                    resp = httpGet(candidate + "/channels", 6000);
                    if (resp != null && (resp.contains("channels") || resp.contains("success") || resp.startsWith("["))) {
                        workingUrl = candidate;
                        break;
                    }
                } catch (Exception e) {
                    errorMsg = e.getMessage() != null ? e.getMessage() : "Connection failed";
                }
            }

            final String finalWorkingUrl = workingUrl;
            final String finalError = errorMsg;
            mainHandler.post(() -> {
                if (finalWorkingUrl != null) {
                    // Saving happens on the main thread before onSuccess, so the callback can call
                    // fetchCategories straight away and find the URL.
                    saveApiUrl(finalWorkingUrl);
                    callback.onSuccess(finalWorkingUrl);
                } else {
                    callback.onError(finalError);
                }
            });
        });
    }

    public void fetchCategories(ApiCallback<List<CategoryItem>> callback) {
        String base = getSavedApiUrl();
        if (base.isEmpty()) {
            callback.onError("ยังไม่ได้กำหนดค่า URL API");
            return;
        }
        executor.execute(() -> {
            try {
                String resp = httpGet(base + "/categories", 8000);
                // A bare JSON array is parsed by the fallback below
                JSONObject root = resp.startsWith("[") ? new JSONObject() : new JSONObject(resp);
                // Lookup order is the "categories" key, then "data", then the whole body as an
                // array. A body that matches none of these makes new JSONArray throw, which lands
                // in the catch below.
                JSONArray arr = root.optJSONArray("categories");
                if (arr == null && root.has("data")) {
                    arr = root.optJSONArray("data");
                }
                if (arr == null) {
                    arr = new JSONArray(resp);
                }

                List<CategoryItem> list = new ArrayList<>();
                if (arr != null) {
                    // Missing fields get defaults: id falls back to the 1-based position, so a
                    // third item without an id gets 3, and type defaults to live.
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject obj = arr.getJSONObject(i);
                        list.add(new CategoryItem(
                            obj.optInt("id", i + 1),
                            obj.optString("name", "หมวดหมู่"),
                            obj.optString("type", "live")
                        ));
                    }
                }
                mainHandler.post(() -> callback.onSuccess(list));
            } catch (Exception e) {
                mainHandler.post(() -> callback.onError("โหลดหมวดหมู่ไม่สำเร็จ: " + e.getMessage()));
            }
        });
    }

    public void fetchChannels(int categoryId, ApiCallback<List<ChannelItem>> callback) {
        String base = getSavedApiUrl();
        if (base.isEmpty()) {
            callback.onError("ยังไม่ได้กำหนดค่า URL API");
            return;
        }
        executor.execute(() -> {
            try {
                String endpoint = base + "/channels";
                // A zero or negative id requests all channels with no filter.
                if (categoryId > 0) {
                    endpoint += "?category_id=" + categoryId;
                }
                String resp = httpGet(endpoint, 10000);
                // A bare JSON array is parsed by the fallback below
                JSONObject root = resp.startsWith("[") ? new JSONObject() : new JSONObject(resp);
                JSONArray arr = root.optJSONArray("channels");
                if (arr == null && root.has("data")) {
                    arr = root.optJSONArray("data");
                }
                if (arr == null) {
                    arr = new JSONArray(resp);
                }

                List<ChannelItem> list = new ArrayList<>();
                if (arr != null) {
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject obj = arr.getJSONObject(i);
                        // Resolve relative media URL
                        String logo = obj.optString("logo_url", "");
                        if (!logo.isEmpty() && logo.startsWith("/")) {
                            logo = resolveBaseHost(base) + logo;
                        }
                        String stream = obj.optString("stream_url", "");
                        if (!stream.isEmpty() && stream.startsWith("/")) {
                            stream = resolveBaseHost(base) + stream;
                        }

                        // channel_number falls back to sort_order and then to the 1-based
                        // position. is_active counts as active only when it equals 1, and a
                        // missing value is read as 1.
                        list.add(new ChannelItem(
                            obj.optInt("id", i + 1),
                            obj.optInt("channel_number", obj.optInt("sort_order", i + 1)),
                            obj.optString("name", "ช่อง " + (i + 1)),
                            obj.optInt("category_id", 0),
                            obj.optString("category_name", "ทีวีสด"),
                            logo,
                            stream,
                            obj.optString("stream_type", "auto"),
                            obj.optString("license_type", ""),
                            obj.optString("license_key", ""),
                            obj.optString("user_agent", ""),
                            obj.optString("referer", ""),
                            obj.optInt("is_active", 1) == 1
                        ));
                    }
                }
                mainHandler.post(() -> callback.onSuccess(list));
            } catch (Exception e) {
                mainHandler.post(() -> callback.onError("โหลดรายการช่องไม่สำเร็จ: " + e.getMessage()));
            }
        });
    }

    private String resolveBaseHost(String apiUrl) {
        try {
            URL u = new URL(apiUrl);
            String port = "";
            if (u.getPort() != -1 && u.getPort() != 80 && u.getPort() != 443) {
                port = ":" + u.getPort();
            }
            return u.getProtocol() + "://" + u.getHost() + port;
        } catch (Exception e) {
            return apiUrl;
        }
    }

    /**
     * Blocking GET called only from pool threads; timeoutMs applies separately to connecting and
     * to reading.
     */
    private String httpGet(String urlStr, int timeoutMs) throws Exception {
        URL url = new URL(urlStr);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("GET");
        conn.setConnectTimeout(timeoutMs);
        conn.setReadTimeout(timeoutMs);
        conn.setRequestProperty("Accept", "application/json");
        conn.setRequestProperty("User-Agent", "UTV-AndroidTV-Native/2.0");
        int code = conn.getResponseCode();
        // Non-2xx statuses disconnect and throw with the status code and message, so callers treat
        // them like network failures.
        if (code < 200 || code >= 300) {
            String message = conn.getResponseMessage();
            conn.disconnect();
            throw new Exception("HTTP " + code + " " + message);
        }
        // The body is decoded as UTF-8 whatever charset the server declares, and its lines are
        // rejoined with \n. The result is trimmed, so the startsWith("[") checks in callers ignore
        // leading whitespace.
        try (InputStream in = conn.getInputStream(); BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"))) {
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line).append('\n');
            }
            return sb.toString().trim();
        } finally {
            // disconnect runs whether reading succeeds or throws.
            conn.disconnect();
        }
    }
}
