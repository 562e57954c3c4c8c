/*
 * Holds a per-person result: whether a face was found, its rectangle, a string score and a
 * description.
 */
package com.evletix.life.tpsl_sdk.service.model

data class FaceRecogResult (
      val person: Person,
      val faceFound: Boolean,
      val faceRect: FaceRect,
      val faceScore: String,
      val resultDesc: String
)
