package net.galvevel.indpjsk.ui

import net.galvevel.indpjsk.upload.UploadEntry

/** 上传条目的编辑目标。 */
internal data class UploadEditTarget(val index: Int?, val initial: UploadEntry?)
