/*
 * Wraps a list of DocItem entries in its single dataItems field.
 */
package com.evletix.life.tpsl_sdk.service.model

import java.util.ArrayList

data class DocItemResponse(
    val dataItems: ArrayList<DocItem>
) {
}
