/*
 * Bundles agent code, agent type, business numbers and recording type for creating a room.
 */
package com.evletix.life.tpsl_sdk.service.model

data class CreateRoomRequest(
        val agentCode: String,
        val agentType: String,
        /**业务号*/
        val busiNums: String,
        /**录制类型*/
        val recordType: String
)
