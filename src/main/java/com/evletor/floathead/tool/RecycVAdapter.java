/*
 * Shows each string of the list it is given as a row. It keeps the caller's list object, so the
 * caller and deleteItem share it. Rows are inflated from recyc_row and their rowTxt is filled on
 * bind. A row tap reports the row's adapter position to the listener, if one has been set.
 */
package com.evletor.floathead.tool;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fw.magicmirror.R;

import java.util.List;

/**
 * The home screen's message list: a row for each message text.
 */
public class RecycVAdapter extends RecyclerView.Adapter<RecycVAdapter.ViewHolder> {
    /**
     * The caller's own list, stored without a copy; a removal through deleteItem is visible to the
     * caller too.
     */
    private final List<String> mData;
    private final LayoutInflater mInflater;
    private ItemClickListener mClickListener;

    public RecycVAdapter(Context context, List<String> data) {
        mInflater = LayoutInflater.from(context);
        mData = data;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; the parent is still
        // passed so the row's layout params are resolved.
        return new ViewHolder(mInflater.inflate(R.layout.recyc_row, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.rowTxt.setText(mData.get(position));
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    /**
     * The position must be in range. remove shifts later rows down: deleting 1 from [a, b, c]
     * leaves [a, c], with c now at 1, and notifyItemRemoved animates just that change.
     */
    public void deleteItem(int position) {
        mData.remove(position);
        notifyItemRemoved(position);
    }

    public void setClickListener(ItemClickListener itemClickListener) {
        mClickListener = itemClickListener;
    }

    /**
     * A non-static inner class, so onClick reads mClickListener at tap time and a listener set
     * after rows exist still takes effect.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final TextView rowTxt;

        ViewHolder(View itemView) {
            super(itemView);
            rowTxt = itemView.findViewById(R.id.rowTxt);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if (mClickListener != null) {
                // getAdapterPosition can be NO_POSITION (-1) while a layout is pending; that value
                // is passed on unchanged.
                mClickListener.onItemClick(view, getAdapterPosition());
            }
        }
    }

    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }
}
