/*
 * Merges an optional Bluetooth source and an optional zone source into one front that relays their
 * wall events to its own observers. It also forwards display and disconnect calls to the LEDWall
 * currently set as driver. At construction it registers itself with each non-null source, so
 * events flow from a source to KitBrowser and then to every registered observer. The driver is
 * shared state: setKitDriver installs it, and a disconnect event clears it. While it is null,
 * isConnected is false and getConnectionKind reports DISCONNECTED.
 */
package com.galvira.auroraboard.local

import android.content.Context
import android.util.Log

import com.galvira.auroraboard.model.ClimbPlacementMinimalData

class KitBrowser(
    val btKitBrowser: BluetoothService?,
    val ethKitBrowser: ZoneBrowser?,
) : BluetoothServiceObserver {
    /**
     * Null means no wall is driven, and display and disconnect then do nothing.
     */
    private var kitDriver: LEDWall? = null

    /**
     * A set, so an observer added twice is kept once and hears each event once.
     */
    private val observers: MutableSet<BluetoothServiceObserver> = mutableSetOf()

    fun setKitDriver(kitDriver: LEDWall?) {
        this.kitDriver = kitDriver
    }

    /**
     * Null is checked first, then the driver's matches decides between the two connected kinds.
     */
    fun getConnectionKind(wallMatchBits: WallMatchBits): ConnectionKind {
        return if (kitDriver == null) {
            ConnectionKind.DISCONNECTED
        } else if (kitDriver!!.matches(wallMatchBits)) {
            ConnectionKind.CONNECTED_DOES_MATCH
        } else {
            ConnectionKind.CONNECTED_DOES_NOT_MATCH
        }
    }

    fun display(
        climbPlacementMinimalData: List<ClimbPlacementMinimalData>,
        wallMatchBits: WallMatchBits,
        climbUUID: String?
    ) {
        kitDriver?.display(climbPlacementMinimalData, wallMatchBits, climbUUID)
    }

    fun isConnected(): Boolean {
        return kitDriver != null
    }

    fun disconnect() {
        kitDriver?.disconnect()
    }

    init {
        btKitBrowser?.addObserver(this)
        ethKitBrowser?.addObserver(this)
    }

    override fun onDidDiscoverWall(ledWall: LEDWall) {
        observers.forEach {
            it.onDidDiscoverWall(ledWall)
        }
    }

    override fun onDidConnectToWall(ledWall: LEDWall) {
        observers.forEach {
            it.onDidConnectToWall(ledWall)
        }
    }

    override fun onDidFailToConnectToWall(ledWall: LEDWall) {
        observers.forEach {
            it.onDidFailToConnectToWall(ledWall)
        }
    }

    override fun onDidDisconnectFromWall(ledWall: LEDWall) {
        // Cleared before observers are told, so any that query isConnected during the callback
        // already see false.
        setKitDriver(null)
        observers.forEach {
            it.onDidDisconnectFromWall(ledWall)
        }
    }

    override fun onDidRotate() {
        observers.forEach {
            it.onDidRotate()
        }
    }

    /**
     * Both sources scan at the same time, and a null source is skipped.
     */
    fun startScanning(context: Context) {
        btKitBrowser?.startScanning(context)
        ethKitBrowser?.startScanning(context)
    }

    fun stopScanning() {
        btKitBrowser?.stopScanning()
        ethKitBrowser?.stopScanning()
    }

    fun addObserver(observer: BluetoothServiceObserver) {
        Log.d("<AuroraBoard>", "<bluetooth><mdns><KitBrowser><addObserver> Adding an observer.")
        observers.add(observer)
        Log.d("<AuroraBoard>", "<bluetooth><mdns><KitBrowser><addObserver> After adding, the number of observers is ${observers.size}.")
    }

    fun removeObserver(observer: BluetoothServiceObserver) {
        Log.d("<AuroraBoard>", "<bluetooth><mdns><KitBrowser><removeObserver> Removing an observer.")
        observers.remove(observer)
        Log.d("<AuroraBoard>", "<bluetooth><mdns><KitBrowser><removeObserver> After removing, the number of observers is ${observers.size}.")
    }

    fun getBluetoothService(): BluetoothService? {
        return btKitBrowser
    }
}
