/*
 * Shared static helpers for the app: toast display that also broadcasts the shown text, dp/sp to
 * pixel conversion, shell property reads, parsing the ARP table, rewriting SMB URLs into local
 * mount paths, storage sizes in GiB and reading one-shot JSON data files. The only shared state is
 * the two cached Toast instances, which each show call reuses. changeSmbMountPath may call
 * changeSmbPath, which opens a server connection and writes the result back into the caller's
 * FileInfo before the mount path is built.
 */
package com.renmeren.rosefilemanager.common

import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.os.Build
import android.os.Environment
import android.util.TypedValue
import android.view.View
import android.widget.Toast
import com.renmeren.rosefilemanager.R
import com.renmeren.rosefilemanager.data.CopyDataCheck
import com.renmeren.rosefilemanager.ui.fragment.StorageNetworkDepthListContainer
import com.google.gson.Gson
import com.google.gson.JsonIOException
import com.google.gson.JsonSyntaxException
import timber.log.Timber
import java.io.BufferedReader
import java.io.File
import java.io.FileNotFoundException
import java.io.FileReader
import java.io.IOException
import java.io.InputStreamReader
import java.text.DecimalFormat
import java.util.Locale
import kotlin.math.pow

/**
 * Holds no instance state; every helper lives in the companion object, and the show methods are
 * exposed to Java callers as static through JvmStatic.
 */
class Utils {
    companion object {

        /**
         * The first call creates each toast and keeps it; later calls only change its text, so a
         * new message replaces the one on screen instead of queueing behind it.
         */
        private var sToast : Toast? = null
        private var sLongToast : Toast? = null
        /**
         * Shows a short toast and broadcasts the same text with pop_type 0 so a receiver of
         * ACTION_SHOW_TOAST_NOTI can show it as well; a null context does nothing.
         */
        @JvmStatic
        fun showToast(context: Context?, strId : Int){
            context?.let {context ->
                if (sToast==null) {
                    sToast = Toast.makeText(context, strId, Toast.LENGTH_SHORT)
                } else {
                    sToast?.setText(strId)
                }
                sToast?.show()
                // The resource id is resolved to text here because the broadcast carries the
                // message string, not the id.
                context.sendBroadcast(Intent().setAction(Define.ACTION_SHOW_TOAST_NOTI)
                    .putExtra("type", "NONE").putExtra("message", context.getString(strId)).putExtra("pop_type", 0))
            }
        }

        @JvmStatic
        fun showToast(context: Context?, str: String?){
            context?.let {context ->
                if (sToast==null) {
                    sToast = Toast.makeText(context, str, Toast.LENGTH_SHORT)
                } else {
                    sToast?.setText(str)
                }
                sToast?.show()
                context.sendBroadcast(Intent().setAction(Define.ACTION_SHOW_TOAST_NOTI)
                    .putExtra("type", "NONE").putExtra("message", str).putExtra("pop_type", 0))
            }
        }

        /**
         * Same as showToast but with the long toast and pop_type 1, so receivers can tell the two
         * durations apart.
         */
        @JvmStatic
        fun showLongToast(context: Context?, strId: Int) {
            context?.let {context ->
                if (sLongToast==null) {
                    sLongToast = Toast.makeText(context, strId, Toast.LENGTH_LONG)
                } else {
                    sLongToast?.setText(strId)
                }
                sLongToast?.show()
                context.sendBroadcast(Intent().setAction(Define.ACTION_SHOW_TOAST_NOTI)
                    .putExtra("type", "NONE").putExtra("message", context.getString(strId)).putExtra("pop_type", 1))
            }
        }

        @JvmStatic
        fun showLongToast(context: Context?, str: String?) {
            context?.let {context ->
                if (sLongToast==null) {
                    sLongToast = Toast.makeText(context, str, Toast.LENGTH_LONG)
                } else {
                    sLongToast?.setText(str)
                }
                sLongToast?.show()
                context.sendBroadcast(Intent().setAction(Define.ACTION_SHOW_TOAST_NOTI)
                    .putExtra("type", "NONE").putExtra("message", str).putExtra("pop_type", 1))
            }
        }

        /**
         * Case-insensitive substring test, so ".mqa" anywhere in the name counts: "Track.MQA.flac"
         * gives true, and null gives false.
         */
        fun isMqaFileName(pName: String?) : Boolean {
            var isMqa = false
            pName?.let {
                isMqa = it.toLowerCase(Locale.getDefault()).contains(".mqa")
            }
            return isMqa
        }

        /**
         * Multiplies by density and truncates: 10 dp at density 2.75 is 27.5, returned as 27.
         */
        fun toPixels(res: Resources, dp: Float): Int {
            val density = res.displayMetrics.density
            return (dp * density).toInt()
        }

        /**
         * COMPLEX_UNIT_SP scales by the user's font size setting as well as density, and the
         * result is truncated toward zero.
         */
        fun toScreenPixels(res: Resources, sp: Float): Int {
            return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, res.displayMetrics).toInt()
        }

