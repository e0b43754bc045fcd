/*
 * Holds constants shared across the app: broadcast action names and extra keys, popup result
 * codes, DB section states, input method IDs, a CIFS mount prefix and port, and version and model
 * strings.
 */
package com.renmeren.rosefilemanager.common

object Define {
    const val VALUE = "Value"
    /**
     * Input method IDs in the package/service-class form that Android uses to identify an IME.
     */
    const val KEYBOARD_ID_CH = "net.airpost.relan.pinyinime/com.android.inputmethod.pinyin.PinyinIME"
    const val KEYBOARD_ID_JA = "jp.gr.java_conf.na2co3.skk/.SKKService"
    const val NETWORK_ADD_CNT = 20
    const val REMOTE_SERVER_VERSION = "1.0.9"
    const val POPUP_CANCEL = 0
    const val POPUP_ACCEPT = 1

    // DB section define
    const val DB_SECTION_CREATE = 0
    const val DB_SECTION_CHANGE = 1
    const val DB_SECTION_NOT_CHANGE = 2

    // file manager broad cast
    const val ACTION_ROSE_FILE_CHECK_START = "com.renmeren.common.ACTION_ROSE_FILE_CHECK_START"
    /**
     * File operations use start, complete and cancel actions, but delete has only a complete
     * action.
     */
    const val ACTION_ROSE_FILE_CHECK_COMPLETE = "com.renmeren.common.ACTION_ROSE_FILE_CHECK_COMPLETE"
    const val ACTION_ROSE_FILE_CHECK_CANCEL = "com.renmeren.common.ACTION_ROSE_FILE_CHECK_CANCEL"
    const val ACTION_ROSE_FILE_COPY_START = "com.renmeren.common.ACTION_ROSE_FILE_COPY_START"
    const val ACTION_ROSE_FILE_COPY_COMPLETE = "com.renmeren.common.ACTION_ROSE_FILE_COPY_COMPLETE"
    const val ACTION_ROSE_FILE_COPY_CANCEL = "com.renmeren.common.ACTION_ROSE_FILE_COPY_CANCEL"
    const val ACTION_ROSE_FILE_DELETE_COMPLETE = "com.renmeren.common.ACTION_ROSE_FILE_DELETE_COMPLETE"

    // rose service
    const val ACTION_ROSE_SERVICE = "com.renmeren.common.ACTION_ROSE_SERVICE"
    const val ACTION_ROSE_STRING_COMMAND = "com.renmeren.common.ACTION_ROSE_STRING_COMMAND"
    const val ACTION_ROSE_UDP_WARE = "com.renmeren.common.ACTION_ROSE_UDP_WARE"

    const val ACTION_HOME_COMMAND_EVENT = "com.renmeren.common.ACTION_HOME_COMMAND_EVENT"
    const val ACTION_FOCUS_KEYBOARD = "com.renmeren.common.ACTION_FOCUS_KEYBOARD"
    /**
     * Unlike the other actions, this one does not use the com.renmeren.common prefix.
     */
    const val ACTION_SHOW_TOAST_NOTI = "com.renmeren.show.toast.noti"
    const val ACTION_ROSE_KEY_CODE = "com.renmeren.common.ACTION_ROSE_KEY_CODE"
    const val ACTION_FOLDER_REFRESH = "com.renmeren.common.FOLDER_REFRESH"

    // broad cast value
    const val BR_KEY = "BR_KEY"
    /**
     * Extra keys for the key/value pair carried by these broadcasts.
     */
    const val BR_VALUE = "BR_VALUE"


    // mount command
    const val MOUNT_HEAD = "/mnt/media_rw/cifs/"
    /**
     * PORT already includes its leading colon, so it can be appended straight after a host name.
     */
    const val PORT = ":9284"

    // remote play type for direct add
    const val REMOTE_PLAY_TYPE_DIRECT_ADD = 15

    // model
    const val MODEL_RS150 = "RS150"

}
