/*
 * Drives Bluetooth LE for LED walls: it scans for peripherals advertising one service, wraps each
 * newly seen device whose name holds ledKitNameSubstring in a StdLEDWall, and sends climb
 * placements to a connected wall as byte chunks. Every step is reported to a set of
 * BluetoothServiceObserver objects through will, did and fail calls. start() must run first,
 * because the scan timeout, connect timeout and auto-disconnect timer are all posted to a Handler
 * on the thread it creates. A wall connects in stages: connectGatt, then service discovery once
 * the link is up, then the RX characteristic, and only then is it announced as connected. Outgoing
 * data is paced so each chunk write waits for its acknowledgement before the next one goes out.
 */
package com.galvira.auroraboard.local

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Handler
import android.os.HandlerThread
import android.util.Log

import com.galvira.auroraboard.model.ClimbPlacementMinimalData
import com.galvira.auroraboard.model.PlacementRole
import com.galvira.auroraboard.service.AllServices

/**
 * Uses the adapter-level LE scan and GATT calls that set a value on a characteristic or descriptor
 * before writing it; the suppression covers the platform deprecations of those calls. ledsPerHold
 * is only passed on to the older byte format in display.
 */
@Suppress("DEPRECATION")
class StdBluetoothService(
    private val ledKitNameSubstring: String,
    private val ledsPerHold: Int
) : BluetoothService {

    /**
     * Creates and starts a dedicated HandlerThread and binds handler to its looper. Every later
     * call that touches handler (startScanning, reset, connect, display and the timers) needs this
     * to have run first, or the lateinit access throws. A second call starts another thread and
     * replaces handler, so callbacks posted to the old one can no longer be removed through it.
     */
    override fun start() {
        Log.d(TAG, "<bluetooth><StdBluetoothService><start> BEGIN Starting service.")
        HandlerThread("StdBluetoothService Thread").apply { start() }.also {
            handler = Handler(it.looper)
        }
        Log.d(TAG, "<bluetooth><StdBluetoothService><start> END Service started.")
    }


    /**
     * Set only by start(); the scan timeout, connecting tolerance and auto-disconnect runnables
     * all run on its thread.
     */
    private lateinit var handler: Handler


    /**
     * Both are filled lazily from a Context on first use and kept for the life of the service.
     */
    private var bluetoothManager: BluetoothManager? = null
    private var bluetoothAdapter: BluetoothAdapter? = null
    /**
     * Looks the manager up once; a failed cast leaves null, so the next call tries again.
     */
    private fun getBluetoothManager(context: Context): BluetoothManager? {
        if (bluetoothManager == null) {
            bluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
        }
        return bluetoothManager
    }
    /**
     * Only a non-null adapter is cached, so a device without one returns null and is retried on
     * every call. stopScanning reads the field directly, so it sees an adapter only after some
     * call here has found one.
     */
    private fun getBluetoothAdapter(context: Context): BluetoothAdapter? {
        if (bluetoothAdapter == null) {
            val adapter = getBluetoothManager(context)?.adapter
            if (adapter != null) {
                bluetoothAdapter = adapter
            } else {
                return null
            }
        }
        return bluetoothAdapter
    }


    /**
     * Checks only the LE system feature, not whether an adapter exists or is switched on;
     * isBluetoothEnabled covers that.
     */
    override fun isBluetoothSupported(context: Context): Boolean {
        val hasLE = context.packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)
        if (!hasLE) {
            Log.d(TAG, "<bluetooth><StdBluetoothService><isBluetoothSupported> Bluetooth is not supported.")
        }
        return hasLE
    }


    /**
     * False both when the radio is off and when no adapter can be obtained, so the result alone
     * does not tell the two apart.
     */
    override fun isBluetoothEnabled(context: Context): Boolean {
        return getBluetoothAdapter(context)?.isEnabled ?: run {
            Log.d(TAG, "<bluetooth><StdBluetoothService><isBluetoothEnabled> Could not get BluetoothAdaptor. Returning false.")
            false
        }
    }


    /**
     * The caller launches this Intent to ask the user to switch Bluetooth on; the user's answer
     * goes back to the caller, not to this service.
     */
    override fun enableBluetoothIntentFactory(): Intent =
        Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)


    /**
     * Holds every device seen in the current scan, including ones rejected for a null or
     * non-matching name, so each is examined once until reset() clears the list. Matching uses
     * BluetoothDevice equality, which compares hardware addresses.
     */
    private val discoveredDevices = mutableListOf<BluetoothDevice>() // Used to prevent duplicate discoveries.


    /**
     * 60,000 ms times 10 gives 600,000 ms, so a scan is stopped ten minutes after it starts unless
     * stopped sooner.
     */
    private val scanPeriod: Long = 60_000L * 10L
    /**
     * Posted by startScanning with scanPeriod and removed by reset, so at most one is pending.
     */
    private val resetRunnable = Runnable {
        Log.d(TAG, "<bluetooth><StdBluetoothService><resetRunnable><run> The scan period expired. Will reset to stop scanning.")
        reset()
    }


    /**
     * Cancels the pending scan timeout, stops a running scan (which notifies observers) and
     * forgets discovered devices, so the next scan reports every wall again. Called from
     * startScanning, scanning is already false, so stopScanning returns at once and only the timer
     * and the list change.
     */
    private fun reset() {
        Log.d(TAG, "<bluetooth><StdBluetoothService><reset> BEGIN")
        handler.removeCallbacks(resetRunnable)
        stopScanning()
        discoveredDevices.clear()
        Log.d(TAG, "<bluetooth><StdBluetoothService><reset> END")
    }


    /**
     * Returns with no observer call when a scan is already running or no adapter can be found.
     * Otherwise observers see will-start, then either did-start or did-fail-to-start.
     */
    override fun startScanning(context: Context) {
        Log.d(TAG, "<bluetooth><StdBluetoothService><startScanning> BEGIN")

        if (scanning) {
            Log.d(TAG, "<bluetooth><StdBluetoothService><startScanning> END Already scanning. Bailing out.")
            return
        } else {
            Log.d(TAG, "<bluetooth><StdBluetoothService><startScanning> Not currently scanning. Continuing to start scanning.")
        }

        // Starting from a clean state means walls found in an earlier scan are reported again.
        reset()

        val adapter = getBluetoothAdapter(context) ?: run {
            Log.d(TAG, "<bluetooth><StdBluetoothService><startScanning> END Could not get BluetoothAdaptor. Bailing out.")
            return
        }

        // Posted before the scan call, so it stays pending even if startLeScan fails; when it
        // fires, reset finds scanning false and only clears the list.
        handler.postDelayed(resetRunnable, scanPeriod)

        notifyWillStartScanForWalls()

        // The array limits results to devices advertising auroraBoardServiceUUID; name filtering
        // happens later in leScanCallback. A false return and a caught exception are handled
        // alike.
        val success = try {
            adapter.startLeScan(arrayOf(auroraBoardServiceUUID), leScanCallback)
        } catch (se: SecurityException) {
            Log.d(TAG, "<bluetooth><StdBluetoothService><startScanning> Caught SecurityException starting scan.")
            false
        } catch (t: Throwable) {
            Log.d(TAG, "<bluetooth><StdBluetoothService><startScanning> Caught Throwable starting scan.")
            false
        }

        if (!success) {
            notifyDidFailToStartScanForWalls()
            Log.d(TAG, "<bluetooth><StdBluetoothService><startScanning> END Scan not started. Bailing out!")
            return
        }

        // Set only after a confirmed start, so after a failed start stopScanning and connect
        // behave as if no scan were running.
        scanning = true

        notifyDidStartScanForWalls()

        Log.d(TAG, "<bluetooth><StdBluetoothService><startScanning> END")
    }
    /**
     * Blocks a second startScanning while true and makes StdLEDWall.connect refuse to connect.
     */
    private var scanning: Boolean = false
    /**
     * Runs for each advertisement received, so one device arrives many times; the list check gives
     * each a single pass. A device whose name is unreadable or lacks the substring is still
     * recorded, so it is not reconsidered in this scan even if its name becomes readable later.
     */
    private val leScanCallback = BluetoothAdapter.LeScanCallback { device, _, _ ->
        if (!discoveredDevices.contains(device)) {
            discoveredDevices.add(device)
            val name: String? = try {
                device.name
            } catch (se: SecurityException) {
                Log.d(TAG, "<bluetooth><StdBluetoothService><leScanCallback><onLeScan> Caught SecurityException getting device name.")
                null
            } catch (t: Throwable) {
                Log.d(TAG, "<bluetooth><StdBluetoothService><leScanCallback><onLeScan> Caught Throwable getting device name.")
                null
            }
            if (name != null) {
                Log.d(TAG, "<bluetooth><StdBluetoothService><leScanCallback><onLeScan> Discovered a device. Device name \"$name\".")
                // The test is case-sensitive: with substring "Kit", a device named "MyKit#A1"
                // passes and "MYKIT#A1" does not.
                if (!name.contains(ledKitNameSubstring)) {
                    Log.d(TAG, "<bluetooth><StdBluetoothService><leScanCallback><onLeScan> END Device name \"$name\". Required to have substring \"$ledKitNameSubstring\". Bailing out!")
                    return@LeScanCallback
                }
                // Each accepted device gets a new StdLEDWall, so the same wall found in a later
                // scan reaches observers as a different object.
                notifyDidDiscoverWall(StdLEDWall(device))
            } else {
                Log.d(TAG, "<bluetooth><StdBluetoothService><leScanCallback><onLeScan> END Discovered a device. Device name null. Bailing out!")
            }
        }
    }


    /**
     * Returns with no observer call when no scan is running. Otherwise observers get will-stop
     * then did-stop, and scanning is cleared even if the platform call threw.
     */
    override fun stopScanning() {
        Log.d(TAG, "<bluetooth><StdBluetoothService><stopScanning> BEGIN")

        if (!scanning) {
            Log.d(TAG, "<bluetooth><StdBluetoothService><stopScanning> END Not currently scanning. Bailing out.")
            return
        }

        notifyWillStopScanForWalls()

        val success = try {
            // Uses the cached adapter; when it is null the call is skipped and still counts as
            // success.
            bluetoothAdapter?.stopLeScan(leScanCallback)
            true
        } catch (se: SecurityException) {
            Log.d(TAG, "<bluetooth><StdBluetoothService><stopScanning> Caught SecurityException stopping scan.")
            false
        } catch (t: Throwable) {
            Log.d(TAG, "<bluetooth><StdBluetoothService><stopScanning> Caught Throwable stopping scan.")
            false
        }

        if (!success) {
            Log.d(TAG, "<bluetooth><StdBluetoothService><stopScanning> Scan not stopped. Proceeding anyway.")
        }

        // Cleared regardless of success so that a later startScanning can proceed.
        scanning = false

        notifyDidStopScanForWalls()

        Log.d(TAG, "<bluetooth><StdBluetoothService><stopScanning> END")
    }


    /**
     * A set, so adding the same observer twice keeps one entry and it is notified once per event;
     * the notify methods walk it in insertion order.
     */
    private val observers = mutableSetOf<BluetoothServiceObserver>()
    override fun addObserver(observer: BluetoothServiceObserver) {
        Log.d(TAG, "<bluetooth><StdBluetoothService><addObserver> Adding an observer.")
        observers.add(observer)
        Log.d(TAG, "<bluetooth><StdBluetoothService><addObserver> After adding, the number of observers is ${observers.size}.")
    }
    override fun removeObserver(observer: BluetoothServiceObserver) {
        Log.d(TAG, "<bluetooth><StdBluetoothService><removeObserver> Removing an observer.")
        observers.remove(observer)
        Log.d(TAG, "<bluetooth><StdBluetoothService><removeObserver> After removing, the number of observers is ${observers.size}.")
    }


    /**
     * Observers are called synchronously on the thread that raised the event: the caller's for
     * scan and connect starts, the platform callback's for discovery, GATT and rotation events,
     * and handler's for timeouts.
     */
    private fun notifyWillStartScanForWalls() {
        Log.d(TAG, "<bluetooth><StdBluetoothService><notifyWillStartScanForWalls> Will notify observers.")
        for (observer in observers) observer.onWillStartScanForWalls()
    }
    private fun notifyDidStartScanForWalls() {
        Log.d(TAG, "<bluetooth><StdBluetoothService><notifyDidStartScanForWalls> Will notify observers.")
        for (observer in observers) observer.onDidStartScanForWalls()
    }
    private fun notifyDidFailToStartScanForWalls() {
        Log.d(TAG, "<bluetooth><StdBluetoothService><notifyDidFailToStartScanForWalls> Will notify observers.")
        for (observer in observers) observer.onDidFailToStartScanForWalls()
    }


    private fun notifyWillStopScanForWalls() {
        Log.d(TAG, "<bluetooth><StdBluetoothService><notifyWillStopScanForWalls> Will notify observers.")
        for (observer in observers) observer.onWillStopScanForWalls()
    }
    private fun notifyDidStopScanForWalls() {
        Log.d(TAG, "<bluetooth><StdBluetoothService><notifyDidStopScanForWalls> Will notify observers.")
        for (observer in observers) observer.onDidStopScanForWalls()
    }


    private fun notifyDidDiscoverWall(ledWall: LEDWall) {
        Log.d(TAG, "<bluetooth><StdBluetoothService><notifyDidDiscoverWall> Will notify observers.")
        for (observer in observers) observer.onDidDiscoverWall(ledWall)
    }


    private fun notifyWillConnectToWall(ledWall: LEDWall) {
        Log.d(TAG, "<bluetooth><StdBluetoothService><notifyWillConnectToWall> Will notify observers.")
        for (observer in observers) observer.onWillConnectToWall(ledWall)
    }
    private fun notifyDidConnectToWall(ledWall: LEDWall) {
        Log.d(TAG, "<bluetooth><StdBluetoothService><notifyDidConnectToWall> Will notify observers.")
        for (observer in observers) observer.onDidConnectToWall(ledWall)
    }
    private fun notifyDidFailToConnectToWall(ledWall: LEDWall) {
        Log.d(TAG, "<bluetooth><StdBluetoothService><notifyDidFailToConnectToWall> Will notify observers.")
        for (observer in observers) observer.onDidFailToConnectToWall(ledWall)
    }


    private fun notifyWillDisconnectFromWall(ledWall: LEDWall) {
        Log.d(TAG, "<bluetooth><StdBluetoothService><notifyWillDisconnectFromWall> Will notify observers.")
        for (observer in observers) observer.onWillDisconnectFromWall(ledWall)
    }
    private fun notifyDidDisconnectFromWall(ledWall: LEDWall) {
        Log.d(TAG, "<bluetooth><StdBluetoothService><notifyDidDisconnectFromWall> Will notify observers.")
        for (observer in observers) observer.onDidDisconnectFromWall(ledWall)
    }

    /**
     * Logs once per observer so a missing onDidRotate call can be told apart from an empty
     * observer set.
     */
    private fun notifyDidRotate() {
        Log.d(TAG, "<bluetooth><rotate><StdBluetoothService><notifyDidRotate> BEGIN Will notify observers.")
        for (observer in observers) {
            Log.d(TAG, "<bluetooth><rotate><StdBluetoothService><notifyDidRotate> Notifying an observer.")
            observer.onDidRotate()
        }
        Log.d(TAG, "<bluetooth><rotate><StdBluetoothService><notifyDidRotate> END Did notify observers.")
    }


    /**
     * One discovered peripheral. As an inner class it shares the outer handler, scanning flag,
     * observers and ledsPerHold. Its connection state lives in gatt, gattState and
     * rxCharacteristic, its sending state in bytes, bytesIndex and dataBacklog, and its name,
     * displayName, serialNumber and APILevel are all parsed from the device name on every read.
     */
    inner class StdLEDWall(private val device: BluetoothDevice) : LEDWall {

        /**
         * Set by connect and cleared by disconnectCleanUp; display and matches compare the
         * caller's bits against it, so both fail until a connect has recorded them.
         */
        private var wallMatchBits: WallMatchBits? = null

        /**
         * Yields an empty string when the name is missing or unreadable, so the parsers below then
         * fall back to their defaults.
         */
        override val name: String
            get() {
                val name: String? = try {
                    device.name
                } catch (se: SecurityException) {
                    Log.d(TAG, "<bluetooth><StdBluetoothService><LEDWall><getName> Caught SecurityException getting device name.")
                    null
                } catch (t: Throwable) {
                    Log.d(TAG, "<bluetooth><StdBluetoothService><LEDWall><getName> Caught Throwable getting device name.")
                    null
                }
                name?.let {
                    Log.d(TAG, "<bluetooth><StdBluetoothService><LEDWall><getName> Device name \"$it\".")
                } ?: run {
                    Log.d(TAG, "<bluetooth><StdBluetoothService><LEDWall><getName> Device name null.")
                }
                return name ?: ""
            }
        /**
         * Cuts the name at the first '#' or '@'. For "Board#A1B2@3" the match is '#' at index 5,
         * giving "Board"; a name starting with '#' gives an empty string, and a name with neither
         * character is returned whole.
         */
        override val displayName: String
            get() {
                val name = this.name
                Regex("[#@]").find(name)?.let {
                    val string = name.subSequence(0, it.range.first).toString()
                    Log.d(TAG, "<bluetooth><StdBluetoothService><LEDWall><getDisplayName> END The cleaned up display name is \"$string\".")
                    return string
                } ?: run {
                    Log.d(TAG, "<bluetooth><StdBluetoothService><LEDWall><getDisplayName> END The display name is just the raw device name \"$name\".")
                    return name
                }
            }
        /**
         * Takes the letters and digits after the first '#' that has any. For "Board#A1B2@3" the
         * match spans indices 5 to 9, so the substring from 6 to 10 is "A1B2"; without such a
         * match the result is null.
         */
        override val serialNumber: String?
            get() {
                val name = this.name
                Regex("#[a-z0-9]+", RegexOption.IGNORE_CASE).find(name)?.let {
                    val string = name.subSequence(it.range.first + 1, it.range.last + 1).toString()
                    Log.d(TAG, "<bluetooth><StdBluetoothService><LEDWall><getSerialNumber> END The device serial number is \"$string\".")
                    return string
                } ?: run {
                    Log.d(TAG, "<bluetooth><StdBluetoothService><LEDWall><getSerialNumber> END The device has no serial number.")
                    return null
                }
            }
        /**
         * Reads the digits after the first '@' that has any; for "Board#A1B2@3" that is 3. Without
         * a match it returns 2, which display treats as the older byte format.
         */
        override val APILevel: Int
            get() {
                val name = this.name
                Regex("@[0-9]+", RegexOption.IGNORE_CASE).find(name)?.let {
                    val string = name.subSequence(it.range.first + 1, it.range.last + 1).toString()
                    Log.d(TAG, "<bluetooth><StdBluetoothService><LEDWall><getAPILevel> END The peripheral's API level is $string.")
                    return string.toInt()
                } ?: run {
                    Log.d(TAG, "<bluetooth><StdBluetoothService><LEDWall><getAPILevel> END The peripheral is not exposing its API level in its name. Assuming \"2\".")
                    return 2
                }
            }


        /**
         * Carries a connection through its stages: onConnectionStateChange starts service
         * discovery, onServicesDiscovered completes the connection, onCharacteristicWrite paces
         * outgoing chunks, and onCharacteristicChanged forwards rotation notifications.
         */
        private val gattCallback = object : BluetoothGattCallback() {



            // DESCRIPTION:
            //
            //    Callback for updates on changes to connectivity to the peripheral.
            //
            override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
                Log.d(TAG, "<bluetooth><StdBluetoothService><LEDWall><gattCallback><onConnectionStateChange> BEGIN Status $status. New state $newState.")

                // gattState is read before being overwritten, so the branch taken depends on the
                // previous report; connect sets STATE_CONNECTING before connectGatt, which sends
                // the first report into the connecting branch.
                val oldState = gattState
                gattState = newState

                if (oldState == BluetoothProfile.STATE_CONNECTING) {
                    if (newState == BluetoothProfile.STATE_CONNECTED) { // We have just connected.
                        // Attempt to discover services on the peripheral.
                        val success = try {
                            // Only starts discovery; the result comes later in
                            // onServicesDiscovered, and the tolerance timer keeps running until
                            // then, so a discovery that never reports still ends the attempt after
                            // 8000 ms.
                            gatt.discoverServices()
                        } catch (se: SecurityException) {
                            Log.d(TAG, "<bluetooth><StdBluetoothService><LEDWall><gattCallback><onConnectionStateChange> Caught SecurityException starting service discovery.")
                            false
                        } catch (t: Throwable) {
                            Log.d(TAG, "<bluetooth><StdBluetoothService><LEDWall><gattCallback><onConnectionStateChange> Caught Throwable starting service discovery.")
                            false
                        }
                        if (success) {
                            Log.d(TAG, "<bluetooth><StdBluetoothService><LEDWall><gattCallback><onConnectionStateChange> END Successfully started service discovery.")
                        } else {
                            // Observers get did-fail-to-connect first, then will-disconnect and
                            // did-disconnect from disconnect().
                            notifyDidFailToConnectToWall(this@StdLEDWall)
                            disconnect()
                            Log.d(TAG, "<bluetooth><StdBluetoothService><LEDWall><gattCallback><onConnectionStateChange> END Failed to connect.")
                        }
                    } else { // We have not just connected. We have either failed to connect or have just disconnected.
                        // For example, STATE_DISCONNECTED while connecting: gattState already
                        // holds it, and disconnect() then closes the client and reruns the full
                        // cleanup.
                        notifyDidFailToConnectToWall(this@StdLEDWall)
                        disconnect()
                        Log.d(TAG, "<bluetooth><StdBluetoothService><LEDWall><gattCallback><onConnectionStateChange> END Failed to connect.")
                    }
                } else { // We were not connecting.
                    if (newState == BluetoothProfile.STATE_DISCONNECTED) { // We just disconnected.
                        // Reached when an established link drops, or from within disconnect() when
                        // the client reports at once, in which case cleanup and did-disconnect run
                        // a second time. Cleanup closes the client, so no later report arrives. On
                        // this path observers get did-disconnect with no will-disconnect before it.
                        disconnectCleanUp()
                        Log.d(TAG, "<bluetooth><StdBluetoothService><LEDWall><gattCallback><onConnectionStateChange> END Disconnected.")
                    }
                }
            }



            // DESCRIPTION:
            //
            //    Called when services are discovered.
            //
            override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
                Log.d(TAG, "<bluetooth><StdBluetoothService><LEDWall><gattCallback><onServicesDiscovered> BEGIN Status $status.")

                // Results are gathered in order: both services, then the RX and rotate
                // characteristics. A missing RX characteristic fails the whole connection, while a
                // missing rotate characteristic only means no rotation events.
                val uartService: BluetoothGattService?
                val specialService: BluetoothGattService?
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    Log.d(TAG, "<bluetooth><StdBluetoothService><LEDWall><gattCallback><onServicesDiscovered> Status was success. Will attempt to get services.")
                    uartService = gatt.getService(UARTServiceUUID)
                    uartService?.let {
                        Log.d(TAG, "<bluetooth><StdBluetoothService><LEDWall><gattCallback><onServicesDiscovered> UART service found.")
                    } ?: run {
                        Log.d(TAG, "<bluetooth><StdBluetoothService><LEDWall><gattCallback><onServicesDiscovered> UART service not found.")
                    }
                    specialService = gatt.getService(SpecialServiceUUID)
                    specialService?.let {
                        Log.d(TAG, "<bluetooth><StdBluetoothService><LEDWall><gattCallback><onServicesDiscovered> Special service found.")
                    } ?: run {
                        Log.d(TAG, "<bluetooth><StdBluetoothService><LEDWall><gattCallback><onServicesDiscovered> Special service not found.")
                    }
                } else { // Status not success.
                    Log.d(TAG, "<bluetooth><StdBluetoothService><LEDWall><gattCallback><onServicesDiscovered> Status was not success. No attempt to get services.")
                    uartService = null
                    specialService = null
                }

                val rxCharacteristic: BluetoothGattCharacteristic? =
                    if (uartService != null) {
                        Log.d(TAG, "<bluetooth><StdBluetoothService><LEDWall><gattCallback><onServicesDiscovered> UART service not null. Will attempt to get RX characteristic.")
                        val characteristic = uartService.getCharacteristic(RXCharacteristicUUID)
                        characteristic?.let {
                            Log.d(TAG, "<bluetooth><StdBluetoothService><LEDWall><gattCallback><onServicesDiscovered> RX characteristic found.")
                        } ?: run {
                            Log.d(TAG, "<bluetooth><StdBluetoothService><LEDWall><gattCallback><onServicesDiscovered> RX characteristic not found.")
                        }
                        characteristic
                    } else {
                        Log.d(TAG, "<bluetooth><StdBluetoothService><LEDWall><gattCallback><onServicesDiscovered> UART service null. No attempt to get RX characteristic.")
                        null
                    }

                val rotateCharacteristic: BluetoothGattCharacteristic? =
                    if (specialService != null) {
                        Log.d(TAG, "<bluetooth><rotate><StdBluetoothService><LEDWall><gattCallback><onServicesDiscovered> Special service not null. Will attempt to get rotate characteristic.")
                        val characteristic = specialService.getCharacteristic(RotateCharacteristicUUID)
                        characteristic?.let {
                            Log.d(TAG, "<bluetooth><rotate><StdBluetoothService><LEDWall><gattCallback><onServicesDiscovered> Rotate characteristic found.")
                        } ?: run {
                            Log.d(TAG, "<bluetooth><rotate><StdBluetoothService><LEDWall><gattCallback><onServicesDiscovered> Rotate characteristic not found.")
                        }
                        characteristic
                    } else {
                        Log.d(TAG, "<bluetooth><rotate><StdBluetoothService><LEDWall><gattCallback><onServicesDiscovered> Special service null. No attempt to get rotate characteristic.")
                        null
                    }

                rxCharacteristic?.let {
                    Log.d(TAG, "<bluetooth><StdBluetoothService><LEDWall><gattCallback><onServicesDiscovered> RX characteristic not null. We are finally fully connected to the peripheral's service!")
                    // Cancelled only once RX is found; on every failure path the timer stays armed
                    // until disconnect clears it.
                    clearConnectingToleranceTimeout()
                    // rxCharacteristic is set only here, so sendChunk has nothing to write to until
                    // discovery succeeds.
                    this@StdLEDWall.gatt = gatt
                    this@StdLEDWall.rxCharacteristic = it
                    notifyDidConnectToWall(this@StdLEDWall)

                    // Read afresh on each connection; with no saved value no auto-disconnect is
                    // scheduled and autoDisconnectInterval stays null from the last cleanup.
                    val savedAutoDisconnectInterval = AllServices.readAutoDisconnectInterval()
                    savedAutoDisconnectInterval?.let { seconds ->
                        Log.d(TAG, "<bluetooth><StdBluetoothService><LEDWall><gattCallback><onServicesDiscovered> The autoDisconnectInterval is $seconds seconds.")
                        // Seconds to milliseconds: a saved 90 becomes 90,000 ms, the delay before
                        // autoDisconnectTimedOut runs.
                        autoDisconnectInterval = (seconds * 1000).toLong()
                        rescheduleAutoDisconnectTimeout()
                    }

                    // Enabling notifications takes two steps: setCharacteristicNotification turns
                    // on local delivery, and writing ENABLE_NOTIFICATION_VALUE to the client
                    // characteristic configuration descriptor asks the peripheral to send them.
                    // Failures of either step are only logged, and the wall stays connected
                    // without rotation events.
                    rotateCharacteristic?.let { rotChar ->
                        Log.d(TAG, "<bluetooth><rotate><StdBluetoothService><LEDWall><gattCallback><onServicesDiscovered> Rotate characteristic not null. Will configure notification.")
                        var success = try {
                            gatt.setCharacteristicNotification(rotChar, true)
                        } catch (se: SecurityException) {
                            Log.d(TAG, "<bluetooth><rotate><StdBluetoothService><LEDWall><gattCallback><onServicesDiscovered> Caught SecurityException setting characteristic notification.")
                            false
                        } catch (t: Throwable) {
                            Log.d(TAG, "<bluetooth><rotate><StdBluetoothService><LEDWall><gattCallback><onServicesDiscovered> Caught Throwable setting characteristic notification.")
                            false
                        }
                        if (success) {
                            Log.d(TAG, "<bluetooth><rotate><StdBluetoothService><LEDWall><gattCallback><onServicesDiscovered> Set notification succeeded.")
                        } else {
                            Log.d(TAG, "<bluetooth><rotate><StdBluetoothService><LEDWall><gattCallback><onServicesDiscovered> Set notification failed.")
                        }
                        val descriptor = rotChar.getDescriptor(ClientCharacteristicConfigUUID)
                        descriptor.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                        success = try {
                            gatt.writeDescriptor(descriptor)
                        } catch (se: SecurityException) {
                            Log.d(TAG, "<bluetooth><rotate><StdBluetoothService><LEDWall><gattCallback><onServicesDiscovered> Caught SecurityException writing descriptor.")
                            false
                        } catch (t: Throwable) {
                            Log.d(TAG, "<bluetooth><rotate><StdBluetoothService><LEDWall><gattCallback><onServicesDiscovered> Caught Throwable writing descriptor.")
                            false
                        }
                        if (success) {
                            Log.d(TAG, "<bluetooth><rotate><StdBluetoothService><LEDWall><gattCallback><onServicesDiscovered> Write descriptor succeeded.")
                        } else {
                            Log.d(TAG, "<bluetooth><rotate><StdBluetoothService><LEDWall><gattCallback><onServicesDiscovered> Write descriptor failed.")
                        }
                    } ?: run {
                        Log.d(TAG, "<bluetooth><rotate><StdBluetoothService><LEDWall><gattCallback><onServicesDiscovered> Rotate characteristic null.")
                    }
                    Log.d(TAG, "<bluetooth><StdBluetoothService><LEDWall><gattCallback><onServicesDiscovered> END Ended successfully.")
                } ?: run {
                    Log.d(TAG, "<bluetooth><StdBluetoothService><LEDWall><gattCallback><onServicesDiscovered> FAILED RX characteristic null. We are not connected.")
                    notifyDidFailToConnectToWall(this@StdLEDWall)
                    disconnect()
                    Log.d(TAG, "<bluetooth><StdBluetoothService><LEDWall><gattCallback><onServicesDiscovered> END Ended in the error case.")
                    return
                }
            }



            // DESCRIPTION:
            //
            //    Callback for status of data writing.
            //
            override fun onCharacteristicWrite(gatt: BluetoothGatt?, characteristic: BluetoothGattCharacteristic?, status: Int) {
                Log.d(TAG, "<bluetooth><StdBluetoothService><LEDWall><gattCallback><onCharacteristicWrite> BEGIN")
                // Each acknowledged write triggers the next chunk, so one write is in flight at a
                // time. The characteristic argument is not checked. A failed status drops the rest
                // of the current payload, and no backlogged payload is started from here.
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    Log.d(TAG, "<bluetooth><StdBluetoothService><LEDWall><gattCallback><onCharacteristicWrite> The status was success. Will attempt to send next chunk of data.")
                    sendChunk()
                } else {
                    Log.d(TAG, "<bluetooth><StdBluetoothService><LEDWall><gattCallback><onCharacteristicWrite> The status was not success. It was $status. Will not attempt to send next chunk of data.")
                    cleanUpAfterSendingData()
                }
                Log.d(TAG, "<bluetooth><StdBluetoothService><LEDWall><gattCallback><onCharacteristicWrite> END")
            }



            // DESCRIPTION
            //
            //     Callback for when the peripheral notifies updates to the rotation characteristic's value.
            //
            override fun onCharacteristicChanged(gatt: BluetoothGatt?, characteristic: BluetoothGattCharacteristic?) {
                Log.d(TAG, "<bluetooth><rotate><StdBluetoothService><LEDWall><gattCallback><onCharacteristicChanged(gatt:characteristic:)> BEGIN")
                // The changed value is not read; observers only learn that a rotation event
                // arrived.
                notifyDidRotate()
                Log.d(TAG, "<bluetooth><rotate><StdBluetoothService><LEDWall><gattCallback><onCharacteristicChanged(gatt:characteristic:)> END")
            }

        }
        /**
         * The last BluetoothProfile state seen: STATE_CONNECTING from connect, then each report
         * from onConnectionStateChange, and STATE_DISCONNECTED after cleanup. Null only before the
         * first connect.
         */
        internal var gattState: Int? = null
        /**
         * The client from connect, non-null until disconnectCleanUp closes it.
         */
        internal var gatt: BluetoothGatt? = null
        /**
         * Non-null only between a successful onServicesDiscovered and the next disconnectCleanUp,
         * the span in which the wall counts as connected.
         */
        internal var rxCharacteristic: BluetoothGattCharacteristic? = null
        /**
         * Milliseconds; 8000 gives an attempt eight seconds from connect to a found RX
         * characteristic.
         */
        private val connectingTolerancePeriod: Long = 8000
        private val connectingToleranceRunnable = Runnable {
            Log.d(TAG, "<bluetooth><StdBluetoothService><connectingToleranceRunnable><run> BEGIN")
            connectingToleranceTimedOut()
            Log.d(TAG, "<bluetooth><StdBluetoothService><connectingToleranceRunnable><run> END")
        }
        /**
         * Milliseconds, or null when no interval is saved or after cleanup; while null,
         * rescheduling only cancels.
         */
        private var autoDisconnectInterval: Long? = null
        private val autoDisconnectRunnable = Runnable {
            Log.d(TAG, "<bluetooth><StdBluetoothService><LEDWall><autoDisconnectRunnable><run> BEGIN")
            autoDisconnectTimedOut()
            Log.d(TAG, "<bluetooth><StdBluetoothService><LEDWall><autoDisconnectRunnable><run> END")
        }


        /**
         * Returns with no observer call while the outer service is scanning. Otherwise it records
         * the match bits, marks the state connecting and arms the tolerance timer before
         * connectGatt, so a connectGatt that throws or returns null still ends eight seconds later
         * with the disconnect pair and did-fail-to-connect.
         */
        override fun connect(context: Context, wallMatchBits: WallMatchBits) {
            Log.d(TAG, "<bluetooth><StdBluetoothService><LEDWall><connect> BEGIN")

            if (scanning) {
                Log.d(TAG, "<bluetooth><bug><StdBluetoothService><LEDWall><connect> END The StdBluetoothService is currently scanning. Bailing out.")
                return
            } else {
                Log.d(TAG, "<bluetooth><StdBluetoothService><LEDWall><connect> Not currently scanning. Continuing to start connecting.")
            }

            notifyWillConnectToWall(this)

            this.wallMatchBits = wallMatchBits
            gattState = BluetoothProfile.STATE_CONNECTING
            rescheduleConnectingToleranceTimeout()
            // The client is kept from the start, so a failed attempt can still be closed.
            gatt = try {
                // false asks for a direct connection attempt rather than waiting in the background
                // for the device to come into range.
                device.connectGatt(context, false, gattCallback)
            } catch (se: SecurityException) {
                Log.d(TAG, "<bluetooth><StdBluetoothService><LEDWall><connect> Caught SecurityException connecting GATT.")
                null
            } catch (t: Throwable) {
                Log.d(TAG, "<bluetooth><StdBluetoothService><LEDWall><connect> Caught Throwable connecting GATT.")
                null
            }
            if (gatt != null) {
                Log.d(TAG, "<bluetooth><StdBluetoothService><LEDWall><connect> Success. Gatt not null.")
            } else {
                Log.d(TAG, "<bluetooth><StdBluetoothService><LEDWall><connect> Failure. Gatt null.")
            }

            Log.d(TAG, "<bluetooth><StdBluetoothService><LEDWall><connect> END")
        }


        /**
         * Remove-then-post keeps at most one pending timer, so each call restarts the full 8000
         * ms.
         */
        fun rescheduleConnectingToleranceTimeout() {
            Log.d(TAG, "<bluetooth><StdBluetoothService><rescheduleConnectingToleranceTimeout> BEGIN")
            clearConnectingToleranceTimeout()
            handler.postDelayed(connectingToleranceRunnable, connectingTolerancePeriod)
            Log.d(TAG, "<bluetooth><StdBluetoothService><rescheduleConnectingToleranceTimeout> END")
        }
        fun clearConnectingToleranceTimeout() {
            Log.d(TAG, "<bluetooth><StdBluetoothService><clearConnectingToleranceTimeout> BEGIN")
            handler.removeCallbacks(connectingToleranceRunnable)
            Log.d(TAG, "<bluetooth><StdBluetoothService><clearConnectingToleranceTimeout> END")
        }
        /**
         * Observers see will-disconnect and did-disconnect from disconnect() before the
         * did-fail-to-connect sent here.
         */
        fun connectingToleranceTimedOut() {
            Log.d(TAG, "<bluetooth><StdBluetoothService><connectingToleranceTimedOut> BEGIN")
            disconnect() // Disconnect will implicitly also clear the wall match bits, gatt, and gatt state access variables.
            notifyDidFailToConnectToWall(this)
            Log.d(TAG, "<bluetooth><StdBluetoothService><connectingToleranceTimedOut> END")
        }


        /**
         * Observers get will-disconnect first and, via disconnectCleanUp, did-disconnect at the
         * end; an exception from gatt.disconnect() is only logged and cleanup still runs.
         */
        override fun disconnect() {
            Log.d(TAG, "<bluetooth><StdBluetoothService><LEDWall><disconnect> BEGIN")

            this@StdBluetoothService.notifyWillDisconnectFromWall(this)

            // While gatt is null, as after an earlier disconnect, this call does nothing. Observers
            // still get will-disconnect and did-disconnect.
            val success = try {
                gatt?.disconnect()
                true
            } catch (se: SecurityException) {
                Log.d(TAG, "<bluetooth><StdBluetoothService><LEDWall><disconnect> Caught SecurityException disconnecting GATT.")
                false
            } catch (t: Throwable) {
                Log.d(TAG, "<bluetooth><StdBluetoothService><LEDWall><disconnect> Caught Throwable disconnecting GATT.")
                false
            }
            if (success) {
                Log.d(TAG, "<bluetooth><StdBluetoothService><LEDWall><disconnect> Success. Disconnected.")
            } else {
                Log.d(TAG, "<bluetooth><StdBluetoothService><LEDWall><disconnect> Failure. Did not disconnect.")
            }

            disconnectCleanUp()

            Log.d(TAG, "<bluetooth><StdBluetoothService><LEDWall><disconnect> END")
        }
        /**
         * Resets every per-connection field, closes the client and cancels both timers, then
         * reports did-disconnect. Sending state is left alone: a payload in progress is dropped
         * when its next sendChunk finds gatt null, and dataBacklog keeps its entries.
         */
        internal fun disconnectCleanUp() {
            Log.d(TAG, "<bluetooth><StdBluetoothService><LEDWall><disconnectCleanUp> BEGIN")
            wallMatchBits = null
            try {
                gatt?.close()
            } catch (t: Throwable) {
                Log.d(TAG, "<bluetooth><StdBluetoothService><LEDWall><disconnectCleanUp> Caught Throwable closing GATT.")
            }
            gatt = null
            gattState = BluetoothProfile.STATE_DISCONNECTED
            rxCharacteristic = null
            autoDisconnectInterval = null
            clearAutoDisconnectTimeout()
            clearConnectingToleranceTimeout()
            notifyDidDisconnectFromWall(this)
            Log.d(TAG, "<bluetooth><StdBluetoothService><LEDWall><disconnectCleanUp> END")
        }


        /**
         * Compares the stored bits with the caller's by equality; false whenever none are stored,
         * such as before connect or after any disconnect.
         */
        override fun matches(wallMatchBits: WallMatchBits): Boolean {
            val currentWallMatchBits = this.wallMatchBits
            currentWallMatchBits?.let {
                return it == wallMatchBits
            } ?: run {
                Log.d(TAG, "<bluetooth><bug><StdBluetoothService><LEDWall><matches> END This wall's wall match bits are null. They should not be at this point of execution. Forced to return false.")
                return false
            }
        }


        // autoDisconnectRunnable
        fun rescheduleAutoDisconnectTimeout() {
            Log.d(TAG, "<bluetooth><StdBluetoothService><LEDWall><rescheduleAutoDisconnectTimeout> BEGIN")
            // Clearing first keeps one pending timer, so each call restarts the countdown; since
            // display calls this on every request, the interval acts as an idle timeout from the
            // last display. With no interval it only cancels.
            clearAutoDisconnectTimeout()
            autoDisconnectInterval?.let {
                handler.postDelayed(autoDisconnectRunnable, it)
                Log.d(TAG, "<bluetooth><StdBluetoothService><LEDWall><rescheduleAutoDisconnectTimeout> END Auto disconnect successfully scheduled.")
            } ?: run {
                Log.d(TAG, "<bluetooth><StdBluetoothService><LEDWall><rescheduleAutoDisconnectTimeout> END The current user does not have an auto disconnect interval. Bailing out.")
            }
        }
        /**
         * Also called from disconnectCleanUp, so a closed connection never leaves this timer
         * armed.
         */
        fun clearAutoDisconnectTimeout() {
            Log.d(TAG, "<bluetooth><StdBluetoothService><LEDWall><clearAutoDisconnectTimeout> BEGIN")
            handler.removeCallbacks(autoDisconnectRunnable)
            Log.d(TAG, "<bluetooth><StdBluetoothService><LEDWall><clearAutoDisconnectTimeout> END")
        }
        fun autoDisconnectTimedOut() {
            Log.d(TAG, "<bluetooth><StdBluetoothService><LEDWall><autoDisconnectTimedOut> BEGIN")
            disconnect() // disconnect() will implicitly clear the autoDisconnectRunnable.
            Log.d(TAG, "<bluetooth><StdBluetoothService><LEDWall><autoDisconnectTimedOut> END")
        }


        /**
         * Restarts the idle timer before any check, so even a rejected request postpones
         * auto-disconnect. It then requires the stored match bits to equal the caller's, records
         * the climb against this wall's serial number when climbUUID is given, encodes the
         * placements and passes them to sendBytes.
         */
        override fun display(climbPlacementMinimalData: List<ClimbPlacementMinimalData>, wallMatchBits: WallMatchBits, climbUUID: String?) {

            Log.d(TAG, "<bluetooth><StdBluetoothService><LEDWall><display> BEGIN")

            rescheduleAutoDisconnectTimeout()

            val currentWallMatchBits = this.wallMatchBits
            if (currentWallMatchBits == null) {
                Log.d(TAG, "<bluetooth><bug><StdBluetoothService><LEDWall><display> END This wall's wall match bits are null. They should not be at this point of execution. Bailing out.")
                return
            } else if (currentWallMatchBits != wallMatchBits) {
                Log.d(TAG, "<bluetooth><StdBluetoothService><LEDWall><display> END This wall has wall match bits are $currentWallMatchBits. Caller would like to display a climb on a wall with wall match bits $wallMatchBits. The wall match bits don't match so the climb cannot be displayed on this wall. Bailing out.")
                return
            } else {
                // serialNumber may be null here when the name carries no '#' part.
                if (climbUUID != null) AllServices.saveExhibit(climbUUID, this.serialNumber)
            }

            // Roles are indexed by id; if two share an id, the one read later replaces the
            // earlier.
            val roles = mutableMapOf<Int, PlacementRole>().apply {
                AllServices.readPlacementRoles().forEach { this[it.id] = it }
            }
            // APILevel is parsed from the name again here; a name without '@' and digits yields 2,
            // which selects the V2 encoding that also takes ledsPerHold.
            val bytes =
                if (APILevel < 3) {
                    climbPlacementMinimalData.prepBytesV2(roles, ledsPerHold)
                } else { // 3 <= APILevel
                    climbPlacementMinimalData.prepBytesV3(roles)
                }
            Log.d(TAG, "<bluetooth><StdBluetoothService><LEDWall><display> Will send ${bytes.size} bytes to peripheral.")
            sendBytes(bytes)

            Log.d(TAG, "<bluetooth><StdBluetoothService><LEDWall><display> END")

        }


        /**
         * The payload being sent, or null when idle; sendBytes uses null to choose between
         * starting now and queueing.
         */
        private var bytes: List<Int>? = null
        /**
         * Position of the next byte to send within bytes.
         */
        private var bytesIndex: Int = 0
        /**
         * FIFO of payloads that arrived while another was being sent; sendChunk takes from the
         * front when the current one ends.
         */
        private val dataBacklog = mutableListOf<List<Int>>()


        /**
         * A payload arriving while another is in flight is appended unchanged, so several display
         * calls in a row are all sent, in arrival order.
         */
        private fun sendBytes(bytes: List<Int>) {
            Log.d(TAG, "<bluetooth><StdBluetoothService><LEDWall><sendBytes> BEGIN bytes count ${bytes.size}")
            if (this.bytes != null) {
                Log.d(TAG, "<bluetooth><StdBluetoothService><LEDWall><sendBytes> backloging data onto the queue")
                dataBacklog.add(bytes)
                Log.d(TAG, "<bluetooth><StdBluetoothService><LEDWall><sendBytes> END data has been added to the backlog.")
                return
            }
            this.bytes = bytes
            this.bytesIndex = 0
            sendChunk()
            Log.d(TAG, "<bluetooth><StdBluetoothService><LEDWall><sendBytes> END")
        }


        // NOTE:
        //
        //    When onCharacteristicWrite(-)'s status is not GATT_SUCCESS, cleanUpAfterSendingData is
        //    called, so the sending of the current data is halted.
        //
        private fun sendChunk() {
            Log.d(TAG, "<bluetooth><StdBluetoothService><LEDWall><sendChunk> BEGIN")
            // Copies the fields into locals so the checks and the write use one consistent set.
            // Any missing piece drops the current payload via cleanUpAfterSendingData; gatt and
            // rxCharacteristic stay null until onServicesDiscovered succeeds and again after
            // cleanup.
            val gatt = this.gatt
            val characteristic = this.rxCharacteristic
            val bytes = this.bytes
            val index = this.bytesIndex
            if (gatt == null) {
                Log.d(TAG, "<bluetooth><StdBluetoothService><LEDWall><sendChunk> END gatt is null. Bailing out.")
                cleanUpAfterSendingData()
                return
            }
            if (characteristic == null) {
                Log.d(TAG, "<bluetooth><StdBluetoothService><LEDWall><sendChunk> END characteristic is null. Bailing out.")
                cleanUpAfterSendingData()
                return
            }
            if (bytes == null) {
                Log.d(TAG, "<bluetooth><StdBluetoothService><LEDWall><sendChunk> END bytes is null. Bailing out.")
                cleanUpAfterSendingData()
                return
            }
            val remaining = bytes.size - index
            if (remaining > 0) { // Still have data to send. This may be a call to sendChunk() due to some previous chunk having just being previously sent, or this may be the initial call to sendChunk() after some data has first having been queued up.
                Log.d(TAG, "<bluetooth><StdBluetoothService><LEDWall><sendChunk> There are still $remaining remaining to send to the peripheral. Will send the next chunk.")
                // Takes at most bluetoothChunkSize bytes: were it 20, a 45-byte payload would go
                // out as 20, 20 and 5, with bytesIndex moving 0, 20, 40, 45.
                val chunkSize = if (remaining >= bluetoothChunkSize) bluetoothChunkSize else remaining
                val chunk = ByteArray(chunkSize)
                for (i in 0 until chunk.size) {
                    // toByte keeps the low eight bits, so 200 becomes -56 (0xC8) and 256 becomes
                    // 0.
                    chunk[i] = bytes[index + i].toByte()
                }
                // Advanced before the write so the acknowledgement's call back into sendChunk
                // starts at the following chunk.
                this.bytesIndex += chunkSize
                characteristic.value = chunk
                val success = try {
                    gatt.writeCharacteristic(characteristic)
                } catch (se: SecurityException) {
                    Log.d(TAG, "<bluetooth><StdBluetoothService><LEDWall><sendChunk> Caught SecurityException writing characteristic.")
                    false
                } catch (t: Throwable) {
                    Log.d(TAG, "<bluetooth><StdBluetoothService><LEDWall><sendChunk> Caught Throwable writing characteristic.")
                    false
                }
                if (success) {
                    Log.d(TAG, "<bluetooth><StdBluetoothService><LEDWall><sendChunk> Success writing characteristic.")
                } else {
                    Log.d(TAG, "<bluetooth><StdBluetoothService><LEDWall><sendChunk> Failure writing characteristic.")
                    // No acknowledgement follows a refused write, so, as for a failed one, the
                    // rest of this payload is dropped and the next one can go out.
                    cleanUpAfterSendingData()
                }
            } else { // Done with the current payload of data.
                // A zero-length payload lands here at once, sending nothing and moving straight on
                // to the backlog.
                if (dataBacklog.size > 0) {
                    Log.d(TAG, "<bluetooth><StdBluetoothService><LEDWall><sendChunk> picking up from data backlog queue")
                    this.bytes = dataBacklog.removeAt(0)
                    this.bytesIndex = 0
                    // Starts the next payload's first write right away rather than waiting for
                    // another acknowledgement.
                    sendChunk()
                } else {
                    Log.d(TAG, "<bluetooth><StdBluetoothService><LEDWall><sendChunk> No more chunks remaining to send to the peripheral.")
                    cleanUpAfterSendingData()
                }
            }
            Log.d(TAG, "<bluetooth><StdBluetoothService><LEDWall><sendChunk> END")
        }


        /**
         * Marks the sender idle so the next sendBytes starts at once. dataBacklog is untouched, so
         * payloads queued behind a dropped one go out only after some later payload completes.
         */
        internal fun cleanUpAfterSendingData() {
            Log.d(TAG, "<bluetooth><StdBluetoothService><LEDWall><cleanUpAfterSendingData> BEGIN")
            bytes = null
            bytesIndex = 0
            Log.d(TAG, "<bluetooth><StdBluetoothService><LEDWall><cleanUpAfterSendingData> END")
        }

    }


    /**
     * One log tag shared by every message in this class and its inner wall class.
     */
    private companion object {
        const val TAG = "<AuroraBoard>"
    }

}
