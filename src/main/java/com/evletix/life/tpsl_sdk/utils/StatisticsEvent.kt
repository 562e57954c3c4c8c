/*
 * Holds the statistics event name string for the home trial button click.
 */
package com.evletix.life.tpsl_sdk.utils

object StatisticsEvent {
    const val TPSL_HOME_TRIAL_BTN_CLICK = "tpsl_home_trial_btn_click"
}
