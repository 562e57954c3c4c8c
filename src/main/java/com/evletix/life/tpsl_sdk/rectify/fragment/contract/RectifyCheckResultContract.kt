/*
 * Groups the view and presenter contracts for loading a check result by contNo; the result ends in
 * loadCheckResultSucc with the data or loadCheckResultFail with a message.
 */
package com.evletix.life.tpsl_sdk.rectify.fragment.contract

import com.evletix.life.tpsl_sdk.base.BasePresenter
import com.evletix.life.tpsl_sdk.base.BaseView
import com.evletix.life.tpsl_sdk.service.model.CheckResult

interface RectifyCheckResultContract {
    interface IRectifyCheckResultView : BaseView {
        fun loadCheckResultSucc(checkResult: CheckResult)
        fun loadCheckResultFail(message: String)
    }

    /**
     * Typing BasePresenter to IRectifyCheckResultView ties this presenter to that view.
     */
    interface IRectifyCheckResultPresenter : BasePresenter<IRectifyCheckResultView>{
        fun loadCheckResult(contNo: String)
    }
}
