/*
 * Holds the relative request paths for the SDK's server calls as compile-time string constants,
 * with no scheme or host, so callers must supply the base address. Every value except PRI_LOGIN
 * starts with outer/ followed by easyrecord, tpslai or tpsl. The object has no behaviour or state,
 * and changing a value changes the endpoint that every caller reaches.
 */
package com.evletix.life.tpsl_sdk.utils

/**
 * Some names share one path: GET_GEO_LOCAL and GET_GEO_SPEC_USER are the same string, as are
 * GET_AGENT_CERTIINFO_FROM_TPSL, UPDATE_AGENT_CERTI and DELETE_AGENT_CERTI. The constant alone
 * therefore does not tell these calls apart, and editing one leaves the others unchanged. Each
 * value is const and is inlined into callers at compile time, so code compiled against an older
 * copy keeps the old string until it is rebuilt.
 */
object Urls {

    /**
     * 获取配置
     */
    const val CONFIG = "outer/easyrecord/api/interface/AppConfigurationController/getAppConfiguration"

    /**
     * 重登录
     */
    const val LOGIN = "outer/easyrecord/sys/interface/BbLoginController/login"

    /**
     * 获取服务器系统时间
     */
    const val SERVER_TIME = "outer/easyrecord/api/interface/BbTimeController/time"

    /**
     * 录制任务列表
     */
    const val POLICY_LIST = "outer/easyrecord/api/interface/QueryProcessController/getProcessList"

    /**
     * 试运行录制列表
     */
    const val POLICY_LIST_TRIAL = "outer/easyrecord/api/interface/AppRecordController/getExercizeInsureList"

    /**
     * 录制任务详情
     */
    const val POLICY_DETAIL = "outer/easyrecord/api/interface/AccessDetailsController/returnMessage"

    /**
     * 校验是否可录制
     */
    const val VERIFY_RECORD_START = "outer/easyrecord/api/interface/AppRecordController/canrecord"

    /**
     * 录制步骤
     */
    const val RECORD_STEPS = "outer/easyrecord/api/interface/AppTalkController/showTalkContent"

    /**
     * 获取腾讯云配置
     */
    const val UPLOAD_INFO = "outer/easyrecord/api/interface/QcloudController/newSign"

    /**
     * 获取腾讯云配置new
     */
    const val UPLOAD_INFO_NEW = "outer/easyrecord/api/interface/QcloudController/newSignToCos"

    /**
     * 音视频上传完成通知
     */
    const val UPLOAD_NOTIFY = "outer/easyrecord/api/interface/AppRecordController/setRecordStatusUploading"

    /**
     * 录制完成通知
     */
    const val RECORD_FINISH_NOTIFY = "outer/easyrecord/api/interface/AppRecordController/recordCompletion"

    /**
     * 录制完成时上传完成通知
     */
    const val UPLOAD_FINISH = "outer/easyrecord/api/interface/AppRecordController/recordCommitment"

    /**
     * 试运行完成通知
     */
    const val TRIAL_NOTIFY = "outer/easyrecord/api/interface/AppRecordController/trialRunInfo"

    /**
     * 发起智能核保
     */
    const val QUERY_POLICY_ADD_TASK = "outer/easyrecord/api/interface/AppPolicyController/policyprocess"

    /**
     * 结果回传后获取数据
     */
    const val QUERY_POLICY_FOR_TASK = "outer/easyrecord/api/interface/AppPolicyController/policyinfo"

    /**
     * 通用OCR识别
     */
    const val TITLE_RECOG = "outer/tpslai/api/v1/check/policytitle"

    /**
     * 人脸比对识别
     */
    const val FACE_RECOG = "outer/tpslai/api/v1/check/face"

    /**
     * 身份证识别
     */
    const val ID_RECOG = "outer/tpslai/api/v1/check/idcard"

    /**
     * 发送短信
     */
    const val SEND_SMS = "outer/tpsl/api/v2/identityCheck/sms/send"

    /**
     * 短信校验
     */
    const val VERIFY_SMS = "outer/tpsl/api/v2/identityCheck/sms/verify"

    /**
     * 人脸校验
     */
    const val VERIFY_FACE = "outer/tpsl/api/v2/identityCheck/face/verify"

    /**
     * 获取session
     */
    const val GET_VERIFY_SESSION = "outer/easyrecord/api/interface/identitycheck/session"

    /**
     * 验证状态检查
     */
    const val VERIFY_CHECK = "outer/easyrecord/api/interface/identitycheck/session/status"

    /**
     * 录制步骤未完成
     */
    const val RE_RECORD_NOTIFY = "outer/easyrecord/api/interface/AppRecordController/rerecord"

