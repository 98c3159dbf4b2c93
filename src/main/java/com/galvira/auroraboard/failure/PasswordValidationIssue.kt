/*
 * Marks an issue as about the password and passes its message through.
 */
package com.galvira.auroraboard.failure

data class PasswordValidationIssue(val issue: ValidationIssue) : ValidationIssue by issue
