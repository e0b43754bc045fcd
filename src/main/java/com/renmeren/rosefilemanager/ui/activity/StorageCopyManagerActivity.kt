/*
 * Shows two StorageCopyManagerFragment panes side by side, and copies the files selected in one
 * pane into the folder shown in the other. A copy goes through FileCopyDialog and then
 * StorageFileCapacityCheckDialog. While FileCopyManager.mIsCopy or FileCheckManager.mIsCheck is
 * set, any copy button reopens the running operation's dialog instead of starting a new copy.
 * Broadcast receivers show or hide the current-copy icon as copies and checks start, cancel or
 * complete, and rerun the storage scan when media is mounted or removed. onCreate registers both
 * receivers and binds an external SMB service whose interface is published through a companion
 * field; onDestroy undoes both.
 */
package com.renmeren.rosefilemanager.ui.activity

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.renmeren.rosefilemanager.R
import com.renmeren.rosefilemanager.async.ManagerAsyncTask
import com.renmeren.rosefilemanager.common.BaseAppCompatActivity
import com.renmeren.rosefilemanager.common.Define
import com.renmeren.rosefilemanager.common.FileInfo
import com.renmeren.rosefilemanager.common.Utils
import com.renmeren.rosefilemanager.manager.FileCheckManager
import com.renmeren.rosefilemanager.manager.FileCopyManager
import com.renmeren.rosefilemanager.ui.dialog.FileCopyDialog
import com.renmeren.rosefilemanager.ui.dialog.StorageCopyDialog
import com.renmeren.rosefilemanager.ui.dialog.StorageFileCapacityCheckDialog
import com.renmeren.rosefilemanager.ui.fragment.StorageCopyManagerFragment
import com.renmeren.smbservice.IRoseSmbService
import java.io.File

class StorageCopyManagerActivity : BaseAppCompatActivity(), View.OnClickListener {

    /**
     * Read from the "isBack" extra; it shows the back button and decides whether onKeyUp falls
     * through to the default key handling.
     */
    private var mIsBack = false
    private var mTvEmpty: TextView? = null
    private var mIvCurrentCopy: ImageView? = null
    /**
     * stR and stL are the right and left panes; each copy button reads one pane's selectAllFile
     * and the other pane's mDepthAdapter.
     */
    private val stR = StorageCopyManagerFragment()
    private val stL = StorageCopyManagerFragment()
    private val argsL = Bundle()
    private val argsR = Bundle()
    /**
     * Destination folder, set when a copy button resolves the target pane's current path and read
     * later in the copy-type callback.
     */
    private var mToFile: File? = null
    /**
     * Holds the source pane's selection as it stands when the copy type is chosen, not when the
     * button was pressed.
     */
    private var mFromArr = arrayListOf<FileInfo>()
    private val mIntentReceiver = object : BroadcastReceiver() {

        override fun onReceive(context: Context, intent: Intent) {

            if (intent.action == null)
                return

            when (intent.action) {
                Define.ACTION_ROSE_FILE_COPY_CANCEL -> {
                    mIvCurrentCopy?.visibility = View.GONE
                }

                Define.ACTION_ROSE_FILE_COPY_COMPLETE -> {
                    mIvCurrentCopy?.visibility = View.GONE
                }

                Define.ACTION_ROSE_FILE_COPY_START -> {

                    // The copy dialog opens only if FileCopyManager already reports a copy in
                    // progress; the icon is shown either way.
                    if (FileCopyManager.mIsCopy)
                        StorageCopyDialog(mContext).show()

                    mIvCurrentCopy?.visibility = View.VISIBLE
                }

                Define.ACTION_ROSE_FILE_CHECK_START -> {

                    mIvCurrentCopy?.visibility = View.VISIBLE
                }

                Define.ACTION_ROSE_FILE_CHECK_CANCEL -> {

                    mIvCurrentCopy?.visibility = View.GONE
                }

                Define.ACTION_ROSE_FILE_CHECK_COMPLETE -> {

                    mIvCurrentCopy?.visibility = View.GONE
                }
            }
        }
    }

