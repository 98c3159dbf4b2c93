/*
 * Finds LED wall controllers on the local network with Android network service discovery and hands
 * each one to observers as an LEDWall. startScanning gets the platform NsdManager and registers an
 * inner discovery listener. Each service it finds whose name contains the zone marker is wrapped
 * in a ZoneDriver and announced. A ZoneDriver reads its display name, serial number and API level
 * out of the service name and resolves the service on connect. On display it sends hold positions
 * to the device from a background thread. The scanning flag, manager and listener are shared by
 * the browser and its listener, and reset clears all three whenever discovery stops or fails.
 */
package com.galvira.auroraboard.local

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.util.Log
import com.galvira.auroraboard.model.ClimbPlacementMinimalData
import com.galvira.auroraboard.remote.ZonePutClimbCallbacks
import com.galvira.auroraboard.remote.zonePutClimb

@ExperimentalUnsignedTypes
@Suppress("MemberVisibilityCanBePrivate")
class ZoneBrowser {

    /**
     * Set in startScanning and cleared by reset. stopScanning needs both this and
     * discoveryListener to be non-null, because the platform matches a stop request to the
     * listener instance passed to discoverServices.
     */
    private var nsdManager: NsdManager? = null
    private var discoveryListener: ZoneDiscoveryListener? = null
    /**
     * Stops startScanning from opening a second session and stopScanning from stopping when
     * nothing runs. It becomes true only after discoverServices returns, and it goes false only
     * through reset.
     */
    private var scanning = false

    // todo: see if we can use weak references to avoid memory leaks
    private val observers: MutableSet<BluetoothServiceObserver> = mutableSetOf()

    /**
     * Dropping the references only forgets the session; it does not unregister anything with the
     * platform.
     */
    private fun reset() {
        nsdManager = null
        discoveryListener = null
        scanning = false
    }

    /**
     * Observers hear "will start" before discoverServices and "did start" as soon as the call
     * returns, which is before the platform confirms through onDiscoveryStarted. A later failure
     * arrives as onStartDiscoveryFailed. A call made while scanning returns without notifying
     * anyone.
     */
    fun startScanning(context: Context) {
        Log.d(TAG, "<bluetooth><ZoneBrowser><startScanning> BEGIN")
        if (scanning) {
            Log.d(TAG, "<bluetooth><ZoneBrowser><startScanning> END Already scanning. Bailing out.")
            return
        }
        Log.d(TAG, "<bluetooth><ZoneBrowser><startScanning> Not currently scanning. Continuing to start scanning.")
        reset()
        notifyWillStartScanForWalls()

        nsdManager = (context.getSystemService(Context.NSD_SERVICE) as NsdManager)
        // A new listener is made for each session because the platform rejects a listener that is
        // still in use by another discovery.
        discoveryListener =  ZoneDiscoveryListener()
        nsdManager!!.discoverServices(SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, discoveryListener!!)
        // Set only after the request went through, so if discoverServices throws, the flag stays
        // false.
        scanning = true

        notifyDidStartScanForWalls()
        Log.d(TAG, "<bluetooth><ZoneBrowser><startScanning> END")

    }

    /**
     * Only asks the platform to stop. The flag stays true until onDiscoveryStopped or
     * onStopDiscoveryFailed calls reset, so a startScanning made in between is turned away.
     */
    fun stopScanning() {
        Log.d(TAG, "<bluetooth><ZoneBrowser><stopScanning> BEGIN")
        if (!scanning) {
            Log.d(TAG, "<bluetooth><ZoneBrowser><stopScanning> END Not currently scanning. Bailing out.")
            return
        }
        if (nsdManager != null && discoveryListener != null) {
            notifyWillStopScanForWalls()
            nsdManager!!.stopServiceDiscovery(discoveryListener!!)
        }
        Log.d(TAG, "<bluetooth><ZoneBrowser><stopScanning> END")

    }

    /*

    discover
    identify
    resolve
    connect

     */

