/*
 * Declares an empty interface, the type of the callbacks argument that zonePutClimb takes.
 */
package com.galvira.auroraboard.remote

interface ZonePutClimbCallbacks
