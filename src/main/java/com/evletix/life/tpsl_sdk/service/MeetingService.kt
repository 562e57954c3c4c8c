/*
 * Declares the Retrofit calls behind a video meeting room: creating and sharing a room, sending
 * and reading user locations, posting messages and speech text, and reading document progress. It
 * also covers readiness and recording checks and the face and SMS identity checks. Every call
 * returns an RxJava Observable of the Response wrapper. Room-scoped GETs take roomId as an Int
 * query value, while most POSTs take a RequestBody that the caller has already serialized.
 */
package com.evletix.life.tpsl_sdk.service

import com.evletix.life.tpsl_sdk.rtc.message.DocProgressMessageBody
import com.evletix.life.tpsl_sdk.service.model.CreateRoomResponse
import com.evletix.life.tpsl_sdk.service.model.GetSpecUserGeoResponse
import com.evletix.life.tpsl_sdk.service.model.IdentityVerificationResponse
import com.evletix.life.tpsl_sdk.service.model.MeetingVerifyRecordStartResponse
import com.evletix.life.tpsl_sdk.service.model.QueryMessageResponse
import com.evletix.life.tpsl_sdk.service.model.ShareRoomResponse
import com.evletix.life.tpsl_sdk.service.model.SubmitMessageResponse
import com.evletix.life.tpsl_sdk.service.model.UserGeo
import com.evletix.life.tpsl_sdk.service.model.VerifyFaceResponse
import com.evletix.life.tpsl_sdk.service.model.VerifySMSResponse
import com.evletix.life.tpsl_sdk.service.response.Response

import io.reactivex.Observable

import okhttp3.RequestBody

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * getLocalGeo posts to and getSpecUserGeo reads from the same rtc/app/geo path, told apart only by
 * the HTTP method, and a null userIds, latitude or longitude is dropped from the query. The face
 * and SMS calls pass their session id as a per-call session header, added on top of what
 * HeaderInterceptor sets.
 */
interface MeetingService {

    /**
     * 创建会议
     */
    @POST("outer/tpsl/api/v1/rtc/app/room")
    abstract fun createRoom(@Body body: RequestBody): Observable<Response<CreateRoomResponse>>

    /**
     * 上送Geo定位信息
     */
    @POST("outer/tpsl/api/v1/rtc/app/geo")
    abstract fun getLocalGeo(@Body body: RequestBody): Observable<Response<UserGeo>>

    /**
     * 获取指定用户的Geo定位信息
     */
    @GET("outer/tpsl/api/v1/rtc/app/geo")
    abstract fun getSpecUserGeo(
        @Query("roomId") roomId: Int,
        @Query("userIds") userIds: String? = null
    ): Observable<Response<GetSpecUserGeoResponse>>


    @POST("outer/tpsl/api/v1/rtc/app/message")
    abstract fun submitMessage(@Body body: RequestBody): Observable<Response<SubmitMessageResponse>>

    /**
     * Response<Any> leaves the payload untyped, so callers can rely only on the wrapper's own
     * fields.
     */
    @POST("outer/tpsl/api/v1/rtc/app/talk")
    abstract fun submitSpeechContent(@Body body: RequestBody): Observable<Response<Any>>

    /**
     * Posts to rtc/app/msg, a different path from submitMessage's rtc/app/message, and parses the
     * reply as a QueryMessageResponse typed with DocProgressMessageBody.
     */
    @POST("outer/tpsl/api/v1/rtc/app/msg")
    abstract fun queryDocProgress(@Body body: RequestBody): Observable<Response<QueryMessageResponse<DocProgressMessageBody>>>

    @POST("outer/tpsl/api/v1/rtc/app/share")
    abstract fun shareRoom(@Body body: RequestBody): Observable<Response<ShareRoomResponse>>

    @GET("outer/tpsl/api/v1/rtc/app/ready")
    abstract fun verifyIdentityCheck(
        @Query("roomId") roomId : Int
    ): Observable<Response<IdentityVerificationResponse>>

    @POST("outer/tpsl/api/v1/rtc/app/recordable")
    abstract fun verifyRecordStart(@Body body: RequestBody): Observable<Response<MeetingVerifyRecordStartResponse>>

    /**
     * 进行人脸识别
     */
    @POST("outer/tpsl/api/v2/identityCheck/face/verify")
    abstract fun verifyFace(
        @Header("session") sessionId: String,
        @Query("requestId") requestId: String,
        @Query("userInfo") userInfo: String,
        @Query("latitude") latitude: Double?,
        @Query("longitude") longitude: Double?,
        @Body requestBody: RequestBody
    ): Observable<Response<VerifyFaceResponse>>

    /**
     * 发送短信接口
     */
    @POST("outer/tpsl/api/v2/identityCheck/sms/send")
    abstract fun sendSMS(
        @Header("session") sessionId: String,
        @Body body: RequestBody
    ): Observable<Response<Any>>

    /**
     * 验证短信接口
     */
    @POST("outer/tpsl/api/v2/identityCheck/sms/verify")
    abstract fun verifySMS(
        @Header("session") sessionId: String,
        @Body body: RequestBody
    ): Observable<Response<VerifySMSResponse>>
}
