package com.evletix.life.tpsl_sdk.personalcenter.service

import com.evletix.life.tpsl_sdk.personalcenter.service.model.AgentCertiInfoResponse
import com.evletix.life.tpsl_sdk.personalcenter.service.model.CheckAgentCertiInfoStateModel
import com.evletix.life.tpsl_sdk.service.response.Response
import io.reactivex.Observable
import okhttp3.RequestBody
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * description: 个人中心服务接口
 */
interface PersonalCenterService {

    /**
     * 从HM系统获取资质信息
     */
    @GET("outer/tpsl/api/usercenter/v1/certi/hm")
    fun getAgentCertiInfoFromHM(
        @Query("agentCode") agentCode: String,
        @Query("agentType") agentType: String,
        @Query("certiTypes") certiTypes: String? = null
    ): Observable<Response<AgentCertiInfoResponse>>

    /**
     * 从Tpsl系统获取资质信息
     */
    @GET("outer/tpsl/api/usercenter/v1/certi")
    fun getAgentCertiInfoFromTpsl(
        @Query("agentCode") agentCode: String,
        @Query("agentType") agentType: String,
        @Query("certiTypes") certiTypes: String? = null
    ): Observable<Response<AgentCertiInfoResponse>>

    /**
     * 校验是否可以进行资质信息维护
     */
    @GET("outer/tpsl/api/usercenter/v1/certi/status")
    fun checkAgentCertiInfoState(
        @Query("agentCode") agentCode: String, @Query("agentType") agentType: String
    ): Observable<Response<CheckAgentCertiInfoStateModel>>

    /**
     * 更新资质信息
     */
    @POST("outer/tpsl/api/usercenter/v1/certi")
    fun updateAgentCertiInfo(@Body requestBody: RequestBody): Observable<Response<Any>>

    /**
     * 删除资质信息
     */
    @DELETE("outer/tpsl/api/usercenter/v1/certi")
    fun deletAgentCerti(
        @Query("agentCode") agentCode: String,
        @Query("agentType") agentType: String,
        @Query("certiType") certiType: Int
    ): Observable<Response<Any>>
}
