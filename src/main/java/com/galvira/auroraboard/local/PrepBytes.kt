package com.galvira.auroraboard.local

import com.galvira.auroraboard.model.ClimbPlacementMinimalData
import com.galvira.auroraboard.model.PlacementRole

/*
 * A climb goes to the wall as one frame, so the wall can tell where a climb begins and ends even
 * when it arrives in many writes:
 *     0x02, API level, payload length (low byte, high byte), payload..., checksum, 0x03
 * The checksum is the sum of the payload's bytes, modulo 256. A hold whose role is unknown is
 * left dark.
 */

private fun frame(apiLevel: Int, payload: List<Int>): List<Int> =
    listOf(0x02, apiLevel, payload.size and 0xFF, payload.size shr 8) + payload +
        listOf(payload.sum() and 0xFF, 0x03)

/** The role's colour "RRGGBB" as red, green and blue, each 0 to 255. */
private fun PlacementRole.rgb(): List<Int> =
    ledColor.toInt(16).let { listOf(it shr 16 and 0xFF, it shr 8 and 0xFF, it and 0xFF) }

/**
 * API levels below 3: each hold lights ledsPerHold LEDs from position * ledsPerHold on, each LED
 * as its position (low byte, high byte) and full red, green and blue.
 */
fun List<ClimbPlacementMinimalData>.prepBytesV2(roles: Map<Int, PlacementRole>, ledsPerHold: Int): List<Int> =
    frame(2, flatMap { hold ->
        val rgb = roles[hold.role]?.rgb() ?: return@flatMap emptyList()
        (0 until ledsPerHold).flatMap {
            val led = hold.position * ledsPerHold + it
            listOf(led and 0xFF, led shr 8 and 0xFF) + rgb
        }
    })

/**
 * API level 3 and above: one LED a hold, as its position (low byte, high byte) and one colour byte
 * holding 3 bits of red, 3 of green and 2 of blue.
 */
fun List<ClimbPlacementMinimalData>.prepBytesV3(roles: Map<Int, PlacementRole>): List<Int> =
    frame(3, flatMap { hold ->
        val (red, green, blue) = roles[hold.role]?.rgb() ?: return@flatMap emptyList()
        listOf(hold.position and 0xFF, hold.position shr 8 and 0xFF,
               (red shr 5 shl 5) or (green shr 5 shl 2) or (blue shr 6))
    })
