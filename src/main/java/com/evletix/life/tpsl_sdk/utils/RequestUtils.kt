/*
 * Builds the OkHttp request bodies the SDK sends, with no shared state between calls. Most methods
 * put named fields into a Gson JsonObject and send it as one UTF-8 JSON text body, adding each
 * nullable argument only when it is non-null, so the field is then left out rather than sent as
 * null. The multipart methods add plain text parts first and file parts after, then mark the body
 * as form data.
 */
package com.evletix.life.tpsl_sdk.utils

import com.google.gson.Gson
import com.google.gson.JsonObject

import java.io.File

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

object RequestUtils {
    fun createQueryPolicyInspectResultRequest(busiNum: String): RequestBody {
        val jsonMediaType = MediaType.parse("application/json; charset=utf-8")
        val jsonObject = JsonObject().apply {
            addProperty("busiNum", busiNum)
        }
        return RequestBody.create(jsonMediaType, jsonObject.toString())
    }

    fun createLoginRequest(
        authCode: String,
        source: String,
        outerDataSource: String,
        busiNums: String?,
        recordStatus: String?
    ): RequestBody {
        val jsonMediaType = MediaType.parse("application/json; charset=utf-8")
        val jsonObject = JsonObject().apply {
            addProperty("authCode", authCode)
            addProperty("source", source)
            addProperty("outerDataSource", outerDataSource)
            // Inside this nested apply, `this` is the non-null String, while addProperty still
            // resolves to the outer JsonObject; a null busiNums or recordStatus leaves the key out
            // entirely.
            busiNums?.apply {
                addProperty("busiNums", this)
            }
            recordStatus?.apply {
                addProperty("recordStatus", this)
            }
        }
        return RequestBody.create(jsonMediaType, jsonObject.toString())
    }

    fun createPriLoginRequest(
        agentCode: String,
        source: String
    ): RequestBody {
        val jsonMediaType = MediaType.parse("application/json; charset=utf-8")
        val jsonObject = JsonObject().apply {
            addProperty("agentCode", agentCode)
            addProperty("source", source)
        }
        return RequestBody.create(jsonMediaType, jsonObject.toString())
    }

    fun createCheckResultRequest(
        contNo: String
    ): RequestBody {
        val jsonMediaType = MediaType.parse("application/json; charset=utf-8")
        val jsonObject = JsonObject().apply {
            addProperty("contNo", contNo)
        }
        return RequestBody.create(jsonMediaType, jsonObject.toString())
    }

    /**
     * With only a type, such as createPolicyListRequest("A"), the body is
     * {"listType":"A","posFlag":true}; includingLocalFinished appears only when a value is passed.
     */
    fun createPolicyListRequest(
        type: String,
        posFlag: Boolean = true,
        includingLocalFinished: Boolean? = null
    ): RequestBody {
        val jsonMediaType = MediaType.parse("application/json; charset=utf-8")
        val jsonObject = JsonObject().apply {
            addProperty("listType", type)
            addProperty("posFlag", posFlag)
            includingLocalFinished?.apply {
                addProperty("includingLocalFinished", this)
            }
        }
        return RequestBody.create(jsonMediaType, jsonObject.toString())
    }

    fun createTrialListRequest(
        posFlag: Boolean = true
    ): RequestBody {
        val jsonMediaType = MediaType.parse("application/json; charset=utf-8")
        val jsonObject = JsonObject()
        // run is used here for its receiver only; its result is discarded, so the effect matches
        // the apply blocks elsewhere.
        jsonObject.run {
            addProperty("posFlag", posFlag)
        }
        return RequestBody.create(jsonMediaType, jsonObject.toString())
    }

    fun createRecordStepsRequest(nums: ArrayList<String>, isRtc : Boolean): RequestBody {
        val jsonMediaType = MediaType.parse("application/json; charset=utf-8")
        val jsonObject = JsonObject().apply {
            // The list is turned into one string by StringUtils.policyNum2Str and sent under the
            // same busiNums key as the single-string createPolicyDetailRequest.
            addProperty("busiNums", StringUtils.policyNum2Str(nums))
            addProperty("isRtc", isRtc)
        }
        return RequestBody.create(jsonMediaType, jsonObject.toString())
    }

