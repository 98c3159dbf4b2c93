/*
 * The credentials for signing in: a username and a password.
 */
package com.galvira.auroraboard.model

class SignInDetails(val username: String, val password: String)
