/*
 * Swiping a row to either side deletes it, while drag flags of 0 turn off reordering. onSwiped
 * removes the same position from MenuActivity.idxList, MenuActivity.timeStamp and the adapter's
 * list, so the three stay index-aligned.
 */
package com.evletor.floathead.tool;

import android.content.Intent;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.evletor.floathead.MenuActivity;

/**
 * A swipe to either side deletes the message and tells the page through MENU_RECV's DEL_MSG.
 */
public class SwipeToDeleteCallback extends ItemTouchHelper.SimpleCallback {
    private final RecycVAdapter mAdapter;

    public SwipeToDeleteCallback(RecycVAdapter adapter) {
        super(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT);
        mAdapter = adapter;
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        return false;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        int position = viewHolder.getAdapterPosition();
        // The position is read before any removal; all three lists must hold the same message at
        // each index, or the wrong entries are dropped.
        String no = MenuActivity.idxList.remove(position);
        MenuActivity.timeStamp.remove(position);
        mAdapter.deleteItem(position);

        Intent intent = new Intent(MenuActivity.MENU_RECV);
        // Carries the idx value of the removed message, not its position.
        intent.putExtra("DEL_MSG", no);
        viewHolder.itemView.getContext().sendBroadcast(intent);
    }
}