    /**
     * 上传日志文件
     */
    const val UPLOAD_LOG_FILE = "outer/easyrecord/api/interface/ApplogController/applogs"

    /**
     * 检查回传结果
     */
    const val CHECK_RESULT = "outer/easyrecord/api/interface/AppRecordController/getCheckResult"

    /**
     * 人保内转通知transid
     */
    const val BANK_RECORD_FINISH_NOTIFY = "outer/easyrecord/api/interface/bankrec/record/completion"

    /**
     * SDK配置接口
     */
    const val GET_SDK_CONFIG = "outer/easyrecord/api/interface/AppConfigurationController/appConfiguration"

    // ================ TPSL 相关新增 ================
    /**
     * 同步机构信息
     */
    const val GET_CONFIG_BY_ORG = "outer/tpsl/api/v1/configs/byorgcode"

    /**
     * 同步策略信息
     */
    const val GET_CONFIG_BY_POLICY = "outer/tpsl/api/v1/configs/bybusinum"

    /**
     * 根据行政编码查询城市信息
     */
    const val GET_GEO_INFO = "outer/tpsl/api/v1/geocoding/cityinfo"

    /**
     * 准备
     */
    const val VERIFY_IDENTITY_CHECK = "outer/tpsl/api/v1/rtc/app/ready"

    /**
     * 校验是否可录制
     */
    const val VERIFY_REMOTE_RECORD_START = "outer/tpsl/api/v1/rtc/app/recordable"

    /**
     * 发起/重新邀人上传资料
     */
    const val SEND_MESSAGE = "outer/tpsl/api/v1/rtc/app/message"

    /**
     * 获取音视频通话AppId
     */
    const val GET_GEO_LOCAL = "outer/tpsl/api/v1/rtc/app/geo"

    /**
     * 根据指定userid音视频通话配置
     */
    const val GET_GEO_SPEC_USER = "outer/tpsl/api/v1/rtc/app/geo"

    /**
     * 创建房间
     */
    const val CREATE_ROOM = "outer/tpsl/api/v1/rtc/app/room"

    /**
     * 分享邀请码
     */
    const val SHARE_ROOM = "outer/tpsl/api/v1/rtc/app/share"

    /**
     * 查询上传进度
     */
    const val QUERY_DOC_PROGRESS = "outer/tpsl/api/v1/rtc/app/msg"

    /**
     * 提交话术
     */
    const val SUBMIT_SPEECH_CONTENT = "outer/tpsl/api/v1/rtc/app/talk"

    /**
     * 判断session状态
     */
    const val CHECK_QRCODE_STATUS = "outer/tpsl/api/v1/qrcode/state"

    /**
     * 内转查询扫描的二维码信息
     */
    const val QUERY_POLICY = "outer/tpsl/api/v1/bankrecord/app/policy/bankpolicy"

    /**
     * 创建内转临时保单
     */
    const val CREATE_TEMP_POLICY = "outer/tpsl/api/v1/bankrecord/app/policy/temppolicy"

    /**
     * 查询人保内转质检结果
     */
    const val QUERY_POLICY_INSPECT_RESULT = "outer/easyrecord/api/interface/bankrec/policy/qcresult"

    /**
     * 获取代理人(banker)当前的证照信息
     */
    const val GET_AGENT_CERTIINFO_FROM_TPSL = "outer/tpsl/api/usercenter/v1/certi"

    /**
     * 更新代理人(banker)当前的证照信息
     */
    const val UPDATE_AGENT_CERTI = "outer/tpsl/api/usercenter/v1/certi"

    /**
     * 删除代理人(banker)当前的证照信息
     */
    const val DELETE_AGENT_CERTI = "outer/tpsl/api/usercenter/v1/certi"

    /**
     * 查询HM端已存在的证照信息
     */
    const val GET_AGENT_CERTIINFO_FROM_HM = "outer/tpsl/api/usercenter/v1/certi/hm"

    /**
     * banker证照状态查询
     */
    const val CHECK_AGENT_CERTIINFO_STATE = "outer/tpsl/api/usercenter/v1/certi/status"

    /**
     * 获取文档地址
     */
    const val OBTAIN_DOCUMENT = "outer/tpsl/api/v1/docsign/doc"

    /**
     * 触发扫码
     */
    const val OBTAIN_QRCODE = "outer/tpsl/api/v1/docsign/doc/sign"

    /**
     * 获取扫码结果
     */
    const val OBTAIN_SIGN_RESULT = "outer/tpsl/api/v1/docsign/doc/signresult"

    // 获取银行列表
    const val GET_BANK_LIST = "outer/tpsl/api/v1/bankrecord/app/banks/all"

    //app码登录
    const val PRI_LOGIN = "tpsl/api/v1/agent/login"
}
