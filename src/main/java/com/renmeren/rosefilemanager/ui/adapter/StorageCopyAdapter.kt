/*
 * Shows a list of FileInfo entries as rows with a name, an optional path line and an icon, and
 * reports a tapped row to the listener given at construction. setData refills the backing list and
 * redraws. Each holder reads its entry from that list by adapter position, so the list and the
 * displayed rows must stay in step. The icon, path and MQA badge depend on the entry's server,
 * folder and credential fields.
 */
package com.renmeren.rosefilemanager.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.renmeren.rosefilemanager.R
import com.renmeren.rosefilemanager.common.FileInfo
import com.renmeren.rosefilemanager.common.Utils

class StorageCopyAdapter(pContext: Context, pListener: onClickListener) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private var mContext: Context = pContext
    /**
     * Selected row index, -1 for none; setData resets it.
     */
    var mSelectPosition: Int = -1
    /**
     * Backing list read by getItemCount and by each holder through its adapter position; setData
     * refills it in place.
     */
    var mArr: ArrayList<FileInfo> = ArrayList()
    var listener: onClickListener? = pListener

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val v = LayoutInflater.from(mContext).inflate(R.layout.row_storage_copy_item, parent, false)
        return StorageCopyViewHolder(v)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // onCreateViewHolder only ever returns StorageCopyViewHolder, so this cast holds for every
        // bound holder.
        val selectViewHolder = holder as StorageCopyViewHolder
        selectViewHolder.update()
    }

    override fun getItemCount(): Int {
        return mArr.size
    }

    fun setData(list: ArrayList<FileInfo>?) {
        mSelectPosition = -1
        mArr.clear()
        // With null or empty input the list is left empty; the rows are redrawn either way.
        if (list != null && list.size > 0) {
            mArr.addAll(list)
        }
        notifyDataSetChanged()
    }

    interface onClickListener {
        fun onItemClick(position: Int, fi:FileInfo,  queueIdx: Int)
        fun onMenuItemClick(fi: ArrayList<FileInfo>, position: Int, queueIdx: Int, menuIndex: Int)
    }

    inner class StorageCopyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val tvTitle: TextView
        private val tvPath: TextView
        private val ivFileIcon: ImageView
        private val ivMqa: ImageView
        private val ivSelect: ImageView
        private val rlMore: RelativeLayout
        private val rlNetworkPath: RelativeLayout

        init {
            tvTitle = itemView.findViewById<View>(R.id.file_name) as TextView
            tvPath = itemView.findViewById<View>(R.id.file_path) as TextView
            ivFileIcon = itemView.findViewById<View>(R.id.file_icon) as ImageView
            ivMqa = itemView.findViewById<View>(R.id.iv_mqa) as ImageView
            ivSelect = itemView.findViewById<View>(R.id.iv_select) as ImageView
            rlMore = itemView.findViewById<View>(R.id.rl_more) as RelativeLayout
            rlNetworkPath = itemView.findViewById<View>(R.id.rl_network_path_add) as RelativeLayout
            // Empty handlers consume the click so it does not reach the row
            ivSelect.setOnClickListener {
            }
            rlMore.setOnClickListener {
            }
            itemView.setOnClickListener {
                // adapterPosition is -1 when the holder is no longer tied to a row, such as during
                // removal, so the guard keeps mArr from being indexed with it.
                val position = adapterPosition
                if (position >= 0) {
                    listener?.onItemClick(position, mArr[position], Utils.getPlayTypeProperty())
                }
            }
        }

        fun update() {
            // The menu and MQA views are hidden on every bind, because a recycled row would
            // otherwise keep the state of its previous entry; updateImage may show the badge
            // again.
            rlMore.setVisibility(View.GONE)
            ivMqa.setVisibility(View.GONE)
            tvTitle.setText(mArr[adapterPosition].name)
            updateImage(mArr[adapterPosition])
       }

        private fun updateImage(fi: FileInfo) {
            tvPath.setText("")

            // Only server folders get a path line: either with both id and pw set, or (next
            // branch) with an ip and both empty. A server folder matching neither, such as one
            // with id set but pw empty, falls to the plain folder icon with no path.
            if (fi.isServer && fi.isDir  && !fi.id.isEmpty() && !fi.pw.isEmpty()) {
                ivFileIcon.setImageResource(R.drawable.music_net_fol_ico)
                tvPath.setText(fi.path)

            } else if (fi.ip.isNotEmpty() && fi.isServer && fi.isDir && fi.id=="" && fi.pw=="") {
                ivFileIcon.setImageResource(R.drawable.music_net_fol_ico)
                tvPath.setText(fi.path)

            } else if (fi.isServer && fi.isDir) {
                ivFileIcon.setImageResource(R.drawable.music_folder_default_s)

            } else {
                ivFileIcon.setImageResource(R.drawable.music_folder_default_s)

                ivMqa.setVisibility(
                    if (Utils.isMqaFileName(fi.name)) View.VISIBLE else View.GONE)


            }
        }
    }
}
