/*
 * Declares the Retrofit POSTs that fetch a policy's detail list and the app configuration
 * parameters, each built from a RequestBody the caller supplies.
 */
package com.evletix.life.tpsl_sdk.service

import com.evletix.life.tpsl_sdk.service.model.ConfigParams
import com.evletix.life.tpsl_sdk.service.model.PolicyDetailItem
import com.evletix.life.tpsl_sdk.service.response.Response

import io.reactivex.Observable

import java.util.ArrayList

import okhttp3.RequestBody

import retrofit2.http.Body
import retrofit2.http.POST

interface PolicyDetailService {

    /**
     * The reply's data is an ArrayList of PolicyDetailItem, and getConfigParams below uses the
     * same path as LoginService.getConfigParams.
     */
    @POST("outer/easyrecord/api/interface/AccessDetailsController/returnMessage")
    abstract fun getPolicyDetail(@Body requestBody: RequestBody): Observable<Response<ArrayList<PolicyDetailItem>>>

    /**
     * 获取配置接口参数，请求参数中返回类型为空对象即可
     */
    @POST("outer/easyrecord/api/interface/AppConfigurationController/getAppConfiguration")
    abstract fun getConfigParams(@Body requestBody: RequestBody): Observable<Response<ConfigParams>>

}
