/*
 * Declares the Retrofit endpoints used around a recording session: server time, identity-check
 * sessions, log upload, record start checks and status notifications, talk steps, upload signing,
 * app configuration, geocoding, and ID card, face and title recognition. Each method returns an
 * RxJava2 Observable typed with the shared Response wrapper around a model class.
 * ServiceManager.createService supplies the implementation, resolving these relative paths against
 * Configs.baseUrl and parsing JSON with Gson. Most calls take a ready-built RequestBody, so the
 * caller chooses the content type and encoding.
 */
package com.evletix.life.tpsl_sdk.service

import com.evletix.life.tpsl_sdk.service.model.ConfigParams
import com.evletix.life.tpsl_sdk.service.model.FaceResult
import com.evletix.life.tpsl_sdk.service.model.GeoInfoResponse
import com.evletix.life.tpsl_sdk.service.model.IDResult
import com.evletix.life.tpsl_sdk.service.model.LocalVerifyResponse
import com.evletix.life.tpsl_sdk.service.model.RecordFinishNotifyResponse
import com.evletix.life.tpsl_sdk.service.model.RecordStartVerificationResponse
import com.evletix.life.tpsl_sdk.service.model.RecordSteps
import com.evletix.life.tpsl_sdk.service.model.ServerTime
import com.evletix.life.tpsl_sdk.service.model.TitleResult
import com.evletix.life.tpsl_sdk.service.model.UploadInfoResponse
import com.evletix.life.tpsl_sdk.service.model.VerifyResultResponse

import io.reactivex.Observable

import okhttp3.RequestBody

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

/**
 *  Record服务器相关接口
 */
interface RecordService {

    @GET("outer/easyrecord/api/interface/BbTimeController/time")
    fun getServerTime(): Observable<com.evletix.life.tpsl_sdk.service.response.Response<ServerTime>>

    @POST("outer/easyrecord/api/interface/identitycheck/session")
    fun getVerifySession(@Body requestBody: RequestBody): Observable<com.evletix.life.tpsl_sdk.service.response.Response<LocalVerifyResponse>>

    /**
     * The value passed is sent as the identityCheckSession query parameter, for example
     * status?identityCheckSession=abc, and the result is parsed as VerifyResultResponse.
     */
    @GET("outer/easyrecord/api/interface/identitycheck/session/status")
    fun verifyCheck(@Query("identityCheckSession") sessionId: String): Observable<com.evletix.life.tpsl_sdk.service.response.Response<VerifyResultResponse>>

    /**
     * The payload is typed Any, so Gson yields untyped maps, lists or primitives rather than a
     * model class.
     */
    @POST("outer/easyrecord/api/interface/ApplogController/applogs")
    fun uploadLogFile(@Body requestBody: RequestBody): Observable<com.evletix.life.tpsl_sdk.service.response.Response<Any>>

    @POST("outer/easyrecord/api/interface/AppRecordController/canrecord")
    fun verifyRecordStart(@Body requestBody: RequestBody): Observable<com.evletix.life.tpsl_sdk.service.response.Response<RecordStartVerificationResponse>>

    /**
     * Method names and paths differ: uploadNotify posts to setRecordStatusUploading,
     * recordFinishNotify posts to recordCompletion and uploadFinishNotify posts to
     * recordCommitment. These three and reRecordNotify all parse into RecordFinishNotifyResponse.
     */
    @POST("outer/easyrecord/api/interface/AppRecordController/setRecordStatusUploading")
    fun uploadNotify(@Body requestBody: RequestBody): Observable<com.evletix.life.tpsl_sdk.service.response.Response<RecordFinishNotifyResponse>>

    @POST("outer/easyrecord/api/interface/AppRecordController/recordCompletion")
    fun recordFinishNotify(@Body requestBody: RequestBody): Observable<com.evletix.life.tpsl_sdk.service.response.Response<RecordFinishNotifyResponse>>

    @POST("outer/easyrecord/api/interface/AppRecordController/recordCommitment")
    fun uploadFinishNotify(@Body requestBody: RequestBody): Observable<com.evletix.life.tpsl_sdk.service.response.Response<RecordFinishNotifyResponse>>

    @POST("outer/easyrecord/api/interface/AppRecordController/rerecord")
    fun reRecordNotify(@Body requestBody: RequestBody): Observable<com.evletix.life.tpsl_sdk.service.response.Response<RecordFinishNotifyResponse>>

    /**
     * Like uploadLogFile, the result is typed Any.
     */
    @POST("outer/easyrecord/api/interface/AppRecordController/trialRunInfo")
    fun trialFinishNotify(@Body requestBody: RequestBody): Observable<com.evletix.life.tpsl_sdk.service.response.Response<Any>>

    @POST("outer/easyrecord/api/interface/AppTalkController/showTalkContent")
    fun getRecordSteps(@Body requestBody: RequestBody): Observable<com.evletix.life.tpsl_sdk.service.response.Response<RecordSteps>>

    @POST("outer/easyrecord/api/interface/QcloudController/newSignToCos")
    fun getUploadInfo(@Body requestBody: RequestBody): Observable<com.evletix.life.tpsl_sdk.service.response.Response<UploadInfoResponse>>

    @POST("outer/easyrecord/api/interface/AppConfigurationController/getAppConfiguration")
    fun getConfigParams(@Body requestBody: RequestBody): Observable<com.evletix.life.tpsl_sdk.service.response.Response<ConfigParams>>


    /**
     * This path is under tpsl rather than easyrecord but uses the same base URL. Both coordinates
     * travel as query strings, so the caller decides their formatting.
     */
    @GET("outer/tpsl/api/v1/geocoding/cityinfo")
    fun getGeoInfo(@Query("longitude") longitude: String, @Query("latitude") latitude: String): Observable<com.evletix.life.tpsl_sdk.service.response.Response<GeoInfoResponse>>

    /**
     * Parameters are split: focusRect, person and the integer idSideType go in the URL query,
     * while requestBody carries the posted content.
     */
    @POST("outer/tpslai/api/v1/check/idcard")
    fun getIDRecogResult(@Query("focusRect") focusRect: String, @Query("person") person: String, @Query("idSideType") side: Int, @Body requestBody: RequestBody): Observable<com.evletix.life.tpsl_sdk.service.response.Response<IDResult>>

    @POST("outer/tpslai/api/v1/check/face")
    fun getFaceRecogResult(@Body requestBody: RequestBody): Observable<com.evletix.life.tpsl_sdk.service.response.Response<FaceResult>>

    @POST("outer/tpslai/api/v1/check/policytitle")
    fun getTitleRecogResult(@Body requestBody: RequestBody): Observable<com.evletix.life.tpsl_sdk.service.response.Response<TitleResult>>


}
