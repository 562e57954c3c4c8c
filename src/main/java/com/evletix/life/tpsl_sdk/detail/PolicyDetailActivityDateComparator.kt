/*
 * Sorts PolicyListItem entries by descending timestamp. Customer-service items use posDateTime and
 * all others use policyDateTime, both converted through DateUtils.date2Timestamp.
 */
package com.evletix.life.tpsl_sdk.detail

import com.evletix.life.tpsl_sdk.service.model.PolicyListItem
import com.evletix.life.tpsl_sdk.utils.DateUtils
import java.util.Comparator

// Orders policy items by their date, newest first.
internal class PolicyDetailActivityDateComparator<T> : Comparator<T> {
    /**
     * T is cast to PolicyListItem, so sorting any other type throws ClassCastException.
     */
    override fun compare(o1: T, o2: T): Int {
        val compareValue1: Long =
            if ((o2 as PolicyListItem).isCustomerService) {
                DateUtils.date2Timestamp(o2.posDateTime)
            } else {
                DateUtils.date2Timestamp(o2.policyDateTime)
            }
        val compareValue2: Long =
            if ((o1 as PolicyListItem).isCustomerService) {
                DateUtils.date2Timestamp(o1.posDateTime)
            } else {
                DateUtils.date2Timestamp(o1.policyDateTime)
            }

        // Passing o2's value first reverses the natural order: if o1 is 100 and o2 is 200, the
        // result is positive and o2 sorts first.
        return compareValues(compareValue1, compareValue2)
    }
}
