/*
 * Drives the Bluetooth path under Robolectric, with connection state read back through
 * AllServices.kitBrowser after the view model's click connects. The helpers fake scan results by
 * calling every registered LE scan callback. They connect through LEDConnectViewModel and make the
 * shadow GATT offer a UART service. Some tests swap in their own GATT callback so they can record
 * each written chunk and decide when the app's write acknowledgement runs. The tests cover
 * matching device names to saved kits, failure without RX, queued chunked writes, the V2 and V3
 * byte layouts, rotation and the timed disconnect, and reading serial and API level from names.
 */
package com.galvira.auroraboard

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothStatusCodes
import android.content.Context
import android.os.Looper

import com.galvira.auroraboard.controller.LEDConnectViewModel
import com.galvira.auroraboard.local.BluetoothServiceObserver
import com.galvira.auroraboard.local.ConnectionKind
import com.galvira.auroraboard.local.RXCharacteristicUUID
import com.galvira.auroraboard.local.UARTServiceUUID
import com.galvira.auroraboard.local.WallMatchBits
import com.galvira.auroraboard.local.prepBytesV2
import com.galvira.auroraboard.local.prepBytesV3
import com.galvira.auroraboard.local.sharedPreferencesSaveSession
import com.galvira.auroraboard.model.ClimbPlacementMinimalData
import com.galvira.auroraboard.model.Kit
import com.galvira.auroraboard.model.PlacementRole
import com.galvira.auroraboard.model.Session
import com.galvira.auroraboard.model.User
import com.galvira.auroraboard.service.AllServices

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock

import java.time.Duration

