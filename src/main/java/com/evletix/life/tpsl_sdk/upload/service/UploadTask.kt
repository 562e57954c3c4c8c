/*
 * Uploads a recorded file to Tencent COS and, once that transfer succeeds, reports it to the
 * backend by posting a finish-notify request built from the RecordResult. run() starts the COS
 * transfer and forwards its progress and failure callbacks to the registered OnUploadListener, and
 * pause, resume and cancel act on that transfer. The COS success callback starts uploadSuccNotify,
 * which makes the server call in a coroutine and records COMPLETED or FAILED in taskState.
 * getUploadStatus reports that recorded state first and otherwise falls back to the COS task's own
 * state.
 */
package com.evletix.life.tpsl_sdk.upload.service

import android.text.TextUtils
import com.evletix.life.tpsl_sdk.exception.handleException
import com.evletix.life.tpsl_sdk.service.RecordService
import com.evletix.life.tpsl_sdk.service.ServiceManager
import com.evletix.life.tpsl_sdk.service.model.RecordFinishNotifyResponse
import com.evletix.life.tpsl_sdk.service.model.RecordResult
import com.evletix.life.tpsl_sdk.service.model.UploadFinishNotifyPicture
import com.evletix.life.tpsl_sdk.service.model.UploadFinishNotifyRequest
import com.evletix.life.tpsl_sdk.service.model.UploadIDPicture
import com.evletix.life.tpsl_sdk.service.response.Response
import com.evletix.life.tpsl_sdk.utils.launchCommonPool
import com.evletix.life.tpsl_sdk.utils.RequestUtils
import com.tencent.cos.xml.CosXmlService
import com.tencent.cos.xml.CosXmlSimpleService
import com.tencent.cos.xml.exception.CosXmlClientException
import com.tencent.cos.xml.exception.CosXmlServiceException
import com.tencent.cos.xml.listener.CosXmlResultListener
import com.tencent.cos.xml.model.CosXmlRequest
import com.tencent.cos.xml.model.CosXmlResult
import com.tencent.cos.xml.transfer.COSXMLUploadTask
import com.tencent.cos.xml.transfer.TransferConfig
import com.tencent.cos.xml.transfer.TransferManager
import com.tencent.cos.xml.transfer.TransferState
import kotlinx.coroutines.Job
import okhttp3.RequestBody

