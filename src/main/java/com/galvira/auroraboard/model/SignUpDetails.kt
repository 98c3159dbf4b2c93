/*
 * The credentials for signing up: username, password and email address.
 */
package com.galvira.auroraboard.model

class SignUpDetails(val username: String, val password: String, val emailAddress: String)