    inner class ZoneDiscoveryListener : NsdManager.DiscoveryListener {

        override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {
            Log.e(TAG, "Discovery failed: Error code:$errorCode")
            // The platform has already dropped this listener, so there is nothing to stop. The
            // browser is reset, so a later startScanning call is not turned away, and only then is
            // the failure reported to observers.
            reset()
            notifyDidFailToStartScanForWalls()
        }

        /**
         * Unlike a start failure, observers are not told here. The browser is only reset, so
         * scanning can be started again.
         */
        override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {
            Log.e(TAG, "Discovery failed: Error code:$errorCode")
            // todo add more robust error reporting after adding the callback stack
            reset()
        }

        override fun onDiscoveryStarted(regType: String) {
            Log.d(TAG, "Service discovery started")
        }

        /**
         * The platform reports every service of SERVICE_TYPE, so names without the marker are
         * dropped here. A new ZoneDriver is built on each callback, so a device found twice gives
         * two separate wall objects, and neither holds a resolved host yet.
         */
        override fun onServiceFound(service: NsdServiceInfo) {
            Log.d(TAG, "<mdns><aaa>Service discovery found device with name \"" + service.serviceName + "\" and type \"" + service.serviceType + "\".")
            val name = service.serviceName
            if (!name.contains("Aurora Zone"))
                return
            val wall = ZoneDriver(service)
            notifyDidDiscoverWall(wall)
        }

        /**
         * Only logged. Observers keep any wall they were already given.
         */
        override fun onServiceLost(service: NsdServiceInfo) {
            Log.e(TAG, "service lost: $service")
        }

        /**
         * This is where a stop requested by stopScanning finishes. The flag is cleared before
         * observers hear "did stop", so they may start scanning again from that callback.
         */
        override fun onDiscoveryStopped(serviceType: String) {
            Log.i(TAG, "Discovery stopped: $serviceType")
            reset()
            notifyDidStopScanForWalls()
        }
    }

