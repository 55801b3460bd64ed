package com.quadara.yogrt.android;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;

import com.quadara.yogrt.android.YogrtTestEnv.Heard;
import com.quadara.yogrt.android.fragment.FragmentSwitcher;
import com.quadara.yogrt.android.fragment.RegisterCountryFragment;
import com.quadara.yogrt.android.fragment.RegisterPhoneFragment;
import com.quadara.yogrt.android.fragment.RegisterSecurityFragment;
import com.quadara.yogrt.android.fragment.SuccessFragment;
import com.quadara.yogrt.android.fragment.UserInfoFragment;
import com.quadara.yogrt.android.request.BaseRequest;
import com.quadara.yogrt.android.request.BindPhoneRequest;
import com.quadara.yogrt.android.request.YogrtEventCode;
import com.quadara.yogrt.android.sdk.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static testsupport.MainLooper.await;
import static com.quadara.yogrt.android.YogrtTestEnv.click;
import static com.quadara.yogrt.android.YogrtTestEnv.text;
import static com.quadara.yogrt.android.YogrtTestEnv.type;
import static com.quadara.yogrt.android.YogrtTestEnv.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Phone login (country picker, SMS code) and binding a phone to the signed-in account. */
@RunWith(RobolectricTestRunner.class)
public class PhoneJobTest {
    private final YogrtSdk2 sdk = YogrtSdk2.getInstance();
    private final Heard heard = new Heard();
    private Activity game;
    private Yogrt2Activity y;

    @Before
    public void setUp() throws Exception {
        game = YogrtTestEnv.setUp(null);
        sdk.init(game);
        // The screens need the SDK's config, so no test starts until getConfig is no longer null.
        await(() -> sdk.getConfig() != null);
        sdk.registerListener(heard);
    }

    @After
    public void tearDown() {
        // Ends the shared SDK instance so the next test's init starts from a fresh state.
        YogrtTestEnv.tearDown();
    }

    @Test
    public void phoneLoginWithACountryPickedAndTheTextedCode() throws Exception {
        openPhoneScreen();
        View phone = view(y, RegisterPhoneFragment.class);
        click(phone, R.id.txt_country_code);
        RecyclerView list = view(y, RegisterCountryFragment.class).findViewById(R.id.country_recycler);
        // Picking "+86" on the country screen returns to the phone screen, and the next line
        // checks that the screen now shows it.
        pick(list, "+86");
        assertEquals("+86", text(phone, R.id.txt_country_code));

        sendCode(phone, "13812345678");
        enterCode(YogrtTestEnv.server().smsCode(reference()));
        click(view(y, RegisterSecurityFragment.class), R.id.btn_submit);

        // Login counts as done only once the listener has heard code 0 and the success screen is
        // showing.
        await(() -> heard.has("onLogin 0") && FragmentSwitcher.getFragment(y, SuccessFragment.class) != null);
        assertEquals("+86", sdk.getAccessToken().getCountryCode());
        assertEquals("13812345678", sdk.getAccessToken().getPhoneNum());
    }

    @Test
    public void aNumberOffTheCountryPatternOrAWrongCodeIsRefused() throws Exception {
        openPhoneScreen();
        View phone = view(y, RegisterPhoneFragment.class);
        // No country is picked here, so this number is checked against the default country's
        // pattern, which it fails. The result is a format toast and no code screen.
        type(phone, R.id.edit_phone, "13812345678");
        click(phone, R.id.btn_next);
        assertEquals(y.getString(R.string.phone_format_error), ShadowToast.getTextOfLatestToast());
        assertNull(FragmentSwitcher.getFragment(y, RegisterSecurityFragment.class));

        sendCode(phone, "081234567890");
        String right = YogrtTestEnv.server().smsCode(reference());
        // Chooses a four-digit code that cannot match: "1111" when the right code is "0000", and
        // "0000" otherwise.
        enterCode(right.equals("0000") ? "1111" : "0000");
        click(view(y, RegisterSecurityFragment.class), R.id.btn_submit);
        await(() -> YogrtEventCode.INVALID_CODE.getMessage().equals(ShadowToast.getTextOfLatestToast()));
        assertNull(sdk.getAccessToken());
    }

