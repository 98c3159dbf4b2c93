package com.galvira.auroraboard.local

import java.util.UUID

/** Walls advertise this service; scans look for it alone. */
val auroraBoardServiceUUID: UUID = UUID.fromString("ec4f446c-c8a2-45ed-97fe-41e86a6b84af")
/** The Nordic UART service and its RX characteristic, to which the climbs' bytes are written. */
val UARTServiceUUID: UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e")
val RXCharacteristicUUID: UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e")
/** The wall's own service, whose rotate characteristic notifies when the wall is turned. */
val SpecialServiceUUID: UUID = UUID.fromString("b3f1c2a0-5d6e-4f7a-8b9c-0d1e2f3a4b5c")
val RotateCharacteristicUUID: UUID = UUID.fromString("b3f1c2a1-5d6e-4f7a-8b9c-0d1e2f3a4b5c")
/** The standard Client Characteristic Configuration descriptor. */
val ClientCharacteristicConfigUUID: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
/** Bytes a write: what fits the default ATT MTU of 23. */
const val bluetoothChunkSize: Int = 20
