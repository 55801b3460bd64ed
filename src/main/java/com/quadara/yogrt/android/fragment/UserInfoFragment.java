/*
 * Shows the logged-in account's profile screen: its ID, a masked password, the coin balance and
 * the phone number, read from the SDK's current AccessToken and from shared preferences.
 * onCreateView binds the views and wires the buttons to onClick. onClick then opens recharge
 * history, phone binding or a home screen, sends a feedback message, toggles password visibility
 * or logs out. onStart refreshes the phone row each time the screen starts again. The game name
 * survives recreation through the saved-state bundle.
 */
package com.quadara.yogrt.android.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.quadara.yogrt.android.AccessToken;
import com.quadara.yogrt.android.YogrtSdk2;
import com.quadara.yogrt.android.database.SharedPref;
import com.quadara.yogrt.android.sdk.R;
import com.quadara.yogrt.android.utils.DrawableColorUtil;
import com.quadara.yogrt.android.utils.Logger;
import com.quadara.yogrt.android.widget.CustomButton2View;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;

public final class UserInfoFragment extends Fragment implements View.OnClickListener {
    /**
     * Static, so it is shared by every instance; getUserImage returns it and onDestroyView
     * recycles it.
     */
    private static Bitmap mAvatarBitmap;

    private TextView mTitle, mPhone, mPsw, mYcoins;
    private CustomButton2View btnBind, btnSave;
    private ImageView mImgEye;
    /**
     * Cancelled in onDestroyView and dropped in onDestroy.
     */
    private AsyncTask mAsyncTask;
    private StateListDrawable mLoginDrawable;
    AccessToken mAccessToken = null;
    public static final String BUNDLE_GAME_NAME = "bundle_name";
    private String mGameName;
    /**
     * Starts false, so the password starts masked; each tap on the eye icon flips it.
     */
    boolean isShowPwd = false;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saved here so that, after recreation, onCreateView takes the game name from saved state
        // rather than from the arguments.
        outState.putString(BUNDLE_GAME_NAME, mGameName);
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        mAccessToken = YogrtSdk2.getInstance().getAccessToken();
        // Without a token there is no account to show, so the host activity is closed and no view
        // is returned. onStart checks the same field, so it never touches views that were not
        // bound.
        if (mAccessToken == null) {
            getActivity().finish();
            return null;
        }
        if (savedInstanceState != null) {
            mGameName = savedInstanceState.getString(BUNDLE_GAME_NAME);
        } else if (getArguments() != null) {
            mGameName = getArguments().getString(BUNDLE_GAME_NAME);
        }
        View view = inflater.inflate(R.layout.yoplay_fragment_user_info, container, false);
        view.findViewById(R.id.btn_logout).setOnClickListener(this);
        mTitle = (TextView) view.findViewById(R.id.txt_yoid);
        mPsw = (TextView) view.findViewById(R.id.txt_password);
        mYcoins = (TextView) view.findViewById(R.id.txt_ycoins);
        mImgEye = (ImageView) view.findViewById(R.id.img_eye);
        mPhone = (TextView) view.findViewById(R.id.txt_phone);
        btnBind = (CustomButton2View) view.findViewById(R.id.btn_bind);
        Drawable loginNormalBackground = DrawableColorUtil.getInstance(getContext()).getHalfCircleDrawable(R.color.primary);
        Drawable loginPressedBackground = DrawableColorUtil.getInstance(getContext()).getHalfCircleDrawable(R.color.primary_dark);
        Drawable loginDisabledBackground = DrawableColorUtil.getInstance(getContext()).getHalfCircleDrawable(R.color.grey_d7, R.dimen.padding_1dp, 0);
        mLoginDrawable = new StateListDrawable();
        // The disabled state is the negated enabled attribute. StateListDrawable uses the first
        // entry that matches, so the empty state set must stay last as the fallback.
        mLoginDrawable.addState(new int[]{-android.R.attr.state_enabled}, loginDisabledBackground);
        mLoginDrawable.addState(new int[]{android.R.attr.state_pressed}, loginPressedBackground);
        mLoginDrawable.addState(new int[]{}, loginNormalBackground);

