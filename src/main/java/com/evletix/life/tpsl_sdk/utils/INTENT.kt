/*
 * Gathers the string keys under which the code stores and reads named values, one compile-time
 * constant per key, so the writer and the reader share one spelling. A value stored under a
 * constant is found only by reading with the same literal. Renaming a constant is therefore
 * harmless, but changing its string means entries stored or passed under the old string are no
 * longer found. Most literals are snake_case, but "roomId", "contNo", "userId",
 * "speechShow_config" and "docShow_config" are not, and must be kept exactly as written.
 */
package com.evletix.life.tpsl_sdk.utils

object INTENT {

    //支持的人脸验证模式文字列表
    const val KEY_CHECK_VIDEO = "check_video"

    //要检查的次数
    const val KEY_CHECK_VIDEO_FACE_NUM = "check_video_face_num"

    //强制阅读配置
    const val KEY_FORCE_READ_CONFIG = "force_read_config"

    //屏幕中是否有人脸的检测
    const val KEY_FACE_FROM = "face_from"

    //是否需要根据录音内容，验证代理人
    const val KEY_NEED_IDENTITY_VERIFICATION = "identity_verification"

    //验证方式不能选择文本的字段
    const val KEY_SPEECH_SHOW_CONFIG = "speechShow_config"

    //是否使用通知
    const val KEY_NOTIFY = "notify"

    //投保人相关选项
    const val KEY_APPLICANT = "applicant"

    //角色
    const val KEY_FROM = "from"

    //不进行逻辑检查，只跑流程
    const val KEY_FROM_INSPECT = "from_inspect"

    //保单号列表
    const val KEY_POLICY_NUM_LIST = "policy_num_list"

    //文件的文件名字
    const val KEY_FILE_NAME = "file_name"

    //文件的绝对路径
    const val KEY_FILE_PATH = "file_path"

    //录制时间
    const val KEY_RECORD_TIME = "record_time"

    //在cos的路径
    const val KEY_COS_PATH = "cos_path"

    //投保单号
    const val KEY_APPLY_CODE = "apply_code"

    /**
     * This literal differs from those of KEY_APPLY_CODE and KEY_POLICY_CODE, so a value stored
     * under it is not found under either of them.
     */
    const val KEY_APPLY_OR_POLICY_CODE = "apply_or_policy_code"

    const val KEY_POLICY_CODE = "policy_code"

    /**
     * The literal is camelCase, so a lookup spelled "cont_no" finds nothing.
     */
    const val KEY_CONT_NO = "contNo"

    const val KEY_SCAN_DATE_TIME = "scan_date_time"

    //卡点视频按钮录制类型
    const val KEY_TYPE = "type"

    //录制类型(人员类型)
    const val KEY_RECORD_TYPE = "record_type"

    //是否可使用短信
    const val KEY_SMS_AVAILABLE = "sms_available"

    //投保人性别
    const val KEY_APPLICANT_GENDER = "applicant_gender"

    //投保人生日
    const val KEY_APPLICANT_BIRTHDAY = "applicant_birthday"

    //被保人list
    const val KEY_APPLICANT_LIST = "applicant_list"

    //摄像头的输入类型：是否使用身份证拍摄
    const val KEY_IN_CAMERA = "in_camera"

    //银行名称
    const val KEY_BANK_NAME = "bank_name"

    //银行卡号
    const val KEY_BANK_CODE = "bank_code"

    //拍摄方式
    const val KEY_PAGE_FROM = "page_from"

    //是否选择本人播放
    const val KEY_SELF_SPEECH = "self_speech"

    //地区
    const val KEY_REGION = "region"

    //房间id
    const val KEY_ROOM_ID = "roomId"

    //sessionid
    const val KEY_SESSION_ID = "session_id"

    //桶名称
    const val KEY_BUCKET = "bucket"

    //路径
    const val KEY_DIR_PATH = "dir_path"

    //人员的人数
    const val KEY_BUSINUMS = "businums"

    //是否是投保人
    const val KEY_IS_APPLICANT = "is_applicant"

    //静态文件的json
    const val KEY_CERTI_FILE_INFO = "certi_file_info"

    //是否是身份证，人脸识别使用
    const val KEY_IS_ID_CARD = "is_id_card"

    //人员编号
    const val KEY_AGENT_CODE = "agent_code"

    //电子签名url
    const val KEY_SIGN_URL = "sign_url"

    //证件号码
    const val KEY_ID_NUM = "id_num"

    //网页地址
    const val KEY_WEB_URL = "web_url"

    //网页标题
    const val KEY_WEB_TITLE = "web_title"

    //投保人的名字
    const val KEY_APPLICANT_NAME = "applicant_name"

    //代理人名称
    const val KEY_AGENT_NAME = "agent_name"

    //险种名称
    const val KEY_PRODUCT_NAME = "product_name"

    /**
     * This is a separate entry from KEY_BANK_RECORD and KEY_BANK_POLICY_DETIAL, and each literal
     * addresses its own value.
     */
    const val KEY_BANK_JSON = "bank_json"

    const val KEY_IS_AGENT = "is_agent"

    const val KEY_RECORD_FILE_PATH = "record_file_path"

    //bank录制结果
    const val KEY_BANK_RECORD = "bank_record"

    //policy录制结果
    const val KEY_POLICY_DETIAL = "policy_detial"

    //当前卡片的录音地址
    const val KEY_LOCAL_RECORD = "local_record"

    /**
     * Its literal differs from those of KEY_LOCAL_RECORD and KEY_RECORD_FILE_PATH, so the three
     * keys never share a value.
     */
    const val KEY_LOCAL_PATH = "local_path"

    //编号
    const val KEY_POSITION = "position"

    //代理人手机号
    const val KEY_AGENT_PHONE = "agent_phone"

    //预览图片
    const val KEY_PREVIEW_PICS = "preview_pics"

    //身份证图片绝对路径
    const val KEY_ID_PICTURE_PATH = "id_picture_path"

    //js的slide回调，告知javaapp当前index
    const val KEY_CUSTOMER_SLIDE = "customer_slide"

    //代理人验证
    const val KEY_VERIFY_AGENT = "verify_agent"

    const val KEY_DOCSHOW_CONFIG = "docShow_config"

    const val KEY_USER_ID = "userId"

    const val KEY_SDK_APPID = "sdk_appid"

    const val KEY_USER_SIGN = "user_sign"

    //设备id
    const val KEY_DEVICE_ID = "device_id"

    const val KEY_WATERMARK_CONFIG = "watermark_config"

    /**
     * The literal keeps the spelling "detial", as KEY_POLICY_DETIAL does, so readers must use the
     * constant rather than a retyped word.
     */
    const val KEY_BANK_POLICY_DETIAL = "bank_policy_detial"

    /**
     * The literal is the plain word "status", so any other use of that same string as a key shares
     * this entry.
     */
    const val KEY_STATUS = "status"

    const val KEY_TAKE_PICTURE_PAYLOAD = "applicant_name"

    const val KEY_ROOM_MAX_USER_NUM = "room_max_user_num"

    const val KEY_APPNT_INSURED_VERIFY = "appnt_insured_verify"
}