    /**
     * service starts as the unresolved discovery result and is replaced by the resolved one in
     * onServiceResolved. display reads service.host, so it relies on connect having succeeded.
     */
    inner class ZoneDriver(
            var service: NsdServiceInfo) : LEDWall, ZonePutClimbCallbacks {

        private var wallMatchBits: WallMatchBits? = null
        override val name: String get() = service.serviceName

        /**
         * Takes everything before the first '#' or '@'. For example, "Aurora Zone#AB12@3" gives
         * "Aurora Zone", and a name with neither character is returned whole.
         */
        override val displayName: String get() {
            val name: String = name
            val displayNameEnd = Regex("[#@]").find(name)?.range?.first
            return if (displayNameEnd != null) {
                val displayName = name.subSequence(0, displayNameEnd).toString()
                Log.d(TAG, "<mdns><ZoneBrowser><ZoneDriver><getDisplayName> END The cleaned up display name is \"$displayName\".")
                displayName
            }
            else {
                Log.d(TAG, "<mdns><ZoneBrowser><ZoneDriver><getDisplayName> END The display name is just the raw device name \"$name\".")
                name
            }
        }

        /**
         * Takes the letters and digits after the first '#' that is followed by one, ignoring case
         * and ending at the first other character. For example, "Aurora Zone#AB12@3" matches the
         * range 11..15, and subSequence(12, 16) gives "AB12". With no such match the result is
         * null.
         */
        override val serialNumber: String? get() {
            val name: String = name
            val indexes = Regex("#[a-z0-9]+", RegexOption.IGNORE_CASE).find(name)?.range
            return if (indexes != null) {
                val serialNumber = name.subSequence(indexes.first+1, indexes.last+1).toString()
                Log.d(TAG, "<mdns><ZoneBrowser><ZoneDriver><getSerialNumber> END The device serial number is \"$serialNumber\".")
                serialNumber
            }
            else {
                Log.d(TAG, "<mdns><ZoneBrowser><ZoneDriver><getSerialNumber> END The device has no serial number.")
                null
            }
        }

        /**
         * Reads the digits after the first '@' that is followed by a digit, so "Aurora
         * Zone#AB12@3" gives 3. Without a match it falls back to 2.
         */
        override val APILevel: Int get() {
            val name: String = name
            val indexes = Regex("@[0-9]+", RegexOption.IGNORE_CASE).find(name)?.range
            return if (indexes != null) {
                val apiLevel = name.subSequence(indexes.first+1, indexes.last+1).toString()
                Log.d(TAG, "<mdns><ZoneBrowser><ZoneDriver><getAPILevel> END The peripheral's API level is $apiLevel.")
                Integer.parseInt(apiLevel)
            }
            else {
                val defaultAPILevel = 2
                Log.d(TAG, "<mdns><ZoneBrowser><ZoneDriver><getAPILevel> END The peripheral is not exposing its API level in its name. Assuming \"$defaultAPILevel\".")
                defaultAPILevel
            }
        }

        /**
         * Stores the match bits that matches will compare later, then starts an asynchronous
         * resolve. The outcome reaches observers only through ZoneResolveListener, and each call
         * creates a new resolve listener.
         */
        override fun connect(context: Context, wallMatchBits: WallMatchBits) {
            Log.d(TAG, "<mdns><ZoneBrowser><ZoneDriver><connect> BEGIN")
            this@ZoneBrowser.notifyWillConnectToWall(this)
            this.wallMatchBits = wallMatchBits
            val manager = context.getSystemService(Context.NSD_SERVICE) as NsdManager
            manager.resolveService(service, ZoneResolveListener())
            Log.d(TAG, "<mdns><ZoneBrowser><ZoneDriver><connect> END")
        }

        /**
         * Does no network work; it only sends both notifications back to back on the caller's
         * thread.
         */
        override fun disconnect() {
            Log.d(TAG, "<mdns><ZoneBrowser><ZoneDriver><disconnect> BEGIN")
            this@ZoneBrowser.notifyWillDisconnectFromWall(this)
            this@ZoneBrowser.notifyDidDisconnectFromWall(this)
            Log.d(TAG, "<mdns><ZoneBrowser><ZoneDriver><disconnect> END")
        }

        /**
         * Returns false until connect has stored bits, and after that compares them with ==.
         */
        override fun matches(wallMatchBits: WallMatchBits): Boolean {
            val assigned = this.wallMatchBits
            if (assigned == null) {
                Log.d(TAG, "<mdns><bug><ZoneBrowser><ZoneDriver><matches> END This wall's wall match bits are null. They should not be at this point of execution. Forced to return false.")
                return false
            }
            return this.wallMatchBits == wallMatchBits
        }

        /**
         * Returns at once and starts a new thread for each call, so several calls can send at the
         * same time. The host name is built from the serial number, so "AB12" gives
         * "aurorazoneAB12.local.". Without a serial number nothing is sent. Hold positions are
         * sent in list order with one fixed colour. A null climbUUID is replaced by a fixed
         * constant id. Results come back to this driver through its ZonePutClimbCallbacks.
         */
        override fun display(climbPlacementMinimalData: List<ClimbPlacementMinimalData>, wallMatchBits: WallMatchBits, climbUUID: String?) {
            Log.d(TAG, "<mdns><ZoneBrowser><ZoneDriver><display> BEGIN")

            // create a separate thread to do this work
            Thread(Runnable { 
                val serialNumber = serialNumber
                if (serialNumber == null) {
                    Log.d(TAG, "<mdns><ZoneDriver><display> END Serial number is null. Bailing out!")
                    return@Runnable
                }
                val holds = mutableListOf<UInt>()
                for (hold in climbPlacementMinimalData) {
                    holds.add(hold.position.toUInt())
                }
                zonePutClimb(
                        hostName = ("aurorazone" + serialNumber + ".local."),
                        ipAddress = service.host.hostAddress,
                        uuid = if (climbUUID != null) climbUUID else "22222222222222222222222222222222",
                        red = 0x7fu,
                        green = 0u,
                        blue = 0x7fu,
                        pixels = holds,
                        callbacks = this
                )
            }).start()

            Log.d(TAG, "<mdns><ZoneBrowser><ZoneDriver><display> END")
        }

        /**
         * A failure tells observers that connecting failed. A success first stores the resolved
         * service, so later host reads in display see the resolved address, and only then
         * announces the connection.
         */
        inner class ZoneResolveListener : NsdManager.ResolveListener {
            override fun onResolveFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {
                Log.e(TAG, "Resolve failed: $errorCode")
                this@ZoneBrowser.notifyDidFailToConnectToWall(this@ZoneDriver)
            }

            override fun onServiceResolved(serviceInfo: NsdServiceInfo) {
                Log.d(TAG, "<mdns>Resolve Succeeded. $serviceInfo")
                this@ZoneDriver.service = serviceInfo
                this@ZoneBrowser.notifyDidConnectToWall(this@ZoneDriver)
            }
        }
    }

