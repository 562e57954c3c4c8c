/*
 * Declares the Retrofit HTTP calls for bank recording: creating a temporary policy number, listing
 * banks, querying a policy, reporting that a recording is finished and fetching a policy's
 * quality-check result. Each call returns an RxJava Observable of the shared Response envelope
 * around its payload type. The POST calls take a prebuilt RequestBody, so callers must serialize
 * the body and set its media type themselves. The GET calls send their arguments as query
 * parameters.
 */
package com.evletix.life.tpsl_sdk.bank.service

import com.evletix.life.tpsl_sdk.bank.service.model.BankListResponse
import com.evletix.life.tpsl_sdk.bank.service.model.BankRecordFinishNotifyResponse
import com.evletix.life.tpsl_sdk.bank.service.model.CreateTempPolicyResponse
import com.evletix.life.tpsl_sdk.bank.service.model.PolicyInspectResult
import com.evletix.life.tpsl_sdk.bank.service.model.QueryPolicyResponse
import com.evletix.life.tpsl_sdk.service.response.Response

import io.reactivex.Observable

import okhttp3.RequestBody

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * Retrofit builds the implementation through Retrofit.create, and these paths have no leading
 * slash, so they resolve relative to the base URL's path.
 */
interface BankService {

    /**
     * 创建临时保单号
     */
    @POST("outer/tpsl/api/v1/bankrecord/app/policy/temppolicy")
    fun createTempPolicy(
        @Body requestBody: RequestBody
    ): Observable<Response<CreateTempPolicyResponse>>

    /**
     * 银行列表
     */
    @GET("outer/tpsl/api/v1/bankrecord/app/banks/all")
    fun getBankList(
        @Query("supportBroadcast") supportBroadcast: Boolean,
        @Query("supportRecord") supportRecord: Boolean
    ): Observable<Response<BankListResponse>>


    /**
     * 银行录音录像完成接口
     */
    @POST("outer/easyrecord/api/interface/bankrec/record/completion")
    fun recordFinishNotify(
        @Body requestBody: RequestBody
    ): Observable<Response<BankRecordFinishNotifyResponse>>

    /**
     * 保单查询
     */
    @GET("outer/tpsl/api/v1/bankrecord/app/policy/bankpolicy")
    fun queryPolicy(
        @Query("applyOrPolicyCode") applyOrPolicyCode: String,
        @Query("bankCode") bankCode: String
    ): Observable<Response<QueryPolicyResponse>>


    /**
     * 保单质检结果
     */
    @POST("outer/easyrecord/api/interface/bankrec/policy/qcresult")
    fun queryPolicyInspectResult(
        @Body requestBody: RequestBody
    ): Observable<Response<PolicyInspectResult>>

}
