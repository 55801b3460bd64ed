/*
 * Login entry screen. Yogrt ID and phone login push LoginFragment or RegisterPhoneFragment over
 * this screen through FragmentSwitcher.addFragment, forwarding this fragment's arguments. Guest
 * and Facebook login start through the BaseLoginFragment methods login and clickFacebook, then
 * tell a Yogrt2Activity host that login has started. A loading overlay is shown and hidden through
 * showLoading and hideLoading.
 */
package com.quadara.yogrt.android.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quadara.yogrt.android.Yogrt2Activity;
import com.quadara.yogrt.android.YogrtSdk2;
import com.quadara.yogrt.android.request.SdkLoginRequest;
import com.quadara.yogrt.android.sdk.R;
import com.quadara.yogrt.android.widget.CustomButton2View;

public final class HomeFragment extends BaseLoginFragment implements View.OnClickListener {

	private CustomButton2View mBtnYoidLogin;
	private CustomButton2View mBtnPhoneLogin;
	private CustomButton2View mBtnGuestLogin;
	private CustomButton2View mBtnFacebookLogin;
	private View mLoadView;

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.yoplay_fragment_home, container, false);
		mBtnYoidLogin = (CustomButton2View) view.findViewById(R.id.btn_yoid_login);
		mBtnPhoneLogin = (CustomButton2View) view.findViewById(R.id.btn_phone_login);
		mBtnGuestLogin = (CustomButton2View) view.findViewById(R.id.btn_guest_login);
		mBtnFacebookLogin = (CustomButton2View) view.findViewById(R.id.btn_facebook_login);
		// The SDK can turn guest login off; GONE also removes the button from the layout.
		if (YogrtSdk2.getInstance().getGuestLoginHideState()) {
			mBtnGuestLogin.setVisibility(View.GONE);
		}

		mLoadView = view.findViewById(R.id.login_loading);
		mBtnYoidLogin.setOnClickListener(this);
		mBtnGuestLogin.setOnClickListener(this);
		mBtnPhoneLogin.setOnClickListener(this);
		mBtnFacebookLogin.setOnClickListener(this);
		// The overlay gets a click listener whose id onClick ignores. This makes the overlay
		// consume taps while it is visible, so the buttons underneath it cannot be pressed during
		// loading.
		mLoadView.setOnClickListener(this);

		return view;
	}

	@Override
	public void onClick(View view) {
		// The same argument bundle is handed to whichever login fragment is pushed.
		Bundle bundle = getArguments();

		if (view.getId() == R.id.btn_yoid_login) {
			// Passing this fragment as origin makes it hidden rather than removed, so back returns
			// to it.
			FragmentSwitcher.addFragment(getActivity(), LoginFragment.class, HomeFragment.this, bundle);
		} else if (view.getId() == R.id.btn_phone_login) {
			FragmentSwitcher.addFragment(getActivity(), RegisterPhoneFragment.class, HomeFragment.this, bundle);
		} else if (view.getId() == R.id.btn_guest_login) {
			// Guest login needs no input; it sends a request of type guest through the inherited
			// login.
			SdkLoginRequest.Request request = new SdkLoginRequest.Request();
			request.setRequestType(SdkLoginRequest.SdkLoginType.guest);
			login(request);
			// SetStartLogin is called only when the host is a Yogrt2Activity; any other host just
			// runs the login.
			if(getActivity() != null){
				if(getActivity() instanceof Yogrt2Activity){
					((Yogrt2Activity)getActivity()).SetStartLogin();
				}
			}
		} else if (view.getId() == R.id.btn_facebook_login) {
			clickFacebook();
			if(getActivity() != null){
				if(getActivity() instanceof Yogrt2Activity){
					((Yogrt2Activity)getActivity()).SetStartLogin();
				}
			}
		}
	}

	/**
	 * No extra work is needed when this fragment finishes.
	 */
	@Override
	public void FragmentFinish() {

	}

	@Override
	protected void hideLoading() {
		mLoadView.setVisibility(View.GONE);
	}

	@Override
	protected void showLoading() {
		mLoadView.setVisibility(View.VISIBLE);
	}
}
