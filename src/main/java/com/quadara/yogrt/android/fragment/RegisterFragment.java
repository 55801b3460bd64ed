/*
 * Collects a password and, if its length lies within bounds read from integer resources, sends a
 * register request and shows a loading view until the request's callback answers. onCreateView
 * builds the view, reads the bounds and registers the callback with the request. onClick fills the
 * shared request data and runs it. The callback hides loading and either opens the success screen
 * or shows an error toast, and onDestroy unregisters it. A rejected password turns red until the
 * next edit.
 */
package com.quadara.yogrt.android.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quadara.yogrt.android.Yogrt2Activity;
import com.quadara.yogrt.android.request.BaseRequest;
import com.quadara.yogrt.android.request.RegisterRequest;
import com.quadara.yogrt.android.request.YogrtEventCode;
import com.quadara.yogrt.android.sdk.R;
import com.quadara.yogrt.android.utils.ToastUtils;
import com.quadara.yogrt.android.utils.Tools;
import com.quadara.yogrt.android.widget.CustomButton2View;
import com.quadara.yogrt.android.widget.CustomEditText;

public class RegisterFragment extends BaseLoginFragment implements View.OnClickListener {
	private CustomButton2View mBtnRegister;
	private CustomEditText mEditPassword;

	private View mLoadView;

	/**
	 * Inclusive length bounds for the password, read in onCreateView; until then both are zero.
	 */
	private int PWD_MAX;
	private int PWD_MIN;

	/**
	 * Set when a rejected password is colored red, so the watcher restores the normal color once,
	 * on the first edit after the rejection.
	 */
	private boolean isPasswordWrong;

	private RegisterRequest mRegisterReq;
	private RegisterRequest.Request mRegisterData;

	@Nullable @Override public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.yoplay_fragment_register, container, false);
		initView(v);

		PWD_MIN = getResources().getInteger(R.integer.password_input_min);
		PWD_MAX = getResources().getInteger(R.integer.password_input_max);

		mRegisterReq = new RegisterRequest();
		mRegisterData = new RegisterRequest.Request();

		// Pairs with the unregister call in onDestroy, which removes this same callback instance.
		mRegisterReq.register(registerCallback);

		return v;
	}

	private void initView(View v) {
		mLoadView = v.findViewById(R.id.login_loading);

		mEditPassword = (CustomEditText) v.findViewById(R.id.edit_password);
		mBtnRegister = (CustomButton2View) v.findViewById(R.id.btn_register);

		mEditPassword.addTextChangedListener(new TextWatcher() {
			@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override public void afterTextChanged(Editable s) {
				if (isPasswordWrong) {
					isPasswordWrong = false;
					mEditPassword.setTextColor(ContextCompat.getColor(getContext(), R.color.text_content));
				}
			}
		});

		mBtnRegister.setOnClickListener(this);

		v.findViewById(R.id.image_back).setOnClickListener(this);
	}


	@Override public void onClick(View view) {
		if (view.getId() == R.id.btn_register) {
			String pw = mEditPassword.getText().toString();
			// Both ends are inclusive: with a minimum of 6 and a maximum of 16, a 6-character
			// password is sent and a 5-character one is rejected.
			if (pw.length() >= PWD_MIN && pw.length() <= PWD_MAX) {
				showLoading();
				mRegisterData.setPassword(pw);
				mRegisterReq.setRequest(mRegisterData);
				mRegisterReq.run();
				// Runs right after the request starts, before its callback has reported success or
				// failure.
				if (getActivity() != null && getActivity() instanceof Yogrt2Activity) {
					((Yogrt2Activity) getActivity()).SetStartLogin();
				}
			} else {
				isPasswordWrong = true;
				mEditPassword.setTextColor(ContextCompat.getColor(getContext(), R.color.red));
				Tools.showToast(getActivity(), R.string.register_pwd_err);
			}

		} else if (view.getId() == R.id.image_back) {
			if (getActivity() != null) {
				getActivity().onBackPressed();
			}
		}

	}

	@Override protected void showLoading() {
		mLoadView.setVisibility(View.VISIBLE);
	}

	@Override protected void hideLoading() {
		mLoadView.setVisibility(View.GONE);
	}

	@Override public void onDestroy() {
		super.onDestroy();
		if (registerCallback != null) {
			mRegisterReq.unregister(registerCallback);
		}
	}

	/**
	 * Answers the request started in onClick; both paths hide the loading view first.
	 */
	private BaseRequest.Callback registerCallback = new BaseRequest.Callback() {
		@Override public void onSuccess() {
			hideLoading();
			Bundle b = new Bundle();
			// Marks the success screen's arguments with new_user set to true.
			b.putBoolean("new_user", true);
			FragmentSwitcher.addFragment(getActivity(), SuccessFragment.class, RegisterFragment.this, b);
		}

		@Override public void onFail(int err) {
			hideLoading();
			// Falls back to a generic toast only when the general handler reports that it did not
			// handle this error code.
			if (!YogrtEventCode.generalErrorCodeAndToast(getActivity(), err)) {
				ToastUtils.show(getActivity(), getString(R.string.something_wrong));
			}
		}
	};

	@Override public void FragmentFinish() {

	}
}
