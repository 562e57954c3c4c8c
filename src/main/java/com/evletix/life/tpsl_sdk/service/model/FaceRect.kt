/*
 * Holds a face bounding box as integer left, top, right and bottom edges.
 */
package com.evletix.life.tpsl_sdk.service.model

data class FaceRect(
    /** 人脸边框左边坐标  */
    val left: Int,
    /** 人脸边框上边坐标  */
    val top: Int,
    /** 人脸边框右边坐标  */
    val right: Int,
    /** 人脸边框下边坐标  */
    val bottom: Int
)