    fun createPolicyDetailRequest(nums: String): RequestBody {
        val jsonMediaType = MediaType.parse("application/json; charset=utf-8")
        val jsonObject = JsonObject().apply {
            addProperty("busiNums", nums)
        }
        return RequestBody.create(jsonMediaType, jsonObject.toString())
    }

    /**
     * This overload takes a list instead of a ready string and also sends the trial flag.
     */
    fun createPolicyDetailRequest(nums: ArrayList<String>, trial: Boolean): RequestBody {
        val jsonMediaType = MediaType.parse("application/json; charset=utf-8")
        val jsonObject = JsonObject().apply {
            addProperty("busiNums", StringUtils.policyNum2Str(nums))
            addProperty("trial", trial)
        }
        return RequestBody.create(jsonMediaType, jsonObject.toString())
    }

    fun <T> createRequest(request: T): RequestBody {
        // Gson serializes the object's fields by reflection; passing null produces the body text
        // "null".
        return RequestBody.create(MediaType.parse("application/json; charset=utf-8"), Gson().toJson(request))
    }

    fun createEmptyRequest(): RequestBody {
        // The body has zero length, not "{}", though it is still labeled as JSON.
        return RequestBody.create(MediaType.parse("application/json; charset=utf-8"), "")
    }

    /**
     * The text parts come from map, and the file parts from files, which maps each part name to a
     * path. Each part's file name is the last segment of that path.
     */
    fun createMultipartRequest(map: Map<String, String>, files: Map<String, String>): RequestBody {
        val builder = MultipartBody.Builder()
        for ((key, value) in map) {
            builder.addFormDataPart(key, value)
        }
        for ((paramName, filePath) in files) {
            val file = File(filePath)
            // Every file is labeled image/jpeg whatever its real content. The file is read only
            // when OkHttp writes the body, so a missing path fails at send time, not here.
            val mediaTypeStr = "image/jpeg"
            builder.addFormDataPart(
                paramName,
                file.name,
                RequestBody.create(MediaType.parse(mediaTypeStr), file)
            )
        }

        // Without FORM the builder's default type is multipart/mixed, not multipart/form-data.
        builder.setType(MultipartBody.FORM)
        return builder.build()
    }

    /**
     * This is the same as createMultipartRequest, except that the text map may be null and files
     * are labeled application/octet-stream.
     */
    fun createFileMultipartRequest(
        map: Map<String, String>?,
        files: Map<String, String>
    ): RequestBody {
        val builder = MultipartBody.Builder()
        if (map != null) {
            for ((key, value) in map) {
                builder.addFormDataPart(key, value)
            }
        }
        for ((paramName, filePath) in files) {
            val file = File(filePath)
            val mediaType = "application/octet-stream"
            builder.addFormDataPart(
                paramName,
                file.name,
                RequestBody.create(MediaType.parse(mediaType), file)
            )
        }

        builder.setType(MultipartBody.FORM)
        return builder.build()
    }

    /**
     * filePaths and types are parallel lists, and types[i] labels filePaths[i]. types must be at
     * least as long as filePaths, or types[i] throws; any extra types are ignored.
     */
    fun createFileMultipartRequest(
        parameterMap: Map<String, String>?,
        filePaths: ArrayList<String>,
        fileParamterName: String,
        types: ArrayList<MediaType>
    ): RequestBody {
        val builder = MultipartBody.Builder()
        if (parameterMap != null) {
            for ((key, value) in parameterMap) {
                builder.addFormDataPart(key, value)
            }
        }
        val picPathSize = filePaths.size
        // Every file part shares the one name fileParamterName. For example, two paths give two
        // parts with that same name, in list order.
        for (i in 0 until picPathSize) {
            val filePath = filePaths[i]
            val file = File(filePath)
            val mediaType = types[i]
            builder.addFormDataPart(
                fileParamterName,
                file.name,
                RequestBody.create(mediaType, file)
            )
        }

        builder.setType(MultipartBody.FORM)
        return builder.build()
    }
}
