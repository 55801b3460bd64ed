/*
 * Shows a dialog with a progress bar that is later swapped for an ATM payment code and price.
 * show(manager, code, prices) stores the values and sets isShow first, so onCreateView reveals
 * them at once. show(manager) opens it on the spinner, and show(code, prices) then fills in the
 * details on views that already exist. Closing the dialog also finishes the host activity.
 */
package com.quadara.yogrt.android;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.quadara.yogrt.android.sdk.R;

public class PayATMUIFragment extends DialogFragment implements View.OnClickListener {
	private TextView mPayCode;
	private TextView mPrice;
	private String mPayATMCode;
	private String mATMPrices;
	private View mPayATMContainer;
	private View mProgressBar;
	/**
	 * Read only in onCreateView, so it takes effect only if set before the view is inflated.
	 */
	boolean isShow = false;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		// The feature must be requested before content is added to the window, so this runs in
		// onCreateDialog and not in onCreateView.
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		return dialog;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		getDialog().getWindow().setBackgroundDrawable(
				new ColorDrawable(Color.TRANSPARENT));
		View v = inflater.inflate(R.layout.yoplay_layout_pay_atm, container,
				true);
		getDialog().setCancelable(true);
		getDialog().setCanceledOnTouchOutside(false);
		mPayATMContainer = v.findViewById(R.id.pay_atm_container);
		mPayCode = v.findViewById(R.id.paycode);
		mPrice = v.findViewById(R.id.price);
		mProgressBar = v.findViewById(R.id.progress_bar);
		v.findViewById(R.id.close).setOnClickListener(this);
		if (isShow) {
			mPayATMContainer.setVisibility(View.VISIBLE);
			mProgressBar.setVisibility(View.INVISIBLE);
		} else {
			mPayATMContainer.setVisibility(View.INVISIBLE);
			mProgressBar.setVisibility(View.VISIBLE);
		}
		mPayCode.setText(mPayATMCode);
		mPrice.setText(mATMPrices);

		return v;
	}

	/**
	 * Uses views assigned in onCreateView, so it must not be called before the dialog's view
	 * exists.
	 */
	public void show(String atmCode, String atmPrices) {
			mPayATMContainer.setVisibility(View.VISIBLE);
			mProgressBar.setVisibility(View.INVISIBLE);
			mPayCode.setText(atmCode);
			mPrice.setText(atmPrices);
	}

	public void show(FragmentManager manager) {
		show(manager, "111");
	}

	public void show(FragmentManager manager, String atmCode, String atmPrices) {
		this.mPayATMCode = atmCode;
		this.mATMPrices = atmPrices;
		isShow = true;
		show(manager, "111");
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.close) {
			dismissAllowingStateLoss();
			// Ends the activity that showed the dialog, not just the dialog itself.
			getActivity().finish();
		}
	}
}
