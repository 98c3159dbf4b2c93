package com.galvira.auroraboard.model

/** The edges bound the holes that a wall of this size holds. */
class ProductSize(
    val id: Int,
    val productId: Int,
    val name: String,
    val edgeLeft: Int,
    val edgeRight: Int,
    val edgeBottom: Int,
    val edgeTop: Int
)
