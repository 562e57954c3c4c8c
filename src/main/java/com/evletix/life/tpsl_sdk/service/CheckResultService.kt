/*
 * Declares one Retrofit POST that sends a caller-built RequestBody and emits the CheckResult,
 * inside the Response wrapper, through an RxJava Observable.
 */
package com.evletix.life.tpsl_sdk.service

import com.evletix.life.tpsl_sdk.service.model.CheckResult
import com.evletix.life.tpsl_sdk.service.response.Response

import io.reactivex.Observable

import okhttp3.RequestBody

import retrofit2.http.Body
import retrofit2.http.POST

interface CheckResultService {

    /**
     * 获取客户在营销员下拍摄的视频的初步校验结果
     */
    @POST("outer/easyrecord/api/interface/AppRecordController/getCheckResult")
    abstract fun loadCheckResult(@Body requestBody: RequestBody): Observable<Response<CheckResult>>

}
