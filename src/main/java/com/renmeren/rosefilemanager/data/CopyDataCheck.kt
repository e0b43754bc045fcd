/*
 * Holds a byte size starting at zero and a file list starting empty.
 */
package com.renmeren.rosefilemanager.data

import java.io.File

/**
 * copy data check
 */
class CopyDataCheck {
    var size: Long = 0
    var arr: ArrayList<File> = ArrayList()
}
