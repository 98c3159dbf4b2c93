package com.galvira.auroraboard.model

import org.json.JSONArray
import org.json.JSONObject

class Wall(
    val uuid: String,
    val userId: Int,
    val name: String,
    val layoutId: Int,
    val productSizeId: Int,
    val holdSetIds: List<Int>,
    val serialNumber: String?
)

/** The wall as the central server takes it; a null serial number is left out. */
fun jsonDataFromWall(wall: Wall): JSONObject {
    val obj = JSONObject()
    obj.put("uuid", wall.uuid)
    obj.put("user_id", wall.userId)
    obj.put("name", wall.name)
    obj.put("layout_id", wall.layoutId)
    obj.put("product_size_id", wall.productSizeId)
    obj.put("hold_set_ids", JSONArray(wall.holdSetIds))
    obj.put("serial_number", wall.serialNumber)
    return obj
}
