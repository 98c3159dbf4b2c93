/*
 * Anything that reports a problem through a single message string.
 */
package com.galvira.auroraboard.failure

interface ValidationIssue {
    val message: String
}