    private val mUnmountReceiver = object : BroadcastReceiver() {

        override fun onReceive(context: Context, intent: Intent) {

            when (intent.action) {
                // A newly mounted volume reruns the scan so the empty label reflects it.
                Intent.ACTION_MEDIA_MOUNTED -> storageCheck()
                Intent.ACTION_MEDIA_UNMOUNTED, Intent.ACTION_MEDIA_EJECT -> {
                    storageCheck()
                    // A removed volume that a check or copy is using cancels it.
                    intent.data?.path?.let { FileCopyManager.getInstance().checkStorage(mContext, it); FileCheckManager.getInstance().checkStorage(mContext, it) }
                }
            }
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_copy_storage)

        mIsBack = intent.getBooleanExtra("isBack", false)

        findViewById<ImageView>(R.id.iv_back).visibility = if (!mIsBack) View.GONE else View.VISIBLE
        mTvEmpty = findViewById(R.id.tv_empty)
        mIvCurrentCopy = findViewById(R.id.iv_current_copy)

        // Each pane gets its own arguments bundle and container; replace swaps out any fragment
        // already in that container.
        stL.arguments = argsL
        supportFragmentManager.beginTransaction().replace(R.id.fl_left, stL).commit()

        stR.arguments = argsR
        supportFragmentManager.beginTransaction().replace(R.id.fl_right, stR).commit()

        findViewById<ImageView>(R.id.iv_home).setOnClickListener(this)
        findViewById<ImageView>(R.id.iv_back).setOnClickListener(this)
        findViewById<ImageView>(R.id.iv_right_copy).setOnClickListener(this)
        findViewById<ImageView>(R.id.iv_left_copy).setOnClickListener(this)
        mIvCurrentCopy?.setOnClickListener(this)

        // The empty label and the icon are set from the current state before the receivers start
        // updating them.
        storageCheck()
        copyCheck()
        registerReceiver()
        initSmbServiceBinder()
    }

    companion object {
        /**
         * Static, so other classes can reach the bound service through getRoseSmbService; it is
         * null until onServiceConnected runs and again after a disconnect.
         */
        var mRoseSmbService: IRoseSmbService? = null

        fun getRoseSmbService(): IRoseSmbService? {
            return mRoseSmbService
        }
    }

    private fun registerReceiver() {

        val filterRose = IntentFilter()
        filterRose.addAction(Define.ACTION_ROSE_FILE_COPY_CANCEL)
        filterRose.addAction(Define.ACTION_ROSE_FILE_COPY_COMPLETE)
        filterRose.addAction(Define.ACTION_ROSE_FILE_COPY_START)
        filterRose.addAction(Define.ACTION_ROSE_FILE_CHECK_START)
        filterRose.addAction(Define.ACTION_ROSE_FILE_CHECK_CANCEL)
        filterRose.addAction(Define.ACTION_ROSE_FILE_CHECK_COMPLETE)
        mContext.registerReceiver(mIntentReceiver, filterRose)

        val filterUSB = IntentFilter()
        filterUSB.addAction(Intent.ACTION_MEDIA_EJECT)
        filterUSB.addAction(Intent.ACTION_MEDIA_MOUNTED)
        filterUSB.addAction(Intent.ACTION_MEDIA_UNMOUNTED)
        // Media broadcasts carry the volume as a file URI, and a filter without a data scheme
        // would not match intents that carry data.
        filterUSB.addDataScheme("file")
        mContext.registerReceiver(mUnmountReceiver, filterUSB)
    }

    private var mRoseSmbBound = false
    private var connRoseSmb: ServiceConnection? = null

    private fun initSmbServiceBinder() {

        // A previous binding is released first, so repeated calls do not stack connections.
        if (mRoseSmbBound) {
            connRoseSmb?.let { mContext.unbindService(it) }
            mRoseSmbBound = false
        }

        val smbServiceIntent = Intent()
        val cName = ComponentName("com.renmeren.smbservice", "com.renmeren.smbservice.SmbSearchService")
        smbServiceIntent.component = cName

        connRoseSmb = object : ServiceConnection {
            override fun onServiceDisconnected(name: ComponentName) {
                mRoseSmbService = null
                mRoseSmbBound = false
            }

            override fun onServiceConnected(name: ComponentName, service: IBinder) {
                // asInterface turns the raw binder into an IRoseSmbService proxy for calls across
                // processes.
                mRoseSmbService = IRoseSmbService.Stub.asInterface(service)
                mRoseSmbBound = true
            }
        }
        // BIND_AUTO_CREATE starts the service if needed. mRoseSmbBound becomes true only in
        // onServiceConnected; onDestroy unbinds whatever connection was requested.
        mContext.bindService(smbServiceIntent, connRoseSmb!!, Context.BIND_AUTO_CREATE)
    }

