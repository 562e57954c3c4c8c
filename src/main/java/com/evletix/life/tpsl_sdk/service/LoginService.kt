/*
 * Declares the Retrofit POSTs for agent login, one on a tpsl path without the outer/ prefix and
 * one under easyrecord, and one for fetching ConfigParams. Each call sends a caller-built
 * RequestBody and emits its result inside the Response wrapper through an RxJava Observable.
 */
package com.evletix.life.tpsl_sdk.service

import com.evletix.life.tpsl_sdk.service.model.ConfigParams
import com.evletix.life.tpsl_sdk.service.model.LoginResponse
import com.evletix.life.tpsl_sdk.service.response.Response

import io.reactivex.Observable

import okhttp3.RequestBody

import retrofit2.http.Body
import retrofit2.http.POST

/**
 * getConfigParams posts to the same path as PolicyDetailService.getConfigParams.
 */
interface LoginService {

    /**
     * 请求参数中返回类型为空对象即可
     */
    @POST("tpsl/api/v1/agent/login")
    abstract fun getPriLoginResponse(@Body requestBody: RequestBody): Observable<Response<LoginResponse>>


    /**
     * 请求参数中返回类型为空对象即可
     */
    @POST("outer/easyrecord/sys/interface/BbLoginController/login")
    abstract fun getLoginResponse(@Body requestBody: RequestBody): Observable<Response<LoginResponse>>

    /**
     * 获取配置接口参数，请求参数中返回类型为空对象即可
     */
    @POST("outer/easyrecord/api/interface/AppConfigurationController/getAppConfiguration")
    abstract fun getConfigParams(@Body requestBody: RequestBody): Observable<Response<ConfigParams>>
}
