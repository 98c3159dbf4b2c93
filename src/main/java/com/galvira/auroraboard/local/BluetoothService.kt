/*
 * Declares what a Bluetooth service offers: startup, scanning on and off, observer registration,
 * checks for support and enablement, and an Intent for enabling Bluetooth.
 */
package com.galvira.auroraboard.local

import android.content.Context
import android.content.Intent

interface BluetoothService {
    fun start()
    fun startScanning(context: Context)
    fun stopScanning()
    fun addObserver(observer: BluetoothServiceObserver)
    fun removeObserver(observer: BluetoothServiceObserver)
    fun isBluetoothSupported(context: Context): Boolean
    fun isBluetoothEnabled(context: Context): Boolean
    fun enableBluetoothIntentFactory(): Intent
}
