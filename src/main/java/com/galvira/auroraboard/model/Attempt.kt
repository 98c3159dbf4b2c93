/*
 * An attempt's id and name, saved as they are to attempts.
 */
package com.galvira.auroraboard.model

class Attempt(val id: Int, val name: String)
