/*
 * One bank in BankListResponse.dataItems, with its code, name and logo URL.
 */
package com.evletix.life.tpsl_sdk.bank.service.model

data class BankItem(
    var bankCode: String,
    var bankName: String,
    var logoUrl: String
)