/** Jobs 7 and 8: Robolectric's Bluetooth shadows play the wall. */
@RunWith(RobolectricTestRunner::class)
class BluetoothWallTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The shadow adapter is switched on before any test scans.
     */
    private val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter.also { shadowOf(it).setEnabled(true) }
    /**
     * These bits go to the view model factory and to display, so getConnectionKind with them
     * reports a match and WallMatchBits(2) does not.
     */
    private val bits = WallMatchBits(1)
    /**
     * Role ids 1 and 3 are the only ones known; a hold whose role id is missing here, such as 9,
     * gets no colour.
     */
    private val roles = mapOf(1 to PlacementRole(1, 1, "Start", "00FF00"), 3 to PlacementRole(3, 1, "Finish", "FF00FF"))
    private val climb = listOf(ClimbPlacementMinimalData(2, 1), ClimbPlacementMinimalData(300, 3))

    /**
     * Runs every task queued on the paused main looper; without it, posted scan and connection
     * callbacks stay unrun.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun waitFor(condition: () -> Boolean) {
        // Polls for up to 5 seconds for work done on other threads; the final assertTrue turns a
        // timeout into a test failure.
        val deadline = System.currentTimeMillis() + 5_000
        while (!condition() && System.currentTimeMillis() < deadline) Thread.sleep(20)
        assertTrue(condition())
    }

    private fun found(address: String, name: String): BluetoothDevice =
        adapter.getRemoteDevice(address).also { device ->
            shadowOf(device).setName(name)
            // Each LE scan callback registered at this moment gets the device, as if it had
            // advertised; with no scan running, the list is empty and nothing is found.
            shadowOf(adapter).leScanCallbacks.forEach { it.onLeScan(device, -40, ByteArray(0)) }
        }

    /** Scans through the view model, finds the wall and clicks it; the wall answers with service. */
    private fun connect(name: String, service: BluetoothGattService): Pair<LEDConnectViewModel, BluetoothGatt> {
        val model = LEDConnectViewModel.Factory(bits).create(LEDConnectViewModel::class.java)
        model.startScanning(app)
        val device = found("00:11:22:33:AA:BB", name)
        idle()
        // Only one device has been found, so the first item is the wall just added.
        model.onLEDConnectItemClicked(model.items[0], app)
        // single() fails the test if the click opened no GATT connection or more than one.
        val gatt = shadowOf(device).bluetoothGatts.single()
        // The service is added before the connection is reported, so it is in place for any
        // service discovery the app starts on connecting.
        shadowOf(gatt).addDiscoverableService(service)
        shadowOf(gatt).notifyConnection(device.address)
        // Runs the connection callbacks posted to the main looper before the caller checks the
        // state.
        idle()
        return Pair(model, gatt)
    }

    /**
     * A primary UART service holding only the characteristics given, so a test can leave RX out.
     */
    private fun uartService(vararg characteristics: BluetoothGattCharacteristic) =
        BluetoothGattService(UARTServiceUUID, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
            characteristics.forEach { addCharacteristic(it) }
        }

    private fun rx() = BluetoothGattCharacteristic(RXCharacteristicUUID, BluetoothGattCharacteristic.PROPERTY_WRITE,
                                                   BluetoothGattCharacteristic.PERMISSION_WRITE)

    @Test
    fun findAndConnectAWall() {
        // The saved kit's serial ef56 is what the names with #ef56 resolve to, giving the item its
        // name Cave.
        AllServices.saveKits(listOf(Kit("ef56", "Cave")))
        val model = LEDConnectViewModel.Factory(bits).create(LEDConnectViewModel::class.java)
        model.startScanning(app)
        found("00:11:22:33:AA:01", "LED Kit#ef56@3")
        found("00:11:22:33:AA:02", "LED Kit#ef56@3")
        // Only one item results: the second advertisement with the same name and the device that
        // is not an LED kit add nothing.
        found("00:11:22:33:AA:03", "Headphones#1")
        idle()
        assertEquals(listOf("Cave"), model.items.map { it.kit!!.name })

        model.onLEDConnectItemClicked(model.items[0], app)
        // Clicking an item stops the scan, leaving no registered callbacks.
        assertTrue(shadowOf(adapter).leScanCallbacks.isEmpty())
        // The first address is the one connected, because it was found first.
        val gatt = shadowOf(adapter.getRemoteDevice("00:11:22:33:AA:01")).bluetoothGatts.single()
        shadowOf(gatt).addDiscoverableService(uartService(rx()))
        shadowOf(gatt).notifyConnection("00:11:22:33:AA:01")
        idle()
        assertEquals(LEDConnectViewModel.State.CONNECTED, model.state.value)
        assertEquals(ConnectionKind.CONNECTED_DOES_MATCH, AllServices.kitBrowser.getConnectionKind(bits))
        assertEquals(ConnectionKind.CONNECTED_DOES_NOT_MATCH, AllServices.kitBrowser.getConnectionKind(WallMatchBits(2)))
        // shutdown puts the model back in INITIAL.
        model.shutdown()
        assertEquals(LEDConnectViewModel.State.INITIAL, model.state.value)
    }

    @Test
    fun aWallWithoutTheRXCharacteristicFailsToConnect() {
        // The UART service has no characteristics, so RX is absent.
        val (model, gatt) = connect("LED Kit#ef56@3", uartService())
        assertEquals(LEDConnectViewModel.State.CONNECT_FAILED, model.state.value)
        assertFalse(AllServices.kitBrowser.isConnected())
        // On failure the GATT is closed, not only left disconnected.
        assertTrue(shadowOf(gatt).isClosed)
    }

    @Test
    fun displayWritesTheClimbInChunksWithABacklog() {
        AllServices.savePlacementRoles(roles.values.toList())
        val (_, gatt) = connect("LED Kit#ef56@3", uartService(rx()))
        // The wall acknowledges each write only when the test says so.
        val appCallback = shadowOf(gatt).gattCallback
        // chunks records each write as sent (copyOf keeps it as it was at that moment), and acks
        // holds the app's acknowledgement until the test runs it.
        val chunks = mutableListOf<ByteArray>()
        val acks = mutableListOf<() -> Unit>()
        shadowOf(gatt).setGattCallback(object : BluetoothGattCallback() {
            override fun onCharacteristicWrite(g: BluetoothGatt?, c: BluetoothGattCharacteristic?, status: Int) {
                chunks.add(shadowOf(gatt).latestWrittenBytes.copyOf())
                acks.add { appCallback.onCharacteristicWrite(g, c, status) }
            }
        })
        // Ten holds of role 1 make a packet too long for one write.
        val first = (0 until 10).map { ClimbPlacementMinimalData(it, 1) }
        val second = listOf(ClimbPlacementMinimalData(7, 3))
        AllServices.kitBrowser.display(first, bits, "climb-1")
        AllServices.kitBrowser.display(second, bits, null)
        // This third display uses non-matching bits; the checks below show that only the first two
        // climbs reach the wall.
        AllServices.kitBrowser.display(climb, WallMatchBits(2), "climb-2")
        // Only one chunk goes out before an acknowledgement; the rest wait in the backlog.
        assertEquals(1, chunks.size)
        // Running an acknowledgement can start the next write, which adds to acks, so the loop
        // runs until nothing is pending.
        while (acks.isNotEmpty()) acks.removeAt(0)()
        // The two-hold packet in bytesOfAKnownClimb is 12 bytes, three more per hold, so one hold
        // gives 9 and ten holds give 36, sent here as 20 and 16.
        assertEquals(listOf(20, 16, 9), chunks.map { it.size })
        // The chunks joined together equal the two packets back to back, so splitting adds no
        // bytes of its own.
        assertEquals(first.prepBytesV3(roles) + second.prepBytesV3(roles),
                     chunks.flatMap { it.toList() }.map { it.toInt() and 0xFF })
        val exhibits = SyncTest.openDatabase(app).rawQuery("SELECT climb_uuid FROM exhibits", null).use {
            generateSequence { if (it.moveToNext()) it.getString(0) else null }.toList()
        }
        // Only climb-1 is logged: the second climb has a null uuid, and climb-2 was never sent.
        assertEquals(listOf("climb-1"), exhibits)
    }

    @Test
    fun aRefusedWriteDoesNotHoldBackTheNextClimb() {
        AllServices.savePlacementRoles(roles.values.toList())
        val (_, gatt) = connect("LED Kit#ef56@3", uartService(rx()))
        // The first write is refused with a busy status.
        shadowOf(gatt).setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_GATT_WRITE_REQUEST_BUSY)
        AllServices.kitBrowser.display(climb, bits, null)
        shadowOf(gatt).setWriteCharacteristicResult(BluetoothStatusCodes.SUCCESS)
        AllServices.kitBrowser.display(climb, bits, null)
        // The second climb's bytes arrive whole, so the refused write left nothing queued in front
        // of them.
        assertEquals(climb.prepBytesV3(roles), shadowOf(gatt).latestWrittenBytes?.map { it.toInt() and 0xFF })
    }

    @Test
    fun aWallBelowAPILevel3GetsLedsPerHold() {
        AllServices.savePlacementRoles(roles.values.toList())
        // Without an @ suffix the wall's API level is 2, as serialNumberAndAPILevelComeFromTheName
        // checks, so it gets V2 bytes.
        val (_, gatt) = connect("LED Kit#ef56", uartService(rx()))
        val chunks = mutableListOf<Int>()
        val appCallback = shadowOf(gatt).gattCallback
        shadowOf(gatt).setGattCallback(object : BluetoothGattCallback() {
            override fun onCharacteristicWrite(g: BluetoothGatt?, c: BluetoothGattCharacteristic?, status: Int) {
                // Collects every chunk and passes the acknowledgement straight on, so writes go
                // ahead without control from the test.
                chunks.addAll(shadowOf(gatt).latestWrittenBytes.map { it.toInt() and 0xFF })
                appCallback.onCharacteristicWrite(g, c, status)
            }
        })
        AllServices.kitBrowser.display(climb, bits, null)
        // The V2 packet is built with leds_per_hold from the resources, the same count the test
        // expects display to use.
        assertEquals(climb.prepBytesV2(roles, app.resources.getInteger(R.integer.leds_per_hold)), chunks)
    }

    @Test
    fun rotationReachesObserversAndTheWallDisconnectsAfterTheUsersInterval() {
        // Stores a session for user 42; that user's third value, 30, is the interval named in the
        // test, and moving the clock 31 seconds passes it.
        sharedPreferencesSaveSession(app.getSharedPreferences("aurora_board_app", Context.MODE_PRIVATE),
                                     Session("t", 42), app.getString(R.string.sessionKey))
        AllServices.localSaveUsers(listOf(User(42, "climber", 30)))
        val (_, gatt) = connect("LED Kit#ef56@3", uartService(rx()))
        var rotations = 0
        AllServices.kitBrowser.addObserver(object : BluetoothServiceObserver {
            override fun onDidRotate() { rotations++ }
        })
        // A change notification on RX reaches each observer as one rotation.
        shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, rx())
        assertEquals(1, rotations)
        // The wall is still connected right after the rotation, before the clock moves.
        assertTrue(AllServices.kitBrowser.isConnected())
        ShadowSystemClock.advanceBy(Duration.ofSeconds(31))
        // Polls because the disconnect can happen off the test thread.
        waitFor { !AllServices.kitBrowser.isConnected() }
    }

    @Test
    fun disconnectClearsTheDriver() {
        val (_, gatt) = connect("LED Kit#ef56@3", uartService(rx()))
        AllServices.kitBrowser.disconnect()
        assertFalse(AllServices.kitBrowser.isConnected())
        assertTrue(shadowOf(gatt).isClosed)
        assertEquals(ConnectionKind.DISCONNECTED, AllServices.kitBrowser.getConnectionKind(bits))
    }

    @Test
    fun bytesOfAKnownClimb() {
        // 0x02, level, length, payload, checksum, 0x03; V3: position and one RRRGGGBB byte a hold.
        assertEquals(listOf(2, 3, 6, 0, 2, 0, 0x1C, 44, 1, 0xE3, 0x2E, 3), climb.prepBytesV3(roles))
        // V2: ledsPerHold LEDs a hold, each with its position and full red, green and blue.
        assertEquals(listOf(2, 2, 20, 0, 4, 0, 0, 255, 0, 5, 0, 0, 255, 0,
                            88, 2, 255, 0, 255, 89, 2, 255, 0, 255, 0xB8, 3),
                     climb.prepBytesV2(roles, 2))
        // A hold whose role is unknown stays dark.
        assertEquals(listOf(2, 3, 0, 0, 0, 3), listOf(ClimbPlacementMinimalData(1, 9)).prepBytesV3(roles))
    }

    @Test
    fun serialNumberAndAPILevelComeFromTheName() {
        AllServices.kitBrowser.addObserver(object : BluetoothServiceObserver {})
        val model = LEDConnectViewModel.Factory(bits).create(LEDConnectViewModel::class.java)
        model.startScanning(app)
        // The serial keeps its case (Ab12), and @4 sets API level 4.
        found("00:11:22:33:AA:04", "LED Kit#Ab12@4")
        // With no #serial or @level, the serial is null and the API level is 2; both display names
        // drop the suffixes.
        found("00:11:22:33:AA:05", "LED Kit")
        idle()
        val walls = model.items.map { it.ledWall }
        assertEquals(listOf("Ab12", null), walls.map { it.serialNumber })
        assertEquals(listOf(4, 2), walls.map { it.APILevel })
        assertEquals(listOf("LED Kit", "LED Kit"), walls.map { it.displayName })
        // With no serial there is no kit to match, so kit is null.
        assertNull(model.items[1].kit)
    }
}
