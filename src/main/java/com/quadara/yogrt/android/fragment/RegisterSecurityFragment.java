/*
 * Collects a four-digit SMS code and submits it. The code is typed into a hidden edit field, moved
 * into a buffer and shown one digit per box. The submit either binds the phone to the current
 * account or logs in by phone. Each keystroke is appended to stringBuffer, which holds at most
 * four characters, and the field is cleared at once. The delete key removes the last buffered
 * digit, and submit is enabled only at four digits. Phone, country, reference code and bind flag
 * come from saved state if present, otherwise from arguments. A Handler-driven countdown gates the
 * resend button and restarts after each successful resend.
 */
package com.quadara.yogrt.android.fragment;

import android.content.Context;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import com.quadara.yogrt.android.AccessToken;
import com.quadara.yogrt.android.YogrtSdk2;
import com.quadara.yogrt.android.request.BaseRequest;
import com.quadara.yogrt.android.request.BindPhoneRequest;
import com.quadara.yogrt.android.request.SMSSentNewRequest;
import com.quadara.yogrt.android.request.SdkLoginRequest;
import com.quadara.yogrt.android.request.YogrtEventCode;
import com.quadara.yogrt.android.sdk.R;
import com.quadara.yogrt.android.utils.ResponseUtils;
import com.quadara.yogrt.android.utils.Tools;
import com.quadara.yogrt.android.widget.CustomButton2View;
import com.quadara.yogrt.android.widget.CustomEditText;
import com.quadara.yogrt.android.widget.CustomTextView;
import com.quadara.yogrt.commons.http.entity.DataResponse;
import com.quadara.yogrt.commons.http.entity.PhoneVerification;

public class RegisterSecurityFragment extends BaseLoginFragment implements View.OnClickListener {

    /**
     * Digits entered so far, never more than four; the submitted code and the digit boxes are both
     * read from here, not from the edit field.
     */
    private StringBuffer stringBuffer = new StringBuffer();
    private String inputContent;
    /**
     * Tracks the buffer length after each append or delete and serves as the end index in
     * onKeyDelete; its starting 4 has no effect while the buffer is empty.
     */
    private int count = 4;

    private CustomEditText mEditSecurity;
    private CustomTextView mTxtPhone;
    private CustomTextView mTxtResend;
    private CustomButton2View mBtnSubmit;

    private View mLoadSubmit;
    private View mLoadResend;

    private TextView[] mTxtCodes;
    private String mPhone;
    private String mCountry;
    private StateListDrawable mStateSubmit;
    private boolean isBind;

    private BindPhoneRequest mBindPhoneReq;
    private BindPhoneRequest.Request mBindPhoneData;
    private PhoneVerification.GenerateRequest mSMSSentData;
    private SMSSentNewRequest mSMSSentReq;

    /**
     * Sent with the typed code; it is replaced on each successful resend and kept across saved
     * state.
     */
    private String mReferenceCode;
    private String mVerificationCode;
    /**
     * Seconds left before resend is enabled again.
     */
    private int mResendTime;

    private Handler mHandler;
    private Runnable mRunnable;

    AccessToken mAccessToken = null;

    /**
     * Disables the button and clears its label so further taps are ignored while a request runs;
     * hideLoading restores both.
     */
    @Override
    protected void showLoading() {
        mBtnSubmit.setEnabled(false);
        mBtnSubmit.setText("");
        mLoadSubmit.setVisibility(View.VISIBLE);
    }

    @Override
    protected void hideLoading() {
        mBtnSubmit.setEnabled(true);
        mBtnSubmit.setText(R.string.submit);
        mLoadSubmit.setVisibility(View.GONE);
    }

