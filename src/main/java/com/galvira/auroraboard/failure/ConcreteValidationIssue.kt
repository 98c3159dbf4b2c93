/*
 * A validation issue that carries nothing but its message text.
 */
package com.galvira.auroraboard.failure

data class ConcreteValidationIssue(override val message: String) : ValidationIssue
