/*
 * Works out and creates the SDK's storage folders: an internal root, an external root that prefers
 * the app's external files dir, a custom root on shared storage, and fixed subfolders beneath
 * them. A singleton holds these paths in static fields. Any getter whose field is null runs
 * initAppStoragePath with AppType.SDK. That method sets appPath first, then the roots, then the
 * subfolders, in that order because each later path is built from the earlier ones. Per-user
 * folders are made separately by initUserFileDirectory once a uid is known.
 */
package com.quadara.yogrt.android.utils;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import com.quadara.yogrt.android.YogrtSdk2;

import java.io.File;

public class CacheDirectoryManager {

    private static CacheDirectoryManager cacheDirectoryManager;

    private static Context mContext;

    private static String cacheFileRootPath;

    private static String externCacheFileRootPath;

    private static String customExternFileRootPath;

    private static String externCacheImagePath;

    private static String webviewCachePath;

    // 资源下载默认保存路径
    private static String resourceDownloadPath;

    // 用户操作的目录
    private static String userStorageAudioPath;
    private static String userStorageImagePath;
    private static String userStorageVideoPath;

    private static String crashLogPath;
    private static String normalLogPath;

    /**
     * Folder name under the shared "yogrt" folder. initAppPath sets it and getStorageDirs reads
     * it, so it must be set before a custom root is derived.
     */
    private static String appPath;

    private static final String TAG = CacheDirectoryManager.class.getSimpleName();

    /**
     * Lazy getters: a null field triggers a full initAppStoragePath with AppType.SDK, which also
     * rebuilds every other common path at the same time.
     */
    public String getCacheFileRootPath() {
        if (null == cacheFileRootPath) {
            initAppStoragePath(mContext, AppType.SDK);
        }
        return cacheFileRootPath;
    }

    public String getExternCacheFileRootPath() {
        if (null == externCacheFileRootPath) {
            initAppStoragePath(mContext, AppType.SDK);
        }
        return externCacheFileRootPath;
    }

    public String getWebviewCachePath() {
        if (null == webviewCachePath) {
            initAppStoragePath(mContext, AppType.SDK);
        }
        return webviewCachePath;
    }

    public String getCustomExternFileRootPath() {
        if (null == customExternFileRootPath) {
            initAppStoragePath(mContext, AppType.SDK);
        }
        return customExternFileRootPath;
    }

    public String getCrashLogPath() {
        if (null == crashLogPath) {
            initAppStoragePath(mContext, AppType.SDK);
        }
        return crashLogPath;
    }

    public String getResourceDownloadPath() {
        if (null == resourceDownloadPath) {
            initAppStoragePath(mContext, AppType.SDK);
        }
        return resourceDownloadPath;
    }

    /**
     * initAppStoragePath never sets the user storage fields, so this getter and the image and
     * video getters return null until initUserFileDirectory has run.
     */
    public String getUserStorageAudioPath() {
        if (null == userStorageAudioPath) {
            initAppStoragePath(mContext, AppType.SDK);
        }
        return userStorageAudioPath;
    }

    public String getUserStorageImagePath() {
        if (null == userStorageImagePath) {
            initAppStoragePath(mContext, AppType.SDK);
        }
        return userStorageImagePath;
    }

    public String getUserStorageVideoPath() {
        if (null == userStorageVideoPath) {
            initAppStoragePath(mContext, AppType.SDK);
        }
        return userStorageVideoPath;
    }

    public String getExternCacheImagePath() {
        if (null == externCacheImagePath) {
            initAppStoragePath(mContext, AppType.SDK);
        }
        return externCacheImagePath;
    }

    public String getNormalLogPath() {
        if (null == normalLogPath) {
            initAppStoragePath(mContext, AppType.SDK);
        }
        return normalLogPath;
    }

