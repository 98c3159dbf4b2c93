/*
 * A named tag attached to the entity with this UUID.
 */
package com.galvira.auroraboard.model

class Tag(val entityUUID: String, val name: String)
