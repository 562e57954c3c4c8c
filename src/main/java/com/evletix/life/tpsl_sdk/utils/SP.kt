/*
 * Names the SharedPreferences files that SPUtils opens (the first three constants) and further
 * preference keys. The video keys carry no comment, and no use of them is shown here.
 */
package com.evletix.life.tpsl_sdk.utils

internal object SP {
    const val FILE_PATH = "file_path"
    const val PREVIEW_RESULT = "preview_result"
    const val BANK_RECORD_LIST = "bank_record_list"

    /**
     * 设备配置信息
     */
    const val CONFIG_PARAMS = "config_params"

    /**
     * 备份设备配置信息
     */
    const val DEVICE_INFO_BACKUP = "device_info_backup"

    /**
     * 设备信息
     */
    const val DEVICE_INFO = "device_info"

    /**
     * 视频宽度
     */
    const val VIDEO_WIDTH = "video_width"

    /**
     * 视频高度
     */
    const val VIDEO_HEIGHT = "video_height"

    const val VIDEO_FRAME_RATIO = "video_frame_ratio"

    const val VIDEO_BIT_RATIO = "video_bit_ratio"
}
