/*
 * Builds the screen where the user picks a payment method for one product. The arguments supply a
 * mode (8 or 9), an order origin id and either a Google product id or a coin type. The product
 * list from YogrtSdk2 is filtered by that key, and each matching product shows its payment button
 * and fills that button's ProductInfo slot. A click passes the chosen slot to createOrder, which
 * finishes the activity and asks YogrtSdk2 to create the order.
 */
package com.quadara.yogrt.android.fragment;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quadara.yogrt.android.Yogrt2Activity;
import com.quadara.yogrt.android.YogrtSdk2;
import com.quadara.yogrt.android.entity.ProductInfo;
import com.quadara.yogrt.android.sdk.R;
import com.quadara.yogrt.android.utils.DrawableColorUtil;
import com.quadara.yogrt.android.utils.PayUtils;

import java.util.List;

public class ChoosePayTypeFragment extends Fragment implements View.OnClickListener {

	private View mPayBySms;
	private View mPayByMog;

	private View mBack;
	private View mPayByATM;
	private View mPayByCoins;
	private View mPayByOTC;
	private View mPayByBank;
	private View mPayByCodapay;
	private TextView mPriceTitle;
	private View mPayByGoogle;
	/**
	 * One ProductInfo slot per payment button, filled in onCreateView and read in onClick; a slot
	 * stays null when no matching product of that type is found.
	 */
	private ProductInfo mGoogleProductInfo;
	private ProductInfo mSmsProductInfo;
	private ProductInfo mMogProductInfo;
	private ProductInfo mATMProductInfo;
	private ProductInfo mOTCProductInfo;
	private ProductInfo mCodapayProductInfo;
	private ProductInfo mBankProductInfo;
	private ProductInfo mCoinsProductInfo;
	/**
	 * Order origin id from the arguments, passed unchanged to YogrtSdk2.createOrder.
	 */
	private String mOrigenId;
	/**
	 * Name of the last matching product seen in the loop; shown in mPriceTitle.
	 */
	private String mTitle;
	private String mProductId;
	private Handler mHandler;

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// Inflated without attaching, since the fragment manager adds the returned view to the
		// container itself.
		View v = inflater.inflate(R.layout.yoplay_fragment_pay, container, false);
		Bundle bundle = getArguments();
		// Without arguments there is no product to pay for, so the host activity is closed and no
		// view is returned.
		if (bundle == null) {
			getActivity().finish();
			return null;
		}

		mHandler = new Handler();
		Yogrt2Activity.ActivityBundle data = bundle.getParcelable("data");
		mOrigenId = bundle.getString(Yogrt2Activity.PAYMENT_ORGINE_ID);
		mProductId = bundle.getString(Yogrt2Activity.PAYMENT_GOOGLE_ID);
		// Views must be looked up before the loop below, because the loop changes the visibility
		// of the buttons.
		initView(v);
		List<ProductInfo> list = YogrtSdk2.getInstance().getProductList();

