/*
 * Shows a list of FileInfo entries as selectable RecyclerView rows, each with an icon, a name and
 * a selection mark, and passes taps to callbacks registered by the host. The host loads entries
 * with setData, which does not notify the view, so a refresh must follow it. Tapping a selection
 * mark flips the selected flag on the entry in the shared list and redraws, so the list from
 * getArr always carries the current selection. Row taps, icon taps and network path taps hand the
 * tapped entry, and sometimes its adapter position, to the registered callbacks.
 */
package com.renmeren.rosefilemanager.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.renmeren.rosefilemanager.R;
import com.renmeren.rosefilemanager.common.FileInfo;
import com.renmeren.rosefilemanager.common.Utils;
import com.renmeren.rosefilemanager.ui.fragment.StorageListDepthBaseContainer;

import java.util.ArrayList;

public class StorageCopyDepthItemAdapter extends RecyclerView.Adapter {

    /**
     * Backing list that every holder reads by adapter position. setData replaces its contents in
     * place, so a reference obtained from getArr stays valid across reloads.
     */
    protected ArrayList<FileInfo> arr = new ArrayList<>();

    protected Context mContext;
    protected StorageListDepthBaseContainer.MEDIA_TYPE mediaType = StorageListDepthBaseContainer.MEDIA_TYPE.MUSIC;
    /**
     * Read when a holder is built and again on each bind. With NETWORK, the holder wires up the
     * network path button and shows or hides it.
     */
    protected StorageListDepthBaseContainer.TYPE mStorageType = StorageListDepthBaseContainer.TYPE.INTERNAL;

    /**
     * Reset to -1, meaning no selection, whenever setData loads new entries.
     */
    protected int mSelectPosition = -1;

    /**
     * Called without a null check on row taps, so the constructor argument must not be null.
     */
    onClickListener listener;
    onIconClickListener iconClickListener;
    onStorageDeleteListener storageDeleteListener;
    onStorageNetworkPathAddListener networkPathAddListener;

    public interface onClickListener {
        void onItemClick(int position, FileInfo item, int playType);
        void onMenuItemClick();
    }

    public interface onIconClickListener {
        void onItemClick(FileInfo item, int position);
    }

    public interface onStorageDeleteListener {
        void onItemClick(FileInfo item);
    }

    public interface onStorageNetworkPathAddListener {
        void onItemClick(FileInfo item);
    }

    public void setIconClickListener(onIconClickListener listener) {
        iconClickListener = listener;
    }

    public void setStorageDeleteListener(onStorageDeleteListener listener) {
        storageDeleteListener = listener;
    }

    public void setNetworkPathAddListener(onStorageNetworkPathAddListener listener) {
        networkPathAddListener = listener;
    }


    public StorageCopyDepthItemAdapter(Context context, onClickListener listener) {

        mContext = context;
        this.listener = listener;

    }

    /**
     * Returns the live backing list, not a copy, so selection flags toggled in the rows show up in
     * it.
     */
    public ArrayList<FileInfo> getArr() {
        return arr;
    }

    /**
     * Clears and refills the backing list without notifying the view, so a refresh must follow.
     * The argument must not be null, because addAll is called on it.
     */
    public void setData( ArrayList<FileInfo> arr) {
        mSelectPosition = -1;
        this.arr.clear();
        this.arr.addAll(arr);
    }

    public void setMediaType(StorageListDepthBaseContainer.MEDIA_TYPE type) {
        mediaType = type;
    }

    /**
     * Must run before any holder is created. The holder constructor looks up the network path view
     * only when the storage type is NETWORK, and update uses that view under the same check.
     */
    public void setMediaType(StorageListDepthBaseContainer.TYPE storageType, StorageListDepthBaseContainer.MEDIA_TYPE mediaType) {
        mStorageType = storageType;
        this.mediaType = mediaType;
    }


