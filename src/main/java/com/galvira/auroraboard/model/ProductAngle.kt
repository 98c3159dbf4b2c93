/*
 * Pairs a product with one angle; saved to products_angles.
 */
package com.galvira.auroraboard.model

class ProductAngle(val productId: Int, val angle: Int)