        @JvmStatic
        fun isRtl(res: Resources) : Boolean {
            // Layout direction exists only from API 17, so older versions always report
            // left-to-right.
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && (res.getConfiguration().layoutDirection == View.LAYOUT_DIRECTION_RTL)
        }

        fun getProp(cmd: String): String? {
            var line: String? = null
            try {
                // Runtime.exec splits the command on whitespace and runs it without a shell.
                val process = Runtime.getRuntime().exec(cmd)
                val reader =
                    BufferedReader(InputStreamReader(process.inputStream), 2048)
                // Only the first output line is read; the result is null when the command prints
                // nothing or exec throws an IOException. The process and its streams are then released.
                line = reader.use { it.readLine() }
                process.destroy()
            } catch (e: IOException) {
                e.printStackTrace()
            }
            return line
        }

        fun getPlayTypeProperty() : Int {
            // REMOTE_PLAY_TYPE_DIRECT_ADD is returned when the property is missing, empty or not an
            // integer.
            var value = Define.REMOTE_PLAY_TYPE_DIRECT_ADD
            val propVal = getProp("getprop rose.audio.music.playType")
            // An empty or missing output keeps the default, and a non-numeric value is caught
            // below, so this method never throws on bad property text.
            if (propVal != null && propVal.isNotEmpty()) {
                try {
                    value = propVal.toInt()
                } catch (nfe: NumberFormatException) {
                }
            }

            return  value
        }

        /**
         * Returns 0.16 only when the device model equals MODEL_RS150, and 0.1 on every other
         * model.
         */
        fun getDialogLeftMargin() : Float {
            return if(Build.MODEL == Define.MODEL_RS150) 0.16f else 0.1f
        }

