/*
 * Abstract base for RecyclerView adapters that holds a context and requires subclasses to provide
 * a destroy method. By default it creates no view holders and reports zero items, so a subclass
 * must override these to show any rows.
 */
package com.quadara.yogrt.android.widget;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

public abstract class CustomRecycleAdapter extends RecyclerView.Adapter {
    /**
     * Public and set once in the constructor; subclasses read it directly.
     */
    public Context mContext;

    public CustomRecycleAdapter(Context context) {
        mContext = context;
    }

    public abstract void destroy();

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return null;
    }

    @Override
    public int getItemCount() {
        return 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    }
}
