package com.quadara.yogrt.android;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;

import com.facebook.FacebookOperationCanceledException;
import com.facebook.FacebookSdk;
import com.facebook.internal.NativeProtocol;
import com.quadara.yogrt.android.YogrtTestEnv.Heard;
import com.quadara.yogrt.android.dialog.ShareToYogrtDialog;
import com.quadara.yogrt.android.sdk.R;
import com.quadara.yogrt.standin.YogrtServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;

import static testsupport.MainLooper.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** shareImage, shareLink and inviteFriends, against the Yogrt stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ShareJobTest {
    private final YogrtSdk2 sdk = YogrtSdk2.getInstance();
    private final Heard heard = new Heard();
    private Activity game;

    private void start(String url) throws Exception {
        game = YogrtTestEnv.setUp(url);
        sdk.registerListener(heard);
        sdk.init(game);
        // Storage is granted up front so that the share dialog opens directly. The permission test
        // denies it again to reach the request path.
        shadowOf(game.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() throws Exception {
        // Clears the versions the fake Facebook app reported so that they don't stay cached for
        // later tests.
        forgetFacebookApps();
        YogrtTestEnv.tearDown();
    }

    private Yogrt2Activity started() {
        // Takes the intent the SDK's last call started from the game activity and builds that
        // activity through setup.
        Intent intent = shadowOf(game).getNextStartedActivity();
        return Robolectric.buildActivity(Yogrt2Activity.class, intent).setup().get();
    }

    private Yogrt2Activity shareImage(File png) {
        sdk.shareImage(png.getPath());
        Yogrt2Activity share = started();
        // Idling lets the share dialog be added, and it is the activity's first fragment.
        shadowOf(Looper.getMainLooper()).idle();
        ShareToYogrtDialog dialog = (ShareToYogrtDialog) share.getSupportFragmentManager().getFragments().get(0);
        dialog.getView().findViewById(R.id.sharetoyogrt_share).performClick();
        return share;
    }

    @Test
    public void imageIsPostedOrTheRefusalReported() throws Exception {
        start(null);
        await(() -> sdk.getConfig() != null);
        YogrtTestEnv.register("123456");
        File png = new File(game.getCacheDir(), "shot.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // Writes a real 8x8 PNG so the posted bytes can be compared with the file.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        Yogrt2Activity share = shareImage(png);
        await(() -> heard.has("onShareImage 0"));
        List<YogrtServer.Post> posts = YogrtTestEnv.server().posts();
        YogrtServer.Post post = posts.get(posts.size() - 1);
        assertArrayEquals(Files.readAllBytes(png.toPath()), post.image);
        assertTrue(post.content.endsWith(" - Loli"));
        assertTrue(share.isFinishing());

        sdk.requestLogout(); // the server takes no post without an account
        shareImage(png);
        await(() -> heard.has("onShareImage -1"));
    }

    /** The share asks for both storage permissions; granting both opens its dialog once. */
    @Test
    public void grantingStoragePermissionsOpensOneShareDialog() throws Exception {
        start(null);
        await(() -> sdk.getConfig() != null);
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
        // Denying both permissions makes the share activity ask for them instead of opening its
        // dialog. The file doesn't need to exist for this test.
        shadowOf(game.getApplication()).denyPermissions(storage);
        sdk.shareImage(new File(game.getCacheDir(), "shot.png").getPath());
        Yogrt2Activity share = started();
        shadowOf(game.getApplication()).grantPermissions(storage);
        // Delivers the answer to request code 12 with both results equal to 0, which is
        // PackageManager.PERMISSION_GRANTED.
        share.onRequestPermissionsResult(12, storage, new int[] {0, 0});
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one fragment means the grant opened the dialog a single time.
        assertEquals(1, share.getSupportFragmentManager().getFragments().size());
    }

    /** facebook-share 4.42.0 no longer offers app invites: inviteFriends ends in its error. */
    @Test
    public void inviteReportsFacebooksErrorAndCloses() throws Exception {
        start(null);
        await(() -> sdk.getConfig() != null);
        sdk.inviteFriends("https://example.org/applink", "https://example.org/preview.png");
        assertTrue(started().isFinishing());
        // The events heard so far are the failure message, so a wrong code shows what arrived
        // instead.
        assertTrue(heard.events.toString(), heard.has("inviteFriends 100069"));
    }

    /** The Facebook app's version table, which its share dialog reads before it starts the app. */
    public static class FacebookAppVersions extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Every query gets the same two-row table, whatever its uri or arguments.
            MatrixCursor versions = new MatrixCursor(new String[] {"version"});
            versions.addRow(new Object[] {NativeProtocol.getLatestKnownVersion()});
            versions.addRow(new Object[] {20130618}); // the link share's protocol
            return versions;
        }

        @Override
        public boolean onCreate() {
            // Returning true lets the provider load.
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Facebook keeps which of its apps are installed (their protocol versions) for the process. */
    private static void forgetFacebookApps() throws Exception {
        // Reads the static list NativeProtocol keeps of Facebook apps. For each entry, the cached
        // availableVersions field, declared on the entry's superclass, is set to null.
        Field apps = NativeProtocol.class.getDeclaredField("facebookAppInfoList");
        apps.setAccessible(true);
        for (Object app : (List<?>) apps.get(null)) {
            Field versions = app.getClass().getSuperclass().getDeclaredField("availableVersions");
            versions.setAccessible(true);
            versions.set(app, null);
        }
    }

    /**
     * With the Facebook app on the device (an emulator, where Facebook skips its signature check),
     * shareLink starts its share screen with the game's quote, and its cancelled result comes back
     * through the activity's CallbackManager.
     */
    @Test
    public void linkShareCancelledInFacebooksAppReachesTheListener() throws Exception {
        forgetFacebookApps();
        // Facebook keeps the application it first started with; the library starts it with this one
        Field started = FacebookSdk.class.getDeclaredField("sdkInitialized");
        started.setAccessible(true);
        // Done before start, so the reset is in place when the SDK's init runs.
        started.set(null, false);
        start(null);
        await(() -> sdk.getConfig() != null);
        ShadowBuild.setBrand("generic");
        // The generic brand and the debuggable flag give the emulator conditions described above,
        // under which Facebook skips its signature check.
        game.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        PackageInfo facebook = new PackageInfo();
        facebook.packageName = "com.facebook.katana";
        facebook.applicationInfo = new ApplicationInfo();
        facebook.applicationInfo.packageName = facebook.packageName;
        ProviderInfo provider = new ProviderInfo();
        provider.authority = "com.facebook.katana.provider.PlatformProvider";
        provider.packageName = facebook.packageName;
        provider.name = FacebookAppVersions.class.getName();
        // The fake package's only provider uses the authority Facebook queries for versions,
        // served by FacebookAppVersions.
        facebook.providers = new ProviderInfo[] {provider};
        ShadowPackageManager packages = shadowOf(game.getPackageManager());
        packages.installPackage(facebook);
        ComponentName share = new ComponentName(facebook.packageName, "com.facebook.katana.ProxyShare");
        packages.addActivityIfNotPresent(share);
        IntentFilter filter = new IntentFilter("com.facebook.platform.PLATFORM_ACTIVITY");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The proxy activity takes the platform action in the default category, so the share
        // intent resolves to it.
        packages.addIntentFilterForActivity(share, filter);
        // Registers an instance of the provider under that authority so queries reach it.
        Robolectric.setupContentProvider(FacebookAppVersions.class, provider.authority);

        shadowOf(game.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        sdk.shareLink("https://example.org/loli", "Loli", "Come and play");
        Yogrt2Activity activity = started();
        ShadowActivity.IntentForResult sent = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(facebook.packageName, sent.intent.getPackage());
        // The started intent targets the fake package and carries shareLink's second argument as
        // its quote.
        assertEquals("Loli", NativeProtocol.getMethodArgumentsFromIntent(sent.intent).getString("QUOTE"));
        // Returns a cancelled result built by NativeProtocol from the sent intent. The listener
        // must report it as 100068, and the activity must finish.
        shadowOf(activity).receiveResult(sent.intent, Activity.RESULT_CANCELED,
                NativeProtocol.createProtocolResultIntent(sent.intent, null, new FacebookOperationCanceledException()));
        assertTrue(heard.events.toString(), heard.has("onShareLinkResule 100068"));
        assertTrue(activity.isFinishing());
    }
}
