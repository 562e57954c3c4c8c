/*
 * Presenter for the recording screen. It only keeps the given context and adds no behaviour.
 */
package com.evletix.life.tpsl_sdk.faceverify.record.contract

import android.content.Context

import com.evletix.life.tpsl_sdk.base.BasePresenterImpl

class FaceVerifyRecordPresenter(context: Context): BasePresenterImpl<IFaceVerifyRecordView>(), IFaceVerifyRecordPresenter {
    private val context: Context = context
}
