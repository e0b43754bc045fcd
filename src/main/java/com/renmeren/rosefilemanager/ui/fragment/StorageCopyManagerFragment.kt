/*
 * Shows a root list of storage locations and lets the user browse into a folder, select files,
 * delete them or add a folder. The root list is loaded asynchronously into mAdapter. Tapping a
 * folder entry creates a depth container (internal or network) that loads deeper levels into the
 * same RecyclerView. A horizontal history list mirrors that container's history, and the history
 * taps and the back button both go through setDepthMove to return to an earlier depth. The shared
 * state is mDepthAdapter (null means the root list is showing) and mIsAllCheck, which has to match
 * the select-all icon. Two receivers registered in init and removed in onDestroy refresh the
 * current depth after copy or delete broadcasts, and they reset everything to the root on storage
 * mount changes.
 */
package com.renmeren.rosefilemanager.ui.fragment

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.renmeren.rosefilemanager.R
import com.renmeren.rosefilemanager.async.ManagerAsyncTask
import com.renmeren.rosefilemanager.common.BaseFragment
import com.renmeren.rosefilemanager.common.Define
import com.renmeren.rosefilemanager.common.FastScrollRecyclerView
import com.renmeren.rosefilemanager.common.FileInfo
import com.renmeren.rosefilemanager.common.Utils
import com.renmeren.rosefilemanager.data.HistoryInfo
import com.renmeren.rosefilemanager.manager.FileDeleteManager
import com.renmeren.rosefilemanager.ui.adapter.StorageCopyAdapter
import com.renmeren.rosefilemanager.ui.adapter.StorageHistoryAdapter
import com.renmeren.rosefilemanager.ui.dialog.CustomBaseDialog
import com.renmeren.rosefilemanager.ui.dialog.LodingDialog

import java.io.File

class StorageCopyManagerFragment : BaseFragment(), View.OnClickListener {
    private var mRvFolderList: FastScrollRecyclerView? = null
    /**
     * Adapter for the root list; initManagerView reattaches it whenever the pane returns to the
     * root.
     */
    var mAdapter: StorageCopyAdapter? = null
    private var mRlHeader: RelativeLayout? = null
    private var mIvAllCheck: ImageView? = null
    private var mIvHistoryBack: ImageView? = null
    private var mIvAdd: ImageView? = null
    private var mIvDelete: ImageView? = null
    private var mTvStorageCapacity: TextView? = null
    private var mPbStorageCapacity: ProgressBar? = null
    private var mPbLoading: ProgressBar? = null
    /**
     * Backs the horizontal history row; its data is always replaced with the depth container's
     * current history list.
     */
    var mHistoryAdapter: StorageHistoryAdapter? = null
    private var mRvHistoryList: RecyclerView? = null
    /**
     * Null while the root list is shown; set on the first folder tap and cleared again by
     * initManagerView.
     */
    var mDepthAdapter: StorageListDepthBaseContainer? = null
    /**
     * Select-all state shared by the header icon and the container; it is reset whenever a listing
     * finishes loading or a single item's check changes.
     */
    private var mIsAllCheck = false
    override fun onChangeFragment() {

    }

    /**
     * Order matters: initList creates mRvFolderList and both adapters, which initManagerList then
     * uses. registerReceiver must run here because onDestroy unregisters both receivers
     * unconditionally, and unregistering a receiver that was never registered throws
     * IllegalArgumentException.
     */
    override fun init() {
        initView()
        initList()
        initManagerList()
        registerReceiver()
    }

    private fun initView() {
        mRlHeader = mView.findViewById<RelativeLayout>(R.id.rl_header)
        mIvAllCheck = mView.findViewById<ImageView>(R.id.iv_all_check)
        mIvHistoryBack = mView.findViewById<ImageView>(R.id.iv_back_history)
        mIvAdd = mView.findViewById<ImageView>(R.id.iv_add)
        mIvDelete = mView.findViewById<ImageView>(R.id.iv_delete)
        mTvStorageCapacity = mView.findViewById<TextView>(R.id.tv_storage_capacity)
        mPbStorageCapacity = mView.findViewById<ProgressBar>(R.id.pb_storage_capacity)
        mPbLoading = mView.findViewById<ProgressBar>(R.id.pb_loading)
        mIvAllCheck?.setOnClickListener(this)
        mIvHistoryBack?.setOnClickListener(this)
        mIvAdd?.setOnClickListener(this)
        mIvDelete?.setOnClickListener(this)
    }

