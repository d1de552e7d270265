/*
 * Base class for one mediation network's ad unit. It tracks a load-state machine (status,
 * deadline, timing) and shares a per-network "requesting" slot map with its AdBaseManager. The
 * manager binds it with setManager, starts loads through tryRequestAd and polls checkState with
 * the current time to expire deadlines. Subclasses implement requestAd and showAd and report
 * results through the onAd* callbacks, which defer into the private *Internal methods that update
 * state and notify the manager and its parent.
 */
package com.cleversolutions.ads.mediation

import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.AdsSettings
import com.cleversolutions.ads.core.AdStatus
import com.cleversolutions.ads.core.internal.AdBaseManager
import com.cleversolutions.basement.CallHandler
import com.cleversolutions.basement.PlatformHandler
import com.cleversolutions.basement.currentTimeMillis
import com.cleversolutions.basement.logException
import kotlin.math.max

/**
 * A class that stores different types ad object.
 */
@Suppress("EXPERIMENTAL_API_USAGE")
abstract class AdAgent : AdStatusHandler {

    /**
     * Returning null or empty means the request started; any other text is taken by tryRequestAd
     * as the cancel reason and stored in message.
     */
    abstract fun requestAd(): String?
    abstract fun showAd()

    /**
     * Positive while a request is pending (its start time), negative after a successful load (the
     * negated load duration), and 0 after a failure.
     */
    private var lastRequestTimeStamp = 0L
    /**
     * Copied from the manager in setManager, raised to the last load time on success, and grown by
     * 20% on each failure reported without a delay.
     */
    private var requestInterval = 0L
    /**
     * Millisecond deadline that checkState acts on; -1 means no deadline and Long.MAX_VALUE means
     * it never expires.
     */
    private var statusTimeStamp = -1L
    private var mAdReady: Boolean = false

    internal var message: String? = null
    internal var currStatus: AdStatus = AdStatus.Pending

    /**
     * Index of agent in [AdBaseManager.mediationInfos]
     */
    internal var index: Int = 0

    internal var manager: AdBaseManager? = null

    override val status: AdStatus
        get() = currStatus

    open fun isAdReady(): Boolean = isAdCached()

    /**
     * Timeout still counts as loading, because checkState only moves Loading to Timeout and gives
     * it a further requestInterval before going Idle.
     */
    val isLoading: Boolean
        get() = currStatus == AdStatus.Loading || currStatus == AdStatus.Timeout

    override val error: String
        get() = message ?: ""

    val statusName: String
        get() = currStatus.name

    /**
     * Depends on setManager having set an index that exists in mediationInfos.
     */
    override val identifier: String
        get() = manager?.mediationInfos?.get(index)?.identifier ?: ""

    val isDemo: Boolean
        get() = manager?.mediationInfos?.get(index)?.isDemo == true

    /**
     * The delay is forwarded unchanged, so its meaning is the one in onAdFailedToLoadInternal.
     */
    open fun onAdReadyChanged(ready: Boolean, message: String = "", delay: Float = -1f) {
        if (ready) onAdLoaded() else onAdFailedToLoad(message, delay)
    }

    open fun onAdLoaded() {
        CallHandler.nextFrame { onAdLoadedInternal() }
    }

    open fun onAdFailedToLoad(message: String?, delay: Float = -1f) {
        CallHandler.nextFrame { onAdFailedToLoadInternal(message, delay) }
    }

    open fun onAdShown() {
        CallHandler.self { manager?.onShown(this) }
    }

    fun onAdClicked() {
        CallHandler.self { manager?.onClick(this) }
    }

    fun onAdCompleted() {
        CallHandler.self { manager?.onCompleted(this) }
    }

    /**
     * The close handling runs 100 ms later rather than inside this callback.
     */
    open fun onAdClosed() {
        CallHandler.delay(100L) { onClosedMainThread() }
    }

    open fun disposeAd() {
        mAdReady = false
        log("Disposed")
    }

    fun log(message: String) {
        manager?.log(message, index)
    }

    fun warning(message: String) {
        manager?.warning(message, index)
    }

    /**
     * Any exception thrown by the action is logged under the network name and reported as a load
     * failure.
     */
    fun requestMainThread(action: () -> Unit) {
        CallHandler.main({
            it.logException(tag = network.name)
            onAdFailedToLoad(it.message)
        }, action)
    }

    fun requestWorkThread(action: () -> Unit) {
        CallHandler.nextFrame {
            try {
                action()
            } catch (e: Throwable) {
                e.logException(tag = network.name)
                onAdFailedToLoad(e.message)
            }
        }
    }

    /**
     * The manager is told only when this agent is the active one, but the cached flag is cleared
     * either way.
     */
    fun showFailed(error: String, delay: Long) {
        mAdReady = false
        if (isVisible) {
            val m = manager
            if (m != null)
                m.onShowFailed(error, delay, null)
            else
                warning("Show failed skipped because Manager is Null")
        }
    }

