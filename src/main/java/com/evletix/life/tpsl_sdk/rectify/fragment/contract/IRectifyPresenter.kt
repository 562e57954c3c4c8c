/*
 * Declares the requests a presenter accepts for a verification session, room creation, and sending
 * and verifying an SMS; each one pairs by name with success and failure callbacks on IRectifyView.
 */
package com.evletix.life.tpsl_sdk.rectify.fragment.contract

import com.evletix.life.tpsl_sdk.base.BasePresenter
import com.evletix.life.tpsl_sdk.service.model.CreateRoomRequest
import com.evletix.life.tpsl_sdk.service.model.LocalVerifySessionRequest
import com.evletix.life.tpsl_sdk.service.model.SendSMSRequest
import com.evletix.life.tpsl_sdk.service.model.VerifySMSRequest

interface IRectifyPresenter : BasePresenter<IRectifyView> {
    fun getVerifySession(request: LocalVerifySessionRequest)
    fun createRoom(request: CreateRoomRequest)
    /**
     * isResend defaults to false, so a first send may leave it out.
     */
    fun sendSMS(sessionId: String, request: SendSMSRequest, isResend : Boolean = false)
    fun verifySMS(sessionId: String,request: VerifySMSRequest)
}
