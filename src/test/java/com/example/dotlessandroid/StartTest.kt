/*
 * Checks that the manifest exposes the service for the VPN service action behind BIND_VPN_SERVICE,
 * and that the builder receives the expected settings. It also checks that another start command
 * sets up no second interface, and that destroying the service closes the interface's descriptor.
 */
package com.example.dotlessandroid

import android.Manifest
import android.content.Intent
import android.net.VpnService
import com.example.dotlessandroid.stubs.ShadowVpnBuilder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment

class StartTest : PhoneTest() {

    @Test
    fun androidFindsTheServiceAndItSetsUpTheInterfaceOnce() {
        val app = RuntimeEnvironment.getApplication()
        val resolved = app.packageManager.resolveService(Intent(VpnService.SERVICE_INTERFACE).setPackage(app.packageName), 0)!!
        assertEquals(DotlessVpnService::class.java.name, resolved.serviceInfo.name)
        assertEquals(Manifest.permission.BIND_VPN_SERVICE, resolved.serviceInfo.permission)

        val settings = vpn.settings
        assertEquals("Dotless Sovereign Resolver", settings.session)
        assertEquals(listOf("10.0.0.2/24"), settings.addresses)
        assertEquals(listOf("10.0.0.1"), settings.dnsServers)
        // Only the resolver and station addresses are routed, and the app itself is excluded from
        // the interface.
        assertEquals(listOf("10.0.0.1/32", "10.0.0.3/32"), settings.routes)
        assertTrue(settings.blocking)
        assertEquals(listOf("com.example.dotlessandroid"), settings.disallowedApplications)

        val count = ShadowVpnBuilder.interfaces.size
        service.startCommand(0, 2)
        // The pause gives a second setup time to show up before the count is compared.
        Thread.sleep(300)
        assertEquals(count, ShadowVpnBuilder.interfaces.size)

        service.destroy()
        assertFalse(vpn.descriptor.fileDescriptor.valid())
    }
}
