/*
 * Dialog offering Facebook login or guest login. The caller passes the two callbacks through show,
 * which stores them before displaying the dialog. A button click invokes the matching callback, if
 * present, and then dismisses the dialog.
 */
package com.quadara.yogrt.android.fragment;

import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quadara.yogrt.android.dialog.DialogCallback;
import com.quadara.yogrt.android.sdk.R;
import com.quadara.yogrt.android.utils.DrawableColorUtil;
import com.quadara.yogrt.android.widget.CustomButton2View;

public class GuestDialogFragment extends BaseDialogFragment implements View.OnClickListener {

	private DialogCallback mFBCallback;
	private DialogCallback mGuestCallback;

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// Both buttons get the same pair of half-circle drawables in grey_d7 and grey_cc, offset
		// by padding_1dp, combined into a StateListDrawable.
		View view = inflater.inflate(R.layout.yoplay_dialog_guest, container);

		CustomButton2View fbButton = (CustomButton2View) view.findViewById(R.id.btn_fb_login);
		fbButton.setOnClickListener(this);
		CustomButton2View guestButton = (CustomButton2View) view.findViewById(R.id.btn_guest_login);
		guestButton.setOnClickListener(this);
		StateListDrawable fbBg = DrawableColorUtil.getInstance(getContext()).getClickableDrawable(DrawableColorUtil.getInstance(getContext()).getHalfCircleDrawableOffset(R.color.grey_d7, R.dimen.padding_1dp, 0), DrawableColorUtil.getInstance(getContext()).getHalfCircleDrawableOffset(R.color.grey_cc, R.dimen.padding_1dp, 0));
		StateListDrawable guestBg = DrawableColorUtil.getInstance(getContext()).getClickableDrawable(DrawableColorUtil.getInstance(getContext()).getHalfCircleDrawableOffset(R.color.grey_d7, R.dimen.padding_1dp, 0), DrawableColorUtil.getInstance(getContext()).getHalfCircleDrawableOffset(R.color.grey_cc, R.dimen.padding_1dp, 0));
		// View.setBackground exists only from API 16 (JELLY_BEAN), so older devices use the
		// deprecated setBackgroundDrawable.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			fbButton.setBackground(fbBg);
			guestButton.setBackground(guestBg);
		} else {
			fbButton.setBackgroundDrawable(fbBg);
			guestButton.setBackgroundDrawable(guestBg);
		}
		return view;
	}

	@Override
	public void onClick(View v) {
		// The callback runs before dismiss, so it still sees the dialog in place; the dialog is
		// dismissed even when no callback was set.
		if (v.getId() == R.id.btn_fb_login) {
			if (mFBCallback != null) {
				mFBCallback.onClick(GuestDialogFragment.this);
			}
			dismiss();
		} else if (v.getId() == R.id.btn_guest_login) {
			if (mGuestCallback != null) {
				mGuestCallback.onClick(GuestDialogFragment.this);
			}
			dismiss();
		}
	}

	/**
	 * Callbacks are held only in fields, so they must be set here before the dialog is shown.
	 */
	public void show(FragmentManager manager, DialogCallback fbcallback, DialogCallback guestcallback) {
		mFBCallback = fbcallback;
		mGuestCallback = guestcallback;
        show(manager, "");
    }
}
