/*
 * Defines the SDK's exception type, which carries an integer exceptionID alongside the usual
 * message and cause. The companion constants name IDs for encoder, muxer and screenshot failures
 * and for network and parsing failures, and handleException picks among the network ones. The
 * message property never returns null and falls back to a fixed text when no message was given.
 */
package com.evletix.life.tpsl_sdk.exception

class TpslException(
    val exceptionID: Int,
    msg: String? = null,
    cause: Throwable? = null
) : Exception(msg, cause) {
    /**
     * IDs fall in three bands that leave gaps: 1 to 9, 16 to 22 and 32 to 38.
     */
    companion object {
        /**
         * video encode出错异常
         */
        const val VIDEO_ENCODE_EXCEPTION = 1

        /**
         * video 编码器启动异常
         */
        const val VIDEO_START_MEDIA_CODEC_EXCEPTION = 2

        /**
         * audio 编码器启动异常
         */
        const val AUDIO_START_MEDIA_CODEC_EXCEPTION = 3

        /**
         * audio encode出错异常
         */
        const val AUDIO_ENCODE_EXCEPTION = 4

        /**
         * 写入视频或音频数据异常
         */
        const val WRITE_SAMPLE_DATA_EXCEPTION = 5

        /**
         * video 编码器关闭异常
         */
        const val VIDEO_STOP_MEDIA_CODEC_EXCEPTION = 6

        /**
         * 封装muxer初始化异常
         */
        const val MEDIA_MUXER_INIT_EXCEPTION = 7

        /**
         * audio 编码器关闭异常
         */
        const val AUDIO_STOP_MEDIA_CODEC_EXCEPTION = 8

        /**
         * muxer启动异常
         */
        const val MEDIA_MUXER_START_EXCEPTION = 9

        /**
         * muxer关闭异常
         */
        const val MEDIA_MUXER_STOP_EXCEPTION = 16

        /**
         * muxer释放异常
         */
        const val MEDIA_MUXER_RELEASE_EXCEPTION = 17

        /**
         * muxer队列添加数据异常
         */
        const val BLOCKINGQUEUE_OFFER_DATA_EXCEPTION = 18

        /**
         * screenshot encode出错异常
         */
        const val SCREENSHOT_ENCODE_EXCEPTION = 19

        /**
         * screenshot 编码器启动异常
         */
        const val SCREENSHOT_START_MEDIA_CODEC_EXCEPTION = 20

        /**
         * screenshot 编码器关闭异常
         */
        const val SCREENSHOT_STOP_MEDIA_CODEC_EXCEPTION = 21

        /**
         * screenshot 获取buffer异常
         */
        const val SCREENSHOT_BUFFER_EXCEPTION = 22

        /**
         * 404异常
         */
        const val NOT_FOUND_EXCEPTION = 32

        /**
         * 网络错误异常
         */
        const val SERVER_EXCEPTION = 33

        /**
         * 网络异常
         */
        const val NET_EXCEPTION = 34

        /**
         * 未知的异常
         */
        const val UNKNOWN_EXCEPTION = 35

        /**
         * JSON解析异常
         */
        const val JSON_PARSE_EXCEPTION = 36

        /**
         * 没有网络异常
         */
        const val NO_NETWORK_EXCEPTION = 37

        /**
         * 网络请求超时异常
         */
        const val SOCKET_TIMEOUT_EXCEPTION = 38
    }

    /**
     * Java callers get no shorter overloads from the primary constructor's default arguments, so
     * these three spell out the ID-only, ID-plus-message and ID-plus-cause forms.
     */
    constructor(exceptionID: Int) : this(exceptionID, null, null)

    constructor(exceptionID: Int, msg: String) : this(exceptionID, msg, null)

    constructor(exceptionID: Int, cause: Throwable) : this(exceptionID, null, cause)

    /**
     * The cause-only constructor passes a null msg, so Exception keeps a null message rather than
     * one built from the cause; TpslException(SERVER_EXCEPTION, IOException("x")).message
     * therefore returns the fallback text.
     */
    override val message: String
        get() = super.message ?: "双录查询出错,请稍后再试"
}
