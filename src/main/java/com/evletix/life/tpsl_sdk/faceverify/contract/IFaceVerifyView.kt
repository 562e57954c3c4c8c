/*
 * Result callbacks for the face verification screen, with one success and one failure-with-message
 * method each for SMS sending, SMS checking and face verification.
 */
package com.evletix.life.tpsl_sdk.faceverify.contract

import com.evletix.life.tpsl_sdk.base.BaseView
import com.evletix.life.tpsl_sdk.service.model.VerifySMSResponse

interface IFaceVerifyView: BaseView {

    fun sendSMSSucc()

    fun sendSMSFail(message: String)

    fun verifySMSSucc(response: VerifySMSResponse)

    fun verifySMSFail(message: String)

    fun verifyFaceSucc()

    fun verifyFaceFail(message: String)
}
