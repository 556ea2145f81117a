/*
 * Stand-in for the VPN interface, a device that Android gives and Robolectric can't.
 * Robolectric shadows, compiled with the tests only: VpnService.Builder keeps each setting the service
 * makes, and its establish() returns a descriptor on one end of a connected pair of loopback UDP
 * channels (every read and write one whole packet, as on a real interface); the other end is handed
 * to whoever plays the phone's network stack. VpnService.protect(DatagramSocket) has nothing to
 * protect here and returns true.
 */
package com.example.dotlessandroid.stubs

import android.net.VpnService
import android.os.ParcelFileDescriptor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowVpnService
import java.io.FileDescriptor
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.channels.DatagramChannel
import java.util.concurrent.CopyOnWriteArrayList

@Implements(VpnService.Builder::class)
class ShadowVpnBuilder {

    /** An interface that was set up: the builder's settings, its descriptor, its device end and the phone's end. */
    class VpnInterface(val settings: ShadowVpnBuilder, val descriptor: ParcelFileDescriptor, val device: DatagramChannel, val phone: DatagramChannel)

    companion object {
        /** Every interface established, oldest first; never cleared, so that no channel is collected under a live descriptor. */
        val interfaces = CopyOnWriteArrayList<VpnInterface>()
    }

    @RealObject
    private lateinit var builder: VpnService.Builder

    // Fields, not properties: a property's setter would clash with the shadowed setSession and setBlocking.
    @JvmField var session: String? = null
    val addresses = mutableListOf<String>()
    val dnsServers = mutableListOf<String>()
    val routes = mutableListOf<String>()
    @JvmField var blocking = false
    val disallowedApplications = mutableListOf<String>()

    @Implementation
    protected fun setSession(session: String): VpnService.Builder {
        this.session = session
        return builder
    }

    @Implementation
    protected fun addAddress(address: String, prefixLength: Int): VpnService.Builder {
        addresses.add("$address/$prefixLength")
        return builder
    }

    @Implementation
    protected fun addDnsServer(address: String): VpnService.Builder {
        dnsServers.add(address)
        return builder
    }

    @Implementation
    protected fun addRoute(address: String, prefixLength: Int): VpnService.Builder {
        routes.add("$address/$prefixLength")
        return builder
    }

    @Implementation
    protected fun setBlocking(blocking: Boolean): VpnService.Builder {
        this.blocking = blocking
        return builder
    }

    @Implementation
    protected fun addDisallowedApplication(packageName: String): VpnService.Builder {
        disallowedApplications.add(packageName)
        return builder
    }

    @Implementation
    protected fun establish(): ParcelFileDescriptor {
        val loopback = InetAddress.getLoopbackAddress()
        val device = DatagramChannel.open().bind(InetSocketAddress(loopback, 0))
        val phone = DatagramChannel.open().bind(InetSocketAddress(loopback, 0))
        device.connect(phone.localAddress)
        phone.connect(device.localAddress)
        val fdField = device.javaClass.getDeclaredField("fd").apply { isAccessible = true }
        val descriptor = ParcelFileDescriptor(fdField.get(device) as FileDescriptor)
        interfaces.add(VpnInterface(this, descriptor, device, phone))
        return descriptor
    }
}

@Implements(VpnService::class)
class ShadowDotlessVpnService : ShadowVpnService() {
    @Implementation
    protected fun protect(socket: DatagramSocket): Boolean = true
}
