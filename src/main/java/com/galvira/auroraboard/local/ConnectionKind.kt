/*
 * A wall is disconnected, connected and matching, or connected but not matching.
 */
package com.galvira.auroraboard.local

enum class ConnectionKind { DISCONNECTED, CONNECTED_DOES_MATCH, CONNECTED_DOES_NOT_MATCH }
