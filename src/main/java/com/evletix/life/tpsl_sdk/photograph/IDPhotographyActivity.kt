/*
 * Captures a photo of an identity document on a landscape screen and returns where it was saved to
 * the calling activity. onCreate reads the intent extras, then starts the camera preview and
 * attaches an IDPhotographyView whose take-picture button calls cameraManager.takePicture. The
 * shutter callback may raise the system stream volume, and the earlier level is kept in
 * savedSystemVolume so onDestroy can put it back after closing the camera. The picture callback
 * passes the bytes to savePicture, which crops them, writes a JPEG to filePath and finishes with
 * RESULT_OK.
 */
package com.evletix.life.tpsl_sdk.photograph

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.SurfaceView
import android.view.ViewGroup
import android.widget.RelativeLayout
import com.evletix.life.tpsl_sdk.R
import com.evletix.life.tpsl_sdk.base.BaseActivity
import com.evletix.life.tpsl_sdk.camera.CameraManager
import com.evletix.life.tpsl_sdk.utils.launchCommonPool
import java.io.File
import java.io.FileOutputStream

class IDPhotographyActivity : BaseActivity() {

    private var isApplicant = false
    private var isAgent = false
    private lateinit var filePath: String
    private var cameraManager :CameraManager?=null
    /**
     * A value of -1 means no level has been saved. Only the first shutter stores a level, so
     * repeated shots keep the original volume for onDestroy to restore.
     */
    private var savedSystemVolume = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.layout_photography_activity_tpsl)
        isApplicant = intent.getBooleanExtra("is_applicant",false)
        isAgent = intent.getBooleanExtra("is_agent",false)
        filePath = intent.getStringExtra("file_path")?:""
        // An empty path calls finish(), but finish() does not return, so initCamera and initWidget
        // below still run.
        if(TextUtils.isEmpty(filePath)){
            finish()
        }
        initCamera()
        initWidget()
        Log.d("id_photography","onCreate")
    }

    override fun getOrientation(): Int
        =ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE

    override fun createTheme(): Int = R.style.AppTheme_Landscape_tpsl

    private fun initWidget() {
        //取景框提示文字
        var hintContent = "请"
        // isAgent is checked before isApplicant, so when both extras are true the agent wording is
        // shown.
        hintContent += when {
            isAgent -> "销售人员"
            isApplicant -> "投保人"
            else -> "被保人"
        }
        hintContent += "证件正面放入框内"
        val contentView = IDPhotographyView(this, hintContent).apply {
            setOnCloseListener {
                onBackPressed()
            }
            setOnTakePicListener {
                cameraManager?.takePicture(shutterCallback = {
                    val audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
                    val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // The volume is changed only on API 23 or higher and only when
                        // notification policy access is granted; otherwise savedSystemVolume stays
                        // -1.
                        if (notificationManager.isNotificationPolicyAccessGranted) {
                            val streamType = AudioManager.STREAM_SYSTEM
                            if (savedSystemVolume < 0) savedSystemVolume = audioManager.getStreamVolume(streamType)
                            audioManager.setStreamVolume(streamType, audioManager.getStreamMaxVolume(streamType), 0)
                        }
                    }
                },callback = {
                    savePicture(it)  //保存图片
                })
            }
        }
        val rootFL = findViewById<RelativeLayout>(R.id.rl_root_tpsl)
        rootFL.addView(contentView, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))

    }

    private fun initCamera() {
        //相机
        cameraManager = CameraManager.instance
        // The preview uses the holder of sv_tpsl from the layout, so setContentView in onCreate
        // must run before initCamera.
        launchCommonPool {
            cameraManager?.autoPreview(findViewById<SurfaceView>(R.id.sv_tpsl).holder)
        }
    }

    /**
     * If the bytes are null or empty, or if writing or compressing fails, filePathUri stays null,
     * but RESULT_OK is still sent with a null id_picture_path extra.
     */
    fun savePicture(picture: ByteArray?) {
        var filePathUri: Uri? = null
        picture?.let {
            if (it.isNotEmpty()) { //拍到了
                var pictureStream: FileOutputStream? = null
                try {
                    val filePathFile = File(filePath)
                    val dirFile = filePathFile.parentFile
                    if (dirFile != null && !dirFile.exists()) {
                        dirFile.mkdirs() // 不存在 先创建文件夹
                    }
                    // Any existing file is deleted so the stream writes a new file at the same
                    // path.
                    if (filePathFile.exists()) {
                        filePathFile.delete() // 存在 先删除
                    }
                    pictureStream = FileOutputStream(filePathFile)
                    var tmpbmp = BitmapFactory.decodeByteArray(it, 0, it.size)
                    //居中裁切：高度取原图的0.6，宽高比1.6
                    val h = (tmpbmp.height * 0.6).toInt()
                    val w = (h * 1.6).toInt()
                    val x = (tmpbmp.width - w) / 2
                    val y = (tmpbmp.height - h) / 2
                    tmpbmp = Bitmap.createBitmap(tmpbmp, x, y, w, h)
                    // JPEG quality is 50. The uri is set only when compress reports success.
                    if(tmpbmp.compress(Bitmap.CompressFormat.JPEG,50, pictureStream)){
                        filePathUri = Uri.fromFile(filePathFile)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                } finally {
                    // The stream is closed here even when decoding or cropping threw after it was
                    // opened.
                    if (pictureStream != null) {
                        try {
                            pictureStream.close()
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }

                    }
                }
            }
        }
        val intent = Intent()
        intent.putExtra("id_picture_path",filePathUri)
        setResult(Activity.RESULT_OK,intent)
        finish()
    }


    override fun onDestroy() {
        super.onDestroy()
        cameraManager?.close()
        cameraManager = null
        // Restores the level saved by the shutter callback, then resets the field to -1 so the
        // level is not applied twice.
        if (savedSystemVolume >= 0) {
            val audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
            audioManager.setStreamVolume(AudioManager.STREAM_SYSTEM, savedSystemVolume, 0)
            savedSystemVolume = -1
        }
    }
}
