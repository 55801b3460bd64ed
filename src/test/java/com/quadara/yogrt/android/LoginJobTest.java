/*
 * Drives the login flows of Yogrt2Activity and the requests behind them. setUp inits the sdk and
 * waits for its config. openLogin registers Heard, calls requestLogin and brings up the activity
 * the game was asked to start. Tests then click and type through the YogrtTestEnv helpers. They
 * check listener events, the token stored under accesstoken_v2, the latest toast, field colours
 * and which fragment is showing. The social-id and email/binding tests bypass the UI: one runs
 * CheckSocialIdRequest against canned server replies, and the other uses the Probe subclass of
 * BaseLoginFragment to read, by reflection, the requests it builds.
 */
package com.quadara.yogrt.android;

import android.Manifest;
import android.app.Activity;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.TextView;

import com.facebook.FacebookActivity;
import com.quadara.yogrt.android.YogrtTestEnv.Heard;
import com.quadara.yogrt.android.database.SharedPref;
import com.quadara.yogrt.android.fragment.BaseLoginFragment;
import com.quadara.yogrt.android.fragment.FragmentSwitcher;
import com.quadara.yogrt.android.fragment.LoginFragment;
import com.quadara.yogrt.android.fragment.RegisterFragment;
import com.quadara.yogrt.android.fragment.SuccessFragment;
import com.quadara.yogrt.android.request.BaseRequest;
import com.quadara.yogrt.android.request.CheckSocialIdRequest;
import com.quadara.yogrt.android.request.LoginRequest;
import com.quadara.yogrt.android.sdk.R;
import com.quadara.yogrt.commons.http.entity.SocialLogin;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import static testsupport.MainLooper.await;
import static com.quadara.yogrt.android.YogrtTestEnv.click;
import static com.quadara.yogrt.android.YogrtTestEnv.idle;
import static com.quadara.yogrt.android.YogrtTestEnv.text;
import static com.quadara.yogrt.android.YogrtTestEnv.type;
import static com.quadara.yogrt.android.YogrtTestEnv.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** requestLogin, the login home screen's YoID, guest and Facebook logins, registration. */
@RunWith(RobolectricTestRunner.class)
public class LoginJobTest {
    private final YogrtSdk2 sdk = YogrtSdk2.getInstance();
    private final Heard heard = new Heard();
    private Activity game;
    private ActivityController<Yogrt2Activity> screen;
    private Yogrt2Activity y;

    @Before
    public void setUp() throws Exception {
        game = YogrtTestEnv.setUp(null);
        sdk.init(game);
        // Every test starts only after init has fetched its config, so the login screens are built
        // from loaded settings.
        await(() -> sdk.getConfig() != null);
    }

    @After
    public void tearDown() {
        YogrtTestEnv.tearDown();
    }

    /**
     * The listener is registered before requestLogin so that no login event is missed.
     * requestLogin makes the game start Yogrt2Activity, which openStarted creates and starts; the
     * returned fragment_container is the root for the clicks that follow.
     */
    private View openLogin() {
        sdk.registerListener(heard);
        sdk.requestLogin();
        screen = YogrtTestEnv.openStarted(game);
        y = screen.get();
        return y.findViewById(R.id.fragment_container);
    }

    /** The social id check signs in an account the server gives without a gender; no body is a failure. */
    @Test
    public void socialIdCheckTakesAnAccountWithoutGenderAndFailsWithoutABody() throws Exception {
        // Each case pairs a server reply body with the expected results string: a code-0 reply
        // with uid and token but no gender must give "[ok]", and an empty body must give "[fail
        // -1]".
        String[][] cases = {{"{\"code\":0,\"data\":{\"uid\":\"7\",\"token\":\"t7\"}}", "[ok]"}, {"", "[fail -1]"}};
        for (String[] c : cases) {
            // Each pass rebuilds the environment with a server answering that body and points
            // BaseRequest at it.
            BaseRequest.init(YogrtTestEnv.setUp(YogrtTestEnv.answering(c[0])));
            CheckSocialIdRequest check = new CheckSocialIdRequest();
            check.setRequest(new SocialLogin.Request());
            assertEquals(c[1], YogrtTestEnv.results(check).toString());
        }
        // Checked after both cases: the uid "7" from the successful reply is still signed in after
        // the failing check ran.
        assertEquals("7", sdk.getAccessToken().getUid());
    }