    public int getSelectPosition() {
        return mSelectPosition;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.row_storage_copy_depth_item, parent, false);
        return new StorageCopyDepthItemAdapter.ViewHolder(view);
    }

    /**
     * onCreateViewHolder always returns a ViewHolder, so this cast holds.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        ((StorageCopyDepthItemAdapter.ViewHolder) holder).update(arr.get(position), position );
    }

    @Override
    public int getItemCount() {
        return arr.size();
    }


    protected class ViewHolder extends RecyclerView.ViewHolder {
        protected ImageView iv,ivMqa;
        protected ImageView ivSelect;
        protected RelativeLayout rlMore;
        protected RelativeLayout rlNetworkPath;
        protected TextView tvTitle;
        protected TextView tvCapacity;

        public ViewHolder(View itemView) {
            super(itemView);
            iv = itemView.findViewById(R.id.file_icon);
            ivMqa = itemView.findViewById(R.id.iv_mqa);
            ivSelect = itemView.findViewById(R.id.iv_select);
            iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getAdapterPosition returns -1 while the row is pending a layout pass, so
                    // such taps are dropped.
                    int position = getAdapterPosition();
                    if (position >= 0 && iconClickListener != null) {
                        iconClickListener.onItemClick(arr.get(position), position);
                    }
                }
            });
            tvTitle = itemView.findViewById(R.id.file_name);
            tvCapacity = itemView.findViewById(R.id.tv_capacity);

            ivSelect.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = getAdapterPosition();
                    if (position < 0) return;
                    FileInfo fileInfo = arr.get(position);
                    // Flips the flag in place and redraws every row, because the selection state
                    // lives in the FileInfo and not in the view.
                    arr.get(position).setSelected(!fileInfo.isSelected());
                    notifyDataSetChanged();
                }
            });

            rlMore = itemView.findViewById(R.id.rl_more);
            rlMore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onMenuItemClick();
                }
            });

            // The network path button only exists for network storage
            if ( mStorageType == StorageListDepthBaseContainer.TYPE.NETWORK ) {
                rlNetworkPath = itemView.findViewById(R.id.rl_network_path_add);
                rlNetworkPath.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int position = getAdapterPosition();
                        if ( position >= 0 && networkPathAddListener != null ) {
                            networkPathAddListener.onItemClick(arr.get(position));
                        }
                    }
                });
            }

            itemView.findViewById(R.id.file_list_item).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int position = getAdapterPosition();

                    if(position >= 0) {
                        // The current play type setting from Utils is passed along with the tapped
                        // entry and its position.
                        listener.onItemClick(position, arr.get(position), Utils.Companion.getPlayTypeProperty());
                    }
                }
            });
        }

        /**
         * Each visibility is set on every bind, because holders are recycled and may still show
         * state from another entry.
         */
        public void update( FileInfo item, int position ) {

            rlMore.setVisibility(View.GONE);
            ivMqa.setVisibility(View.GONE);
            tvTitle.setText(item.name);
            ivSelect.setVisibility(View.VISIBLE);
            ivSelect.setSelected(item.isSelected());
            updateImage( item );

            if ( mStorageType == StorageListDepthBaseContainer.TYPE.NETWORK ) {
                if (item.isShare) {
                    rlNetworkPath.setVisibility(View.VISIBLE);
                }
                else {
                    rlNetworkPath.setVisibility(View.GONE);
                }
            }


        }

        /**
         * Checks run in order. Files get the file icon, plus the MQA badge when the name matches.
         * Server folders and non-server entries get the folder icon. Other server entries show the
         * online icon when id is non-empty and the offline one otherwise; for example, isServer
         * true, isDir false and id "" give music_net_off_s. Server entries need a non-null id,
         * because its length is read.
         */
        private void updateImage(FileInfo item) {
            if ( item.isFile ) {
                iv.setImageResource(R.drawable.ic_def_45);
                ivMqa.setVisibility(Utils.Companion.isMqaFileName(item.name) ? View.VISIBLE : View.GONE);
            } else if (item.isServer && item.isDir) {
                iv.setImageResource(R.drawable.music_folder_default_s);
            } else if (item.isServer) {
                if ( item.id.length() > 0 ) {
                    iv.setImageResource(R.drawable.music_net_on_s);
                }
                else {
                    iv.setImageResource(R.drawable.music_net_off_s);
                }
            } else {
                iv.setImageResource(R.drawable.music_folder_default_s);
            }

        }
    }

    /**
     * Holder for thumbnail rows. File entries show a Glide-loaded image and toggle selection on
     * tap, while folders show a fixed icon and forward the tap to the click listener.
     */
    public class ImageViewHolder extends RecyclerView.ViewHolder {

        private ImageView ivThumbNail;
        private ImageView ivSelect;
        private TextView tvPath;

        public ImageViewHolder(View itemView) {
            super(itemView);
            tvPath = itemView.findViewById(R.id.file_path);
            ivThumbNail = itemView.findViewById(R.id.file_icon);
            ivSelect = itemView.findViewById(R.id.iv_select);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int position = getAdapterPosition();
                    if (position < 0) {
                        return;
                    }
                    FileInfo fileInfo = arr.get(position);

                    // Files toggle their selection; any other entry, such as a folder, is passed
                    // to the click listener.
                    if( arr.get(position).isFile ) {
                        arr.get(position).setSelected(!fileInfo.isSelected());
                        notifyDataSetChanged();
                    } else if(position >= 0) {
                        listener.onItemClick(position, arr.get(position), Utils.Companion.getPlayTypeProperty());
                    }
                }
            });
        }

        public void update( FileInfo item, int position ) {
            tvPath.setText(item.name);
            if ( item.isFile ) {
                ivSelect.setVisibility(View.VISIBLE);
                FileInfo info = arr.get(position);
                ivSelect.setSelected(info.isSelected());
                String path = info.path;
                // Glide loads the image from the file path and falls back to ic_def_45 if loading
                // fails.
                Glide.with(mContext).load(path).error(R.drawable.ic_def_45).into(ivThumbNail);
            }
            else {
                ivSelect.setVisibility(View.GONE);
                ivThumbNail.setImageResource(R.drawable.ic_folder_def_img);
            }
        }
    }

    /**
     * Flips the selected flag at the given position and redraws only that row. Positions at or
     * past the end of the list are ignored.
     */
    public void setSelect(int position) {
        if(arr.size() > position) {
            FileInfo fileInfo = arr.get(position);
            arr.get(position).setSelected(!fileInfo.isSelected());
            notifyItemChanged(position);
        }
    }
}
