/*
 * A hole's id, product, name, x and y, and optional mirror group.
 */
package com.galvira.auroraboard.model

class Hole(val id: Int, val productId: Int, val name: String, val x: Int, val y: Int, val mirrorGroup: Int?)
