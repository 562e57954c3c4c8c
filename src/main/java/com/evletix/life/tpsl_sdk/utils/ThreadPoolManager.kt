package com.evletix.life.tpsl_sdk.utils

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService

object ThreadPoolManager {
    /**
     * Recording runs several blocking loops at the same time (muxer, screenshot, audio, log,
     * speech recognition), so the pool grows with the tasks instead of queueing them.
     */
    private val fixedPool: ExecutorService by lazy { Executors.newCachedThreadPool() }

    private val scheduledPool: ScheduledExecutorService by lazy { Executors.newScheduledThreadPool(2) }

    @JvmStatic
    fun getFixedThreadPool(): ExecutorService = fixedPool

    @JvmStatic
    fun getScheduledThreadPool(): ScheduledExecutorService = scheduledPool
}