    /** A pasted code longer than four digits fills the four boxes with its first four. */
    @Test
    public void aPastedLongCodeTakesItsFirstFourDigits() throws Exception {
        openPhoneScreen();
        sendCode(view(y, RegisterPhoneFragment.class), "081298765432");
        String code = YogrtTestEnv.server().smsCode(reference());
        View security = view(y, RegisterSecurityFragment.class);
        // With a code of "4821", the field gets "482199". The fourth box must then show
        // code.substring(3), which is "1", so the trailing "99" is dropped.
        type(security, R.id.edit_security_code, code + "99");
        assertEquals(code.substring(3), text(security, R.id.txt_code_4));
        click(security, R.id.btn_submit);
        await(() -> heard.has("onLogin 0"));
    }

    @Test
    public void bindingAPhoneReturnsToTheAccountScreen() throws Exception {
        // Registering signs an account in, so requestLogin below opens the account screen instead
        // of the login choices.
        YogrtTestEnv.register("secret77");
        Yogrt2Activity.requestLogin(game);
        y = YogrtTestEnv.openStarted(game).get();
        await(() -> FragmentSwitcher.getFragment(y, UserInfoFragment.class) != null);
        // The instance is kept so that the wait further down can tell when a new account screen
        // has replaced it.
        UserInfoFragment before = FragmentSwitcher.getFragment(y, UserInfoFragment.class);
        click(before.getView(), R.id.btn_bind);

        sendCode(view(y, RegisterPhoneFragment.class), "081234567890");
        enterCode(YogrtTestEnv.server().smsCode(reference()));
        click(view(y, RegisterSecurityFragment.class), R.id.btn_submit);

        // The bind is over once the account screen is a different instance from the one where bind
        // was pressed.
        await(() -> FragmentSwitcher.getFragment(y, UserInfoFragment.class) != before);
        View account = view(y, UserInfoFragment.class);
        assertEquals(View.GONE, account.findViewById(R.id.btn_bind).getVisibility());
        assertTrue(text(account, R.id.txt_phone).contains("081234567890"));
        // No country was picked, so the bound number takes the default code "+62".
        assertEquals("+62", sdk.getAccessToken().getCountryCode());
    }

    /** A bind the server accepts while no account is signed in ends in its failure alone. */
    @Test
    public void bindingWithoutASignedInAccountFailsOnce() throws Exception {
        // The server answers every request with code 0 and a yoId, and no account was registered.
        // results waits for the first callback and then idles the looper, so "[fail 0]" shows
        // exactly one callback, a failure.
        BaseRequest.init(YogrtTestEnv.setUp(YogrtTestEnv.answering("{\"code\":0,\"data\":{\"yoId\":\"1\"}}")));
        BindPhoneRequest bind = new BindPhoneRequest();
        bind.setRequest(new BindPhoneRequest.Request());
        assertEquals("[fail 0]", YogrtTestEnv.results(bind).toString());
    }

    private void openPhoneScreen() {
        sdk.requestLogin();
        y = YogrtTestEnv.openStarted(game).get();
        click(y.findViewById(R.id.fragment_container), R.id.btn_phone_login);
    }

    private void sendCode(View phone, String number) throws Exception {
        type(phone, R.id.edit_phone, number);
        click(phone, R.id.btn_next);
        await(() -> FragmentSwitcher.getFragment(y, RegisterSecurityFragment.class) != null);
    }

    private String reference() {
        // The reference travels in the code screen's arguments under "bundle_security_code".
        return FragmentSwitcher.getFragment(y, RegisterSecurityFragment.class).getArguments()
                .getString("bundle_security_code");
    }

    /** Types the 4 digits one at a time, as the code screen takes them. */
    private void enterCode(String code) {
        // Each type call replaces the whole field text with a single digit. The field's parent is
        // passed as the root so that findViewById reaches the field again.
        View field = view(y, RegisterSecurityFragment.class).findViewById(R.id.edit_security_code);
        for (char c : code.toCharArray()) {
            type((View) field.getParent(), R.id.edit_security_code, String.valueOf(c));
        }
    }

    private static void pick(RecyclerView list, String code) {
        // Robolectric gives the list no layout pass of its own. Measuring and laying it out at
        // 1000 by 2000 makes it bind rows as children, and only rows that fit in that height are
        // searched.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 2000);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (code.equals(text(row, R.id.country_code))) {
                row.performClick();
                // Runs the click's queued work so the phone screen shows the chosen code before
                // the caller checks it.
                YogrtTestEnv.idle();
                return;
            }
        }
        // Fails the test when no laid-out row shows the code.
        throw new AssertionError("no row " + code);
    }
}
