/*
 * Supplies a frame's raw bytes plus width and height for bitmap decoding.
 */
package com.evletix.life.tpsl_sdk.record.task

interface IMediaData {

    fun getImageWidth(): Int

    fun getImageHeight(): Int

    fun getImageData(): ByteArray

}
