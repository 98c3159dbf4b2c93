/*
 * Marks an issue as about the email address and passes its message through.
 */
package com.galvira.auroraboard.failure

data class EmailAddressValidationIssue(val issue: ValidationIssue) : ValidationIssue by issue
