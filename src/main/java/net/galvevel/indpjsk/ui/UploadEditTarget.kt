package net.galvevel.indpjsk.ui

import net.galvevel.indpjsk.upload.UploadEntry

/** 上传条目的编辑目标。 */
private data class UploadEditTarget(val index: Int?, val initial: UploadEntry?)
