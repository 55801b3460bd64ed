/*
 * Checks what YogrtSdk2.init leaves behind: the fetched config and product list, a restored saved
 * token, Facebook and Adjust started, and the floating button shown. It also checks the fallback
 * to the config and products cached in SharedPref when no server answers. Each test begins with
 * YogrtTestEnv.setUp, which gives the game Activity, and YogrtTestEnv.tearDown runs after every
 * test. The sdk field is the instance from getInstance, not a fresh object per test. Two smaller
 * checks cover where CacheDirectoryManager puts its storage root and that JSONUtils.toList yields
 * elements of the requested class.
 */
package com.quadara.yogrt.android;

import android.Manifest;
import android.app.Activity;
import android.os.Environment;

import com.adjust.sdk.Adjust;
import com.facebook.FacebookSdk;
import com.google.gson.Gson;
import com.quadara.yogrt.android.YogrtTestEnv.Heard;
import com.quadara.yogrt.android.database.SharedPref;
import com.quadara.yogrt.android.entity.ProductInfo;
import com.quadara.yogrt.android.utils.CacheDirectoryManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static testsupport.MainLooper.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** YogrtSdk2.init: settings, server config and products. */
@RunWith(RobolectricTestRunner.class)
public class InitJobTest {
    private final YogrtSdk2 sdk = YogrtSdk2.getInstance();
    /**
     * Collects listener callbacks as strings such as "onGetProductList 0", along with the product
     * lists they deliver; tests read it through has, events, products and products2.
     */
    private final Heard heard = new Heard();

    @After
    public void tearDown() {
        YogrtTestEnv.tearDown();
    }

    @Test
    public void initFetchesConfigAndProductsRestoresTokenAndShowsButton() throws Exception {
        Activity game = YogrtTestEnv.setUp(null);
        AccessToken saved = new AccessToken();
        saved.setUid("4242");
        // The token is saved as Gson JSON under accesstoken_v2 before init, so the uid "4242" read
        // back later can only come from this stored entry.
        SharedPref.write("accesstoken_v2", new Gson().toJson(saved), game);
        shadowOf(game.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        sdk.registerListener(heard);

        sdk.init(game);
        // Init fetches its data asynchronously, so await keeps polling until both the product-list
        // callback with code 0 and the config are present.
        await(() -> heard.has("onGetProductList 0") && sdk.getConfig() != null);

        // The Adjust app token comes from the fetched config and is persisted under
        // yogrt_app_token.
        assertEquals("loli-yogrt-app-token", SharedPref.read("yogrt_app_token", game));
        assertEquals("Loli", sdk.getConfig().getAppName());
        assertEquals("4242", sdk.getAccessToken().getUid());
        // More than one product rules out a list that holds a single default entry.
        assertTrue(heard.products.size() > 1);
        assertTrue(FacebookSdk.isInitialized());
        // Adjust took the config's app token and runs (it makes no activity handler for a token it refuses)
        assertNotNull(ReflectionHelpers.getField(Adjust.getDefaultInstance(), "activityHandler"));
        assertNotNull(YogrtTestEnv.floatButton(game));
    }

    @Test
    public void storageFoldersGoInsideTheWritableVolume() throws Exception {
        Activity game = YogrtTestEnv.setUp(null);
        sdk.init(game);
        CacheDirectoryManager folders = CacheDirectoryManager.getInstance();
        folders.initAppStoragePath(game, CacheDirectoryManager.AppType.SDK);
        // initAppStoragePath must both report this path and create it, which is why isDirectory is
        // checked as well as the string.
        File root = new File(Environment.getExternalStorageDirectory(), "yogrt/gamesdk");
        assertEquals(root.getPath(), folders.getCustomExternFileRootPath());
        assertTrue(root.isDirectory());

        // primary storage missing: the writable volume beside it is taken
        Path volumes = Files.createTempDirectory("volumes");
        File card = Files.createDirectory(volumes.resolve("card")).toFile();
        // Gives the card folder StatFs figures of 100 blocks, 50 free and 50 available, so it
        // looks like a volume with space.
        ShadowStatFs.registerStats(card, 100, 50, 50);
        // The primary path is never created inside the temp folder, so the manager has to pick the
        // card beside it.
        ShadowEnvironment.setExternalStorageDirectory(volumes.resolve("primary"));
        folders.initAppStoragePath(game, CacheDirectoryManager.AppType.SDK);
        assertEquals(new File(card, "yogrt/gamesdk").getPath(), folders.getCustomExternFileRootPath());
    }

    @Test
    public void withoutServerInitKeepsTheCachedConfigAndProducts() throws Exception {
        // With noServer every fetch fails, so only what is cached in SharedPref can supply config
        // and products.
        Activity game = YogrtTestEnv.setUp(YogrtTestEnv.noServer());
        SharedPref.write("applicationConfig", "{\"appName\":\"Cached\",\"facebookID\":\"1\"}", game);
        SharedPref.write("applicationProducts", "[{\"id\":7,\"type\":\"google\",\"googleID\":\"g7\"}]", game);
        sdk.registerListener(heard);

        sdk.init(game);
        // Code -1 marks the failed fetch, yet the listener still receives the cached list.
        await(() -> heard.has("onGetProductList -1"));

        assertEquals("Cached", sdk.getConfig().getAppName());
        assertEquals("g7", heard.products.get(0).getGoogleProductID());
        // The second list also holds exactly the one cached product.
        assertEquals(1, heard.products2.size());
        // Facebook is initialised from the cached facebookID "1", with no server involved.
        assertTrue(FacebookSdk.isInitialized());
        assertNotNull(YogrtTestEnv.floatButton(game));
    }

    @Test
    public void toListGivesElementsOfTheClassAsked() {
        // Calling getGoogleProductID on get(0) would throw ClassCastException if toList built
        // generic maps instead of ProductInfo objects.
        List<ProductInfo> list = JSONUtils.toList("[{\"id\":7,\"googleID\":\"g7\"}]", ProductInfo.class);
        assertEquals("g7", list.get(0).getGoogleProductID());
    }
}
