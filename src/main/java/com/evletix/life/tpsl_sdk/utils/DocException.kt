/*
 * Integer codes for document stages: obtaining, downloading and rendering.
 */
package com.evletix.life.tpsl_sdk.utils

object DocException {
    /** 获取单证 */
    const val OBTAIN = 0
    /** 下载单证 */
    const val DOWNLOAD = 1
    /** 渲染单证 */
    const val RENDER = 2
}