		// An empty or null product list leaves every slot null and the title unset.
		if (list != null && list.size() > 0) {
			for (ProductInfo info : list) {

				// check type by yogrt payment type
				if(data.type == 8){
					// Mode 8 matches products by Google product id. For example, if two products
					// share that id, one SMS and one Google, both buttons become visible and each
					// fills its own slot.
					if (bundle.getString(Yogrt2Activity.PAYMENT_GOOGLE_ID).equals(info.getGoogleProductID())) {
						// Set for every match, even when the type fits none of the branches below,
						// so the title follows the last match in list order.
						mTitle = info.getName();
						if(info.getType() == PayUtils.PAY_TYPE_GOOGLE){
							mPayByGoogle.setVisibility(View.VISIBLE);
							mGoogleProductInfo = info;
						}else if (info.getType() == PayUtils.PAY_TYPE_SMS) {
							mPayBySms.setVisibility(View.VISIBLE);
							mSmsProductInfo = info;
						} else if (info.getType() == PayUtils.PAY_TYPE_MOG) {
							mPayByMog.setVisibility(View.VISIBLE);
							mMogProductInfo = info;
						} else if (info.getType() == PayUtils.PAY_TYPE_ATM) {
							mPayByATM.setVisibility(View.VISIBLE);
							mATMProductInfo = info;
						} else if (info.getType() == PayUtils.PAY_TYPE_OTC) {
							mPayByOTC.setVisibility(View.VISIBLE);
							mOTCProductInfo = info;
						} else if (info.getType() == PayUtils.PAY_TYPE_CODAPAY) {
							mPayByCodapay.setVisibility(View.VISIBLE);
							mCodapayProductInfo = info;
						} else if (info.getType() == PayUtils.PAY_TYPE_COINS) {
							mPayByCoins.setVisibility(View.VISIBLE);
							mCoinsProductInfo = info;
						}
					}
				} else if(data.type == 9) {
					if (bundle.getInt(Yogrt2Activity.PAYMENT_COIN_TYPE) == info.getCoinType()) {
						mTitle = info.getName();
						if(info.getType() == PayUtils.PAY_TYPE_GOOGLE){
							mPayByGoogle.setVisibility(View.VISIBLE);
							mGoogleProductInfo = info;
						}else if (info.getType() == PayUtils.PAY_TYPE_SMS) {
							mPayBySms.setVisibility(View.VISIBLE);
							mSmsProductInfo = info;
						} else if (info.getType() == PayUtils.PAY_TYPE_MOG) {
							mPayByMog.setVisibility(View.VISIBLE);
							mMogProductInfo = info;
						} else if (info.getType() == PayUtils.PAY_TYPE_ATM) {
							mPayByATM.setVisibility(View.VISIBLE);
							mATMProductInfo = info;
						} else if (info.getType() == PayUtils.PAY_TYPE_OTC) {
							mPayByOTC.setVisibility(View.VISIBLE);
							mOTCProductInfo = info;
						} else if (info.getType() == PayUtils.PAY_TYPE_CODAPAY) {
							mPayByCodapay.setVisibility(View.VISIBLE);
							mCodapayProductInfo = info;
						} else if (info.getType() == PayUtils.PAY_TYPE_COINS) {
							mPayByCoins.setVisibility(View.VISIBLE);
							mCoinsProductInfo = info;
						}
					}
				} else {
					getActivity().finish();
				}



			}



		}
		// With no match mTitle is still null, so the title text is left empty.
		mPriceTitle.setText(mTitle);
		return v;
	}

	/**
	 * Binds every button, gives each a half-circle background and routes all of their clicks to
	 * onClick.
	 */
	private void initView(View v) {

		mPayBySms = v.findViewById(R.id.btn_choose_sms);
		mPayByGoogle = v.findViewById(R.id.btn_choose_google);
		mPayByMog = v.findViewById(R.id.btn_choose_balance);
		mPayByATM = v.findViewById(R.id.btn_choose_atm);
		mPayByOTC = v.findViewById(R.id.btn_choose_otc);
		mPayByBank = v.findViewById(R.id.btn_choose_bank);
		mPayByCodapay = v.findViewById(R.id.btn_choose_codapay);
		mPayByCoins = v.findViewById(R.id.btn_choose_coins);
		mBack = v.findViewById(R.id.image_back);
		mPriceTitle = (TextView) v.findViewById(R.id.txt_coins);


		// One drawable is built per colour and shared where buttons use the same colour: blueDark
		// is used by Mog and Coins, green by OTC and Codapay.
		Drawable yellowBg = DrawableColorUtil.getInstance(getContext()).getHalfCircleDrawable(R.color.yellow);
		Drawable textContentBg = DrawableColorUtil.getInstance(getContext()).getHalfCircleDrawable(R.color.text_content);
		Drawable blueDarkBg = DrawableColorUtil.getInstance(getContext()).getHalfCircleDrawable(R.color.blue_dark);
		Drawable primaryDarkBg = DrawableColorUtil.getInstance(getContext()).getHalfCircleDrawable(R.color.primary_dark);
		Drawable greenBg = DrawableColorUtil.getInstance(getContext()).getHalfCircleDrawable(R.color.green);
		Drawable orangeBg = DrawableColorUtil.getInstance(getContext()).getHalfCircleDrawable(R.color.orange);

		mPayBySms.setBackgroundDrawable(yellowBg);
		mPayByGoogle.setBackgroundDrawable(textContentBg);
		mPayByMog.setBackgroundDrawable(blueDarkBg);
		mPayByATM.setBackgroundDrawable(primaryDarkBg);
		mPayByOTC.setBackgroundDrawable(greenBg);
		mPayByCoins.setBackgroundDrawable(blueDarkBg);
		mPayByCodapay.setBackgroundDrawable(greenBg);
		mPayByBank.setBackgroundDrawable(orangeBg);
		mPayByGoogle.setOnClickListener(this);
		mPayBySms.setOnClickListener(this);
		mPayByMog.setOnClickListener(this);
		mPayByATM.setOnClickListener(this);
		mPayByOTC.setOnClickListener(this);
		mPayByCoins.setOnClickListener(this);
		mPayByCodapay.setOnClickListener(this);
		mPayByBank.setOnClickListener(this);
		mBack.setOnClickListener(this);

	}

	private void initData() {
	}

	@Override
	public void onClick(View view) {
		// Dispatches on the view id. Each payment button maps to its own ProductInfo slot, and the
		// back image delegates to the activity's back handling.
		int id = view.getId();
		if (id == R.id.btn_choose_sms) {
			createOrder(mSmsProductInfo);

		} else if (id == R.id.btn_choose_google) {
			createOrder(mGoogleProductInfo);

		} else if (id == R.id.btn_choose_balance) {
			createOrder(mMogProductInfo);

		} else if (id == R.id.btn_choose_atm) {
			createOrder(mATMProductInfo);

		} else if (id == R.id.btn_choose_otc) {
			createOrder(mOTCProductInfo);

		} else if (id == R.id.btn_choose_bank) {
			createOrder(mBankProductInfo);

		} else if (id == R.id.btn_choose_coins) {
			createOrder(mCoinsProductInfo);

		} else if (id == R.id.btn_choose_codapay) {
			createOrder(mCodapayProductInfo);

		} else if (id == R.id.image_back) {
			if (getActivity() != null) {
				getActivity().onBackPressed();
			}
		}

	}

	/**
	 * Finishes the host activity before handing the order to the SDK. The SDK call does not depend
	 * on the activity, so it still runs when getActivity() returns null because the fragment is
	 * detached.
	 */
	private void createOrder(final ProductInfo info) {
		if(getActivity() != null){
			getActivity().finish();
		}
		YogrtSdk2.getInstance().createOrder(mOrigenId, info);
	}

}
