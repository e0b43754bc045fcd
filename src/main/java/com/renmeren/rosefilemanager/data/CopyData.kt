/*
 * Holds one source file and the destination file it maps to.
 */
package com.renmeren.rosefilemanager.data

import java.io.File

class CopyData {
    // From
    var from: File? = null

    // To
    var to: File? = null
}
