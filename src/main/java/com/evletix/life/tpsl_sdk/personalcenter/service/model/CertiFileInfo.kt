package com.evletix.life.tpsl_sdk.personalcenter.service.model

/**
 * description: 资源文件
 */
data class CertiFileInfo(
        /**
         *资质文件路径
         */
        val fileUrl: String,
        /**
         *资质文件正反面
         */
        val sideType: Int,
        /**
         *资质正反面描述
         */
        val sideTypeDescr: String,
        /**
         *资质文件类型
         */
        val fileType: String
)
