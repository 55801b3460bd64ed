/*
 * Keeps one shared settings object reached through getInstance(), so a value written by one caller
 * is what the next caller reads. Fields that load() fills keep their defaults until it runs: an
 * empty server list, an empty server-list URL, channel type 0 and false flags. The server check is
 * also false until load() applies its own default of true.
 */
package com.quicksdk.utility;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;

/**
 * The SDK's settings. load() reads them from the app's manifest meta-data (QuickSdkApplication
 * calls it); Sdk.init sets the product code and key; the init answer sets the pay settings.
 */
public final class AppConfig {
    /** Comma-separated API server base URLs, e.g. http://127.0.0.1:8090 */
    public static final String META_API_SERVERS = "QUICK_API_SERVERS";
    /** Base URL of the server-list page (may be empty) */
    public static final String META_SERVER_LIST_URL = "QUICK_SERVER_LIST_URL";
    /**
     * This is the manifest switch for the server check, which load() reads with a default of true,
     * so leaving the key out turns the check on.
     */
    public static final String META_SERVER_CHECK = "QUICK_SERVER_CHECK";
    /**
     * Read with Bundle.getInt, so the meta-data must be an integer; a string value or a missing
     * key gives channel type 0.
     */
    public static final String META_CHANNEL_TYPE = "QUICK_CHANNEL_TYPE";
    public static final String META_LANDSCAPE = "QUICK_LANDSCAPE";
    public static final String META_SHOW_EXIT_DIALOG = "QUICK_SHOW_EXIT_DIALOG";

    private static AppConfig instance;

    private String productCode = "";
    private String productKey = "";
    private int channelType;
    private List<String> apiServers = new ArrayList<String>();
    private String serverIPConfigURL = "";
    private boolean quickSDKServerCheck;
    private boolean landScape;
    private boolean showExistDialog;
    private boolean useSkmPayment;
    private JSONArray skmPayChannel;
    private String skmChannelId;
    private String skmPToken;
    private String skmPID;

    public static synchronized AppConfig getInstance() {
        if (instance == null) {
            instance = new AppConfig();
        }
        return instance;
    }

    /**
     * Reads every manifest setting again on each call and replaces the stored values. A missing
     * package or a missing meta-data block falls back to an empty Bundle, so each setting takes
     * its default instead of the call failing.
     */
    public void load(Context context) {
        Bundle meta = null;
        try {
            meta = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA).metaData;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("quicksdk config", "no meta-data: " + e.getMessage());
        }
        if (meta == null) {
            meta = new Bundle();
        }
        List<String> servers = new ArrayList<String>();
        // Splits on commas, trims each part and drops blank ones: "a , ,b" gives [a, b], and a
        // missing key gives an empty list.
        for (String server : meta.getString(META_API_SERVERS, "").split(",")) {
            if (server.trim().length() > 0) {
                servers.add(server.trim());
            }
        }
        // The new list replaces the old one rather than being added to it, so calling load() twice
        // does not duplicate servers.
        apiServers = servers;
        serverIPConfigURL = meta.getString(META_SERVER_LIST_URL, "");
        // When a key is absent, the defaults are: server check on, channel type 0, landscape off
        // and no exit dialog.
        quickSDKServerCheck = meta.getBoolean(META_SERVER_CHECK, true);
        channelType = meta.getInt(META_CHANNEL_TYPE, 0);
        landScape = meta.getBoolean(META_LANDSCAPE, false);
        showExistDialog = meta.getBoolean(META_SHOW_EXIT_DIALOG, false);
    }

    public String getProductCode() {
        return productCode;
    }

    public void setProductCode(String productCode) {
        this.productCode = productCode;
    }

    public String getProductKey() {
        return productKey;
    }

    public void setProductKey(String productKey) {
        this.productKey = productKey;
    }

    public int getChannelType() {
        return channelType;
    }

    /**
     * Returns the stored list itself, so a caller that changes it also changes what later callers
     * get.
     */
    public List<String> getAPIServers() {
        return apiServers;
    }

    public String getServerIPConfigURL() {
        return serverIPConfigURL;
    }

    public boolean isQuickSDKServerCheck() {
        return quickSDKServerCheck;
    }

    public boolean isLandScape() {
        return landScape;
    }

    public boolean isShowExistDialog() {
        return showExistDialog;
    }

    /**
     * Sets the same flag that isShowExistDialog() reads and that load() fills from
     * QUICK_SHOW_EXIT_DIALOG.
     */
    public void setShowExitDialog(boolean showExistDialog) {
        this.showExistDialog = showExistDialog;
    }

    public boolean isUseSkmPayment() {
        return useSkmPayment;
    }

    public void setUseSkmPayment(boolean useSkmPayment) {
        this.useSkmPayment = useSkmPayment;
    }

    /**
     * This stays null until its setter is called, because load() never fills it from the manifest.
     */
    public JSONArray getSkmPayChannel() {
        return skmPayChannel;
    }

    public void setSkmPayChannel(JSONArray skmPayChannel) {
        this.skmPayChannel = skmPayChannel;
    }

    public String getSkmChannelId() {
        return skmChannelId;
    }

    public void setSkmChannelId(String skmChannelId) {
        this.skmChannelId = skmChannelId;
    }

    public String getSkmPToken() {
        return skmPToken;
    }

    public void setSkmPToken(String skmPToken) {
        this.skmPToken = skmPToken;
    }

    public String getSkmPID() {
        return skmPID;
    }

    public void setSkmPID(String skmPID) {
        this.skmPID = skmPID;
    }
}
