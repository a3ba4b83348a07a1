package net.galvevel.indpjsk.state

import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import net.galvevel.indpjsk.data.CaptureProfile
import net.galvevel.indpjsk.data.PredefinedProfiles

/**
 * What the capture screen and the VPN service share: the chosen profile, the status, the last
 * captured file and the last error.
 */
data class CaptureState(
    val profile: CaptureProfile,
    val status: CaptureStatus = CaptureStatus.IDLE,
    val lastCapturedFile: File? = null,
    val errorMessage: String? = null,
)

object CaptureStateHolder {
    private val _state = MutableStateFlow(CaptureState(PredefinedProfiles.all.first()))
    val state: StateFlow<CaptureState> = _state.asStateFlow()

    fun selectProfile(profile: CaptureProfile) = _state.update { it.copy(profile = profile) }

    /** A new run clears the previous error. */
    fun setRunning() = _state.update { it.copy(status = CaptureStatus.RUNNING, errorMessage = null) }

    fun setIdle() = _state.update { it.copy(status = CaptureStatus.IDLE) }

    fun setCaptured(file: File) = _state.update { it.copy(lastCapturedFile = file) }

    /** An error ends the run. */
    fun setError(message: String) =
        _state.update { it.copy(status = CaptureStatus.IDLE, errorMessage = message) }
}
