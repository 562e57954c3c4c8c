package com.evletix.life.tpsl_sdk.record.anim

/**
 * 布局尺寸动画的取值：宽、高（px）。
 */
data class LayoutProperty(val width: Int, val height: Int)
