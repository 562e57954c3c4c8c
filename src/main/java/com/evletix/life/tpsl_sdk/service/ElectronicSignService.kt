/*
 * Declares the Retrofit calls for electronic document signing. obtainDocument asks, by document,
 * agent and business numbers, whether a signature is needed. obtainQRCode posts a caller-built
 * body to get a signing QR code. checkQRCodeStatus and obtainSignResult read the QR state and the
 * signature result by the ids the caller passes.
 */
package com.evletix.life.tpsl_sdk.service

import com.evletix.life.tpsl_sdk.service.model.DocItemResponse
import com.evletix.life.tpsl_sdk.service.model.QRCodeResponse
import com.evletix.life.tpsl_sdk.service.model.QRCodeStatusResponse
import com.evletix.life.tpsl_sdk.service.model.SignedResponse
import com.evletix.life.tpsl_sdk.service.response.Response

import io.reactivex.Observable

import okhttp3.RequestBody

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface ElectronicSignService {

    /**
     * The Kotlin parameter is qrCodeId, but the query key that is sent is spelled qrcodeId.
     */
    @GET("outer/tpsl/api/v1/qrcode/state")
    abstract fun checkQRCodeStatus(@Query("qrcodeId") qrCodeId: String): Observable<Response<QRCodeStatusResponse>>

    /**
     * 查询是否需要做电子签名
     */
    @GET("outer/tpsl/api/v1/docsign/doc")
    abstract fun obtainDocument(
        @Query("docCategory") docCategory: String,
        @Query("docNum") docNum: String,
        @Query("orgCode") orgCode: String,
        @Query("agentCode") agentCode: String,
        @Query("agentType") agentType: String,
        @Query("recordType") recordType: String,
        @Query("busiNums") busiNums: String,
        @Query("recordingNo") recordingNo: String
    ): Observable<Response<DocItemResponse>>

    /**
     * 获取二维码
     */
    @POST("outer/tpsl/api/v1/docsign/doc/sign")
    abstract fun obtainQRCode(@Body requestBody: RequestBody): Observable<Response<QRCodeResponse>>

    /**
     * 获取签名结果
     */
    @GET("outer/tpsl/api/v1/docsign/doc/signresult")
    abstract fun obtainSignResult(@Query("docsignId") docSignId: String): Observable<Response<SignedResponse>>

}
