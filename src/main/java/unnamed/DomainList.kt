/*
 * Keeps a host-name list, filled once by the constructor through addDomains, and a map shared
 * across all instances.
 */
package unnamed

import com.tencent.qqlive.module.jsapi.api.O8u3007oO8u300788_2

class DomainList : O8u3007oO8u300788_2() {

    @JvmField
    val domains = ArrayList<String>()

    init {
        addDomains()
    }

    /**
     * Appends without a duplicate check, so a second call adds both entries again.
     */
    fun addDomains() {
        domains.add("jsapi-host.example")
        domains.add("apkpure.com")
    }

    companion object {
        @JvmField
        val cache = HashMap<String, String>()
    }
}
