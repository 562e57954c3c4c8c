/*
 * Wraps a reassignable, mutable list of title items, each pairing a risk name with an expected
 * title.
 */
package com.evletix.life.tpsl_sdk.service.model

import java.util.ArrayList

data class TitleRecog(
    var policyTitles: ArrayList<TitleRecogItem>
)
