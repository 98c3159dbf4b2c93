/*
 * A bearer token for requests and the id of the signed-in user.
 */
package com.galvira.auroraboard.model

class Session(val token: String, val userId: Int)
