/*
 * Downloads over HTTP with one lazily built OkHttpClient owned by a process-wide singleton. The
 * asynchronous download starts a job that fetches the URL, streams the body to disk through
 * write2File and reports start, progress, finish or failure to an OnDownloadListener. Each such
 * job is stored by URL so that cancel and cancelAll can stop it. The synchronous download and
 * downloadImage run on the calling thread instead. They return a Boolean or the image bytes and
 * let exceptions from the request reach the caller.
 */
package com.evletix.life.tpsl_sdk.record.download

import com.evletix.life.tpsl_sdk.service.Https
import com.evletix.life.tpsl_sdk.utils.launchCommonPool

import java.io.File
import java.util.Collections
import java.util.HashMap
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Job

import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.ResponseBody

/**
 * The private constructor leaves Holder.holder, exposed as instance, as the only way to obtain a
 * manager.
 */
class DownloadManager private constructor(){

    /**
     * Built by whichever download method runs first and reused by all later calls; nothing resets
     * it.
     */
    private var okHttpClient: OkHttpClient? = null

    /**
     * 存储下载任务
     */
    private val downloadTasks = HashMap<String, Job>()

    object Holder{
        val holder = DownloadManager()
    }

    companion object{
        val instance: DownloadManager = Holder.holder
    }

    /**
     * Allows 30 s to connect, 60 s per read and 15 s per write, restricts connections to HTTP/1.1,
     * and takes the TLS socket factory and hostname verifier from Https.
     */
    private fun createOkHttpClient(): OkHttpClient {
        return OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(15, TimeUnit.SECONDS)
            .protocols(Collections.singletonList(Protocol.HTTP_1_1))
            .sslSocketFactory(Https.createSSLSocketFactory())
            .hostnameVerifier(Https.createHostnameVerifier())
            .build()
    }

    /**
     * 下载文件（异步方法）
     */
    fun download(url: String, filePath: String, listener: OnDownloadListener){
        // 创建客户端
        if (okHttpClient == null){
            okHttpClient = createOkHttpClient()
        }
        // A fresh Job for each call, handed to launchCommonPool so that cancel(url) can stop this
        // download later.
        val job = Job()
        launchCommonPool(job) {
            try {
                listener.onDownloadStart()
                val request = Request.Builder()
                    .url(url)
                    .build()

                // execute blocks until the response arrives; any exception from it or from
                // write2File is caught below and reported as a failure.
                val response = okHttpClient!!.newCall(request).execute()

                if (response.isSuccessful && response.body() != null) {
                    write2File(filePath, response.body()!!, listener, url)
                } else {
                    // Closing the unused body releases its connection before the failure is
                    // reported.
                    response.body()?.close()
                    listener.onDownloadFail("download error", url)
                }
            } catch (e: Exception) {
                e.printStackTrace()
                listener.onDownloadFail("download exception", url)
            }
        }
        // A second download of the same URL replaces this entry, so only the newest job stays
        // reachable through cancel.
        downloadTasks[url] = job
    }

    /**
     * 下载文件（同步方法）
     */
    fun download(url: String, filePath: String): Boolean{
        // 创建客户端
        if (okHttpClient == null){
            okHttpClient = createOkHttpClient()
        }
        val request = Request.Builder()
            .url(url)
            .build()

        // Unlike the listener version, exceptions thrown by execute are not caught here.
        val response = okHttpClient!!.newCall(request).execute()

        if (response.isSuccessful && response.body() != null) {
            return write2File(filePath, response.body()!!, null, url)
        }
        response.body()?.close()
        return false
    }

    /**
     * 下载图片
     */
    fun downloadImage(url: String): ByteArray{
        // 创建客户端
        if (okHttpClient == null){
            okHttpClient = createOkHttpClient()
        }
        val request = Request.Builder()
            .url(url)
            .build()

        val response = okHttpClient!!.newCall(request).execute()

        if (response.isSuccessful && response.body() != null) {
            // use closes the body after the whole stream has been read into memory.
            return response.body()!!.use { it.byteStream().readBytes() }
        } else {
            response.body()?.close()
            throw Exception("Download Image Exception")
        }
    }

    fun cancel(url: String) {
        // For an unknown URL both calls do nothing.
        downloadTasks[url]?.cancel()
        downloadTasks.remove(url)
    }

    fun cancelAll(){
        downloadTasks.forEach {
            it.value.cancel()
        }
        downloadTasks.clear()
    }

    /**
     * Copies the body into filePath in 2048-byte chunks. Returns true after a complete copy and
     * false if the file cannot be created or a read or write fails, reporting either failure to
     * the listener when one is given.
     */
    private fun write2File(filePath: String, responseBody: ResponseBody, listener: OnDownloadListener?, url: String): Boolean {
        // contentLength is -1 when the length is unknown, which suppresses progress reports below.
        val total = responseBody.contentLength()
        var sum = 0
        val file = File(filePath)

        if (!file.parentFile.exists()){
            file.parentFile.mkdirs()
        }

        if (!file.exists()){
            try {
                file.createNewFile()
            }catch (e: Exception){
                responseBody.close()
                listener?.onDownloadFail("create new file exception", url)
                return false
            }
        }
        val iss = responseBody.byteStream()
        // outputStream truncates an existing file, so an earlier download at the same path is
        // overwritten rather than appended to.
        val fos = file.outputStream()
        val buf = ByteArray(2048)
        var len = 0
        try {
            while (true) {
                len = iss.read(buf, 0, buf.size)
                if (len < 0) break
                fos.write(buf, 0, len)
                sum += len
                // Multiplying by 100L keeps the product in Long; e.g. sum 2048 of total 8192 gives
                // 25.
                if (total > 0) listener?.onDownloadProgress((sum * 100L / total).toInt())
            }
            // Finish is reported before the finally block flushes and closes the streams.
            listener?.onDownloadFinish(filePath)
        } catch (e: Exception) {
            e.printStackTrace()
            listener?.onDownloadFail("IOException", url)
            return false
        } finally {
            // Errors while closing are only logged and do not change the returned value.
            try {
                iss.close()
            } catch (e: Exception) {
                e.printStackTrace()
            }

            try {
                fos.flush()
                fos.close()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        return true
    }

}
