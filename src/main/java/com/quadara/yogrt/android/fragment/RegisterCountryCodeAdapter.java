/*
 * Backs the country picker list. Each row shows a country name with the current search text
 * highlighted, its dialing code, and a marker that is visible only on the row whose code equals
 * mLastCode. Tapping a row passes that Country to the listener given to the constructor.
 * setNewDate swaps the list and search text together and redraws. destroy drops the listener and
 * context, after which taps do nothing.
 */
package com.quadara.yogrt.android.fragment;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.quadara.yogrt.android.entity.Country;
import com.quadara.yogrt.android.sdk.R;
import com.quadara.yogrt.android.utils.SpannableUtils;
import com.quadara.yogrt.android.widget.CustomRecycleAdapter;

import java.util.ArrayList;
import java.util.List;

public class RegisterCountryCodeAdapter extends CustomRecycleAdapter {

    /**
     * Starts empty so getItemCount is 0 before data arrives. setNewDate stores the passed list
     * itself, so it needs a non-null list.
     */
    List<Country> mData = new ArrayList<>();

    private OnItemClickListener mOnItemClickListener;

    public RegisterCountryCodeAdapter(Context context, OnItemClickListener onItemClickListener) {
        super(context);
        mOnItemClickListener = onItemClickListener;
    }

    @Override
    public void destroy() {
        // With the listener cleared, the null check in the row click handler turns later taps into
        // no-ops.
        mOnItemClickListener = null;
        mContext = null;
    }

    /**
     * The text highlighted inside country names.
     */
    public String mSearchText = "";

    public String mLastCode;

    /**
     * This should be set before rows bind; rows bound earlier keep their marker until redrawn.
     */
    public void setLastCode(String code) {
        this.mLastCode = code;
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.yoplay_adapter_item_country, parent, false);
        return new ItemViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof ItemViewHolder) {
            ItemViewHolder viewHolder = (ItemViewHolder) holder;
            viewHolder.mCountryName.setText(SpannableUtils.genSpannableLow(mContext, mData.get(position).getCountryName(), mSearchText, R.color.text_primary));
            Country bean = mData.get(position);
            viewHolder.mCountryCode.setText(mData.get(position).getCountryCode());
            // A null mLastCode never equals a code, so no row is marked. Every bind resets the
            // marker because holders are reused.
            if (mData.get(position).getCountryCode().equals(mLastCode)) {
                viewHolder.mCountryState.setVisibility(View.VISIBLE);
            } else {
                viewHolder.mCountryState.setVisibility(View.INVISIBLE);
            }
            // Each bind attaches a fresh listener holding this row's Country, so a reused holder
            // reports its current item.
            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mOnItemClickListener != null) {
                        mOnItemClickListener.onItemClick(bean);
                    }
                }
            });
        }
    }

    public void setNewDate(List<Country> data, String searchText) {
        mSearchText = searchText;
        mData = data;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    class ItemViewHolder extends RecyclerView.ViewHolder {
        TextView mCountryName;
        TextView mCountryCode;
        ImageView mCountryState;

        public ItemViewHolder(View itemView) {
            super(itemView);
            mCountryName = (TextView) itemView.findViewById(R.id.country_name);
            mCountryCode = (TextView) itemView.findViewById(R.id.country_code);
            mCountryState = (ImageView) itemView.findViewById(R.id.country_code_state);
            // Rows start unmarked; INVISIBLE keeps the icon's space, so codes line up whether
            // marked or not.
            mCountryState.setVisibility(View.INVISIBLE);
        }
    }

    public interface OnItemClickListener {
        void onItemClick(Country bean);
    }
}