    /**
     * Resend result: on success the new reference code replaces the old one and the countdown
     * restarts, keeping resend disabled for another period.
     */
    private BaseRequest.Callback smsSentCallback = new BaseRequest.Callback() {
        @Override
        public void onSuccess() {
            hideResendLoading();
            DataResponse<?> response = mSMSSentReq.getResponse();
            // The cast relies on the SMS request's response data being a GenerateResponse.
            PhoneVerification.GenerateResponse data = (PhoneVerification.GenerateResponse) response.getData();
            mReferenceCode = data.getReferenceCode();
            initTime();
        }

        @Override
        public void onFail(int code) {
            final FragmentActivity activity = getActivity();
            if (activity != null) {
                hideResendLoading();
                // With no response object there is no code to map, so a generic message is shown.
                if (mSMSSentReq.getResponse() == null) {
                    Toast.makeText(activity, R.string.something_wrong, Toast.LENGTH_LONG).show();
                } else {
                    if (mSMSSentReq.getResponse().getCode() == YogrtEventCode.ACCOUNT_ALREADY_EXIST.getCode()) {
                        Toast.makeText(activity, R.string.phone_already_used, Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(activity, ResponseUtils.mappingCode(activity, mSMSSentReq.getResponse().getCode()), Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    };

    /**
     * Bind result: on success it returns to UserInfoFragment. On failure generalErrorCodeAndToast
     * handles common codes first, and a bind-specific message is shown only when it returns false.
     */
    private BaseRequest.Callback bindPhoneCallback = new BaseRequest.Callback() {
        @Override
        public void onSuccess() {
            if (getActivity() != null)
                FragmentSwitcher.replaceFragmentToPreviousOne(getActivity(), UserInfoFragment.class, null);
        }

        @Override
        public void onFail(int code) {
            if (getActivity() != null && !YogrtEventCode.generalErrorCodeAndToast(getActivity(), code)) {
                if (code == YogrtEventCode.ACCOUNT_BIND_GOT_YOGRT.getCode()) {
                    Tools.showToast(getActivity(), R.string.phone_already_bound);
                } else {
                    Tools.showToast(getActivity(), R.string.login_failed);
                }

            }
            // Runs on every failure, even with the fragment detached, so submit becomes usable
            // again.
            hideLoading();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Saved state wins over arguments. Its keys must match onSaveInstanceState, and without
        // saved state the arguments bundle must be present.
        if (savedInstanceState != null) {
            mPhone = savedInstanceState.getString("phone_number");
            mCountry = savedInstanceState.getString("country_code");
            mReferenceCode = savedInstanceState.getString("bundle_security_code");
            isBind = savedInstanceState.getBoolean("bind");
        } else {
            mPhone = getArguments().getString("phone_number");
            mCountry = getArguments().getString("country_code");
            mReferenceCode = getArguments().getString("bundle_security_code");
            isBind = getArguments().getBoolean("bind");
        }
        View root = inflater.inflate(R.layout.yoplay_fragment_register_security,
                container, false);

        initView(root);

        // The title shows the number as, for example, country "86" and phone "123" give "(86)
        // 123".
        mTxtPhone.setText(getString(R.string.register_security_title, "(" + mCountry + ") "
                + mPhone));

        // Resend stays disabled until the countdown started by initTime reaches zero.
        mTxtResend.setEnabled(false);

        mAccessToken = YogrtSdk2.getInstance().getAccessToken();

        initTime();

        return root;
    }

    private void initView(View root) {

        mTxtPhone = (CustomTextView) root.findViewById(R.id.txt_phone);
        mTxtResend = (CustomTextView) root.findViewById(R.id.btn_resend);
        mEditSecurity = (CustomEditText) root.findViewById(R.id.edit_security_code);
        mBtnSubmit = (CustomButton2View) root.findViewById(R.id.btn_submit);
        mLoadResend = root.findViewById(R.id.load_resend);
        mLoadSubmit = root.findViewById(R.id.load_submit);
        mBtnSubmit.setEnabled(false);

        // Box i shows character i of the buffer.
        mTxtCodes = new TextView[4];
        mTxtCodes[0] = (TextView) root.findViewById(R.id.txt_code_1);
        mTxtCodes[1] = (TextView) root.findViewById(R.id.txt_code_2);
        mTxtCodes[2] = (TextView) root.findViewById(R.id.txt_code_3);
        mTxtCodes[3] = (TextView) root.findViewById(R.id.txt_code_4);
        // The field is always emptied after input, so a cursor would only show an empty field; the
        // digits appear in the boxes instead.
        mEditSecurity.setCursorVisible(false);
        mEditSecurity.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // setText("") below fires this watcher again with empty text; this check makes
                // that re-entry do nothing.
                if (!"".equals(s.toString())) {
                    // Once four digits are held, further input is discarded.
                    if (stringBuffer.length() > 3) {
                        mEditSecurity.setText("");
                    } else {
                        // Only as many characters as still fit are taken. For example, buffer "12"
                        // with pasted "345" gives min(3, 2) = 2, so the buffer becomes "1234".
                        stringBuffer.append(s, 0, Math.min(s.length(), 4 - stringBuffer.length()));

                        mEditSecurity.setText("");

                        count = stringBuffer.length();
                        inputContent = stringBuffer.toString();

                        if (stringBuffer.length() == 4 && !mBtnSubmit.isEnabled()) {
                            mBtnSubmit.setEnabled(true);
                        }

                        // Rewrites boxes 0 to length-1 only; a box emptied by deletion is cleared
                        // in onKeyDelete.
                        for (int i = 0; i < stringBuffer.length(); i++) {
                            mTxtCodes[i].setText(String.valueOf(inputContent.charAt(i)));
                        }
                    }
                }
            }
        });

        mEditSecurity.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Because the field itself is always empty, deletion has to act on the buffer.
                // ACTION_DOWN of delete is always consumed, and other events fall through as
                // unhandled.
                if (keyCode == KeyEvent.KEYCODE_DEL) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        if (onKeyDelete()) {
                            return true;
                        }
                        return true;
                    }
                }
                return false;
            }
        });

