/*
 * Immutable snapshot of what the capture screen shows: all profiles, the chosen one, the capture
 * status, the last captured file and any error text.
 */
package net.galvevel.indpjsk.ui

import java.io.File

import net.galvevel.indpjsk.data.CaptureProfile
import net.galvevel.indpjsk.state.CaptureStatus

data class CaptureUiState(
    val profiles: List<CaptureProfile> = emptyList(),
    val selectedProfile: CaptureProfile? = null,
    val status: CaptureStatus = CaptureStatus.IDLE,
    val lastCapturedFile: File? = null,
    val errorMessage: String? = null,
)
