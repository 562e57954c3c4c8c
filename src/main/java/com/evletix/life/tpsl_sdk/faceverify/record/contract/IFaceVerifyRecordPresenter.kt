/*
 * Presenter contract for the recording screen, bound to IFaceVerifyRecordView, with no members.
 */
package com.evletix.life.tpsl_sdk.faceverify.record.contract

import com.evletix.life.tpsl_sdk.base.BasePresenter

interface IFaceVerifyRecordPresenter: BasePresenter<IFaceVerifyRecordView> {
}
