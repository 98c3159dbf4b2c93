package com.galvira.auroraboard.bizop

/** The request body payload of a sync transaction; its text is toString(). */
interface SyncRequestBody
