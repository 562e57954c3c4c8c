/*
 * Declares the actions of the face verification screen: sending or resending an SMS code, checking
 * that code, and submitting a face file with optional coordinates.
 */
package com.evletix.life.tpsl_sdk.faceverify.contract

import com.evletix.life.tpsl_sdk.base.BasePresenter
import com.evletix.life.tpsl_sdk.service.model.SendSMSRequest
import com.evletix.life.tpsl_sdk.service.model.VerifySMSRequest

interface IFaceVerifyPresenter: BasePresenter<IFaceVerifyView> {

    fun sendSMS(sessionId: String, request: SendSMSRequest, isResend: Boolean = false)

    fun verifySMS(sessionId: String, request: VerifySMSRequest)

    fun verifyFace(sessionId: String, userInfo: String, filePath: String, latitude: Double?, longitude: Double?)
}