    val isVisible: Boolean
        get() = manager?.activeIndex == index

    /**
     * Seconds since the pending request started, or those the last load took.
     */
    val lastResponseTime: Int
        get() = ((if (lastRequestTimeStamp > 0) currentTimeMillis() - lastRequestTimeStamp
        else -lastRequestTimeStamp) / 1000).toInt()

    override val loadingMode: String
        get() = manager?.mediationInfos?.get(index)?.load_mode?.let { LoadingNetMode.toString(it) } ?: "Unknown"

    override val adType: AdType
        get() = manager?.type ?: AdType.None

    /**
     * Throws when the agent has not yet been bound by setManager.
     */
    override val adSettings: AdsSettings
        get() = manager?.parent?.settings
                ?: throw Exception(
                        "To use this method, you must wait for the agent to initialize by MediationManager."
                )

    val platform: PlatformHandler?
        get() = manager?.parent?.platform

    override fun isAdCached(): Boolean = mAdReady

    open fun setCached() {
        mAdReady = true
    }

    internal fun setManager(manager: AdBaseManager, index: Int) {
        this.index = index
        this.manager = manager
        requestInterval = manager.requestInterval
    }

    /**
     * Saves this agent's identifier under a key built from lastInfoPrefs and the ad type name
     * before showing.
     */
    internal fun tryShowAd() {
        manager?.let {
            val prefs = it.parent.platformPrefs
            prefs.setString(AdsSettings.lastInfoPrefs + it.type.name, identifier)
            prefs.save()
        }
        showAd()
    }

    /**
     * Returns true only when requestAd reports a started request; in every case the parent is
     * notified of the new status.
     */
    internal fun tryRequestAd(): Boolean {
        val m = manager ?: return false
        val data = m.mediationInfos[index]
        // Load modes above Default allow one pending request per network, so a slot held by
        // another agent blocks this one.
        if (data.load_mode > LoadingNetMode.Default &&
                m.requesting[data.net]?.let { it != this } == true
        ) {
            message = "Another is already processed"
            return false
        }
        m.beforeRequest(index)
        mAdReady = false
        message = requestAd()
        val started = message.isNullOrEmpty()
        if (started) {
            lastRequestTimeStamp = currentTimeMillis()
            currStatus = AdStatus.Loading
            // With requestInterval 30000 the deadline is start + 5000, so checkState marks Timeout
            // after 5 s and waits another 30 s before Idle.
            statusTimeStamp = lastRequestTimeStamp + requestInterval / 6
            if (data.load_mode > LoadingNetMode.Default) m.requesting[data.net] = this
        } else {
            log("load canceled with error: $message")
            currStatus = AdStatus.Idle
            statusTimeStamp = -1L
            cancelManagerRequestMode()
        }
        m.parent.changeAdStatus(this)
        return started
    }

    /**
     * statusTimeStamp is compared with -0.1f, so any non-negative deadline, including
     * Long.MAX_VALUE, counts as waiting.
     */
    internal fun isWaitingOperation() = when (currStatus) {
        AdStatus.InitFailed, AdStatus.NotSupportedType, AdStatus.Skiped -> false
        else -> statusTimeStamp > -0.1f
    }

    /**
     * Returns true when the status changed, after notifying the parent.
     */
    internal fun checkState(currentTime: Long): Boolean {
        if (currStatus == AdStatus.Pending || currStatus == AdStatus.InitFailed)
            return false
        // A Loading agent past its deadline becomes Timeout; any other expired status goes back to
        // Idle and releases the slot only if this agent holds it.
        if (statusTimeStamp > -0.1f && statusTimeStamp < currentTime) {
            when (currStatus) {
                AdStatus.Loading -> {
                    currStatus = AdStatus.Timeout
                    message = "Request timeout"
                    statusTimeStamp = currentTime + requestInterval
                }
                else -> {
                    cancelManagerRequestModeIfThis()
                    currStatus = AdStatus.Idle
                    message = null
                    statusTimeStamp = -1L
                }
            }
            manager?.parent?.changeAdStatus(this)
            return true
        }
        return false
    }

    /**
     * A negative delay falls back to requestInterval; the timestamp is reset so lastResponseTime
     * no longer reports a load.
     */
    internal fun setErrorState(delay: Long = -1) {
        currStatus = AdStatus.Error
        statusTimeStamp = currentTimeMillis() + if (delay < 0) requestInterval else delay
        manager?.parent?.changeAdStatus(this)
        lastRequestTimeStamp = 0
        cancelManagerRequestMode()
    }

