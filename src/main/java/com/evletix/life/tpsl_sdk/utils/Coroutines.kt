/*
 * Launch helpers that start coroutines on GlobalScope, on the main dispatcher or the IO
 * dispatcher, optionally under a parent job. Suspending helpers switch the current coroutine to
 * either dispatcher and return the block's result. AppScope pairs GlobalScope with a handler that
 * only prints uncaught exceptions. The launch and async helpers use GlobalScope directly, so that
 * handler is not part of their context.
 */
package com.evletix.life.tpsl_sdk.utils

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus
import kotlinx.coroutines.withContext

/**
 * Called only for uncaught failures of launch-style root coroutines. It prints the stack trace and
 * does nothing else.
 */
val coroutineExceptionHandler: CoroutineExceptionHandler = object : AbstractCoroutineContextElement(CoroutineExceptionHandler),
    CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        exception.printStackTrace()
    }
}

val AppScope: CoroutineScope = GlobalScope + coroutineExceptionHandler

/**
 * A non-null job becomes the parent, so cancelling it cancels this coroutine. Null adds nothing to
 * the context.
 */
fun launchUI(job: Job? = null, block: suspend CoroutineScope.() -> Unit): Job {
    return GlobalScope.launch(Dispatchers.Main + (job ?: EmptyCoroutineContext), block = block)
}

fun launchCommonPool(job: Job? = null, block: suspend CoroutineScope.() -> Unit): Job {
    return GlobalScope.launch(Dispatchers.IO + (job ?: EmptyCoroutineContext), block = block)
}

/**
 * A failure in block is kept in the Deferred and rethrown to whoever calls await.
 */
fun <T> asyncCommonPool(job: Job? = null, block: suspend CoroutineScope.() -> T): Deferred<T> {
    return GlobalScope.async(Dispatchers.IO + (job ?: EmptyCoroutineContext), block = block)
}

/**
 * Suspends the caller, runs block on the main dispatcher and resumes with its result in the
 * caller's original context.
 */
suspend fun <T> withContextUI(block: suspend CoroutineScope.() -> T): T {
    return withContext(Dispatchers.Main, block)
}

suspend fun <T> withContextCommonPool(block: suspend CoroutineScope.() -> T): T {
    return withContext(Dispatchers.IO, block)
}
