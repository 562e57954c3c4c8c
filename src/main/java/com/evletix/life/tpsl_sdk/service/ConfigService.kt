/*
 * Declares Retrofit GET calls that read configuration at organisation level by orgCode, at policy
 * level by business numbers and agent, and the SDK's own configuration with no parameters. Each
 * call emits its result inside the Response wrapper through an RxJava Observable.
 */
package com.evletix.life.tpsl_sdk.service

import com.evletix.life.tpsl_sdk.service.model.ConfigResponse
import com.evletix.life.tpsl_sdk.service.model.SdkConfigResponse
import com.evletix.life.tpsl_sdk.service.response.Response

import io.reactivex.Observable

import retrofit2.http.GET
import retrofit2.http.Query

interface ConfigService {

    /**
     * 得到机构级别的配置信息
     */
    @GET("outer/tpsl/api/v1/configs/byorgcode")
    abstract fun getConfigByOrg(
        @Query("orgCode") orgCode: String, @Query("configType") configType: String,
        @Query("configCodes") configCodes: String? = null
    ): Observable<Response<ConfigResponse>>

    /**
     * 得到保单级别的配置信息
     */
    @GET("outer/tpsl/api/v1/configs/bybusinum")
    abstract fun getConfigByPolicy(
        @Query("busiNums") busiNums: String, @Query("recordType") recordType: String,
        @Query("agentCode") agentCode: String, @Query("agentType") agentType: String,
        @Query("configType") configType: String, @Query("configCodes") configCodes: String?,
        @Query("isTrial") isTrial: Boolean? = null
    ): Observable<Response<ConfigResponse>>

    /**
     * 配置接口调用
     */
    @GET("outer/easyrecord/api/interface/AppConfigurationController/appConfiguration")
    abstract fun getSdkConfig(
    ): Observable<Response<SdkConfigResponse>>

}
