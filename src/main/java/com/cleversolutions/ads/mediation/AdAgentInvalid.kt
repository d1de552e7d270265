/*
 * Stands in for an agent slot that cannot serve ads. Construction stores the given status and
 * message, binds to the manager index, writes itself into that manager's status list and notifies
 * the parent. Requesting or showing an ad throws.
 */
package com.cleversolutions.ads.mediation

import com.cleversolutions.ads.AdNetwork
import com.cleversolutions.ads.core.AdStatus
import com.cleversolutions.ads.core.internal.AdBaseManager

class AdAgentInvalid(
    manager: AdBaseManager,
    index: Int,
    status: AdStatus,
    message: String
) : AdAgent() {

    /**
     * Reads the inherited manager bound in init, and falls back to Dummy while it is unset.
     */
    override val network: AdNetwork
        get() = manager?.let { AdNetwork.valueOf(it.mediationInfos[index].net) }
            ?: AdNetwork.Dummy

    init {
        currStatus = status
        this.message = message
        setManager(manager, index)
        manager.status[index] = this
        manager.parent.changeAdStatus(this)
    }

    override val versionInfo: String get() = ""

    override val view: Any? get() = null

    override fun requestAd(): String {
        throw NotImplementedError("Invalid agent")
    }

    override fun showAd() {
        throw NotImplementedError("Invalid agent")
    }
}
