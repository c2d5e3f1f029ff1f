/*
 * Value object for one channel as built by ApiClient.fetchChannels, with no setters after
 * construction. It carries display data, the playable stream URL and optional playback settings:
 * stream type, license type and key, user agent and referer. It implements Serializable, and every
 * field is a primitive or a String, so instances can go through Java serialization.
 */
package com.soltalix.iptv.tv.api;

import java.io.Serializable;

public class ChannelItem implements Serializable {
    private int id;
    private int channelNumber;
    private String name;
    private int categoryId;
    private String categoryName;
    private String logoUrl;
    private String streamUrl;
    private String streamType;
    private String licenseType;
    private String licenseKey;
    private String userAgent;
    private String referer;
    private boolean isActive;

    /**
     * Shorter form for channels without playback extras. The stream type becomes "auto", and the
     * license type, license key, user agent and referer become empty strings.
     */
    public ChannelItem(int id, int channelNumber, String name, int categoryId, String categoryName,
                       String logoUrl, String streamUrl, boolean isActive) {
        this(id, channelNumber, name, categoryId, categoryName, logoUrl, streamUrl, "auto", "", "", "", "", isActive);
    }

    public ChannelItem(int id, int channelNumber, String name, int categoryId, String categoryName,
                       String logoUrl, String streamUrl, String streamType, String licenseType, String licenseKey, 
                       String userAgent, String referer, boolean isActive) {
        this.id = id;
        this.channelNumber = channelNumber;
        this.name = name;
        this.categoryId = categoryId;
        this.categoryName = categoryName;
        this.logoUrl = logoUrl;
        this.streamUrl = streamUrl;
        // Only the five playback strings are null-normalised. The name, category name, logo URL
        // and stream URL are stored as given and may be null.
        this.streamType = streamType != null ? streamType : "auto";
        this.licenseType = licenseType != null ? licenseType : "";
        this.licenseKey = licenseKey != null ? licenseKey : "";
        this.userAgent = userAgent != null ? userAgent : "";
        this.referer = referer != null ? referer : "";
        this.isActive = isActive;
    }

    public int getId() { return id; }
    public int getChannelNumber() { return channelNumber; }
    public String getName() { return name; }
    public int getCategoryId() { return categoryId; }
    public String getCategoryName() { return categoryName; }
    public String getLogoUrl() { return logoUrl; }
    public String getStreamUrl() { return streamUrl; }
    public String getStreamType() { return streamType; }
    public String getLicenseType() { return licenseType; }
    public String getLicenseKey() { return licenseKey; }
    public String getUserAgent() { return userAgent; }
    public String getReferer() { return referer; }
    public boolean isActive() { return isActive; }
}
