/*
 * Synchronously fetches the app config that applies to the given policies and to the agent
 * currently held in Configs.
 */
package com.evletix.life.tpsl_sdk.detail.contract

import com.evletix.life.tpsl_sdk.utils.Configs
import com.evletix.life.tpsl_sdk.utils.StringUtils

/**
 * Blocks the calling thread until the first emission. An error or an empty stream is thrown to the
 * caller.
 */
fun PolicyDetailPresenter.loadPolicyDetailConfigResponse(list: ArrayList<String>, trial: Boolean, recordType: String, configCodes: String) =
        configService.getConfigByPolicy(
                StringUtils.policyNum2Str(list),
                recordType,
                Configs.agentInfo.agentCode,
                Configs.agentInfo.agentType,
                "APP_CONFIG",
                configCodes,
                trial).blockingFirst()