    private fun initList() {
        mRvFolderList = mView.findViewById<FastScrollRecyclerView>(R.id.rv__folder_list)
        mAdapter = StorageCopyAdapter(mContext, clickListener)
        mRvFolderList?.setFlingScrollMove(false)
        mRvFolderList?.setLayoutManager(
            LinearLayoutManager(
                mContext,
                RecyclerView.VERTICAL,
                false
            )
        )
        mRvHistoryList = mView.findViewById<RecyclerView>(R.id.rv_history_list)
        mHistoryAdapter = StorageHistoryAdapter(mContext, historyListener)
        mRvHistoryList?.setAdapter(mHistoryAdapter)
        mRvHistoryList?.setLayoutManager(
            LinearLayoutManager(
                mContext,
                RecyclerView.HORIZONTAL,
                false
            )
        )
        // On every layout change the history row scrolls to its last item, so the deepest folder
        // stays in view as entries are added.
        mRvHistoryList?.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
            override fun onLayoutChange(
                v: View,
                left: Int,
                top: Int,
                right: Int,
                bottom: Int,
                oldLeft: Int,
                oldTop: Int,
                oldRight: Int,
                oldBottom: Int
            ) {
                if (mHistoryAdapter != null) {
                    // With an empty history this is -1.
                    val lastPosition = mHistoryAdapter!!.itemCount - 1
                    if (mRvHistoryList != null) {
                        mRvHistoryList!!.scrollToPosition(lastPosition)
                    }
                }
            }
        })
    }

    private fun initManagerList() {
        initManagerView()
        updateList()
    }

    /**
     * Puts the pane back into root mode: the root adapter goes back onto the list view that depth
     * containers are also given, the history is emptied, and the container is dropped so that the
     * next tap builds a new one.
     */
    private fun initManagerView() {
        if (mRvFolderList != null) {
            mRvFolderList!!.setAdapter(mAdapter)
        }
        if (mHistoryAdapter != null) {
            mHistoryAdapter!!.setData(null)
        }
        mDepthAdapter = null
        if (mIvHistoryBack != null) {
            mIvHistoryBack!!.setVisibility(View.GONE)
        }
        if (mRlHeader != null) {
            mRlHeader!!.setVisibility(View.GONE)
        }
    }

    /**
     * One receiver handles the app's copy, cancel and delete actions, and the other handles
     * storage mount changes.
     */
    private fun registerReceiver() {
        val copyIntentFilter = IntentFilter()
        copyIntentFilter.addAction(Define.ACTION_ROSE_FILE_COPY_CANCEL)
        copyIntentFilter.addAction(Define.ACTION_ROSE_FILE_COPY_COMPLETE)
        copyIntentFilter.addAction(Define.ACTION_ROSE_FILE_DELETE_COMPLETE)

        mContext.registerReceiver(mIntentReceiver, copyIntentFilter)

        val storageIntentFilter = IntentFilter()
        storageIntentFilter.addAction(Intent.ACTION_MEDIA_EJECT)
        storageIntentFilter.addAction(Intent.ACTION_MEDIA_MOUNTED)
        storageIntentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED)
        // Media mount broadcasts carry a file: URI as their data, and an IntentFilter with no data
        // scheme does not match intents that have data, so without this line the mount receiver
        // would never fire.
        storageIntentFilter.addDataScheme("file")
        mContext.registerReceiver(mUnmountReceiver, storageIntentFilter)
    }

    override fun onDestroy() {
        super.onDestroy()
        mContext.unregisterReceiver(mIntentReceiver)
        mContext.unregisterReceiver(mUnmountReceiver)
    }

    /**
     * Loads the root entries off the main thread; the finish callback passes the resulting list,
     * possibly null, straight to mAdapter.
     */
    fun updateList() {
        val asyncTask = ManagerAsyncTask(mContext, false, object : ManagerAsyncTask.onFinishListener {
            override fun onFinish(list: ArrayList<FileInfo>?) {
                if (mAdapter != null) {
                    mAdapter!!.setData(list)
                }
            }
        })
        asyncTask.executeInParallel()
    }

    /**
     * mAdapter is built with the value this field holds when initList runs, so a later
     * setClickListener changes only what getClickListener returns, not what the root list calls.
     */
    private var clickListener: StorageCopyAdapter.onClickListener = object : StorageCopyAdapter.onClickListener {
        override fun onItemClick(position: Int, fi: FileInfo, queueIdx: Int) {
            if (mRlHeader == null || mRlHeader!!.getVisibility() != View.VISIBLE) {
                if (mRlHeader != null) {
                    mRlHeader!!.setVisibility(View.VISIBLE)
                }
            }
            if (mTvStorageCapacity != null) {
                // The header shows the usage figures for the tapped entry's path: the text from
                // getCopyFileSize, the bar maximum from the total size, and the bar progress from
                // the used size.
                mTvStorageCapacity!!.setText(Utils.getCopyFileSize(mContext, fi.path))
            }
            if (mPbStorageCapacity != null) {
                mPbStorageCapacity!!.setMax(Utils.getStorageTotalSize(mContext, fi.path))
            }
            if (mPbStorageCapacity != null) {
                mPbStorageCapacity!!.setProgress(Utils.getStorageUseSize(mContext, fi.path))
            }
            if (fi != null) {
                if (fi.isDir && !fi.isServer) {
                    // The declared type is already StorageListDepthBaseContainer?, so this !is
                    // check is true only while mDepthAdapter is null. A container is created on
                    // the first folder tap after a reset and then reused for later taps.
                    if (mDepthAdapter !is StorageListDepthBaseContainer) {
                        mDepthAdapter = StorageInternalDepthListContainer(mContext, mRvFolderList, mPbLoading)
                    }
                } else if (fi.isDir && fi.isServer) {
                    if (mDepthAdapter !is StorageListDepthBaseContainer) {
                        mDepthAdapter = StorageNetworkDepthListContainer(mContext, mRvFolderList, mPbLoading)
                    }
                }
            }
            // The local copy lets the null check smart-cast the mutable property.
            val depthAdapter = mDepthAdapter
            if (depthAdapter != null) {
                // Any check change inside the container clears select-all, so the header icon
                // never shows all-selected after one item is toggled off.
                depthAdapter.setListener(object : StorageListDepthBaseContainer.OnAdapterCheckListener {
                    override fun onCheck() {
                        if (mIsAllCheck) {
                            mIsAllCheck = false
                            if (mIvAllCheck != null) {
                                mIvAllCheck!!.setSelected(false)
                            }
                        }
                    }
                })
            }
            // The container loads the next depth for the tapped entry, using the position and
            // FileInfo.
            depthAdapter?.getFileDepth(position, fi)
            // The listener is fetched through getSearchListener on every tap, so one replaced with
            // setSearchListener takes effect from the next tap.
            mDepthAdapter?.setOnSearchFinishListener(getSearchListener())
            if (mIvHistoryBack == null || mIvHistoryBack!!.getVisibility() != View.VISIBLE) {
                if (mIvHistoryBack != null) {
                    mIvHistoryBack!!.setVisibility(View.VISIBLE)
                }
            }
            if (mIvAdd == null || mIvAdd!!.getVisibility() != View.VISIBLE) {
                if (mIvAdd != null) {
                    mIvAdd!!.setVisibility(View.VISIBLE)
                }
            }
            if (mIvDelete == null || mIvDelete!!.getVisibility() != View.VISIBLE) {
                if (mIvDelete != null) {
                    mIvDelete!!.setVisibility(View.VISIBLE)
                }
            }
        }

        override fun onMenuItemClick(fi: ArrayList<FileInfo>, position: Int, queueIdx: Int, menuIndex: Int) {}
    }

    /**
     * Success and error both end in onFinish, and includeFile is ignored. After each load the
     * history row is rebuilt from the container, and select-all is cleared because the new listing
     * starts with its own selection.
     */
    private var searchListener: StorageListDepthBaseContainer.onSearchFinishListener =
        object : StorageListDepthBaseContainer.onSearchFinishListener {
        override fun onSearchFinish(includeFile: Boolean) {
            onFinish(includeFile)
        }

        override fun onSearchError() {
            onFinish(false)
        }

        private fun onFinish(includeFile: Boolean) {
            if (mHistoryAdapter != null) {
                mHistoryAdapter!!.setData(mDepthAdapter?.getHistoryFileInfo())
            }
            if (mIsAllCheck) {
                mIsAllCheck = false
                if (mIvAllCheck != null) {
                    mIvAllCheck!!.setSelected(false)
                }
            }
        }
    }

    private var historyListener: StorageHistoryAdapter.onClickListener = object : StorageHistoryAdapter.onClickListener {
        override fun onClick(i: Int) {
            // History item i maps to depth i + 1. For example, with a size of 3, tapping item 1
            // calls setDepthMove(2), while tapping item 2 gives 3, which fails the check and does
            // nothing.
            if (i + 1 < mDepthAdapter!!.getFileInfo().size) {
                setDepthMove(i + 1)
            }
        }
    }
    /**
     * Copy complete and delete complete both refresh the current depth and recompute the header
     * usage from the last history entry's folder; cancel only refreshes.
     */
    private val mIntentReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action ?: return
            when (action) {
                Define.ACTION_ROSE_FILE_COPY_COMPLETE -> {
                    if (mDepthAdapter != null) {
                        mDepthAdapter!!.onRefresh()
                    }
                    if (mHistoryAdapter != null) {
                        val arrList: ArrayList<HistoryInfo>? = mHistoryAdapter!!.getArr()
                        if (arrList != null && arrList.size != 0) {
                            // The last history entry is the folder currently shown, so the usage
                            // figures follow that folder and not the entry first tapped.
                            val fileInfo = arrList[arrList.size - 1].selectFileInfo
                            if (fileInfo != null) {
                                if (mTvStorageCapacity != null) {
                                    mTvStorageCapacity!!.setText(Utils.getCopyFileSize(mContext, fileInfo.path))
                                }
                                if (mPbStorageCapacity != null) {
                                    mPbStorageCapacity!!.max = Utils.getStorageTotalSize(mContext, fileInfo.path)
                                }
                                if (mPbStorageCapacity != null) {
                                    mPbStorageCapacity!!.progress = Utils.getStorageUseSize(mContext, fileInfo.path)
                                }
                            }
                        }
                    }
                }
                // Before refreshing, this checks whether the folder currently shown still exists.
                // If it does not, for example because it was among the deleted items, the pane
                // falls back to depth 1 first.
                Define.ACTION_ROSE_FILE_DELETE_COMPLETE -> {
                    // 삭제 후 현재 경로 목록 변경
                    var historyList: ArrayList<HistoryInfo>? = ArrayList()
                    if(mDepthAdapter != null) {
                        historyList = mDepthAdapter!!.getHistoryFileInfo()
                    }
                    // getHistoryFileInfo may return null; an empty list skips the existence check.
                    if(historyList == null) {
                        historyList = ArrayList()
                    }
                    if(historyList.size > 0) {
                        val currentHistory = historyList[historyList.size - 1]
                        var nCurrentPath : String? = ""
                        if(currentHistory != null) {
                            nCurrentPath = currentHistory.selectFileInfo?.path
                            if(nCurrentPath == null )
                                nCurrentPath = ""
                        }
                        val nCurrentPathFile = File(nCurrentPath)
                        if (!nCurrentPathFile.exists()) {
                            // The move happens only when getFileInfoSize() is greater than 1;
                            // otherwise setDepthMove does nothing.
                            setDepthMove(1)
                        }
                    }
                    if (mDepthAdapter != null) {
                        mDepthAdapter!!.onRefresh()
                    }
                    if (mHistoryAdapter != null) {
                        val arrList: ArrayList<HistoryInfo>? = mHistoryAdapter!!.getArr()
                        if (arrList != null && arrList.size != 0) {
                            val fileInfo = arrList[arrList.size - 1].selectFileInfo
                            if (fileInfo != null) {
                                if (mTvStorageCapacity != null) {
                                    mTvStorageCapacity!!.setText(Utils.getCopyFileSize(mContext, fileInfo.path))
                                }
                                if (mPbStorageCapacity != null) {
                                    mPbStorageCapacity!!.max = Utils.getStorageTotalSize(mContext, fileInfo.path)
                                }
                                if (mPbStorageCapacity != null) {
                                    mPbStorageCapacity!!.progress = Utils.getStorageUseSize(mContext, fileInfo.path)
                                }
                            }
                        }
                    }
                }
                // A cancelled copy may have left partial files, so the listing is reloaded; the
                // usage figures are not recomputed.
                Define.ACTION_ROSE_FILE_COPY_CANCEL -> if (mDepthAdapter != null) {
                    mDepthAdapter!!.onRefresh()
                }
            }
        }
    }
    private val mUnmountReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            if (action == Intent.ACTION_MEDIA_EJECT
                || action == Intent.ACTION_MEDIA_MOUNTED
                || action == Intent.ACTION_MEDIA_UNMOUNTED
            ) {
                // Any mount change returns the pane to the root list and reloads it, so no open
                // depth keeps pointing at a volume that appeared or vanished.
                initManagerList()
            }
        }
    }

    fun getClickListener(): StorageCopyAdapter.onClickListener {
        return clickListener
    }

    fun setClickListener(clickListener: StorageCopyAdapter.onClickListener) {
        this.clickListener = clickListener
    }

    fun getSearchListener(): StorageListDepthBaseContainer.onSearchFinishListener {
        return searchListener
    }

    fun setSearchListener(searchListener: StorageListDepthBaseContainer.onSearchFinishListener) {
        this.searchListener = searchListener
    }

    fun getHistoryListener(): StorageHistoryAdapter.onClickListener {
        return historyListener
    }

    fun setHistoryListener(historyListener: StorageHistoryAdapter.onClickListener) {
        this.historyListener = historyListener
    }

    /**
     * The new folder is created inside the folder of the last history entry, which is the current
     * depth. The container is refreshed only on success, so the new folder appears without a
     * manual reload.
     */
    private fun addFolder() {
        val dialog = CustomBaseDialog(mContext, CustomBaseDialog.DialogType.TYPE_FILE_MANAGER_ADD_FOLDER)
        dialog.setOnResultListener(object : CustomBaseDialog.OnResultListener {
            override fun onResult(addName: String) {
                var folderPath: String? = null
                if (mDepthAdapter != null) {
                    val historyList = mDepthAdapter!!.getHistoryFileInfo()
                    if (historyList != null) {
                        val folder = historyList[historyList.size - 1]
                        folderPath = folder?.selectFileInfo?.path
                    }
                }
                val folderAddPath = StringBuilder()
                    .append(folderPath)
                    .append("/")
                    .append(addName).toString()
                val selectedFile = File(folderAddPath)
                // An existing name is never overwritten. It, like a folder that could not be made,
                // only produces the error toast.
                if (!selectedFile.exists() && selectedFile.mkdir()) {
                    mDepthAdapter?.onRefresh()
                    Utils.showToast(mContext, getString(R.string.file_manager_folder_add_noti))
                } else {
                    Utils.showToast(mContext, getString(R.string.file_manager_folder_add_error))
                }
            }
        })
        dialog.show()
    }

    /**
     * Returns to depth i only when the container holds more than i entries. The saved entry is
     * read before onBackDepth runs, and afterward the list is scrolled back to that entry's stored
     * offset and the history row is republished.
     */
    private fun setDepthMove(i: Int) {
        if (mDepthAdapter != null) {
            if (mDepthAdapter!!.getFileInfoSize() > i) {
                val indexData = mDepthAdapter!!.getHistoryFileInfo(i)
                // The result of this call is not used; only indexData's offset matters.
                mDepthAdapter!!.getHistoryFileInfo(i - 1)
                mDepthAdapter!!.onBackDepth(i)
                if (indexData != null) {
                    mDepthAdapter!!.setListPositionMove(indexData.offset)
                }
                if (mHistoryAdapter != null) {
                    mHistoryAdapter!!.setData(mDepthAdapter!!.getHistoryFileInfo())
                }
            }
        }
    }

    /**
     * Builds a new list on every access with the items marked isSelect in the current depth; the
     * list is empty when no container exists or the depth has no data.
     */
    val selectAllFile: ArrayList<FileInfo>
        get() {
            var info: FileInfo?
            val select = ArrayList<FileInfo>()
            if (mDepthAdapter != null) {
                val depthData: List<FileInfo>? =
                    mDepthAdapter!!.getCurrentDepthFileInfo()
                if (depthData != null) {
                    val iterator: Iterator<FileInfo> = depthData.iterator()
                    while (iterator.hasNext()) {
                        info = iterator.next()
                        if (info.isSelect) {
                            select.add(info)
                        }
                    }
                }
            }
            return select
        }

    /**
     * Callers set mIsAllCheck first; this then pushes that value to both the icon and every item
     * of the current depth.
     */
    private fun setAllCheck() {
        if (mIvAllCheck != null) {
            mIvAllCheck!!.setSelected(mIsAllCheck)
        }
        if (mDepthAdapter != null) {
            mDepthAdapter!!.setDepthListAllSelect(mIsAllCheck)
        }
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.iv_all_check -> {
                mIsAllCheck = !mIsAllCheck
                setAllCheck()
            }
            // Clearing select-all first keeps selections from carrying into the level being
            // returned to.
            R.id.iv_back_history -> {
                if (mIsAllCheck) {
                    mIsAllCheck = false
                    setAllCheck()
                }
                if (mDepthAdapter != null) {
                    // The target is one depth up. For example, with a size of 3 this moves to
                    // depth 2, and with a size of 1 the index is 0, which reloads the root list.
                    // Nothing happens if no container exists.
                    val index: Int = mDepthAdapter!!.getFileInfoSize() - 1
                    if (index < 0 || index == 0) {
                        // This path also calls updateList, so the root entries are fetched again.
                        initManagerList()
                    } else {
                        setDepthMove(index)
                    }
                }
            }

            R.id.iv_add -> {
                addFolder()
            }

            R.id.iv_delete -> {
                // The selection is captured now, so confirming deletes exactly these files even if
                // checks change while the dialog is open.
                val selectFiles = selectAllFile
                if (selectFiles.size > 0) {
                    val dialog = CustomBaseDialog(mContext, CustomBaseDialog.DialogType.TYPE_DELETE_FILE)
                    dialog.setOnClickListener(object : CustomBaseDialog.onClickListener {
                        override fun onClick() {
                            val loadingDialog = LodingDialog(mContext, LodingDialog.Type.FILE_DELETE)
                            loadingDialog.show()
                            // The list is refreshed later, when the receiver gets
                            // ACTION_ROSE_FILE_DELETE_COMPLETE.
                            FileDeleteManager.getInstance().deleteStart(selectFiles)
                        }
                    })
                    dialog.show()
                } else {
                    // With nothing selected, no dialog opens and only this toast is shown.
                    Utils.showToast(mContext, R.string.delete_select_file)
                }
            }
        }
    }

    /**
     * The layout must contain every view id looked up in initView and initList.
     */
    override fun getInflateResourceId(): Int {
        return R.layout.fragment_copy_storage
    }
}
