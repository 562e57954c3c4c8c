/*
 * Retrofit endpoints for tasks: addTask posts a body to the policy process path and gets an
 * untyped result, and queryPolicyForTask posts a body to the policy info path and parses the
 * result as QueryPolicyResponse.
 */
package com.evletix.life.tpsl_sdk.service

import com.evletix.life.tpsl_sdk.service.model.QueryPolicyResponse

import io.reactivex.Observable

import okhttp3.RequestBody

import retrofit2.http.Body
import retrofit2.http.POST

interface TaskService {
    @POST("outer/easyrecord/api/interface/AppPolicyController/policyprocess")
    fun addTask(@Body requestBody: RequestBody): Observable<com.evletix.life.tpsl_sdk.service.response.Response<Any>>

    @POST("outer/easyrecord/api/interface/AppPolicyController/policyinfo")
    fun queryPolicyForTask(@Body requestBody: RequestBody): Observable<com.evletix.life.tpsl_sdk.service.response.Response<QueryPolicyResponse>>
}
