/*
 * Marks an issue as about the username and passes its message through.
 */
package com.galvira.auroraboard.failure

data class UsernameValidationIssue(val issue: ValidationIssue) : ValidationIssue by issue