        mTitle.setText("YOID: " + mAccessToken.getUid());
        mPsw.setText("PASSWORD: ******");
        mYcoins.setText(SharedPref.read("ycoins", getContext()));
        // Only an exactly empty number counts as unbound: the bind button is shown and wired.
        // Otherwise the button is hidden and the number is shown with its country code, e.g. code
        // "62" and number "8123" give "PHONE: 62 8123".
        if (!"".equals(mAccessToken.getPhoneNum())) {
            btnBind.setVisibility(View.GONE);
            mPhone.setText("PHONE: " + mAccessToken.getCountryCode() + " " +mAccessToken.getPhoneNum());
        } else {
            btnBind.setVisibility(View.VISIBLE);
            mPhone.setText("PHONE");
            btnBind.setOnClickListener(this);
        }

        view.findViewById(R.id.btn_pay_history).setOnClickListener(this);
        view.findViewById(R.id.btn_service).setOnClickListener(this);
        mImgEye.setOnClickListener(this);
        return view;
    }


    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, including a return from phone binding, so the phone row and bind
        // button follow the token's current number. TextUtils.isEmpty treats null as empty, and
        // this row shows no country code.
        if (mAccessToken != null) {
            if (TextUtils.isEmpty(mAccessToken.getPhoneNum())) {
                mPhone.setText("Phone: ");
                btnBind.setVisibility(View.VISIBLE);
            } else {
                mPhone.setText("Phone: " + mAccessToken.getPhoneNum());
                btnBind.setVisibility(View.GONE);
            }
        }
    }

    public static Bitmap getUserImage() {
        return mAvatarBitmap;
    }

    @Override
    public void onDestroyView() {

        // cancel(false) lets a running task finish its work, but its onPostExecute is then not
        // delivered.
        if (mAsyncTask != null && !mAsyncTask.isCancelled()) {
            mAsyncTask.cancel(false);
        }

        // Frees the shared bitmap's pixel memory together with the view.
        if (null != mAvatarBitmap) {
            mAvatarBitmap.recycle();
        }

        super.onDestroyView();
    }

    @Override
    public void onDestroy() {

        mAsyncTask = null;

        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // R.id values are not constants in a library module, so no switch here
        int id = v.getId();
        // Tested in its own if, outside the else-if chain below; because view ids differ, a click
        // still reaches at most one branch.
        if (id == R.id.btn_pay_history) {
            FragmentSwitcher.addFragment(getActivity(), RechargeHistoryFragment.class, this);
        }
        if (id == R.id.txt_name) {
            Bundle args = new Bundle();
            args.putBoolean("binding_account", true);
            FragmentSwitcher.addFragment(getActivity(), HomeFragment.class, this, args);
        } else if (id == R.id.btn_service) {
            try {
                // The body lists the game name, UID, name and login type and is passed with a
                // subject to Logger.sendLog. Any exception is printed and swallowed so the tap
                // cannot crash the screen.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("message/rfc822");
                intent.putExtra(Intent.EXTRA_EMAIL,
                        new String[]{"support@mail.example"});
                String msg = "Game : " + mGameName + "\n";
                msg += "SDK Version : " + "3.0.3.6" + "\n";
                msg += "UID : " + mAccessToken.getUid() + "\n";
                msg += "Name : " + mAccessToken.getName() + "\n";
                msg += "Type : " + mAccessToken.getType() + "\n";
                Logger.sendLog(getActivity(), new String[]{"feedback@mail.example"}, msg, "Feedback from:GameSdk ");
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (id == R.id.btn_logout) {
            // Asks the SDK to log out, then waits for the Facebook SDK to be initialized, since
            // LoginManager needs that, before clearing the Facebook session and closing the
            // activity.
            YogrtSdk2.getInstance().requestLogout();
            YogrtSdk2.getInstance().facebookInit(new FacebookSdk.InitializeCallback() {
                @Override
                public void onInitialized() {
                    LoginManager.getInstance().logOut();
                    getActivity().finish();
                }
            });
        } else if (id == R.id.img_eye) {
            // First tap: false becomes true, so the plain password and the open-eye icon are
            // shown; a second tap restores the mask and the closed icon.
            isShowPwd = !isShowPwd;
            if (isShowPwd) {
                mPsw.setText("PASSWORD: " + mAccessToken.getPassword());
                mImgEye.setImageResource(R.mipmap.icon_visible);
            } else {
                mPsw.setText("PASSWORD: ******");
                mImgEye.setImageResource(R.mipmap.icon_invisible);
            }
        } else if (id == R.id.btn_bind) {
            // Opens phone registration with the "bind" flag set; when this screen starts again,
            // onStart updates the phone row.
            Bundle args = new Bundle();
            args.putBoolean("bind", true);
            FragmentSwitcher.addFragment(getActivity(), RegisterPhoneFragment.class, this, args);
        }

    }
}
