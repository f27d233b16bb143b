/*
 * Sorts KomunikasiDetail by ascending urutan, with a missing urutan treated as Int.MAX_VALUE so
 * that such items come last.
 */
package com.tallavex.genie.activities

import com.tallavex.genie.models.KomunikasiDetail

class ValidateDynamicFormUrutanComparator : Comparator<KomunikasiDetail> {
    override fun compare(a: KomunikasiDetail, b: KomunikasiDetail): Int =
        compareValues(a.urutan ?: Int.MAX_VALUE, b.urutan ?: Int.MAX_VALUE)
}
