/*
 * Tests that the LED connect view model finds a zone advertised over NSD and resolves it, and that
 * the shared kit browser then sends a climb to it over HTTP on 127.0.0.1. connectTo drives the
 * NsdManager shadow by hand in a fixed order: it feeds a decoy and the zone to every discovery
 * listener, idles the main looper, clicks the single listed item, then feeds a resolved address to
 * the resolve listeners. Each test looks up what the zone received by a fresh uuid through
 * zoneClimb.
 */
package com.galvira.auroraboard

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Looper

import com.galvira.auroraboard.controller.LEDConnectViewModel
import com.galvira.auroraboard.local.WallMatchBits
import com.galvira.auroraboard.local.ZoneBrowser
import com.galvira.auroraboard.model.ClimbPlacementMinimalData
import com.galvira.auroraboard.service.AllServices

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNsdManager

import java.io.FileNotFoundException
import java.net.InetAddress
import java.net.URL
import java.util.UUID

/** Job 9: Robolectric's NsdManager shadow finds the zone; stubs/zone.py is the zone. */
@RunWith(RobolectricTestRunner::class)
class ZoneTest {
    private val app = RuntimeEnvironment.getApplication()
    private val nsd = app.getSystemService(Context.NSD_SERVICE) as NsdManager
    private val bits = WallMatchBits(1)
    /**
     * The first argument of each placement, in order, gives the "[5,9]" pixels that the first test
     * expects.
     */
    private val climb = listOf(ClimbPlacementMinimalData(5, 1), ClimbPlacementMinimalData(9, 3))

    private fun service(name: String) = NsdServiceInfo().apply {
        serviceName = name
        serviceType = ZoneBrowser.SERVICE_TYPE
    }

    /** What the zone was told to light under uuid, or null. */
    private fun zoneClimb(uuid: String): JSONObject? = try {
        // An HTTP 404 for an unknown uuid surfaces from readText as FileNotFoundException and maps
        // to null; other I/O errors still fail the test.
        JSONObject(URL("http://127.0.0.1/climbs/$uuid").readText())
    } catch (exception: FileNotFoundException) {
        null
    }

    private fun connectTo(name: String): LEDConnectViewModel {
        val model = LEDConnectViewModel.Factory(bits).create(LEDConnectViewModel::class.java)
        model.startScanning(app)
        val zone = service(name)
        shadowOf(nsd).getDiscoveryListeners(ZoneBrowser.SERVICE_TYPE)!!.forEach {
            // The decoy "Printer" service comes first, so the check that follows shows only the
            // zone becomes an item.
            it.onServiceFound(service("Printer"))
            it.onServiceFound(zone)
        }
        // Runs the callbacks posted to the main looper so that items is filled before it is
        // checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(name), model.items.map { it.ledWall.name })
        model.onLEDConnectItemClicked(model.items[0], app)
        val resolved = service(name).apply { host = InetAddress.getByName("127.0.0.1"); port = 80 }
        // Resolve listeners are looked up by the original zone object, while the host and port
        // arrive on a separate object.
        shadowOf(nsd).getResolveListeners(zone)!!.forEach { it.onServiceResolved(resolved) }
        shadowOf(Looper.getMainLooper()).idle()
        return model
    }

    @Test
    fun displaySendsTheClimbToTheResolvedZone() {
        val model = connectTo("Aurora Zone#zz99@3")
        assertEquals(LEDConnectViewModel.State.CONNECTED, model.state.value)
        assertTrue(AllServices.kitBrowser.isConnected())
        val uuid = UUID.randomUUID().toString().replace("-", "")
        AllServices.kitBrowser.display(climb, bits, uuid)
        val deadline = System.currentTimeMillis() + 5_000
        // display is not awaited, so this polls every 50 ms for up to 5 s and stops as soon as the
        // uuid appears.
        while (zoneClimb(uuid) == null && System.currentTimeMillis() < deadline) Thread.sleep(50)
        assertEquals("[5,9]", zoneClimb(uuid)!!.getJSONArray("pixels").toString())
    }

    @Test
    fun aZoneWithoutSerialNumberIsSentNothing() {
        // This name lacks the "#…@" part that the first test's name carries.
        connectTo("Aurora Zone")
        val uuid = UUID.randomUUID().toString().replace("-", "")
        AllServices.kitBrowser.display(climb, bits, uuid)
        // Fixed wait before checking that nothing arrived.
        Thread.sleep(500)
        assertEquals(null, zoneClimb(uuid))
    }

    @Test
    fun scanningStartsAgainAfterDiscoveryFailedToStart() {
        val model = LEDConnectViewModel.Factory(bits).create(LEDConnectViewModel::class.java)
        model.startScanning(app)
        val listener = shadowOf(nsd).getDiscoveryListeners(ZoneBrowser.SERVICE_TYPE)!!.single()
        // The platform drops a listener whose discovery failed to start before it reports the failure.
        ShadowNsdManager.reset()
        listener.onStartDiscoveryFailed(ZoneBrowser.SERVICE_TYPE, NsdManager.FAILURE_INTERNAL_ERROR)
        model.startScanning(app)
        assertEquals(1, shadowOf(nsd).getDiscoveryListeners(ZoneBrowser.SERVICE_TYPE)!!.size)
    }
}
