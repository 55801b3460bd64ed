/*
 * Shows a country list in a dialog so the user can pick a dialing code. The current code comes
 * from saved state, else from the "country_code" argument, else from a fallback. It is handed to
 * the adapter so the matching row is marked. Picking a row reports that row's code through the
 * callback set by register, then pops this fragment. For the choice to be delivered, register must
 * be called before a row is tapped.
 */
package com.quadara.yogrt.android.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.quadara.yogrt.android.entity.Country;
import com.quadara.yogrt.android.sdk.R;
import com.quadara.yogrt.android.utils.CountryManager;
import com.quadara.yogrt.android.utils.Tools;

import java.util.ArrayList;

public class RegisterCountryFragment extends BaseDialogFragment implements View.OnClickListener {
    EditText mSearchEdit;
    ArrayList<Country> mData;
    RegisterCountryCodeAdapter mAdapter;
    RecyclerView mResultRecycle;
    View mSearchClear;
    View mEmptyResult;
    View theEditTextBg;
    private String mLastCode;

    public void register(onChangeCountryCodeCallback callback){
        mCallback = callback;
    }

    private onChangeCountryCodeCallback mCallback;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The activity's close button is hidden while the picker is open; nothing in this class
        // shows it again.
        if (getActivity() != null && getActivity().findViewById(R.id.btn_close) != null) {
            getActivity().findViewById(R.id.btn_close).setVisibility(View.GONE);
        }
        // Saved state wins over arguments, so a recreated dialog keeps the code it had.
        if (savedInstanceState != null) {
            mLastCode = savedInstanceState.getString("country_code");
        } else if (getArguments() != null) {
            mLastCode = getArguments().getString("country_code");
        }

        // A missing or empty code falls back to this fixed default.
        if (TextUtils.isEmpty(mLastCode)) {
            mLastCode = "+86";
        }

        View view = inflater.inflate(R.layout.yoplay_fragment_selectcountry, container, false);
        // The minimum width is the screen width minus the margin on each side. For example, a 1080
        // px screen with a 16 px margin gives 1048 px.
        view.setMinimumWidth(Tools.getDisplaySize(getContext()).x - getResources().getDimensionPixelSize(R.dimen.margin) * 2);
        view.findViewById(R.id.image_back).setOnClickListener(this);
        mResultRecycle = (RecyclerView) view.findViewById(R.id.country_recycler);
        mResultRecycle.setHasFixedSize(true);
        mResultRecycle.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        mAdapter = new RegisterCountryCodeAdapter(getContext(), new RegisterCountryCodeAdapter.OnItemClickListener() {

            @Override
            public void onItemClick(Country bean) {
                Intent intent = new Intent();
                intent.putExtra("country_code", bean.getCountryCode());
                intent.putExtra("phone_match", bean.getCountryPhoneMatch());
                intent.putExtra("phone_min_length", bean.getMinLength());
                // Only the code is reported. With no callback registered the choice is lost, but
                // the picker still closes.
                if(mCallback != null){
                    mCallback.onChangeCountryCode(bean.getCountryCode());
                }
                FragmentSwitcher.popbackFragment(getActivity());
            }
        });
        // The last code is set before the data, so the first bind already marks the right row.
        mAdapter.setLastCode(mLastCode);
        mResultRecycle.setAdapter(mAdapter);

        // An empty search text means no name is highlighted at first.
        mAdapter.setNewDate(CountryManager.getCountryList(getContext()), "");
        return view;
    }

    @Override
    public void onDestroy() {
        // Releasing the adapter's listener and context ends its link to this fragment's activity.
        if (mAdapter != null) {
            mAdapter.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        // Stored under the same key onCreateView reads back from saved state.
        outState.putString("country_code", mLastCode);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onClick(View view) {
        if(view.getId() == R.id.image_back) {
            if(getActivity() != null){
                getActivity().onBackPressed();
            }
        }
    }

    public interface onChangeCountryCodeCallback{
        void onChangeCountryCode(String newCode);
    }

}
