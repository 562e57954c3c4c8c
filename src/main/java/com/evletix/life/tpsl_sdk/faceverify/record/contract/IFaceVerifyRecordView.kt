/*
 * View contract for the recording screen, adding nothing to BaseView.
 */
package com.evletix.life.tpsl_sdk.faceverify.record.contract

import com.evletix.life.tpsl_sdk.base.BaseView

interface IFaceVerifyRecordView : BaseView {
}
