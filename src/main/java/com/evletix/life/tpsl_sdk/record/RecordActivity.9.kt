package com.evletix.life.tpsl_sdk.record

import android.content.Intent
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import com.evletix.life.tpsl_sdk.R
import com.evletix.life.tpsl_sdk.base.BaseMVPActivity
import com.evletix.life.tpsl_sdk.detail.RoleEntity
import com.evletix.life.tpsl_sdk.extensions.setClickState
import com.evletix.life.tpsl_sdk.record.contract.IRecordPresenter
import com.evletix.life.tpsl_sdk.record.contract.IRecordView
import com.evletix.life.tpsl_sdk.record.model.PreviewResult
import com.evletix.life.tpsl_sdk.record.task.AITask
import com.evletix.life.tpsl_sdk.record.task.IMediaData
import com.evletix.life.tpsl_sdk.record.ui.ElectronicSignView
import com.evletix.life.tpsl_sdk.service.model.AICheck
import com.evletix.life.tpsl_sdk.service.model.GeoLocation
import com.evletix.life.tpsl_sdk.service.model.IdentityVerificationItem
import com.evletix.life.tpsl_sdk.service.model.RecordNotifyRequest
import com.evletix.life.tpsl_sdk.service.model.RecordResult
import com.evletix.life.tpsl_sdk.service.model.RecordStartVerificationResponse
import com.evletix.life.tpsl_sdk.service.model.RecordSteps
import com.evletix.life.tpsl_sdk.service.model.SignedDocs
import com.evletix.life.tpsl_sdk.service.model.StepIndex
import com.evletix.life.tpsl_sdk.service.model.StepItem
import com.evletix.life.tpsl_sdk.service.model.UploadAICheck
import com.evletix.life.tpsl_sdk.service.model.UploadIDPicture
import com.evletix.life.tpsl_sdk.service.model.UploadPicture
import com.evletix.life.tpsl_sdk.service.model.UploadVideo
import com.evletix.life.tpsl_sdk.trial.TrialActivity
import com.evletix.life.tpsl_sdk.upload.UploadActivity
import com.evletix.life.tpsl_sdk.utils.Configs
import com.evletix.life.tpsl_sdk.utils.FileUtils
import com.evletix.life.tpsl_sdk.utils.StringUtils
import com.evletix.life.tpsl_sdk.utils.launchCommonPool
import com.google.gson.Gson
import com.iflytek.cloud.SynthesizerListener