    /**
     * Builds a new instance whenever the instance or the static context is null. The constructor
     * stores the application context from YogrtSdk2, and later root-path work uses that context
     * rather than any caller's.
     */
    public static CacheDirectoryManager getInstance() {
        synchronized (CacheDirectoryManager.class) {
            if (null == mContext || null == cacheDirectoryManager) {
                cacheDirectoryManager = new CacheDirectoryManager(
                        YogrtSdk2.getInstance().getApplicationContext());
            }
            return cacheDirectoryManager;
        }
    }

    public static void setNormalLogPath(String normalLogPath) {
        CacheDirectoryManager.normalLogPath = normalLogPath;
    }

    private CacheDirectoryManager(Context context) {
        CacheDirectoryManager.mContext = context;
    }


    /**
     * The context argument goes only to initCommonCache; the root paths use the static mContext
     * set by the constructor.
     */
    public synchronized void initAppStoragePath(Context context, AppType appType) {
        initRootPath(appType);
        initCommonCache(context);
    }

    /**
     * If mContext is null the three roots keep their old values. If those are still null, the
     * subfolder paths contain "null" and makedirs throws.
     */
    private void initRootPath(AppType appType) {
        initAppPath(appType);
        if (null != mContext) {
            cacheFileRootPath = mContext.getFilesDir().toString();
            externCacheFileRootPath = getExternCacheFileRootPath(mContext);
            customExternFileRootPath = getStorageDirs(mContext);
        }
    }

    private void initAppPath(AppType appType) {
        switch (appType) {
            case YOGRT:
                appPath = "yogrt";
                break;
            case YOBBY:
                appPath = "yoby";
                break;
            case YOCO:
                appPath = "yoco";
                break;
            case HAWA:
                appPath = "hawa";
                break;
            case SDK:
                appPath = "gamesdk";
                break;
            default:
                appPath = "default";
        }
    }

    /**
     * Returns the app-specific external files directory when the system provides one, and
     * otherwise falls back to the folder chosen by getStorageDirs.
     */
    public static String getExternCacheFileRootPath(Context context) {
        File cacheFile = context.getExternalFilesDir(null);
        if (null == cacheFile) {
            return getStorageDirs(context);
        } else {
            String alternatePath = cacheFile.getAbsolutePath();
            Log.i(TAG, "项目存储路径采用系统给的路径地址  storageDirectory:" + alternatePath);
            return alternatePath;
        }
    }

    /**
     * When the primary external storage root is writable, uses <root>/yogrt/<appPath>. Otherwise
     * it asks getSDCardDir for the writable sibling volume with the most free space and builds the
     * same two levels there. If no volume qualifies, it uses the internal files dir. The two
     * levels are created one after the other.
     */
    public static String getStorageDirs(Context context) {
        String storageDirectory;
        String sdStorageDir = Environment.getExternalStorageDirectory().toString();
        if (!(new File(sdStorageDir).canWrite())) {
            String autoSdPath = getSDCardDir();
            if (null != autoSdPath) {
                autoSdPath += File.separator + "yogrt";
                makedirs(autoSdPath);
                autoSdPath = autoSdPath + File.separator + appPath;
                makedirs(autoSdPath);
                storageDirectory = autoSdPath;
                Log.i(TAG, "项目存储路径采用自动找寻可用存储空间的方式   storageDirectory:" + storageDirectory);
            } else {
                // 不可用的情况下采用私有路径
                storageDirectory = context.getFilesDir().toString();
                Log.e(TAG, "没有找到可用的存储路径  采用FilesDir");
            }
        } else {
            storageDirectory = sdStorageDir + File.separator + "yogrt";
            makedirs(storageDirectory);
            storageDirectory = storageDirectory + File.separator + appPath;
            makedirs(storageDirectory);
            Log.i(TAG, "项目存储路径采用sdcard的地址   storageDirectory:" + storageDirectory);
        }
        return storageDirectory;
    }