    override fun onDestroy() {
        super.onDestroy()

        if (connRoseSmb != null) {
            connRoseSmb?.let { mContext.unbindService(it) }
            mRoseSmbBound = false
        }

        // Both receivers were registered on mContext in onCreate; unregistering a receiver that is
        // not registered throws.
        mContext.unregisterReceiver(mIntentReceiver)
        mContext.unregisterReceiver(mUnmountReceiver)
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {

        if (keyCode != KeyEvent.KEYCODE_F10 && keyCode != KeyEvent.KEYCODE_F11) { // F10 and F11 are not forwarded
            val broadcast = Intent(Define.ACTION_ROSE_KEY_CODE)
            broadcast.putExtra(Define.VALUE, keyCode)
            mContext.sendBroadcast(broadcast)
        }

        // Without isBack, returning false skips Activity.onKeyUp, which is where Back normally
        // finishes the activity, so this screen stays open.
        return if (mIsBack)
            super.onKeyUp(keyCode, event)
        else
            false
    }

    /**
     * Runs ManagerAsyncTask in parallel and shows tv_empty when the result is null or empty,
     * hiding it otherwise.
     */
    private fun storageCheck() {

        ManagerAsyncTask(mContext, true,
            object : ManagerAsyncTask.onFinishListener {

                override fun onFinish(fileInfoArr: ArrayList<FileInfo>?) {

                    mTvEmpty?.visibility = if (fileInfoArr != null && fileInfoArr.size != 0) View.GONE else View.VISIBLE
                }
            }).executeInParallel()
    }

    /**
     * A copy or check may already be running before this activity registers its receivers, so the
     * icon is set from the managers' flags.
     */
    private fun copyCheck() {

        if (FileCopyManager.mIsCopy || FileCheckManager.mIsCheck) {
            mIvCurrentCopy?.visibility = View.VISIBLE
        } else {
            mIvCurrentCopy?.visibility = View.GONE
        }
    }

    override fun onClick(v: View?) {

        if (v == null)
            return

        when (v.id) {

            R.id.iv_home -> {
                // Home is not handled here; a command is broadcast to ACTION_ROSE_SERVICE under
                // BR_KEY.
                sendBroadcast(Intent(Define.ACTION_ROSE_SERVICE).putExtra(Define.BR_KEY, Define.ACTION_HOME_COMMAND_EVENT))
            }

            R.id.iv_back -> {
                finish()
            }

            R.id.iv_current_copy -> {

                // A copy takes precedence over a check when both flags are set; with neither set,
                // the tap does nothing.
                if(FileCopyManager.mIsCopy) {
                    StorageCopyDialog(mContext).show()
                } else if(FileCheckManager.mIsCheck){
                    StorageFileCapacityCheckDialog(mContext).show()
                }
            }

            R.id.iv_right_copy -> {

                if(FileCopyManager.mIsCopy) {
                    StorageCopyDialog(mContext).show()
                } else if(FileCheckManager.mIsCheck){
                    StorageFileCapacityCheckDialog(mContext).show()
                } else {
                    //copy the files selected on the left into the folder shown on the right, kept in [mToFile]
                    if (stL.selectAllFile.size > 0) {

                        // The right pane's adapter supplies the destination; when it is null, a
                        // toast says no save location is selected.
                        val container = stR.mDepthAdapter

                        if (container != null) {

                            // The history entry at getFileInfoSize() - 1 is the destination; with
                            // a size of 3, index 2 is read. Its selectFileInfo goes through
                            // Utils.changeSmbMountPath to give the path for File.
                            val absPath = Utils.changeSmbMountPath(container.getHistoryFileInfo()[container.getFileInfoSize() - 1].selectFileInfo)
                            mToFile = File(absPath)

                            FileCopyDialog(mContext, object : FileCopyDialog.OnFinishListener {

                                // The chosen copy type, the left selection and the destination are
                                // passed to StorageFileCapacityCheckDialog.
                                override fun copyType(copyType: FileCopyDialog.COPY_TYPE) {
                                    mFromArr = stL.selectAllFile
                                    mToFile?.let { StorageFileCapacityCheckDialog(mContext, mFromArr, it, copyType).show() }
                                }
                            }).show()

                        } else {
                            Utils.showToast(mContext, R.string.copy_save_location_not_selected_error)
                        }

                    } else {
                        Utils.showToast(mContext, R.string.copy_file_to_move_not_selected_error)
                    }
                }
            }

            R.id.iv_left_copy -> {

                if(FileCopyManager.mIsCopy) {
                    StorageCopyDialog(mContext).show()
                } else if(FileCheckManager.mIsCheck){
                    StorageFileCapacityCheckDialog(mContext).show()
                } else {
                    //copy the files selected on the right into the folder shown on the left, kept in [mToFile]
                    if (stR.selectAllFile.size > 0) {

                        // Mirrors the right-copy branch with the panes swapped; here a null
                        // mToFile in the callback shows the save-location toast instead of being
                        // skipped.
                        val container = stL.mDepthAdapter

                        if (container != null) {

                            val absPath = Utils.changeSmbMountPath(container.getHistoryFileInfo()[container.getFileInfoSize() - 1].selectFileInfo)
                            mToFile = File(absPath)

                            FileCopyDialog(mContext, object : FileCopyDialog.OnFinishListener {

                                override fun copyType(copyType: FileCopyDialog.COPY_TYPE) {
                                    mFromArr = stR.selectAllFile
                                    val toFile = mToFile
                                    if (toFile != null) {
                                        StorageFileCapacityCheckDialog(mContext, mFromArr, toFile, copyType).show()
                                    } else {
                                        Utils.showToast(mContext, R.string.copy_save_location_not_selected_error)
                                    }
                                }
                            }).show()

                        } else {
                            Utils.showToast(mContext, R.string.copy_save_location_not_selected_error)
                        }

                    } else {
                        Utils.showToast(mContext, R.string.copy_file_to_move_not_selected_error)
                    }
                }
            }


        }
    }
}