        /**
         * Appends the first column of each ARP row that has at least four space-separated fields
         * to list. The list is not cleared and duplicates are not removed. A read error stops the
         * loop but keeps the entries already added.
         */
        @JvmStatic
        fun netArpReadIP(list: ArrayList<String>) {
            var reader: BufferedReader? = null
            try {
                reader = BufferedReader(FileReader("/proc/net/arp"))
                var line: String?
                reader.readLine() // the column header
                while (reader.readLine().also { line = it } != null) {
                    // Splits on runs of spaces because the columns are padded, and drops trailing
                    // empty pieces so that padding at the end of a row does not count as a field.
                    val fields = line!!.split(" +".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                    if (fields.size >= 4) {
                        val address = fields[0]
                        list.add(address)
                        Timber.d("[Utils] address = $address")
                    }
                }
            } catch (e: FileNotFoundException) {
                e.printStackTrace()
            } catch (e: IOException) {
                e.printStackTrace()
            } finally {
                try {
                    reader?.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
        }

        @JvmStatic
        fun changeSmbMountPath(file: FileInfo?): String {
            var path = ""
            file?.let {
                if (!file.name.contains(file.ip)) {
                    path = file.name
                }

                if(it.isServer && it.isDir && !it.path.contains("smb://")) {
                    it.path = changeSmbPath(it).toString()
                }

                if (it.path.contains("smb://") && it.path.contains("@")) {
                    path = Define.MOUNT_HEAD + it.path.substring(it.path.indexOf('@') + 1) + path
                } else if (it.path.contains("smb://")) {
                    path = Define.MOUNT_HEAD + it.path.substring(6) + path
                } else {
                    path = it.path
                }
            }
            Timber.d("[Smb] fileSmbPathCheck()  path = $path")
            return path
        }

        /**
         * Uses applyDimension with COMPLEX_UNIT_DIP, so it gives the same truncated result as
         * toPixels for the same value.
         */
        fun dpToPixel(context: Context, dp: Double): Int {
            val r : Resources = context.resources
            return TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                dp.toFloat(),
                r.displayMetrics
            ).toInt()
        }

        /**
         * For a server directory, asks connectingWithSmbServer for a prefix, passing true when
         * both id and pw are empty. The prefix is stored in smbParamPath and prepended to the
         * path. Other entries return their path unchanged, and null gives null.
         */
        private fun changeSmbPath(fi: FileInfo?) : String? {
            var path = fi?.path
            fi?.let {
                if (fi.isServer && fi.isDir) {
                    if (fi.id == "" && fi.pw == "") {
                        fi.smbParamPath = StorageNetworkDepthListContainer.connectingWithSmbServer(arrayOf(fi.ip, fi.id, fi.pw, ""), true)
                    } else {
                        fi.smbParamPath = StorageNetworkDepthListContainer.connectingWithSmbServer(arrayOf(fi.ip, fi.id, fi.pw, ""), false)
                    }
                    path = fi.smbParamPath + fi.path
                }
            }
            return path
        }

        fun getStorageUseSize(pContext: Context?, path: String?) : Int {
            var useSize = 0
            if (path?.isNotEmpty() == true) {
                val file = File(path)
                if (file.exists() == true) {
                    // Both sizes are converted to GiB before subtracting, then truncated: 64 GiB
                    // total and 20.6 GiB free gives 43.4, returned as 43. An empty or nonexistent
                    // path gives 0.
                    useSize = (file.totalSpace / 1024.0.pow(3.0) - file.freeSpace / 1024.0.pow(3.0)).toInt()
                }
            }
            return useSize
        }

        fun getStorageTotalSize(pContext: Context?, path: String?) : Int {
            var totalSize = 0
            if (path?.isNotEmpty() == true) {
                val file = File(path)
                if (file.exists() == true) {
                    // Truncated to whole GiB, so a 59.6 GiB volume reports 59.
                    totalSize = (file.totalSpace / 1024.0.pow(3.0)).toInt()
                }
            }
            return totalSize
        }

        private fun getExternalStoragePath(): String {
            val directory = Environment.getExternalStorageDirectory()
            val absolutePath = directory.absolutePath
            // Uses a fixed relative path whenever the absolute path text contains "null".
            return if (absolutePath.contains("null")) "storage/emulated/0" else absolutePath
        }

        fun SmbDataPath(): String {
            return getExternalStoragePath() + "/ROSE_WARE_SMB";
        }

        // The data file is removed after reading, also when reading fails.
        fun <T> readSmbDataTextFile(path: String, item: T, obj: Class<*>): T? {
            var mItem: T?
            val gson = Gson()
            // The name is path plus ".json" inside SmbDataPath, so callers pass the bare name.
            val file = File(SmbDataPath(), path + ".json");
            try {
                mItem = item
                if (file.exists()) {
                    // Gson parses into obj and the result is cast to T. An empty file makes
                    // fromJson return null, which becomes the result instead of item.
                    mItem = FileReader(file).use { reader -> gson.fromJson(reader, obj) as T }
                    file.delete()
                }
            } catch (e: FileNotFoundException) {
                e.printStackTrace()
                mItem = item
            } catch (e: IOException) {
                e.printStackTrace()
                mItem = item
            } catch (e: JsonIOException) {
                e.printStackTrace()
                mItem = item
            } catch (e: JsonSyntaxException) {
                e.printStackTrace()
                mItem = item
            } finally {
                if (file.exists()) {
                    file.delete()
                }
            }
            return mItem
        }


        /**
         * Returns the used and free GiB, each with at most one decimal (43.44 becomes "43.4"),
         * inserted into the copy_file_capacity format. An empty or missing path gives "".
         */
        fun getCopyFileSize(pContext: Context, path: String?) : String {
            var sizeString = ""
            if (path?.isNotEmpty() == true) {
                val file = File(path)
                if (file.exists() == true) {
                    val dc = DecimalFormat("#.#")
                    val usedSize = file.totalSpace / 1024.0.pow(3.0) - file.freeSpace / 1024.0.pow(3.0)
                    val usedText = dc.format(usedSize)
                    val freeText = dc.format(file.freeSpace / 1024.0.pow(3.0))
                    sizeString = String.format(pContext.getString(R.string.copy_file_capacity), usedText, freeText)
                }
            }
            return sizeString
        }

        /**
         * Wraps a text command in an ACTION_ROSE_UDP_WARE broadcast, with BR_KEY marking it as a
         * string command and BR_VALUE holding the text.
         */
        fun sendCommand(context: Context, command: String) {
            val intent = Intent(Define.ACTION_ROSE_UDP_WARE)
            intent.putExtra(Define.BR_KEY, Define.ACTION_ROSE_STRING_COMMAND)
            intent.putExtra(Define.BR_VALUE, command)
            context.sendBroadcast(intent)
        }

        /**
         * Leaves the CopyDataCheck as constructed when the file is missing, is not a directory, or
         * is an empty directory, because list() is then null or empty. Otherwise arr gets every
         * walked entry, the root included, and size sums length() over the same entries. A failed
         * cast is swallowed and skips both assignments.
         */
        fun currentFolderSizeCheck(file : File) : CopyDataCheck {
            val cdc = CopyDataCheck()
            if (file.exists()) {
                val array = file.list()
                if (array?.isNotEmpty() == true) {
                    try {
                        cdc.arr = file.walkTopDown().filter { it.isFile or it.isDirectory }.toList() as ArrayList<File>
                        cdc.size  = file.walkTopDown().filter { it.isFile or it.isDirectory }.map { it.length() }.sum()
                    } catch (e: ClassNotFoundException) {
                    } catch (e: ClassCastException) {
                    }
                }
            }
            return cdc
        }
    }
}
