package com.quadara.yogrt.android;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;

import com.quadara.yogrt.android.YogrtTestEnv.Heard;
import com.quadara.yogrt.android.dialog.ShareToYogrtDialog;
import com.quadara.yogrt.android.request.RegisterRequest;
import com.quadara.yogrt.android.sdk.R;
import com.quadara.yogrt.standin.YogrtServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;

import static com.quadara.yogrt.android.YogrtTestEnv.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 8: shareImage, shareLink and inviteFriends, against the Yogrt stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ShareJobTest {
    private final YogrtSdk2 sdk = YogrtSdk2.getInstance();
    private final Heard heard = new Heard();
    private Activity game;

    private void start(String url) throws Exception {
        game = YogrtTestEnv.setUp(url);
        sdk.registerListener(heard);
        sdk.init(game);
        shadowOf(game.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() {
        YogrtTestEnv.tearDown();
    }

    private Yogrt2Activity started() {
        Intent intent = shadowOf(game).getNextStartedActivity();
        return Robolectric.buildActivity(Yogrt2Activity.class, intent).setup().get();
    }

    private Yogrt2Activity shareImage(File png) {
        sdk.shareImage(png.getPath());
        Yogrt2Activity share = started();
        shadowOf(Looper.getMainLooper()).idle();
        ShareToYogrtDialog dialog = (ShareToYogrtDialog) share.getSupportFragmentManager().getFragments().get(0);
        dialog.getView().findViewById(R.id.sharetoyogrt_share).performClick();
        return share;
    }

    @Test
    public void imageIsPostedOrTheRefusalReported() throws Exception {
        start(null);
        await(() -> sdk.getConfig() != null);
        RegisterRequest.Request account = new RegisterRequest.Request();
        account.setPassword("123456");
        RegisterRequest register = new RegisterRequest();
        register.setRequest(account);
        register.run();
        await(() -> sdk.getAccessToken() != null);
        File png = new File(game.getCacheDir(), "shot.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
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

    /**
     * Facebook's dialogs can't show here: its web share dialog needs the internet permission, which
     * no test grants, and facebook-share 4.42.0 no longer offers app invites. Each ends in its error.
     */
    @Test
    public void linkAndInviteReportFacebooksErrorAndClose() throws Exception {
        start(null);
        await(() -> sdk.getConfig() != null);
        sdk.shareLink("https://example.org/loli", "Loli", "Come and play");
        assertTrue(started().isFinishing());
        assertTrue(heard.events.toString(), heard.has("onShareLinkResule 100069"));

        sdk.inviteFriends("https://example.org/applink", "https://example.org/preview.png");
        assertTrue(started().isFinishing());
        assertTrue(heard.events.toString(), heard.has("inviteFriends 100069"));
    }
}
