/*
 * Runs the screen that scans for LED walls, lists them and connects to the one the user picks.
 * startScanning registers an observer with the shared kit browser. The observer posts scan and
 * connect states, and it passes each discovered wall to a handler, which skips serial-number
 * duplicates, appends the wall and bumps a version so watchers can redraw the list. Clicking an
 * item stops scanning and starts one connection, and on success the connected wall becomes the kit
 * browser's driver. shutdown, which onCleared also calls, unregisters the observer and stops the
 * scan.
 */
package com.galvira.auroraboard.controller

import android.content.Context
import android.os.Handler
import android.util.Log

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.galvira.auroraboard.local.BluetoothServiceObserver
import com.galvira.auroraboard.local.KitBrowser
import com.galvira.auroraboard.local.LEDWall
import com.galvira.auroraboard.local.WallMatchBits
import com.galvira.auroraboard.model.Kit
import com.galvira.auroraboard.service.AllServices

import java.util.UUID

internal class LEDConnectViewModel(
    val wallMatchBits: WallMatchBits
): ViewModel() {

    /**
     * Builds the view model by reflection, passing the held WallMatchBits to a public constructor
     * that takes exactly that one argument. Asking for a class without such a constructor throws
     * NoSuchMethodException.
     */
    internal class Factory(val wallMatchBits: WallMatchBits): ViewModelProvider.Factory {
        override fun <T: ViewModel> create(modelClass: Class<T>): T
            = modelClass.getConstructor(WallMatchBits::class.java).newInstance(wallMatchBits)
    }

    /**
     * The observer callbacks move the state between these values: SCANNING or SCAN_FAILED while
     * starting, INITIAL when scanning stops, then CONNECTING followed by CONNECTED or
     * CONNECT_FAILED.
     */
    enum class State {
        INITIAL,
        SCANNING,
        SCAN_FAILED,
        CONNECTING,
        CONNECTED,
        CONNECT_FAILED,
    }

    /**
     * The list is only appended to, inside AddDiscoveredDeviceOneShot on the handler's thread.
     * items returns this same list as read-only, so callers see later additions.
     */
    private val _items: MutableList<LEDConnectItem> = mutableListOf()
    val items: List<LEDConnectItem> get() = _items

    /**
     * Holds null until the first wall is added. Watchers use it to learn that items changed.
     */
    private val _ledWallListVersion: MutableLiveData<Int> = MutableLiveData()
    val ledWallListVersion: LiveData<Int> get() = _ledWallListVersion

    private val _state: MutableLiveData<State> = MutableLiveData(State.INITIAL)
    val state: LiveData<State> get() = _state

    /**
     * Once an item is clicked this is set, and nothing in this class clears it, so later clicks
     * are ignored.
     */
    var selectedItem: LEDConnectItem? = null; private set

    /**
     * A Handler made without arguments runs its posts on the looper of the thread that created the
     * view model.
     */
    private val handler = Handler()

    /**
     * The callbacks use postValue because they may arrive off the main thread. If several values
     * are posted quickly, only the last one may be delivered.
     */
    private val observer = object: BluetoothServiceObserver {

        override fun onDidStartScanForWalls() {
            Log.d("<AuroraBoard>", "<bluetooth><mdns><mdns><LEDConnectViewModel><observer><onDidStartScanForWalls> Changing state to SCANNING.")
            _state.postValue(State.SCANNING)
        }

        override fun onDidFailToStartScanForWalls() {
            Log.d("<AuroraBoard>", "<bluetooth><mdns><mdns><LEDConnectViewModel><observer><onDidFailToStartScanForWalls> Changing state to SCAN_FAILED.")
            _state.postValue(State.SCAN_FAILED)
        }

        override fun onDidDiscoverWall(ledWall: LEDWall) {
            Log.d("<AuroraBoard>", "<bluetooth><mdns><mdns><LEDConnectViewModel><observer><onDidDiscoverWall> Discovered LED wall with name \"${ledWall.name}\".")
            // The list change is done on the handler's thread so that it never runs while a
            // callback is in progress.
            handler.post(AddDiscoveredDeviceOneShot(ledWall))
        }

        override fun onDidStopScanForWalls() {
            Log.d("<AuroraBoard>", "<bluetooth><mdns><mdns><LEDConnectViewModel><observer><onDidStopScanForWalls> Changing state to INITIAL.")
            _state.postValue(State.INITIAL)
        }

        override fun onWillConnectToWall(ledWall: LEDWall) {
            Log.d("<AuroraBoard>", "<bluetooth><mdns><mdns><LEDConnectViewModel><observer><onWillConnectToWall> Changing state to CONNECTING.")
            _state.postValue(State.CONNECTING)
        }

        override fun onDidConnectToWall(ledWall: LEDWall) {
            Log.d("<AuroraBoard>", "<bluetooth><mdns><mdns><LEDConnectViewModel><observer><onDidConnectToWall> Changing state to CONNECTED.")
            // The driver is set before CONNECTED is posted, so anything reacting to CONNECTED
            // finds the wall already installed.
            AllServices.kitBrowser.setKitDriver(ledWall)
            _state.postValue(State.CONNECTED)
        }

        override fun onDidFailToConnectToWall(ledWall: LEDWall) {
            Log.d("<AuroraBoard>", "<bluetooth><mdns><mdns><LEDConnectViewModel><observer><onDidFailToConnectToWall> Changing state to CONNECT_FAILED.")
            _state.postValue(State.CONNECT_FAILED)
        }

    }

    inner class AddDiscoveredDeviceOneShot(private val device: LEDWall): Runnable {

        override fun run() {
            val serialNumber: String? = device.serialNumber
            // Only walls with a serial number are checked for duplicates. A wall with a null
            // serial is added every time it is reported.
            if (serialNumber != null) {
                for (item in _items) {
                    val itemSerialNumber: String? = item.ledWall.serialNumber
                    if ((itemSerialNumber != null) && (serialNumber == itemSerialNumber)) {
                        Log.d("<AuroraBoard>", "<AddDiscoveredDeviceOneShot><run> Wall with name \"${device.name}\" already in list. Skipping.")
                        return
                    }
                }
            }
            // Without a serial number, no kit is looked up and the item carries null.
            val deviceKit: Kit? = if (serialNumber == null) null else AllServices.readKit(serialNumber)
            // The id is a random UUID with its dashes removed, giving 32 hex characters.
            _items.add(LEDConnectItem(UUID.randomUUID().toString().replace("-", ""), device, deviceKit))
            // The first wall sets the version to 1, and each later one adds 1.
            // Set at once on the handler's thread, so the next discovery reads the new version.
            _ledWallListVersion.value = (_ledWallListVersion.value ?: 0) + 1
        }

    }

    fun onLEDConnectItemClicked(item: LEDConnectItem, context: Context) {
        Log.d("<AuroraBoard>", "<bluetooth><mdns><LEDConnectViewModel><onLEDConnectItemClicked> BEGIN")
        if (selectedItem != null) {
            return
        }
        selectedItem = item
        // The scan is stopped before connecting, so no new walls are reported while the connection
        // is being made.
        stopScanning()
        item.ledWall.connect(context, wallMatchBits)
        Log.d("<AuroraBoard>", "<bluetooth><mdns><LEDConnectViewModel><onLEDConnectItemClicked> END")
    }

    fun startScanning(context: Context) {
        Log.d("<AuroraBoard>", "<bluetooth><mdns><LEDConnectViewModel><startScanning> BEGIN Starting scan.")
        val kitBrowser: KitBrowser = AllServices.kitBrowser
        kitBrowser.addObserver(observer)
        kitBrowser.startScanning(context)
        // The state is set directly so it reads SCANNING at once. Any value the observer posts
        // later, such as SCAN_FAILED, replaces it.
        _state.value = State.SCANNING
        Log.d("<AuroraBoard>", "<bluetooth><mdns><LEDConnectViewModel><startScanning> END Scanning started.")
    }

    private fun stopScanning() {
        Log.d("<AuroraBoard>", "<bluetooth><mdns><LEDConnectViewModel><stopScanning> BEGIN Stopping scan.")
        AllServices.kitBrowser.stopScanning()
        Log.d("<AuroraBoard>", "<bluetooth><mdns><LEDConnectViewModel><stopScanning> END Scanning stopped.")
    }

    fun shutdown() {
        Log.d("<AuroraBoard>", "<bluetooth><mdns><LEDConnectViewModel><shutdown> BEGIN Starting shutdown.")
        // The observer is removed before the scan stops, so this method sets INITIAL itself
        // instead of waiting for onDidStopScanForWalls.
        AllServices.kitBrowser.removeObserver(observer)
        stopScanning()
        _state.value = State.INITIAL
        Log.d("<AuroraBoard>", "<bluetooth><mdns><LEDConnectViewModel><shutdown> END Finished shutting down.")
    }

    /**
     * Without this, the shared kit browser would keep the observer, and with it this view model,
     * after its owner is gone.
     */
    override fun onCleared() {
        Log.d("<AuroraBoard>", "<bluetooth><mdns><LEDConnectViewModel><onCleared> BEGIN")
        super.onCleared()
        shutdown()
        Log.d("<AuroraBoard>", "<bluetooth><mdns><LEDConnectViewModel><onCleared> END")
    }


}
