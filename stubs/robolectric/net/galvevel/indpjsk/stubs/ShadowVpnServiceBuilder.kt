package net.galvevel.indpjsk.stubs

import android.net.VpnService
import android.os.ParcelFileDescriptor
import com.android.internal.net.VpnConfig
import java.io.File
import java.net.InetAddress
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.util.reflector.Accessor
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector

/**
 * Stand-in for the VPN device that Robolectric lacks: a shadow of [VpnService.Builder]. String
 * addresses go to the InetAddress overloads, an app left out of the VPN is looked up in the
 * PackageManager (NameNotFoundException for an unknown one), and establish() fills the config as
 * the real method does, then hands back a descriptor of a temporary file in place of the tun.
 */
@Implements(VpnService.Builder::class)
class ShadowVpnServiceBuilder {
    @RealObject
    private lateinit var real: VpnService.Builder

    @Implementation
    protected fun addAddress(address: String, prefixLength: Int): VpnService.Builder =
        real.addAddress(InetAddress.getByName(address), prefixLength)

    @Implementation
    protected fun addRoute(address: String, prefixLength: Int): VpnService.Builder =
        real.addRoute(InetAddress.getByName(address), prefixLength)

    @Implementation
    protected fun addDnsServer(address: String): VpnService.Builder =
        real.addDnsServer(InetAddress.getByName(address))

    @Implementation
    protected fun verifyApp(packageName: String) {
        RuntimeEnvironment.getApplication().packageManager.getApplicationInfo(packageName, 0)
    }

    @Implementation
    protected fun establish(): ParcelFileDescriptor {
        val builder = reflector(BuilderReflector::class.java, real)
        builder.establish()
        lastConfig = builder.getConfig()
        val tun = File.createTempFile("tun", null).apply { deleteOnExit() }
        return ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE)
    }

    @ForType(VpnService.Builder::class)
    interface BuilderReflector {
        @Direct
        fun establish(): ParcelFileDescriptor?

        @Accessor("mConfig")
        fun getConfig(): VpnConfig
    }

    companion object {
        /** What the device was given at the last establish(). */
        @JvmStatic
        var lastConfig: VpnConfig? = null
            private set
    }
}
