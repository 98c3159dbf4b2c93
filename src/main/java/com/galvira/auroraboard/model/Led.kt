/*
 * Ties a hole on a product size to an LED position.
 */
package com.galvira.auroraboard.model

class Led(val id: Int, val productSizeId: Int, val holeId: Int, val position: Int)
