/*
 * Links a product size, layout and set, with an optional image filename.
 */
package com.galvira.auroraboard.model

class ProductSizeLayoutHoldSet(
    val id: Int,
    val productSizeId: Int,
    val layoutId: Int,
    val setId: Int,
    val imageFilename: String?
)
