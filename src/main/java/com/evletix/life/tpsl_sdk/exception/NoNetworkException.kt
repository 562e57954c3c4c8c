package com.evletix.life.tpsl_sdk.exception

import java.io.IOException

/**
 * The device has no usable network connection.
 */
class NoNetworkException(message: String? = "网络不可用,请检查你的网络设置") : IOException(message)
