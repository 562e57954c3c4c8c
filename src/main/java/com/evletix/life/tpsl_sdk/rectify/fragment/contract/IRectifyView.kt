/*
 * Declares the callbacks a presenter uses to report outcomes to the screen: each request has a
 * success method, and each failure method receives only a message string.
 */
package com.evletix.life.tpsl_sdk.rectify.fragment.contract

import com.evletix.life.tpsl_sdk.base.BaseView
import com.evletix.life.tpsl_sdk.service.model.CreateRoomResponse
import com.evletix.life.tpsl_sdk.service.model.LocalVerifyResponse
import com.evletix.life.tpsl_sdk.service.model.VerifySMSResponse

interface IRectifyView  : BaseView{
    fun getVerifySessionSucc(response: LocalVerifyResponse)
    fun getVerifySessionFail(message : String)
    fun createRoomSucc(response: CreateRoomResponse)
    fun createRoomFail(message: String)
    /**
     * Unlike the other success callbacks, this one carries no response data.
     */
    fun sendSMSSucc()
    fun sendSMSFail(message: String)
    fun verifySMSSucc(response: VerifySMSResponse)
    fun verifySMSFail(message: String)
}