    /**
     * The set keeps an observer added twice as a single entry, and notifications reach observers
     * in insertion order.
     */
    fun addObserver(observer: BluetoothServiceObserver) {
        Log.d(TAG, "<mdns><ZoneBrowser><addObserver> Adding an observer.")
        observers.add(observer)
        Log.d(TAG, "<mdns><ZoneBrowser><addObserver> After adding, the number of observers is ${observers.size}.")
    }

    fun removeObserver(observer: BluetoothServiceObserver) {
        Log.d(TAG, "<mdns><ZoneBrowser><removeObserver> Removing an observer.")
        observers.remove(observer)
        Log.d(TAG, "<mdns><ZoneBrowser><removeObserver> After removing, the number of observers is ${observers.size}.")
    }

    /**
     * Each notify method calls observers synchronously on the current thread. When a listener
     * callback triggers it, that is the thread the platform delivers callbacks on.
     */
    private fun notifyWillStartScanForWalls() {
        Log.d(TAG, "<mdns><ZoneBrowser><notifyWillStartScanForWalls> Will notify observers.")
        observers.forEach { observer -> observer.onWillStartScanForWalls() }
    }
    private fun notifyDidStartScanForWalls() {
        Log.d(TAG, "<mdns><ZoneBrowser><notifyDidStartScanForWalls> Will notify observers.")
        observers.forEach { observer -> observer.onDidStartScanForWalls() }
    }
    private fun notifyDidFailToStartScanForWalls() {
        Log.d(TAG, "<mdns><ZoneBrowser><notifyDidFailToStartScanForWalls> Will notify observers.")
        observers.forEach { observer -> observer.onDidFailToStartScanForWalls() }
    }
    private fun notifyWillStopScanForWalls() {
        Log.d(TAG, "<mdns><ZoneBrowser><notifyWillStopScanForWalls> Will notify observers.")
        observers.forEach { observer -> observer.onWillStopScanForWalls() }
    }
    private fun notifyDidStopScanForWalls() {
        Log.d(TAG, "<mdns><ZoneBrowser><notifyDidStopScanForWalls> Will notify observers.")
        observers.forEach { observer -> observer.onDidStopScanForWalls() }
    }
    private fun notifyDidDiscoverWall(ledWall: LEDWall) {
        Log.d(TAG, "<mdns><ZoneBrowser><notifyDidDiscoverWall> Will notify observers.")
        observers.forEach { observer -> observer.onDidDiscoverWall(ledWall) }
    }
    private fun notifyWillConnectToWall(ledWall: LEDWall) {
        Log.d(TAG, "<mdns><ZoneBrowser><notifyWillConnectToWall> Will notify observers.")
        observers.forEach { observer -> observer.onWillConnectToWall(ledWall) }
    }
    private fun notifyDidConnectToWall(ledWall: LEDWall) {
        Log.d(TAG, "<mdns><ZoneBrowser><notifyDidConnectToWall> Will notify observers.")
        observers.forEach { observer -> observer.onDidConnectToWall(ledWall) }
    }
    private fun notifyDidFailToConnectToWall(ledWall: LEDWall) {
        Log.d(TAG, "<mdns><ZoneBrowser><notifyDidFailToConnectToWall> Will notify observers.")
        observers.forEach { observer -> observer.onDidFailToConnectToWall(ledWall) }
    }
    private fun notifyWillDisconnectFromWall(ledWall: LEDWall) {
        Log.d(TAG, "<mdns><ZoneBrowser><notifyWillDisconnectFromWall> Will notify observers.")
        observers.forEach { observer -> observer.onWillDisconnectFromWall(ledWall) }
    }
    private fun notifyDidDisconnectFromWall(ledWall: LEDWall) {
        Log.d(TAG, "<mdns><ZoneBrowser><notifyDidDisconnectFromWall> Will notify observers.")
        observers.forEach { observer -> observer.onDidDisconnectFromWall(ledWall) }
    }

    companion object {
        private const val TAG: String = "<AuroraBoard>"
        /**
         * A generic HTTP service type, so discovery returns every HTTP service nearby, and
         * onServiceFound filters them by name.
         */
        const val SERVICE_TYPE: String = "_http._tcp"
    }
}
