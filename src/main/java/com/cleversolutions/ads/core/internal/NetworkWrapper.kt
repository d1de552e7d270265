/*
 * Wraps the initialization of one AdProvider and acts as its listener. Progress is tracked in
 * state, which moves from Pending to Loading when init runs and ends as Idle on success, or as
 * InitFailed or Timeout otherwise. AdBaseManagers that must wait register through subscribeOnInit.
 * Whenever initialization settles, each subscriber has info.net removed from its requesting set
 * and its stack updated. The subscriber set is dropped after success but kept after failure or
 * timeout, and a wrapper built with the message constructor has no provider and starts as
 * InitFailed, so init does nothing.
 */
package com.cleversolutions.ads.core.internal

import com.cleversolutions.ads.AdsSettings
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.ads.core.AdStatus
import com.cleversolutions.ads.mediation.AdProvider
import com.cleversolutions.ads.mediation.MediationInfoData
import com.cleversolutions.basement.CallHandler
import com.cleversolutions.basement.Debug
import com.cleversolutions.basement.logException
import com.cleversolutions.basement.PlatformHandler

class NetworkWrapper(
    val provider: AdProvider?,
    val info: MediationInfoData,
    manager: MediationManager
) : AdProvider.Listener {

    override val manager: MediationManager = manager

    /**
     * Null until the first subscription and again after a successful initialization.
     */
    var callOnInit: MutableSet<AdBaseManager>? = null
    var state = AdStatus.Pending
    var errorMessage: String? = null

    constructor(
        info: MediationInfoData,
        message: String?,
        manager: MediationManager
    ) : this(null, info, manager) {
        state = AdStatus.InitFailed
        errorMessage = message
    }

    override val settings: AdsSettings
        get() = manager.settings
    override val platform: PlatformHandler
        get() = manager.platform

    fun subscribeOnInit(manager: AdBaseManager) {
        if (callOnInit == null)
            callOnInit = mutableSetOf()
        callOnInit?.add(manager)
    }

    override fun log(message: String) {
        Debug.log("Internal\t$network$message")
    }

    override fun warning(message: String) {
        Debug.logWarning("Internal\t$network$message")
    }

    /**
     * Subscribers are notified through CallHandler.self rather than inline in this callback.
     */
    override fun onInitialized(success: Boolean, message: String) {
        val logMessage = "Initialization\t$network"
        if (success) {
            state = AdStatus.Idle
            Debug.log("$logMessage successed $message")
            CallHandler.self { callManagersOnInitAndClear() }
        } else {
            state = AdStatus.InitFailed
            errorMessage = message
            Debug.logError("${logMessage}failed: $message")
            CallHandler.self { callManagersOnInit() }
        }
    }

    /**
     * A delayed initialization is treated as a success after 500 ms.
     */
    override fun onInitializeDelayed() {
        CallHandler.delay(500) { onInitialized(true, "") }
    }

    /**
     * Scheduled initTimeCancel (5000 ms) after init. It acts only if state is still Loading,
     * turning it into Timeout and releasing the waiting managers.
     */
    private fun initCancelByTime() {
        if (state == AdStatus.Loading) {
            state = AdStatus.Timeout
            errorMessage = "canceled by time out"
            Debug.logError("Initialization\t$network$errorMessage")
            callManagersOnInit()
        }
    }

    private fun callManagersOnInit() {
        callOnInit?.forEach {
            it.requesting.remove(info.net)
            it.updateStack()
        }
    }

    private fun callManagersOnInitAndClear() {
        callManagersOnInit()
        callOnInit = null
    }

    /**
     * Adds no prefix without a provider; otherwise it yields the net name in brackets plus a
     * space, used as a log prefix.
     */
    val network: String
        get() = if (provider == null) "" else "[" + info.net + "] "

    /**
     * Proceeds only from Pending. The timeout is scheduled only if initMain returned without
     * settling state; for example, a provider that calls onInitialized(true, ...) synchronously
     * leaves state Idle and no timer is set.
     */
    fun init() {
        if (state != AdStatus.Pending) return
        state = AdStatus.Loading
        val message = "Try init\t$network"
        Debug.log(message)
        try {
            provider?.initMain(this)
            if (state == AdStatus.Loading)
                CallHandler.delay(initTimeCancel) { initCancelByTime() }
        } catch (e: Exception) {
            logException(e, message)
            state = AdStatus.InitFailed
            errorMessage = e.message
            CallHandler.self { callManagersOnInit() }
        }
    }

    companion object {
        private const val initTimeCancel = 5000L
    }
}
