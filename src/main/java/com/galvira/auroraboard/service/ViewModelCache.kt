package com.galvira.auroraboard.service

/** View models kept across screens; none are kept yet. */
object ViewModelCache