    /**
     * Paths end with a separator, so an external root of /data/x/files gives an image cache of
     * /data/x/files/image/. The image, webview and normal-log folders sit under the external root,
     * and the download and error folders under the custom root.
     */
    private void initCommonCache(Context context) {

        // image
        externCacheImagePath = externCacheFileRootPath + File.separator + "image"
                + File.separator;
        makedirs(externCacheImagePath);

        webviewCachePath = externCacheFileRootPath + File.separator + "webview"
                + File.separator;
        makedirs(webviewCachePath);

        resourceDownloadPath = customExternFileRootPath + File.separator + "download"
                + File.separator;
        makedirs(resourceDownloadPath);

        crashLogPath = customExternFileRootPath + File.separator + "error"
                + File.separator;
        makedirs(crashLogPath);

        normalLogPath = externCacheFileRootPath + File.separator
                + "normal-Log" + File.separator;
        makedirs(normalLogPath);
    }

    /**
     * Rejects a null, empty or space-containing uid with NullPointerException before any path is
     * built. For uid 42 and custom root /sd/yogrt/gamesdk, the image folder is
     * /sd/yogrt/gamesdk/42/image/.
     */
    public void initUserFileDirectory(String uid){
        if (null == uid || uid.equals("") || uid.contains(" ")) {
            throw new NullPointerException();
        }
        // image
        userStorageImagePath = customExternFileRootPath + File.separator + uid
                + File.separator + "image" + File.separator;
        makedirs(userStorageImagePath);

        userStorageVideoPath = customExternFileRootPath + File.separator + uid
                + File.separator + "video" + File.separator;
        makedirs(userStorageVideoPath);

        userStorageAudioPath = customExternFileRootPath + File.separator + uid
                + File.separator + "audio" + File.separator;
        makedirs(userStorageAudioPath);

    }

    /**
     * String concatenation turns a null field into the text "null", so any path containing it is
     * rejected with NullPointerException. A folder name that really contains "null" is rejected
     * the same way.
     */
    private static void makedirs(String p) {
        if (p.contains("null")) {
            throw new NullPointerException();
        }
        File dir = new File(p);
        if (!dir.exists()) {
            dir.mkdirs();
        }
    }

    /**
     * Lists the parent of the primary external storage directory and keeps the writable entry with
     * the largest free size. Because maxSize starts at 0, entries reporting 0 or -1 are never
     * picked. It returns null when nothing qualifies or when the listing is null or empty.
     */
    private static String getSDCardDir() {
        String path = null;
        long maxSize = 0;

        File myFile = Environment.getExternalStorageDirectory().getParentFile();
        File[] allFile = myFile.listFiles();

        if (null != allFile && allFile.length != 0) {
            for (int i = 0; i < allFile.length; i++) {
                if (allFile[i].canWrite()) {
                    String strFile = allFile[i].getAbsolutePath();
                    long size = getSDFreeSize(strFile);
                    if (size > maxSize) {
                        maxSize = size;
                        path = strFile;
                    }
                }
            }
        }

        return path;
    }

    /**
     * Returns free bytes as available blocks times block size; for example, 1000 blocks of 4096
     * bytes gives 4096000. A missing folder is created first, and 0 is returned if that fails. Any
     * exception leaves the result at -1.
     */
    public static long getSDFreeSize(String SDCardPath) {
        // 取得SD卡文件路径
        long Size = -1;
        try {
            File path = new File(SDCardPath);
            if (!path.exists()) {
                boolean mkdirsSucc = path.mkdirs();
                if (!mkdirsSucc) {
                    return 0;
                }
            }
            StatFs sf = new StatFs(SDCardPath);
            // 获取单个数据块的大小(Byte)
            long blockSize = sf.getBlockSize();
            // 获取空闲数据块的数量
            long freeBlocks = sf.getAvailableBlocks();
            // 空闲空间大小(Byte)
            Size = freeBlocks * blockSize;
        } catch (Exception e) {
            e.printStackTrace();
            Log.i(TAG, "httpFrame threadName:" + Thread.currentThread().getName()
                    + " getSDFreeSize " +
                    "无法计算文件夹大小 folderPath:" + SDCardPath);

        }

        return Size;
    }



    public enum AppType {
        YOGRT,YOBBY,YOCO,HAWA,SDK
    }

}