        mBtnSubmit.setOnClickListener(this);
        mTxtResend.setOnClickListener(this);
        root.findViewById(R.id.image_back).setOnClickListener(this);
    }

    /**
     * Removes the last digit, clears its box and disables submit. It returns true only in the
     * count == 0 branch, which resets count to 4, but the caller consumes the key either way.
     */
    private boolean onKeyDelete() {
        if (count == 0) {
            count = 4;
            return true;
        }
        if (stringBuffer.length() > 0) {
            // Here count equals the buffer length. For example, "123" with count 3 runs delete(2,
            // 3), leaving "12", and box index 2 is cleared.
            stringBuffer.delete(count - 1, count);
            count--;
            inputContent = stringBuffer.toString();
            mTxtCodes[stringBuffer.length()].setText("");

            if (mBtnSubmit.isEnabled()) {
                mBtnSubmit.setEnabled(false);
            }
        }
        return false;
    }

    @Override
    public void FragmentFinish() {

    }

    /**
     * Keys written here are the ones onCreateView reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("phone_number", mPhone);
        outState.putString("country_code", mCountry);
        outState.putString("bundle_security_code", mReferenceCode);
        outState.putBoolean("bind", isBind);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_submit) {
            showLoading();

            // The keyboard is hidden before the request starts.
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mEditSecurity.getWindowToken(),0);

            // The code comes from the buffer because the edit field is always empty.
            mVerificationCode = stringBuffer.toString();

            if (isBind) {
                // Without an access token there is no uid to bind to, so the bind stops with a
                // message.
                if (mAccessToken == null && getActivity() != null) {
                    Tools.showToast(getActivity(), R.string.something_wrong);
                    hideLoading();
                    return;
                }
                // The request and its data object are built once and reused on later submits; the
                // callback is registered only then and unregistered in onDestroy.
                if (mBindPhoneReq == null || mBindPhoneData == null) {
                    mBindPhoneReq = new BindPhoneRequest();
                    mBindPhoneData = new BindPhoneRequest.Request();
                    mBindPhoneReq.setRequest(mBindPhoneData);
                    mBindPhoneReq.register(bindPhoneCallback);
                }
                mBindPhoneData.setYoId(mAccessToken.getUid());
                mBindPhoneData.setCountryCode(mCountry);
                mBindPhoneData.setPhoneNum(mPhone);
                mBindPhoneData.setReferenceCode(mReferenceCode);
                mBindPhoneData.setVerificationCode(mVerificationCode);
                mBindPhoneReq.run();

            } else {
                // The login path builds fresh request data on each submit and passes it to the
                // inherited login method.
                SdkLoginRequest.Request data = new SdkLoginRequest.Request();
                data.setRequestType(SdkLoginRequest.SdkLoginType.phone);
                data.setCountryCode(mCountry);
                data.setPhoneNum(mPhone);
                data.setReferenceCode(mReferenceCode);
                data.setVerificationCode(mVerificationCode);
                login(data);
            }
        } else if (v.getId() == R.id.btn_resend) {
            showResendLoading();
            resendSMS();
        } else if (v.getId() == R.id.image_back) {
            if (getActivity() != null)
                getActivity().onBackPressed();
        }
    }

    /**
     * Sets five seconds, shows the count, then posts the runnable every second; each run
     * decrements and reposts until zero, then shows the resend label and enables it. The Handler
     * and Runnable are created once and reused on later calls.
     */
    private void initTime() {
        mTxtResend.setEnabled(false);
        mResendTime = 5;
        if (getActivity() != null) {
            mTxtResend.setText(getString(R.string.register_resend_time, mResendTime));
        }
        if (mHandler == null) {
            mHandler = new Handler();
            mRunnable = new Runnable() {
                @Override
                public void run() {
                    // Ticks stop once the fragment is detached from its activity.
                    if (getActivity() != null) {
                        if (mResendTime > 0) {
                            mResendTime--;
                            mTxtResend.setText(getString(R.string.register_resend_time, mResendTime));
                            mHandler.postDelayed(this, 1000);
                        } else {
                            mTxtResend.setText(R.string.resend);
                            mTxtResend.setEnabled(true);
                        }
                    }
                }
            };
        }
        mHandler.postDelayed(mRunnable, 1000);
    }

    /**
     * Like the bind request, the SMS request is created and registered once, and only its phone
     * fields are refreshed before each run.
     */
    private void resendSMS() {
        if (mSMSSentData == null || mSMSSentReq == null) {
            mSMSSentReq = new SMSSentNewRequest();
            mSMSSentData = new PhoneVerification.GenerateRequest();
            mSMSSentReq.setRequest(mSMSSentData);
            mSMSSentReq.register(smsSentCallback);
        }
        mSMSSentData.setCountryCode(mCountry);
        mSMSSentData.setPhoneNumber(mPhone);
        mSMSSentReq.run();
    }

    private void hideResendLoading() {
        mTxtResend.setVisibility(View.VISIBLE);
        mLoadResend.setVisibility(View.GONE);
    }

    /**
     * INVISIBLE rather than GONE keeps the label's space, so the spinner takes its place without
     * shifting the layout.
     */
    private void showResendLoading() {
        mTxtResend.setVisibility(View.INVISIBLE);
        mLoadResend.setVisibility(View.VISIBLE);
    }

    /**
     * Pending countdown ticks are removed and both callbacks unregistered, so no late result or
     * tick touches this fragment's views after destruction.
     */
    @Override
    public void onDestroy() {
        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnable, null);
        }
        if (mBindPhoneReq != null) {
            mBindPhoneReq.unregister(bindPhoneCallback);
        }
        if (mSMSSentReq != null) {
            mSMSSentReq.unregister(smsSentCallback);
        }
        super.onDestroy();
    }
}
