/*
 * Binds one RecyclerView row per history icon item, reading each user's stored picture from the
 * database on every bind. The adapter keeps the caller's list itself rather than a copy, so
 * removeItem changes the owner's list too. Neither removeItem nor setSelected notifies, so the
 * owner must call a notify method for the rows to change. A click reports the row's current
 * adapter position to the single listener.
 */
package com.zendaza.argo.Adapter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zendaza.argo.Model.HistoryIconItem;
import com.zendaza.argo.R;
import com.zendaza.argo.Utils.DBHelper;
import com.zendaza.argo.Utils.Kakao.GlobalApplication;

import java.util.ArrayList;

/**
 * The row of users met: each one's stored picture (or the gender's default) and a mark on the
 * selected one. It works on the list it is given, so changes the owner makes to it show after a
 * notify.
 */
public class HistoryRecyclerViewAdapter extends RecyclerView.Adapter<HistoryRecyclerViewAdapter.Holder> {

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    private final Context mContext;
    private final ArrayList<HistoryIconItem> mItems;
    private OnItemClickListener mListener;
    /**
     * -1 means no row is selected, since no position equals it.
     */
    private int mSelected = -1;

    public HistoryRecyclerViewAdapter(Context context, ArrayList<HistoryIconItem> items) {
        mContext = context;
        mItems = items;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mListener = listener;
    }

    public void setSelected(int position) {
        // Rows show the new selection only after they are bound again.
        mSelected = position;
    }

    /** @return the entry, or null out of range */
    public HistoryIconItem getItem(int position) {
        return position >= 0 && position < mItems.size() ? mItems.get(position) : null;
    }

    public void removeItem(int position) {
        // Out-of-range positions are ignored; for example, 3 in a list of three.
        if (getItem(position) != null) mItems.remove(position);
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(mContext).inflate(R.layout.item_history, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        HistoryIconItem item = mItems.get(position);
        // Read from the database on each bind; when none is stored, the gender's default picture
        // is shown.
        byte[] img = DBHelper.getInstance().getUserProfileImg(item.getUserCallNumber());
        if (img != null) {
            holder.image.setImageBitmap(BitmapFactory.decodeByteArray(img, 0, img.length));
        } else {
            holder.image.setImageResource(GlobalApplication.getDefaultProfileResId(item.getGenderCode()));
        }
        holder.itemView.setSelected(position == mSelected);
        // INVISIBLE rather than GONE keeps the mark's space, so selected and unselected rows lay
        // out alike.
        holder.mark.setVisibility(position == mSelected ? View.VISIBLE : View.INVISIBLE);
        holder.itemView.setOnClickListener(v -> {
            // The position is read at click time because the bind-time value goes stale after
            // removals until the row is bound again. NO_POSITION, given for a row being removed,
            // is skipped.
            int pos = holder.getAdapterPosition();
            if (mListener != null && pos != RecyclerView.NO_POSITION) mListener.onItemClick(v, pos);
        });
    }

    static class Holder extends RecyclerView.ViewHolder {
        final ImageView image;
        final View mark;

        Holder(View view) {
            super(view);
            image = view.findViewById(R.id.history_item_img);
            mark = view.findViewById(R.id.history_item_selected);
        }
    }
}
