/*
 * Holds a list of QueryMessageBody items, all sharing the same body type T.
 */
package com.evletix.life.tpsl_sdk.service.model

data class QueryMessageResponse<T>(val dataItems: ArrayList<QueryMessageBody<T>>)
