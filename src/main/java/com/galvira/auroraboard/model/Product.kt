/*
 * A product's id and name; other rows refer to it by productId.
 */
package com.galvira.auroraboard.model

class Product(val id: Int, val name: String)
