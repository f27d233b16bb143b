/*
 * Orders KomunikasiDetail items by ascending urutan and puts items with a null urutan last, so 2,
 * null, 1 sorts as 1, 2, null.
 */
package com.tallavex.genie.activities

import com.tallavex.genie.models.KomunikasiDetail

class BuildKomunikasiDetailUrutanComparator : Comparator<KomunikasiDetail> {
    override fun compare(a: KomunikasiDetail, b: KomunikasiDetail): Int =
        compareValues(a.urutan ?: Int.MAX_VALUE, b.urutan ?: Int.MAX_VALUE)
}
