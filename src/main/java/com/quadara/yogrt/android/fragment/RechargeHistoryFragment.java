/*
 * Loads the signed-in user's payment history each time the view is created and shows it as a
 * vertical list, or an empty placeholder when there is nothing to show. onCreateView builds the
 * list, then runs GetPayHistoryRequest with the current access token and mCallback registered.
 * Success passes the response list to setData; failure passes null. setData replaces mList and
 * refreshes the adapter, which reads mList directly. onDestroyView unregisters the callback so a
 * late result does not reach this fragment.
 */
package com.quadara.yogrt.android.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quadara.yogrt.android.YogrtSdk2;
import com.quadara.yogrt.android.request.BaseRequest;
import com.quadara.yogrt.android.request.GetPayHistoryRequest;
import com.quadara.yogrt.android.sdk.R;
import com.quadara.yogrt.android.utils.TimestampUtils;
import com.quadara.yogrt.android.utils.Tools;
import com.quadara.yogrt.android.widget.CustomTextView;

import java.util.ArrayList;
import java.util.List;

public final class RechargeHistoryFragment extends Fragment {

    /**
     * The adapter reads this list by reference; null is allowed and means no rows.
     */
    private List<GetPayHistoryRequest.Response.History> mList;
    private View emptyView;
    private MyAdapter mAdapter;
    private GetPayHistoryRequest mGetPayHistoryRequest;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View mView = inflater.inflate(R.layout.yoplay_fragment_recharge_history, container, false);
        emptyView = mView.findViewById(R.id.empty_view);
        RecyclerView recycler = (RecyclerView) mView.findViewById(R.id.recycler_history);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recycler.setLayoutManager(layoutManager);
        mAdapter = new MyAdapter();
        recycler.setAdapter(mAdapter);
        mView.findViewById(R.id.image_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().onBackPressed();
            }
        });

        mGetPayHistoryRequest = new GetPayHistoryRequest();
        GetPayHistoryRequest.Request request = new GetPayHistoryRequest.Request();
        // This needs an access token to exist before the screen opens.
        request.token = YogrtSdk2.getInstance().getAccessToken().getToken();
        mGetPayHistoryRequest.setRequest(request);
        // The callback is registered before run, so a result cannot arrive with no listener
        // attached.
        mGetPayHistoryRequest.register(mCallback);
        mGetPayHistoryRequest.run();

        return mView;
    }

    /**
     * Created with the fragment, so it exists before onCreateView registers it and can later be
     * matched when unregistering.
     */
    private BaseRequest.Callback mCallback = new BaseRequest.Callback() {
        @Override
        public void onSuccess() {
            if (mGetPayHistoryRequest != null) {
                // The response payload is cast to GetPayHistoryRequest.Response; its list may be
                // null or empty, and setData handles both.
                setData(((GetPayHistoryRequest.Response) mGetPayHistoryRequest.getResponse().getData()).list);
            }
        }

        @Override
        public void onFail(int status) {
            setData(null);
        }
    };

    private void setData(List<GetPayHistoryRequest.Response.History> data) {
        if (mList == null) {
            mList = new ArrayList<>();
        } else {
            mList.clear();
        }
        // mList becomes the caller's list itself, so the adapter shows exactly what the response
        // holds.
        mList = data;
        mAdapter.notifyDataSetChanged();
        // A null list and an empty list both show the placeholder. Any entries hide it.
        if (mList == null || mList.size() == 0){
            emptyView.setVisibility(View.VISIBLE);
        }else {
            emptyView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroyView() {
        if (mGetPayHistoryRequest != null) {
            // Unregistering stops a late response from calling setData after the views are gone.
            mGetPayHistoryRequest.unregister(mCallback);
        }
        super.onDestroyView();
    }

    private class MyAdapter extends RecyclerView.Adapter {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new MyHolder(LayoutInflater.from(getContext()).inflate(R.layout.yoplay_adapter_item_history,parent,false));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof MyHolder) {
                MyHolder myHolder = (MyHolder) holder;
                GetPayHistoryRequest.Response.History history = mList.get(position);
                // The price is turned into a string by concatenation before being formatted as
                // coins.
                myHolder.mTxtCoins.setText(Tools.getDecimalCoins("" + history.price));
                myHolder.mTxtName.setText(history.name);
                myHolder.mTxtTime.setText(TimestampUtils.getHistoryTime(history.cts));
            }
        }

        @Override
        public int getItemCount() {
            // Returning 0 for a null list keeps onBindViewHolder from ever reading it in that
            // case.
            if (mList != null)
                return mList.size();
            return 0;
        }

        private class MyHolder extends RecyclerView.ViewHolder {

            public CustomTextView mTxtCoins;
            public CustomTextView mTxtTime;
            public CustomTextView mTxtName;


            public MyHolder(View itemView) {
                super(itemView);
                mTxtCoins = (CustomTextView) itemView.findViewById(R.id.txt_coins);
                mTxtTime = (CustomTextView) itemView.findViewById(R.id.txt_time);
                mTxtName = (CustomTextView) itemView.findViewById(R.id.txt_name);
            }
        }
    }
}
