/*
 * Gathers issues; its message joins their messages with ", " between them.
 */
package com.galvira.auroraboard.failure

class ValidationException(val issues: Set<ValidationIssue>) : Exception(issues.joinToString { it.message })