    @Test
    public void yoidLoginLogsInSavesTheTokenAndCloses() throws Exception {
        // Registers an account with this password and returns its YoID; logging out afterwards
        // means the login below starts with no token.
        String yoId = YogrtTestEnv.register("secret77");
        sdk.requestLogout();
        click(openLogin(), R.id.btn_yoid_login);
        View login = view(y, LoginFragment.class);
        type(login, R.id.edit_yoid, yoId);
        type(login, R.id.edit_password, "secret77");
        click(login, R.id.btn_login);

        // The test waits for both the success event and the activity finishing, because closing
        // the screen comes after the callback.
        await(() -> heard.has("onLogin 0") && y.isFinishing());
        assertTrue(heard.has("onTokenChange"));
        assertEquals(yoId, sdk.getAccessToken().getUid());
        // The persisted token must carry the new uid, not just the in-memory one.
        assertTrue(SharedPref.read("accesstoken_v2", game).contains(yoId));
    }

    @Test
    public void yoidLoginRefusesBadInput() throws Exception {
        String yoId = YogrtTestEnv.register("secret77");
        sdk.requestLogout();
        click(openLogin(), R.id.btn_yoid_login);
        View login = view(y, LoginFragment.class);

        // "12ab" is not all digits; the toast and red field are asserted without waiting, so this
        // check happens before any request is sent.
        type(login, R.id.edit_yoid, "12ab");
        type(login, R.id.edit_password, "secret77");
        click(login, R.id.btn_login);
        assertEquals(y.getString(R.string.acc_format_invalid), ShadowToast.getTextOfLatestToast());
        assertRed(login, R.id.edit_yoid);

        type(login, R.id.edit_yoid, yoId);
        // A five-character password is refused the same way, while the eight-character secret77
        // passes this check.
        type(login, R.id.edit_password, "12345");
        click(login, R.id.btn_login);
        assertEquals(y.getString(R.string.password_current_invalid), ShadowToast.getTextOfLatestToast());
        assertRed(login, R.id.edit_password);

        // A well-formed but wrong password does reach the server, so the refusal toast arrives
        // asynchronously and needs await. No token may be set, and the screen stays open for
        // another try.
        type(login, R.id.edit_password, "wrong-one");
        click(login, R.id.btn_login);
        await(() -> y.getString(R.string.login_failed_pwd).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(sdk.getAccessToken());
        assertFalse(y.isFinishing());
    }

    @Test
    public void guestLoginMakesAGuestAccount() throws Exception {
        click(openLogin(), R.id.btn_guest_login);

        // Guest login ends on SuccessFragment, not by closing the screen as the YoID login does.
        await(() -> heard.has("onLogin 0") && FragmentSwitcher.getFragment(y, SuccessFragment.class) != null);
        assertEquals("guest", sdk.getAccessToken().getType());
        assertTrue(heard.has("onTokenChange"));
        assertTrue(SharedPref.read("accesstoken_v2", game).contains(sdk.getAccessToken().getUid()));

        // a second guest login from the same device gets the same guest account
        String first = sdk.getAccessToken().getUid();
        sdk.requestLogout();
        heard.events.clear();
        click(openLogin(), R.id.btn_guest_login);
        await(() -> heard.has("onLogin 0"));
        assertEquals(first, sdk.getAccessToken().getUid());
    }

    /** hideGuestLogin(true) leaves the guest button off the login home screen. */
    @Test
    public void hiddenGuestLoginIsNotOnTheHomeScreen() throws Exception {
        // Set before the screen is opened, and the button is expected to be GONE rather than
        // merely disabled.
        sdk.hideGuestLogin(true);
        assertEquals(View.GONE, openLogin().findViewById(R.id.btn_guest_login).getVisibility());
    }

    @Test
    public void facebookLoginGoesToFacebookAndACancelHidesTheLoading() throws Exception {
        click(openLogin(), R.id.btn_facebook_login);

        // The Facebook button starts FacebookActivity for a result, and the test hands a cancel
        // straight back to Yogrt2Activity.
        ShadowActivity.IntentForResult fb = shadowOf(y).getNextStartedActivityForResult();
        assertEquals(FacebookActivity.class.getName(), fb.intent.getComponent().getClassName());
        shadowOf(y).receiveResult(fb.intent, Activity.RESULT_CANCELED, null);
        idle();
        // After a cancel the loading view is hidden and no listener event is sent at all.
        assertEquals(View.GONE, y.findViewById(R.id.login_loading).getVisibility());
        assertTrue(heard.events.isEmpty());
    }

    @Test
    public void leavingWithoutLoginGivesOnLoginFailed() throws Exception {
        openLogin();
        click(y.getWindow().getDecorView(), R.id.btn_close);
        assertTrue(y.isFinishing());
        // onLoginFailed is checked only after the activity has been taken through pause, stop and
        // destroy, following the close click.
        screen.pause().stop().destroy();
        assertTrue(heard.has("onLoginFailed"));
    }

    @Test
    public void registrationShowsTheNewAccountAndSavesItAsAnImage() throws Exception {
        // Storage permissions and a mounted state are needed for the save-as-image step at the
        // end.
        shadowOf(game.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        click(openLogin(), R.id.btn_yoid_login);
        click(view(y, LoginFragment.class), R.id.btn_register);
        View register = view(y, RegisterFragment.class);

        // "12345" is rejected locally with register_pwd_err, and no account or token is created.
        type(register, R.id.edit_password, "12345");
        click(register, R.id.btn_register);
        assertEquals(y.getString(R.string.register_pwd_err), ShadowToast.getTextOfLatestToast());
        assertNull(sdk.getAccessToken());

        type(register, R.id.edit_password, "newpass1");
        click(register, R.id.btn_register);
        await(() -> FragmentSwitcher.getFragment(y, SuccessFragment.class) != null);
        View success = view(y, SuccessFragment.class);
        // The success card shows the YoID of the newly signed-in token and the password as typed.
        assertEquals("YOID: " + sdk.getAccessToken().getUid(), text(success, R.id.txt_yoid));
        assertEquals("PASSWORD: newpass1", text(success, R.id.txt_password));
        assertTrue(heard.has("onLogin 0"));

        // with no storage mounted the save fails, says so and keeps the card shown
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        click(success, R.id.btn_save_album);
        assertEquals(y.getString(R.string.something_wrong), ShadowToast.getTextOfLatestToast());
        assertFalse(y.isFinishing());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        click(success, R.id.btn_save_album);
        assertEquals(y.getString(R.string.save_album_suc), ShadowToast.getTextOfLatestToast());
        // Exactly one non-empty .png must land directly in external storage, and only this
        // successful save finishes the activity.
        File[] saved = Environment.getExternalStorageDirectory().listFiles((dir, name) -> name.endsWith(".png"));
        assertEquals(1, saved.length);
        assertTrue(saved[0].length() > 0);
        assertTrue(y.isFinishing());
    }

    /** Email login sends the stored Yogrt id; binding sends the stored guest id and guest token. */
    @Test
    public void emailLoginAndBindingSendTheStoredIdAndToken() throws Exception {
        // Seeds the stored Yogrt id, guest id and guest token that the requests should pick up
        // from SharedPref.
        SharedPref.write("yogrt_uid", "10100077", game);
        SharedPref.write("gust_uid", "10100088", game);
        SharedPref.write("gust_token", "guest-token", game);
        FragmentActivity a = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        Probe p = new Probe();
        // commitNow attaches Probe to the activity at once, so loginAndBind runs on an attached
        // fragment.
        a.getSupportFragmentManager().beginTransaction().add(p, "probe").commitNow();
        p.loginAndBind();

        // The built requests are private fields: mLoginRequest holds request, and
        // mBindingAccountRequest holds mRequest.
        LoginRequest.Request login = ReflectionHelpers.getField(ReflectionHelpers.getField(p, "mLoginRequest"), "request");
        assertEquals("10100077", login.id);
        LoginRequest.Request bind = ReflectionHelpers.getField(ReflectionHelpers.getField(p, "mBindingAccountRequest"), "mRequest");
        assertEquals("10100088", bind.id);
        assertEquals("guest-token", bind.token);
    }

    /**
     * Gives BaseLoginFragment empty loading and finish hooks and a package-visible loginAndBind,
     * so the test can run startLogin and bindingYogrt directly without any login screen.
     */
    public static class Probe extends BaseLoginFragment {
        void loginAndBind() {
            startLogin(true, "a@b.co", "secret77", null, null);
            bindingYogrt(true, "a@b.co", "secret77", null, null);
        }

        @Override protected void showLoading() { }
        @Override protected void hideLoading() { }
        @Override public void FragmentFinish() { }
    }

    /**
     * Resolves R.color.red through ContextCompat and compares it with the field's current text
     * colour, which is how a rejected input is marked.
     */
    private static void assertRed(View root, int id) {
        assertEquals(ContextCompat.getColor(root.getContext(), R.color.red),
                ((TextView) root.findViewById(id)).getCurrentTextColor());
    }
}
