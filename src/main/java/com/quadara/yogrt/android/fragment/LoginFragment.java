/*
 * Collects an account ID and password, checks them locally, and hands a plain login request to the
 * inherited login flow. onCreateView inflates the layout, wires listeners through initView, then
 * reads the password length bounds from resources. The overridden acceptWrong and passwordWrong
 * turn fields red and set the matching wrong flag; each field's text watcher clears its flag and
 * restores the normal color on the next edit. showLoading and hideLoading toggle the overlay and
 * isLoading together. The register button pushes RegisterFragment with this fragment's arguments.
 */
package com.quadara.yogrt.android.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.quadara.yogrt.android.Yogrt2Activity;
import com.quadara.yogrt.android.request.SdkLoginRequest;
import com.quadara.yogrt.android.sdk.R;
import com.quadara.yogrt.android.utils.Tools;
import com.quadara.yogrt.android.widget.CustomButton2View;
import com.quadara.yogrt.android.widget.CustomEditText;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class LoginFragment extends BaseLoginFragment implements View.OnClickListener {

    private CustomEditText mEditYoid;
    private CustomEditText mEditPassword;
    private CustomButton2View mBtnLogin;
    private TextView mBtnRegister;
    private View mLoadingView;
    private boolean isHide;

    /**
     * Password length bounds, inclusive on both ends; they stay zero until onCreateView reads them
     * from integer resources.
     */
    private int PWD_MIN;
    private int PWD_MAX;

    /**
     * This default is replaced in onCreateView by the default_country_code string resource.
     */
    private String mCountryCode = "+62";
    private String mCountryPhone;

    /**
     * Each flag is true while its field shows red. It lets the text watchers restore the color
     * once, on the first edit after an error.
     */
    private boolean isYoidWrong;
    private boolean isPasswordWrong;
    /**
     * Mirrors the loading overlay's visibility, but only changes when mLoadingView exists.
     */
    private boolean isLoading;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mView = inflater.inflate(R.layout.yoplay_fragment_login, container, false);
        initView(mView);
        isHide = true;
        // The bounds are read before any click can reach verifyInput, since clicks need the view
        // returned below.
        PWD_MIN = getResources().getInteger(R.integer.password_input_min);
        PWD_MAX = getResources().getInteger(R.integer.password_input_max);
        mCountryCode = getString(R.string.default_country_code);

        return mView;
    }

    private void initView(View view) {
        mEditYoid = (CustomEditText) view.findViewById(R.id.edit_yoid);
        mEditPassword = (CustomEditText) view.findViewById(R.id.edit_password);
        mBtnLogin = (CustomButton2View) view.findViewById(R.id.btn_login);
        mBtnRegister = (TextView) view.findViewById(R.id.btn_register);
        mLoadingView = view.findViewById(R.id.login_loading);
        // Registering a listener makes the overlay clickable, so while visible it absorbs taps
        // meant for views beneath it. In onClick no branch matches its id, so such a tap only
        // hides the keyboard.
        mLoadingView.setOnClickListener(this);

        view.findViewById(R.id.image_back).setOnClickListener(this);

        mEditYoid.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only the first edit after an error pays for the color change; later edits see
                // the flag already cleared.
                if (isYoidWrong) {
                    isYoidWrong = false;
                    mEditYoid.setTextColor(ContextCompat.getColor(getContext(), R.color.text_content));
                }
            }
        });
        mEditPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (isPasswordWrong) {
                    isPasswordWrong = false;
                    mEditPassword.setTextColor(ContextCompat.getColor(getContext(), R.color.text_content));
                }
            }
        });
        mBtnLogin.setOnClickListener(this);
        mBtnRegister.setOnClickListener(this);
    }

    /**
     * Enables the login button only for a non-empty trimmed account and a trimmed password within
     * the bounds. For example, if PWD_MIN were 6, "abc" would leave the button disabled and grey.
     */
    private void verifyLoginBtn() {
        String pwd = mEditPassword.getText().toString().trim();
        String phone = mEditYoid.getText().toString().trim();
        if (pwd.length() < PWD_MIN || pwd.length() > PWD_MAX || phone.length() <= 0) {
            mBtnLogin.setEnabled(false);
            mBtnLogin.setTextColor(ContextCompat.getColor(getContext(),R.color.text_grep_cool));
        } else {
            mBtnLogin.setEnabled(true);
            mBtnLogin.setTextColor(ContextCompat.getColor(getContext(),R.color.white));
        }
        // An emptied password field drops back to the normal color even if it was marked wrong.
        if (pwd.length() == 0) {
            mEditPassword.setTextColor(ContextCompat.getColor(getContext(),R.color.text_content));
        }
    }

    @Override
    protected void showLoading() {
        if (mLoadingView != null) {
            mLoadingView.setVisibility(View.VISIBLE);
            isLoading = true;
        }
    }

    @Override
    protected void hideLoading() {
        if (mLoadingView != null) {
            mLoadingView.setVisibility(View.GONE);
            isLoading = false;
        }
    }

    @Override
    public void FragmentFinish() {

    }

    @Override
    protected void acceptWrong() {
        // Both fields are marked, so editing either one clears only its own red state.
        isYoidWrong = true;
        isPasswordWrong = true;
        mEditYoid.setTextColor(ContextCompat.getColor(getContext(), R.color.red));
        mEditPassword.setTextColor(ContextCompat.getColor(getContext(), R.color.red));
        // The toast needs a live activity; the red marking happens either way.
        if (getActivity() != null) {
            Tools.showToast(getActivity(), R.string.login_wrong);
        }
    }

    @Override
    protected void passwordWrong() {
        isPasswordWrong = true;
        mEditPassword.setTextColor(ContextCompat.getColor(getContext(), R.color.red));
        if (getActivity() != null) {
            Tools.showToast(getActivity(), R.string.password_current_invalid);
        }
    }

    /**
     * Checks the account first, so at most one error is shown per attempt. "[0-9]*" also matches
     * an empty string, so emptiness is tested separately. The account is not trimmed, so "123 "
     * fails as non-numeric. The password is trimmed only for the length check. "  abc  " counts as
     * 3 characters, while the untrimmed text is what gets sent.
     */
    public boolean verifyInput(String username, String psw){
        Pattern pattern = Pattern.compile("[0-9]*");
        Matcher isNum = pattern.matcher(username);
        if(username.length() ==0 || !isNum.matches()){
            Tools.showToast(getActivity(), R.string.acc_format_invalid);
            isYoidWrong = true;
            mEditYoid.setTextColor(ContextCompat.getColor(getContext(), R.color.red));
            return false;
        }
        if(psw.trim().length() < PWD_MIN || psw.trim().length() > PWD_MAX){
            Tools.showToast(getActivity(), R.string.password_current_invalid);
            isPasswordWrong = true;
            mEditPassword.setTextColor(ContextCompat.getColor(getContext(), R.color.red));
            return false;
        }
        return true;
    }

    @Override
    public void onClick(View view) {
        // The keyboard is hidden before every click is handled, whichever view was tapped.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mEditYoid.getWindowToken(), 0); //强制隐藏键盘
        imm.hideSoftInputFromWindow(mEditPassword.getWindowToken(), 0); //强制隐藏键盘
        if (view.getId() == R.id.btn_login) {
            String account = mEditYoid.getText().toString();
            String pwd = mEditPassword.getText().toString();
            // A failed check has already shown its toast and red marking, so nothing more happens
            // here.
            Boolean canGo = verifyInput(account,pwd);
            if(canGo) {
                SdkLoginRequest.Request request = new SdkLoginRequest.Request();
                request.setRequestType(SdkLoginRequest.SdkLoginType.plain);
                request.setYoId(account);
                request.setPassword(pwd);
                login(request);
                // Only a Yogrt2Activity host is told that a login has started; other hosts just
                // get the request.
                if(getActivity() != null && getActivity() instanceof Yogrt2Activity) {
                    ((Yogrt2Activity) getActivity()).SetStartLogin();
                }
            }
        } else if (view.getId() == R.id.image_back) {
            if (getActivity() != null) {
                getActivity().onBackPressed();
            }
        } else if (view.getId() == R.id.btn_register) {
            // The same arguments are passed on so the register screen sees what this screen was
            // given.
            FragmentSwitcher.addFragment(getActivity(),RegisterFragment.class, this, getArguments());
        }
    }
}