// This file is one excerpt of the RecordActivity class. It covers the record
// finish and start callbacks, the record step loading, and the building of the
// final record result. Members used here but declared in other excerpts:
//   private fun initTTs()
//   fun showNextStep(show: Boolean)
//   private fun isSelfRead(): Boolean
//   private fun isElectronicSignAvailable(): Boolean
//   private fun handlerBankRecordData(tempContNo: String, contNo: String)
//   private fun savePreviewResult(message: String)
class RecordActivity : BaseMVPActivity<IRecordView, IRecordPresenter>(),
    IRecordView, IMediaData,
    LifecycleOwner, AITask.CallBack, ElectronicSignView.OnElectronicSignListener, SynthesizerListener {

    private lateinit var recordType: String
    private var identityVerificationResult: ArrayList<IdentityVerificationItem>? = null
    private var recordFinishNotifySucc: Boolean = false
    private var recordingNo: String? = null
    private lateinit var faceRecogInfo: AICheck
    private var geoLocations: ArrayList<GeoLocation>? = null
    private lateinit var policyNumList: ArrayList<String>
    private lateinit var stepItems: ArrayList<StepItem>
    private var originSteps: ArrayList<StepItem>? = null
    private val results = ArrayList<StepIndex>()
    private val onScreenPersons = ArrayList<Int>()
    private var faceRecognitionSucc: String? = null
    private var faceRecognitionDesc: String? = null
    private lateinit var notifyRequest: RecordNotifyRequest
    private var videoLength: Int = 0
    private var idList: ArrayList<RoleEntity>? = null
    private var scanDateTime: String? = null
    private lateinit var dirPath: String
    private lateinit var contNo: String
    private var from: String = "default"
    private lateinit var recordStartTime: String

    override fun recordFinishNotifySucc(contNo: String) {
        // Store the contract number before anything else, because createRecordResult reads this
        // field for the video, the result and the zip path.
        this.contNo = contNo
        recordFinishNotifySucc = true
        // The bank_rectify flow passes contNo as both arguments to handlerBankRecordData and skips
        // the preview save, the path mapping and the upload screen.
        if (from == "bank_rectify") {
            handlerBankRecordData(contNo, contNo)
        } else {
            // Map contNo to this recording's directory in the "file_path" preferences so the
            // directory can be found later from the contract number alone.
            getSharedPreferences("file_path", MODE_PRIVATE).edit()
                .putString(contNo, dirPath)
                .apply()
            // The result is saved before the pdfFiles directory is deleted and before this
            // activity finishes.
            savePreviewResult(Gson().toJson(createRecordResult()))
            try {
                launchCommonPool {
                    FileUtils.delete("${getExternalFilesDir("")}/pdfFiles")
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // The expected face count for video checking is at least 1. A null or empty
            // personsOnScreen gives 1, and three persons give 3.
            val max = if (faceRecogInfo.personsOnScreen?.size ?: 0 > 0) {
                faceRecogInfo.personsOnScreen?.size ?: 0
            } else {
                1
            }
            startActivity(Intent(this@RecordActivity, UploadActivity::class.java).apply {
                putExtra("policy_num_list", StringUtils.policyNum2Str(policyNumList))
                putExtra("contNo", contNo)
                putExtra("record_time", notifyRequest.recordDateTime)
                putExtra("scan_date_time", scanDateTime)
                putExtra("dir_path", dirPath)
                putExtra("from", "record")
                putExtra("record_type", recordType)
                // Configs.videoCheckParams must already be set, or the !! throws here after the
                // preview has been saved.
                putExtra("check_video", Configs.videoCheckParams!!.on)
                putExtra("check_video_face_num", max)
            })
            finish()
        }
    }

    /**
     * After a failure, the flag is cleared and the next-step control is shown again so the finish
     * notification can be retried.
     */
    override fun recordFinishNotifyFail(message: String) {
        showMessage(message)
        recordFinishNotifySucc = false
        showNextStep(true)
    }

    override fun trialFinishNotifySucc() {
        startActivity(Intent(this@RecordActivity, TrialActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        })
    }

    override fun trialFinishNotifyFail(message: String) {
        showMessage(message)
        recordFinishNotifySucc = false
        showNextStep(true)
    }

    override fun recordStartVerifySucc(response: RecordStartVerificationResponse) {
        // Identity checks are kept only when recording is allowed. When it is not, the start
        // button is enabled again and a fixed message is used if the server gives no reason.
        if (response.recordable) {
            identityVerificationResult = response.identityChecks
            presenter.getRecordSteps(policyNumList)
        } else {
            findViewById<TextView>(R.id.tv_start_record_tpsl).setClickState(true)
            showMessage(response.reason ?: "进入录制失败")
        }
    }

    override fun recordStartVerifyFail(message: String) {
        // Every failure or end state of start verification and step loading enables the start
        // button again.
        findViewById<TextView>(R.id.tv_start_record_tpsl).setClickState(true)
        showMessage(message)
    }

    override fun getRecordStepsSucc(recordSteps: RecordSteps) {
        findViewById<TextView>(R.id.tv_start_record_tpsl).setClickState(true)
        recordingNo = recordSteps.recordingNo
        stepItems = recordSteps.steps
        // This is a separate shallow copy, so changes to the stepItems list do not alter
        // originSteps. The StepItem objects are still shared.
        originSteps = ArrayList<StepItem>().apply { addAll(recordSteps.steps) }
        faceRecogInfo = recordSteps.aiCheck
        // The first entry of onScreenPersons is the person count the server expects on screen.
        onScreenPersons.add(faceRecogInfo.personsOnScreen.size)
        for (step in stepItems) {
            // Results has one StepIndex per step in server order, so stepDetails lines up with
            // stepItems by index.
            results.add(StepIndex(step.stepID, ArrayList<PreviewResult>()))
        }
        // Text to speech is set up only after the steps exist.
        initTTs()
    }

    override fun getRecordStepsFail(message: String) {
        findViewById<TextView>(R.id.tv_start_record_tpsl).setClickState(true)
        showMessage(message)
    }

    private fun createRecordResult(): RecordResult {

        val video = UploadVideo(
            contNo,
            recordStartTime,
            videoLength,
            fileName = "video",
            fileType = "mp4",
            needEncrypt = "D",
            md5 = ""
        )
        val pictures = ArrayList<UploadIDPicture>()
        val stepDetails = ArrayList<ArrayList<UploadPicture>>()
        // In self-read mode, operate times and the AI check are left out of the result.
        val selfRead = isSelfRead()
        idList?.forEach {
            pictures.add(
                UploadIDPicture(
                    StringUtils.decode2MD5(it.certiCode),
                    "jpg",
                    // role 2 is the applicant
                    if (it.role == 2) "AIDPic" else "IIDPic"
                )
            )
        }
        for (result in results) {
            val stepPictures = ArrayList<UploadPicture>()
            for (r in result.stepList) {
                // A step that never ended has stepEndTime 0 and gets duration 0. Otherwise, a
                // timeStamp of 1200 and a stepEndTime of 4500 give 3300.
                val duration =
                    if (r.stepEndTime == 0) 0 else r.stepEndTime - r.timeStamp
                stepPictures.add(
                    UploadPicture(
                        id = null,
                        precedence = r.stepName,
                        docName = null,
                        docTypeCode = r.stepID,
                        docSource = "ScreenShoot",
                        fileRecordingTime = duration,
                        frontOverallResultCode = if (r.showPreviewResult) {
                            // "S" marks a pass and "L" a fail. Both result fields stay null when
                            // no preview result was shown for the step.
                            if (r.isPass) "S" else "L"
                        } else {
                            null
                        },
                        frontOverallResultReason = if (r.showPreviewResult) {
                            if (r.isPass) {
                                "通过"
                            } else {
                                r.failReason
                            }
                        } else {
                            null
                        },
                        startMediaTime = r.timeStamp,
                        endMediaTime = r.stepEndTime,
                        startOperateTime = if (selfRead) null else r.speechFinishTime,
                        endOperateTime = if (selfRead) null else r.speechFinishTime,
                        docSignResult = r.docSignResult,
                        docSignNeed = r.docSignNeed,
                        docSignFailReason = r.docSignFailReason

                    )
                )
            }
            stepDetails.add(stepPictures)
        }
        val aiCheck = if (selfRead){
            null
        } else {
            UploadAICheck(
                onScreenPersons,
                faceRecognitionSucc,
                faceRecognitionDesc
            )
        }
        val signedDocs = ArrayList<SignedDocs>()
        // Signed documents are taken only from the first entry of each step's list.
        results.filter {
            it.stepList.size > 0 && it.stepList[0].docSignedList != null
        }.forEach {
            it.stepList[0].docSignedList?.forEach { doc ->
                signedDocs.add(doc)
            }
        }
        // The zip path depends on contNo, so it matches the contract set in
        // recordFinishNotifySucc.
        return RecordResult(
            source = Configs.source,
            contNo = contNo,
            comCode = Configs.comCode,
            posNo = "",
            scanDateTime = scanDateTime,
            video = video,
            aiCheck = aiCheck,
            printIDCard = null,
            printIDCardPerList = pictures,
            stepDetails = stepDetails,
            zipPath = "${getExternalFilesDir("")}/$contNo.zip",
            version = "4.2.0",
            comments = "",
            os = "Android",
            identityChecks = identityVerificationResult,
            geoLocations = if (geoLocations == null) {
                null
            } else {
                // Each location is rebuilt with true as its first argument. A null list stays
                // null, and an empty list gives an empty list.
                ArrayList<GeoLocation>().apply {
                    geoLocations?.forEach {
                        add(GeoLocation(true, it.cityName, it.longitude, it.latitude))
                    }
                }
            },
            signedDocs = if (signedDocs.isEmpty()) null else signedDocs,
            selfRead = selfRead,
            electronicSignAvailable = isElectronicSignAvailable()
        )
    }
}
