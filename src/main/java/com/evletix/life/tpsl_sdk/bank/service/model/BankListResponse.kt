/*
 * Payload of getBankList, holding the banks in a mutable ArrayList.
 */
package com.evletix.life.tpsl_sdk.bank.service.model

import java.util.ArrayList

data class BankListResponse(
    var dataItems: ArrayList<BankItem>
)
