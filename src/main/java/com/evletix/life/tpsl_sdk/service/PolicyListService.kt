/*
 * Declares two Retrofit POSTs that each take a caller-built RequestBody and emit an ArrayList of
 * PolicyListItem inside the Response wrapper.
 */
package com.evletix.life.tpsl_sdk.service

import com.evletix.life.tpsl_sdk.service.model.PolicyListItem
import com.evletix.life.tpsl_sdk.service.response.Response

import io.reactivex.Observable

import java.util.ArrayList

import okhttp3.RequestBody

import retrofit2.http.Body
import retrofit2.http.POST

interface PolicyListService {
    @POST("outer/easyrecord/api/interface/QueryProcessController/getProcessList")
    abstract fun getPolicyList(@Body requestBody: RequestBody): Observable<Response<ArrayList<PolicyListItem>>>

    /**
     * Uses the same body and result types as getPolicyList; only the easyrecord endpoint path
     * differs.
     */
    @POST("outer/easyrecord/api/interface/AppRecordController/getExercizeInsureList")
    abstract fun getTrialPolicyList(@Body requestBody: RequestBody): Observable<Response<ArrayList<PolicyListItem>>>
}
