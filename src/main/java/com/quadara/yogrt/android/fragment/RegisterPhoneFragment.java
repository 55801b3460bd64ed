/*
 * Collects a phone number for a chosen country code, checks it against that country's pattern, and
 * asks the server to send a verification SMS. On success it opens RegisterSecurityFragment with
 * the phone, country code, returned reference code and bind flag. onCreateView creates the request
 * and its data object, attaches them once and registers the callback; checkAccount later fills
 * that data object and runs the request. Tapping the country code opens RegisterCountryFragment,
 * whose callback sets the new code and clears the phone field. The Next button is enabled only
 * while the field holds text, and a rejected number stays red until the next edit.
 */
package com.quadara.yogrt.android.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.quadara.yogrt.android.entity.Country;
import com.quadara.yogrt.android.request.BaseRequest;
import com.quadara.yogrt.android.request.SMSSentNewRequest;
import com.quadara.yogrt.android.request.YogrtEventCode;
import com.quadara.yogrt.android.sdk.R;
import com.quadara.yogrt.android.utils.CountryManager;
import com.quadara.yogrt.android.widget.CustomButton2View;
import com.quadara.yogrt.android.widget.CustomEditText;
import com.quadara.yogrt.android.widget.CustomTextView;
import com.quadara.yogrt.commons.http.entity.DataResponse;
import com.quadara.yogrt.commons.http.entity.PhoneVerification;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class RegisterPhoneFragment extends Fragment implements View.OnClickListener {

    /**
     * Set when the phone text is colored red for a bad format or an already-used number; the first
     * later edit clears it and restores black.
     */
    private boolean isWrong;

    private CustomEditText mEditPhone;

    private CustomTextView mTxtCountry;
    private CustomButton2View mBtnNext;

    private View mWaitView;

    private onRegisterCallback mCallback;

    /**
     * Starts as the default_country_code string in onCreateView and is replaced through
     * setCountryCode.
     */
    private String mCountryCode;
    /**
     * Set by isValid on a pattern match and again in onClick; the success callback reads it into
     * the next screen's arguments.
     */
    private String mCountryPhone;

    private SMSSentNewRequest mSMSSentReq;
    private PhoneVerification.GenerateRequest mSMSSentData;
    private DataResponse<PhoneVerification.GenerateResponse> mSMSSentResponse;

    /**
     * Read from the "bind" argument; stays false when no arguments are given.
     */
    private boolean isBind;

    private BaseRequest.Callback smsSentCallback = new BaseRequest.Callback() {
        @Override
        public void onSuccess() {
            // The activity is checked first, so a reply that arrives after the fragment has
            // detached does not touch views or switch fragments.
            FragmentActivity act = getActivity();
            if (act != null) {
                hideLoading();
                mSMSSentResponse = (DataResponse<PhoneVerification.GenerateResponse>) mSMSSentReq.getResponse();

                Bundle b = new Bundle();
                b.putString("phone_number", RegisterPhoneFragment.this.mCountryPhone);
                b.putString("country_code", RegisterPhoneFragment.this.mCountryCode);
                // The server's reference code is forwarded under the bundle_security_code key.
                b.putString("bundle_security_code", mSMSSentResponse.getData().getReferenceCode());
                b.putBoolean("bind", isBind);
                FragmentSwitcher.addFragment(act, RegisterSecurityFragment.class, RegisterPhoneFragment.this, b);
            }
        }

        @Override
        public void onFail(int err) {
            hideLoading();
            FragmentActivity act = getActivity();
            if (act != null) {
                // A failure without a response body gets the generic message, since there is no
                // code to inspect.
                if (mSMSSentReq.getResponse() == null) {
                    Toast.makeText(act, R.string.something_wrong, Toast.LENGTH_SHORT).show();
                    return;
                }
                // An already-registered number is shown like a format error: red text and isWrong
                // set, so the next edit resets the color.
                if (mSMSSentReq.getResponse().getCode() == YogrtEventCode.ACCOUNT_ALREADY_EXIST.getCode()) {
                    isWrong = true;
                    Toast.makeText(act, R.string.phone_already_used, Toast.LENGTH_SHORT).show();
                    mEditPhone.setTextColor(ContextCompat.getColor(getContext(), R.color.red));
                } else {
                    Toast.makeText(act, R.string.something_wrong, Toast.LENGTH_SHORT).show();
                }
            }
        }
    };

    /**
     * Restores the button after loading by enabling it and putting its label back.
     */
    private void hideLoading() {
        mBtnNext.setEnabled(true);
        mBtnNext.setText(R.string.next_big);
        mWaitView.setVisibility(View.GONE);
    }

    /**
     * Disables the button and blanks its label while the wait view is shown, so the request cannot
     * be started twice.
     */
    private void showLoading() {
        mBtnNext.setEnabled(false);
        mBtnNext.setText("");
        mWaitView.setVisibility(View.VISIBLE);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle
            savedInstanceState) {
        View v = inflater.inflate(R.layout.yoplay_fragment_register_phone, container, false);
        initView(v);

        mSMSSentReq = new SMSSentNewRequest();
        mSMSSentData = new PhoneVerification.GenerateRequest();
        // The data object is attached here once; checkAccount only sets its fields before each
        // run.
        mSMSSentReq.setRequest(mSMSSentData);
        mSMSSentReq.register(smsSentCallback);

        mCountryCode = getString(R.string.default_country_code);
        if (getArguments() != null) {
            isBind = getArguments().getBoolean("bind");
        }
        return v;
    }

    /**
     * Clears the phone field because the number was entered for the previous country's pattern;
     * the watcher then sees length 0 and disables Next.
     */
    public void setCountryCode(String countryCode) {
        mCountryCode = countryCode;
        mTxtCountry.setText(mCountryCode);
        mEditPhone.setText("");
    }

    private void initView(View view) {
        mTxtCountry = (CustomTextView) view.findViewById(R.id.txt_country_code);
        mBtnNext = (CustomButton2View) view.findViewById(R.id.btn_next);
        mEditPhone = (CustomEditText) view.findViewById(R.id.edit_phone);

        mWaitView = view.findViewById(R.id.register_check_loading);

        mTxtCountry.setOnClickListener(this);

        view.findViewById(R.id.image_back).setOnClickListener(this);

        mEditPhone.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (isWrong) {
                    isWrong = false;
                    mEditPhone.setTextColor(ContextCompat.getColor(getContext(), R.color.black));
                }
                // The button changes only on a transition: typing "5" into an empty field enables
                // it and turns its text white, and deleting the last character disables it and
                // turns it grey.
                boolean enabled = mBtnNext.isEnabled();
                int len = s.length();
                if (!enabled && len > 0) {
                    mBtnNext.setEnabled(true);
                    mBtnNext.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
                } else if (enabled && len == 0) {
                    mBtnNext.setEnabled(false);
                    mBtnNext.setTextColor(ContextCompat.getColor(getContext(), R.color.grey_d7));
                }
            }
        });

        mBtnNext.setOnClickListener(this);
    }

    /**
     * Looks up the first country whose code equals mCountryCode and tests the phone with that
     * country's pattern using find, so a match anywhere in the text counts. If no country has that
     * code, the result is false. On success it stores the phone in mCountryPhone; on failure with
     * needShowToast it marks the field red and shows a long toast.
     */
    public boolean isValid(String phone, boolean needShowToast) {
        boolean result = false;
        List<Country> countries = CountryManager.getCountryList(getContext());
        for (int i = 0; i < countries.size(); i++) {
            if (countries.get(i).getCountryCode().equals(mCountryCode)) {
                Pattern pattern = Pattern.compile(countries.get(i).getCountryPhoneMatch());

                Matcher matcher = pattern.matcher(phone);
                if (matcher.find()) {
                    mCountryPhone = phone;
                    result = true;
                }
                // Stops at the first country with the code, so a failed match there is final even
                // if a later entry has the same code.
                break;
            }
        }
        if (!result && needShowToast) {
            isWrong = true;
            mEditPhone.setTextColor(ContextCompat.getColor(getContext(), R.color.red));
            Toast.makeText(getContext(), R.string.phone_format_error, Toast.LENGTH_LONG).show();
        }

        return result;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_next) {
            // Hides the soft keyboard before validation so the toast or loading view is not
            // covered.
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mEditPhone.getWindowToken(), 0);

            String phone = mEditPhone.getText().toString();
            boolean isValid = isValid(phone, true);
            if (isValid) {
                mCountryPhone = phone;
                showLoading();
                // checkAccount reads the phone from the field again rather than from
                // mCountryPhone.
                checkAccount();
            }
        } else if (v.getId() == R.id.txt_country_code) {
            Bundle b = new Bundle();
            b.putString("country_code", mCountryCode);
            RegisterCountryFragment.onChangeCountryCodeCallback callback = new RegisterCountryFragment.onChangeCountryCodeCallback() {
                @Override
                public void onChangeCountryCode(String countryCode) {
                    setCountryCode(countryCode);
                }
            };
            // addFragment returns the new country screen, and the callback is registered on it so
            // a chosen code comes back through setCountryCode.
            FragmentSwitcher.addFragment(getActivity(), RegisterCountryFragment.class, this, b).register(callback);
        } else if (v.getId() == R.id.image_back) {
            FragmentActivity act = getActivity();
            if (act != null) {
                act.onBackPressed();
            }
        }
    }

    /**
     * Sends the current country code and field text; showLoading should come first, since both
     * callback paths call hideLoading.
     */
    public void checkAccount() {
        mSMSSentData.setCountryCode(mCountryCode);
        mSMSSentData.setPhoneNumber(mEditPhone.getText().toString());
        mSMSSentReq.run();
    }

    /**
     * Stores the callback in mCallback.
     */
    public void register(onRegisterCallback callback) {
        mCallback = callback;
    }

    /**
     * onRegister carries the country code, phone number and reference code; onSelectCountry
     * carries a country code.
     */
    public interface onRegisterCallback {
        void onRegister(String countryCode, String phoneNumber, String referenceCode);


        void onSelectCountry(String countryCode);
    }
}