class UploadTask(private val cosXmlService: CosXmlService,
                 private val uploadModel: UploadModel,
                 private val recordResult: RecordResult) {

    private var cosXmlUploadTask: COSXMLUploadTask? = null
    private var onUploadListener: OnUploadListener? = null
    /**
     * Stays null until the server notify step ends; once set it overrides the COS state, so a file
     * stored in COS whose notify failed reports FAILED.
     */
    private var taskState: TransferState? = null
    /**
     * Set only by uploadSuccNotify, so cancel() can also stop a pending notify call.
     */
    private var job: Job? = null

    fun run() {
        // Files over 2 MiB (2,097,152 bytes) go as multipart uploads in 1 MiB slices, so a 5 MiB
        // file is sent as 5 parts; smaller files go in one request.
        val transferConfig = TransferConfig.Builder()
                .setDivisionForUpload(1024 * 1024 * 2) //分块上传的块大小限制（大于该值使用分块上传）
                .setSliceSizeForUpload(1024 * 1024).build() //分块上传时每块的大小
        val transferManager = TransferManager(cosXmlService as CosXmlSimpleService, transferConfig)
        cosXmlUploadTask = transferManager.upload(uploadModel.bucket, uploadModel.cosPath, uploadModel.srcPath, null)
        // Progress arrives as bytes done and total bytes.
        cosXmlUploadTask?.setCosXmlProgressListener { complete, target -> onUploadListener?.onUploadProgress(complete, target) }
        cosXmlUploadTask?.setCosXmlResultListener(object : CosXmlResultListener {
            override fun onSuccess(cosXmlRequest: CosXmlRequest?, cosXmlResult: CosXmlResult?) {
                // A finished COS transfer alone is not reported as success; the listener hears
                // onUploadSuccess only after the server accepts the notify.
                uploadSuccNotify()
            }

            override fun onFail(cosXmlRequest: CosXmlRequest?, clientException: CosXmlClientException?, serviceException: CosXmlServiceException?) {
                // Both messages are joined, and a missing one becomes the text "null", as in
                // "nullAccess Denied". This path leaves taskState unset, so the status comes from
                // the COS task.
                onUploadListener?.onUploadFail(clientException?.message.toString() + serviceException?.message)
            }
        })
    }

    /**
     * Returns null if run() has not been called yet.
     */
    fun pause() = cosXmlUploadTask?.pauseSafely()

    fun resume() {
        cosXmlUploadTask?.resume()
    }

    fun cancel() {
        cosXmlUploadTask?.cancel()
        job?.cancel()
    }

    /**
     * Returns null before run() is called.
     */
    fun getUploadStatus() = taskState ?: cosXmlUploadTask?.taskState

    fun setUploadListener(listener: OnUploadListener?) {
        onUploadListener = listener
    }

    //告诉服务器,上传腾讯云成功
    private fun uploadSuccNotify() {
        // A new Job for each notify, so cancel() reaches the most recent one.
        job = Job()
        val service = ServiceManager.instance.createService(RecordService::class.java)
        val uploadRequest = createUploadRequest()
        launchCommonPool(job) {
            try {
                // blockingFirst holds the pool thread until the call emits; its errors are caught
                // below.
                val uploadFinishNotifyResponse: Response<RecordFinishNotifyResponse> = service.uploadFinishNotify(uploadRequest).blockingFirst()
                // Success needs both isSuccess and non-null data; the other cases are checked in
                // order: expired token, busy server, then a generic error.
                if (uploadFinishNotifyResponse.isSuccess && uploadFinishNotifyResponse.data != null) {
                    taskState = TransferState.COMPLETED
                    onUploadListener?.onUploadSuccess()
                } else if (uploadFinishNotifyResponse.isTokenOverDue) {
                    onUploadFail("登录过期,请重新进入双录")
                } else if (uploadFinishNotifyResponse.isServerBusy) {
                    onUploadFail("访问人数较多,请稍后再试")
                } else {
                    onUploadFail("双录查询出错,请稍后再试")
                }
            } catch (throwable: Throwable) {
                onUploadFail(throwable.handleException().message)
            }
        }
    }

    private fun onUploadFail(msg: String?) {
        // State is set before the callback so a listener calling getUploadStatus sees FAILED.
        taskState = TransferState.FAILED
        onUploadListener?.onUploadFail(msg)
    }

    private fun createUploadRequest(): RequestBody {
        // A var because the else branch replaces it with the list held in recordResult.
        var idPictures: ArrayList<UploadIDPicture> = ArrayList()
        val uploads: ArrayList<UploadFinishNotifyPicture> = ArrayList()

        // Pictures with no pointId are ID pictures and the rest are point pictures; without
        // pictures, the separate idPictures and nested newPictures lists are used.
        if (recordResult.pictures!= null && !recordResult.pictures.isEmpty()) {
            for (i in recordResult.pictures) {
                if (i.pointId == null) {
                    idPictures.add(UploadIDPicture(i.picName, i.picType, i.busiType))
                } else {
                    // A null time or one out of range becomes -1. Start time keeps 0 because it
                    // tests < 0, while the other times also map 0 to -1, so a start of 0 stays 0
                    // and an end of 0 becomes -1.
                    val picture = UploadFinishNotifyPicture(i.picName, i.stepName,i.picType, i.pointId, i.busiType, i.timeNode,
                            i.pointAiCheck, i.pointAiCheckDesc,if (i.pointStartTime == null || i.pointStartTime.toInt() < 0) -1 else i.pointStartTime.toInt(),
                            if (i.pointEndTime == null || i.pointEndTime.toInt() <= 0) -1 else i.pointEndTime.toInt(),
                            if (i.pointAiCheckTime == null || i.pointAiCheckTime.toInt() <= 0) -1 else i.pointAiCheckTime.toInt(),
                            if (i.pointTalkEndTime == null || i.pointTalkEndTime.toInt() <= 0) -1 else i.pointTalkEndTime.toInt())
                    uploads.add(picture)
                }
            }
        }else {
            idPictures = recordResult.idPictures

            for (x in recordResult.newPictures) {
                for (i in x) {
                    // Applies the same time rules to each picture in the nested lists.
                    val picture = UploadFinishNotifyPicture(i.picName, i.stepName,i.picType, i.pointId, i.busiType, i.timeNode,
                            i.pointAiCheck, i.pointAiCheckDesc,if (i.pointStartTime == null || i.pointStartTime.toInt() < 0) -1 else i.pointStartTime.toInt(),
                            if (i.pointEndTime == null || i.pointEndTime.toInt() <= 0) -1 else i.pointEndTime.toInt(),
                            if (i.pointAiCheckTime == null || i.pointAiCheckTime.toInt() <= 0) -1 else i.pointAiCheckTime.toInt(),
                            if (i.pointTalkEndTime == null || i.pointTalkEndTime.toInt() <= 0) -1 else i.pointTalkEndTime.toInt())
                    uploads.add(picture)
                }
            }
        }

        //身份核验信息字段转换
        if (recordResult.identityChecks != null && !recordResult.identityChecks.isEmpty()){
            // Changes the identityChecks entries in place, so the RecordResult itself is altered.
            for (item in recordResult.identityChecks){
                //idNo与certiCode
                if(!TextUtils.isEmpty(item.idNo) && TextUtils.isEmpty(item.certiCode)) {
                    item.certiCode=item.idNo ?: ""
                    item.idNo=null
                }
                // idType is copied only when certiType is still 0, then cleared.
                if(item.idType!=null && item.certiType == 0 ) {
                    item.certiType=item.idType!!
                    item.idType=null
                }
            }
        }

        // Arguments are positional and must keep the constructor's order.
        val requestData: UploadFinishNotifyRequest = UploadFinishNotifyRequest(recordResult.source, recordResult.contNo, recordResult.comCode,
                recordResult.riskTypes, recordResult.scanDateTime, recordResult.video, idPictures, uploads,
                recordResult.zipUrl, recordResult.versionNum, recordResult.serialNum,recordResult.eqInfor,
                recordResult.aiCheck,recordResult.identityChecks,recordResult.recordLocations,recordResult.docs)

        return RequestUtils.createRequest(requestData)
    }
}
