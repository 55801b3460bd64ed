/*
 * Takes a card number and asks the hosting activity's cycle object to create an order for the
 * product named in the fragment arguments. The arguments must carry an int "productId" and a
 * String "orgineId", and the host must be a Yogrt2Activity. After the order call, showLoading
 * blanks the button text and shows the overlay. Only the back button restores the text and hides
 * the overlay, before passing the back press to the activity.
 */
package com.quadara.yogrt.android.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import com.quadara.yogrt.android.Yogrt2Activity;
import com.quadara.yogrt.android.YogrtSdk2;
import com.quadara.yogrt.android.entity.ProductInfo;
import com.quadara.yogrt.android.sdk.R;
import com.quadara.yogrt.android.utils.Tools;
import com.quadara.yogrt.android.widget.CustomButton2View;
import com.quadara.yogrt.android.widget.CustomEditText;

public class MogCarPayFragment extends Fragment implements View.OnClickListener {

    private CustomEditText mEditCard;
    private CustomButton2View mSend;
    private View mLoadView;
    private String mCardNo;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View mView = inflater.inflate(R.layout.yoplay_fragment_mogcarpay, container, false);
        mEditCard = (CustomEditText) mView.findViewById(R.id.edit_card_no);
        mLoadView = mView.findViewById(R.id.waitver_loading);
        mSend = (CustomButton2View) mView.findViewById(R.id.btn_send);
        mSend.setOnClickListener(this);
        mView.findViewById(R.id.image_back).setOnClickListener(this);

        return mView;
    }

    /**
     * The label is cleared so the overlay is not drawn over button text.
     */
    private void showLoading(){
        mSend.setText("");
        mLoadView.setVisibility(View.VISIBLE);
    }

    private void hideLoading(){
        mSend.setText(getResources().getString(R.string.ok));
        mLoadView.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btn_send) {
            InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(mEditCard.getWindowToken(), 0);
            mCardNo = mEditCard.getText().toString().trim();
            // The trimmed input must be at least 16 characters. Inner spaces count, so "1234 5678"
            // is 9 characters and is rejected with a toast.
            if(mCardNo == null || mCardNo.length()<16) {
                Tools.showToast(getActivity(), getString(R.string.card_wrong));
                return;
            }

            // getArguments is used without a null check, so this screen must be created with an
            // arguments bundle.
            Bundle bundle = getArguments();
            int productId = bundle.getInt("productId");
            String orgineId = bundle.getString("orgineId");
            // The product is looked up by id in the SDK instance, and the order gets the card
            // number as typed, after trimming.
            ProductInfo product = YogrtSdk2.getInstance().getProductInfo(productId);
            ((Yogrt2Activity) getActivity()).getActivityCycle().createOrder(product, orgineId, mCardNo);
            // The loading state stays until the user goes back; nothing in this class reacts to
            // the order's result.
            showLoading();
        } else if (R.id.image_back == view.getId()) {
            InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(mEditCard.getWindowToken(), 0);
            hideLoading();
            getActivity().onBackPressed();
        }
    }
}
