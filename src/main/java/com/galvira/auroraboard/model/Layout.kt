/*
 * A layout's id and name, belonging to the product with productId.
 */
package com.galvira.auroraboard.model

class Layout(val id: Int, val productId: Int, val name: String)
