/*
 * Scanning, connecting and disconnecting each report a will-event before and a did-event after.
 * Starting a scan and connecting also have a failure event. Implementers override only the events
 * they need.
 */
package com.galvira.auroraboard.local

/** Events of the wall browsers; every method does nothing unless overridden. */
interface BluetoothServiceObserver {
    fun onWillStartScanForWalls() {}
    fun onDidStartScanForWalls() {}
    fun onDidFailToStartScanForWalls() {}
    fun onWillStopScanForWalls() {}
    fun onDidStopScanForWalls() {}
    fun onDidDiscoverWall(ledWall: LEDWall) {}
    fun onWillConnectToWall(ledWall: LEDWall) {}
    fun onDidConnectToWall(ledWall: LEDWall) {}
    fun onDidFailToConnectToWall(ledWall: LEDWall) {}
    fun onWillDisconnectFromWall(ledWall: LEDWall) {}
    fun onDidDisconnectFromWall(ledWall: LEDWall) {}
    fun onDidRotate() {}
}
