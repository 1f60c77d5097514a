// Stand-in for BaseRecyclerViewAdapterHelper's adapter, which no registry here serves: a
// RecyclerView.Adapter over the list that its constructor takes; the host binds the views.
package com.chad.library.adapter.base;

import android.support.v7.widget.RecyclerView;

import java.util.List;

public abstract class BaseQuickAdapter<T, K extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<K> {

    private final List<T> data;

    /**
     * A null list is kept here, unlike the library, which substitutes an empty list.
     */
    public BaseQuickAdapter(List<T> data) {
        this.data = data;
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    public T getItem(int position) {
        return data.get(position);
    }

    public void remove(int position) {
        data.remove(position);
        notifyItemRemoved(position);
    }

    public void refreshNotifyItemChanged(int position) {
        notifyItemChanged(position);
    }
}
