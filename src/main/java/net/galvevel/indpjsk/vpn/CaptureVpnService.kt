package net.galvevel.indpjsk.vpn

import android.net.VpnService

// PLACEHOLDER, to be written (issue 4).
class CaptureVpnService : VpnService()
