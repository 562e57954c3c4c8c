/*
 * Loads an agent's certificate info and uploads new certificate photos, reporting each result to
 * the attached view. Both calls show a loading indicator, launch a UI coroutine tied to the base
 * class's job, and run the blocking service call through withContextCommonPool. They then route
 * the result to a success or failure callback and hide the indicator in finally, whichever branch
 * ran.
 */
package com.evletix.life.tpsl_sdk.personalcenter.contract

import android.content.Context
import com.evletix.life.tpsl_sdk.R
import com.evletix.life.tpsl_sdk.base.BasePresenterImpl
import com.evletix.life.tpsl_sdk.exception.handleException
import com.evletix.life.tpsl_sdk.personalcenter.service.PersonalCenterService
import com.evletix.life.tpsl_sdk.service.ServiceManager
import com.evletix.life.tpsl_sdk.utils.RequestUtils
import com.evletix.life.tpsl_sdk.utils.launchUI
import com.evletix.life.tpsl_sdk.utils.withContextCommonPool
import okhttp3.MediaType

class UpdateIDPhotoPresenter(val context: Context) : BasePresenterImpl<IUpdateIDPhotoView>(), IUpdateIDPhotoPresenter {

    /**
     * Created once when the presenter is constructed and shared by both requests.
     */
    val personalCenterService: PersonalCenterService =
        ServiceManager.instance.createService(PersonalCenterService::class.java)

    override fun getAgentCertiInfoFromHM(agentCode: String, agentType: String, certiTypes: String?) {
        view.showLoading("加载中")
        launchUI(job) {
            try {
                // blockingFirst waits for the first emission off the UI thread; an error from the
                // stream is thrown here and reaches the catch below.
                val response = withContextCommonPool {
                    personalCenterService.getAgentCertiInfoFromHM(agentCode, agentType, certiTypes).blockingFirst()
                }
                // A success flag with null data still counts as failure, so the success callback
                // only ever receives a non-null value.
                if (response.isSuccess && response.data != null) {
                    view.getAgentCertiInfoFromHMSucc(response.data!!)
                } else {
                    view.getAgentCertiInfoFromHMFail(response.message?: context.resources.getString(R.string.data_abnormal_tpsl))
                }
            } catch (e: Exception) {
                view.getAgentCertiInfoFromHMFail(e.handleException().message)
            } finally {
                view.hideLoading()
            }
        }
    }

    override fun submit(agentCode: String, agentType: String, certiType: Int, effectiveEndDate: String,
                        longEffective: Boolean, filePaths: ArrayList<String>, types: ArrayList<MediaType>) {
        view.showLoading("加载中")
        launchUI(job) {
            try {
                // Every scalar field travels as a string part, so certiType 3 is sent as "3" and
                // longEffective as "true" or "false".
                val params: HashMap<String, String> = HashMap()
                params["agentCode"] = agentCode
                params["agentType"] = agentType
                params["certiType"] = certiType.toString()
                params["effectiveEndDate"] = effectiveEndDate
                params["longEffective"] = longEffective.toString()
                val response = withContextCommonPool {
                    personalCenterService.updateAgentCertiInfo(RequestUtils.createFileMultipartRequest(
                            params, filePaths, "photos", types)).blockingFirst()
                }
                // Non-null data is required here even though submitSucc does not receive it.
                if (response.isSuccess && response.data != null) {
                    view.submitSucc()
                } else {
                    view.submitFail(response.message?: "上传失败")
                }
            } catch (e: Exception) {
                view.submitFail(e.handleException().message)
            } finally {
                view.hideLoading()
            }
        }
    }
}
