/*
 * Lists history entries as rows, each titled with the last segment of its file name, and reports
 * the tapped row's position to a click listener. The caller supplies entries through setData and
 * addData, and each of these refreshes the whole list.
 */
package com.renmeren.rosefilemanager.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.renmeren.rosefilemanager.R;
import com.renmeren.rosefilemanager.data.HistoryInfo;

import java.util.ArrayList;

public class StorageHistoryAdapter extends RecyclerView.Adapter {

    /**
     * Live list returned by getArr. The positions passed to the listener index into it.
     */
    private ArrayList<HistoryInfo> arr = new ArrayList<>();

    private Context mContext;

    onClickListener listener;

    public StorageHistoryAdapter(Context context, onClickListener listener) {

        mContext = context;

        this.listener = listener;

    }

    public interface onClickListener {
        void onClick(int position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.row_history_item, parent, false);
        return new StorageHistoryAdapter.HistoryViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if ( holder instanceof StorageHistoryAdapter.HistoryViewHolder) {
            String fileName = arr.get(position).fileName;

            // Entries with a null fileName show no title.
            if(fileName != null) {
                // Show only the last path segment
                String[] tempStr = fileName.split("/");
                // For example, "music/album/song.flac" becomes "song.flac". Because split drops
                // trailing empty strings, "music/album/" becomes "album".
                fileName = tempStr[tempStr.length - 1];
            }
            ((StorageHistoryAdapter.HistoryViewHolder) holder).historyTitle.setText(fileName);
        }
    }

    @Override
    public int getItemCount() {
        return arr.size();
    }

    private class HistoryViewHolder extends RecyclerView.ViewHolder {

        private TextView historyTitle;

        public HistoryViewHolder(View itemView) {
            super(itemView);
            historyTitle = itemView.findViewById(R.id.tv_history_item);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = getAdapterPosition();

                    // The listener may be null, and rows pending layout report -1, so both cases
                    // are skipped.
                    if(listener!=null && position >= 0) {
                        listener.onClick(position);
                    }
                }
            });
        }
    }

    /**
     * A null argument just leaves the list empty.
     */
    public void setData( ArrayList<HistoryInfo> arr ) {
        this.arr.clear();
        if(arr != null) {
            this.arr.addAll(arr);
        }

        notifyDataSetChanged();
    }

    /**
     * Appends to the end and redraws all rows rather than inserting a single row.
     */
    public void addData(HistoryInfo info) {
        this.arr.add(info);
        notifyDataSetChanged();
    }

    public ArrayList<HistoryInfo> getArr() {
        return arr;
    }

}
