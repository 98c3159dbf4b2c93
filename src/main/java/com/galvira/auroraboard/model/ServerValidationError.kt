/*
 * Six kinds of validation error, from REQUIRED to UNKNOWN.
 */
package com.galvira.auroraboard.model

enum class ServerValidationError { REQUIRED, TOO_LONG, TOO_LARGE, OUT_OF_RANGE, INVALID, UNKNOWN }