    /**
     * Cycles Pending to Ignored and back, and other statuses to Skiped and Skiped to Idle; nothing
     * changes while the parent network is failed, in error or timed out.
     */
    override fun toggleIgnoreMode() {
        if (currStatus == AdStatus.NotSupportedType || currStatus == AdStatus.InitFailed) {
            return
        }
        val parentNetwork = manager?.parent?.networks?.get(network.name)
        if (parentNetwork == null) {
            log("Network wrapper not found for ${network.name}")
            return
        }
        when (parentNetwork.state) {
            AdStatus.InitFailed, AdStatus.Error, AdStatus.Timeout -> {
                log("Network right now ${parentNetwork.state.name}")
                return
            }
            else -> {
                when (currStatus) {
                    AdStatus.Pending -> {
                        statusTimeStamp = Long.MAX_VALUE
                        currStatus = AdStatus.Ignored
                    }
                    AdStatus.Skiped -> {
                        statusTimeStamp = -1L
                        message = ""
                        currStatus = AdStatus.Idle
                    }
                    AdStatus.Ignored -> {
                        statusTimeStamp = -1L
                        message = ""
                        currStatus = AdStatus.Pending
                    }
                    else -> {
                        currStatus = AdStatus.Skiped
                        statusTimeStamp = Long.MAX_VALUE
                        message = "Ignored"
                    }
                }
                manager?.let {
                    it.parent.changeAdStatus(this)
                    CallHandler.self { it.updateStack() }
                }
            }
        }
    }

    /**
     * Removes the network's slot whoever holds it, unlike cancelManagerRequestModeIfThis below.
     */
    private fun cancelManagerRequestMode() {
        val map = manager?.requesting ?: return
        if (map.isNotEmpty()) {
            val data = manager!!.mediationInfos[index]
            if (data.load_mode > LoadingNetMode.Default)
                map.remove(data.net)
        }
    }

    private fun cancelManagerRequestModeIfThis() {
        val map = manager?.requesting ?: return
        if (map.isNotEmpty()) {
            val data = manager!!.mediationInfos[index]
            if (data.load_mode > LoadingNetMode.Default && map[data.net] == this)
                map.remove(data.net)
        }
    }

    /**
     * The cached flag is cleared first, then re-read from isAdReady on the main thread, staying
     * false if that call throws.
     */
    private fun onClosedMainThread() {
        mAdReady = false
        CallHandler.main({ e ->
            e.logException()
            mAdReady = false
        }, {
            mAdReady = isAdReady()
        })
        cancelManagerRequestMode()
        manager?.let {
            it.onClosed(this)
            it.parent.changeAdStatus(this)
        }
    }

    /**
     * Example: a request at 1000 ms loading at 4000 ms gives delta 3000, requestInterval
     * max(manager interval, 3000), and lastRequestTimeStamp -3000 so lastResponseTime reads 3.
     */
    private fun onAdLoadedInternal() {
        setCached()
        message = null
        currStatus = AdStatus.Idle
        statusTimeStamp = -1L
        manager?.let {
            if (lastRequestTimeStamp > 0f) {
                val delta = currentTimeMillis() - lastRequestTimeStamp
                // Update Request Interval if Loading time more than.
                requestInterval = max(it.requestInterval, delta)
                // Kept negated for lastResponseTime, so a repeated load callback does not measure
                // the load time again.
                lastRequestTimeStamp = -delta
            }
            val data = it.mediationInfos[index]
            // Only SingleRequest frees the slot on load; other modes above Default keep it until
            // close, a failure or setErrorState releases it.
            if (data.load_mode == LoadingNetMode.SingleRequest) {
                if (it.requesting[data.net] == this)
                    it.requesting.remove(data.net)
            }
            it.onLoaded(this)
            it.parent.changeAdStatus(this)
        }
    }

    /**
     * A negative delay waits requestInterval and then grows it, e.g. 10000 ms wait with the next
     * interval 12000; zero returns to Idle for an immediate retry; a positive delay is in seconds.
     */
    private fun onAdFailedToLoadInternal(message: String?, delay: Float = -1f) {
        mAdReady = false
        this.message = message
        statusTimeStamp = Long.MAX_VALUE
        currStatus = AdStatus.Error
        lastRequestTimeStamp = 0

        if (delay < 0f) {
            statusTimeStamp = currentTimeMillis() + requestInterval
            // Increase Request Interval by 20%
            requestInterval += requestInterval / 5
        } else if (delay == 0f) {
            // Need new request
            currStatus = AdStatus.Idle
            statusTimeStamp = -1L
        } else {
            // Example: delay 2.5 sets the deadline 2500 ms from now, without changing
            // requestInterval.
            statusTimeStamp = currentTimeMillis() + (delay * 1000f).toLong()
        }

        cancelManagerRequestMode()
        manager?.let {
            it.parent.changeAdStatus(this)
            it.onFailedToLoad(this)
        }
    }
}
