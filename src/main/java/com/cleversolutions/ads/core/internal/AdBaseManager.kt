/*
 * Manages loading and showing of one ad type across an ordered list of mediation providers, with
 * one slot per provider holding that provider's agent once created. A stack pass (updateStack)
 * walks the slots with the single-pass StackInfo cursor, creates agents as their networks allow,
 * and hands each existing agent to the subclass's updateStatus. Only providers with lvl at or
 * above targetLevel take part; a pass that fills nothing lowers targetLevel by one and retries, so
 * higher levels are tried first. A version counter lets a newer pass or onDisable abandon an older
 * pass mid-loop, and a repeating job polls waiting agents and starts new passes. Agent lifecycle
 * events go to the active AdCallback and to the parent's load listeners, and a new manager can
 * take over agents, the active slot and the callback from a previous one, which it then disables.
 */
package com.cleversolutions.ads.core.internal

import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdNetwork
import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.MediationInfo
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.ads.core.AdStatus
import com.cleversolutions.ads.core.LoadingManagerMode
import com.cleversolutions.ads.mediation.AdAgent
import com.cleversolutions.ads.mediation.AdAgentInvalid
import com.cleversolutions.ads.mediation.LoadingNetMode
import com.cleversolutions.ads.mediation.MediationInfoData
import com.cleversolutions.basement.CallHandler
import com.cleversolutions.basement.CallJob
import com.cleversolutions.basement.Debug
import com.cleversolutions.basement.currentTimeMillis
import com.cleversolutions.basement.logException
import kotlin.math.max
import kotlin.math.min

/**
 * Subclasses supply visibility, showing, per-request preparation and updateStatus, which a stack
 * pass calls for every slot that has a usable agent.
 */
abstract class AdBaseManager(
    val type: AdType,
    settings: IntArray,
    allProviders: Array<MediationInfoData?>,
    val parent: MediationManager,
    source: AdBaseManager?
) {

    /**
     * Gates stack passes and isReady; in this class only onEnable and onDisable change it.
     */
    protected var enabled = false
    /**
     * Lowest lvl a stack pass accepts; starts at the highest lvl among providers and is lowered by
     * unfilled passes and by onLoaded.
     */
    private var targetLevel = 0
    /**
     * Starts at 0 and is only min'ed with each lvl, so it is at most 0; updateStackInternal lowers
     * targetLevel only while targetLevel is above it.
     */
    private var minimumLevel = 0
    /**
     * Bumped by each pass (wrapping at 1000) and by onDisable; a pass compares it with the value
     * it started with to detect that it was superseded.
     */
    private var updateStackVersion = 0
    /**
     * Delayed retry of a pass; each pass cancels it first, so at most one retry is pending.
     */
    private var waitValidUpdateStack: CallJob? = null
    private var checkIntervalsLoop: CallJob? = null

    /**
     * Loads a pass keeps running when there is one level, the pass is not from below and the
     * loading mode is at most Optimal; in every other case the stack size is 1.
     */
    protected var callCountInStack = 2.toByte()
    /**
     * Agents keyed by network name; an entry is removed while its network is still initializing,
     * or when a show from that network fails in a non-default load mode.
     */
    val requesting = mutableMapOf<String, AdAgent>()


    /**
     * Slot of the ad being shown, or -1; show lifecycle events from any other slot are ignored.
     */
    var activeIndex = -1
    /**
     * Parallel to status: status[i] is the agent for mediationInfos[i], or null until a pass
     * creates it.
     */
    val mediationInfos: Array<MediationInfoData>
    val status: Array<AdAgent?>
    var activeCallback: AdCallback? = null

    /**
     * Example: settings [2, 7, 0] with five non-null providers gives two slots, for providers 2
     * and 0, in that order.
     */
    init {
        val providersList = mutableListOf<MediationInfoData>()
        val statusList = ArrayList<AdAgent?>()
        for (searchIndex in settings) {
            try {
                // Indexes outside allProviders and null entries are skipped, so mediationInfos
                // can be shorter than settings.
                if (searchIndex >= allProviders.size) continue
                val info = allProviders[searchIndex] ?: continue
                targetLevel = max(targetLevel, info.lvl)
                minimumLevel = min(minimumLevel, info.lvl)
                var fromSource: AdAgent? = null
                if (source != null) {
                    // Matched by equals on the provider info; an agent found there is rebound to
                    // its index in the new list.
                    val sourceIndex = source.mediationInfos.indexOf(info)
                    if (sourceIndex > -1) {
                        fromSource = source.status[sourceIndex]
                        if (fromSource != null) {
                            fromSource.setManager(this, providersList.size)
                            // Moved here, so the source's disable below does not dispose it.
                            source.status[sourceIndex] = null
                            // The shown slot follows its agent to the new position.
                            if (source.activeIndex == sourceIndex)
                                activeIndex = providersList.size
                        }
                    }
                }
                providersList += info
                statusList += fromSource
            } catch (ex: Throwable) {
                ex.logException()
            }
        }
        mediationInfos = providersList.toTypedArray()
        status = statusList.toTypedArray()
        // The source loses its callback and jobs before its onDisable, which then disposes only
        // the agents not taken over.
        if (source != null) {
            activeCallback = source.activeCallback
            source.activeCallback = null
            source.checkIntervalsLoop?.cancel()
            source.waitValidUpdateStack?.cancel()
            source.onDisable()
        }
        log("init ${statusList.size} providers")
    }

    /**
     * Only slots that already hold an agent.
     */
    val statusList: List<AdStatusHandler>
        get() = status.filterNotNull()

    val orderList: List<MediationInfo>
        get() = mediationInfos.toList()

    val requestInterval
        get() = when (parent.settings.loadingMode) {
            // Values are milliseconds, from 20 to 90 seconds depending on the loading mode.
            LoadingManagerMode.FastestRequests -> 20000L
            LoadingManagerMode.FastRequests -> 30000L
            LoadingManagerMode.HighePerformance -> 60000L
            LoadingManagerMode.HighestPerformance -> 90000L
            else -> 40000L
        }

    fun isEnabled() = enabled

    /**
     * Enabling with no providers is refused and leaves the manager disabled; a second call does
     * nothing.
     */
    fun onEnable() {
        if (!enabled) {
            if (mediationInfos.isEmpty()) {
                log("Unsuccessful attempt to activate since providers list empty.")
                return
            }
            enabled = true
            log("Will enabled")
            updateStack()
        }
    }

    /**
     * Bumping the version makes a pass still in its loop stop at the next provider; disposed
     * agents stay in status.
     */
    open fun onDisable(message: String = "") {
        if (enabled) {
            log("Will disabled. $message")
            for (searchIndex in status.indices) {
                safeDisposeAd(searchIndex)
            }
            updateStackVersion++
            waitValidUpdateStack?.cancel()
            checkIntervalsLoop?.cancel()
            checkIntervalsLoop = null
            enabled = false
        }
    }


    abstract fun isVisible(): Boolean

    abstract fun beforeRequest(index: Int)

    /**
     * A disposal error is logged with the provider's tag instead of propagating.
     */
    protected fun safeDisposeAd(index: Int) {
        try {
            status[index]?.disposeAd()
        } catch (ex: Throwable) {
            exception(ex, index)
        }
    }

    abstract fun show(callback: AdCallback?, network: AdNetwork?)

    /**
     * Expects activeIndex to be the slot whose show failed: that agent is disposed, put into an
     * error state for delay, and show is retried on the next frame with the same callback.
     */
    open fun onShowFailed(error: String, delay: Long, network: AdNetwork?) {
        safeDisposeAd(activeIndex)
        if (requesting.isNotEmpty()) {
            val info = mediationInfos[activeIndex]
            if (info.load_mode > LoadingNetMode.Default) {
                requesting.remove(info.net)
            }
        }
        status[activeIndex]?.apply {
            message = error
            setErrorState(delay)
            startHandlerIntervals()
        }
        // Cleared before the retry so the next show starts with no active slot.
        activeIndex = -1
        CallHandler.nextFrame({ show(activeCallback, network) })
    }

    fun updateStack() {
        CallHandler.self { updateStackInternal() }
    }

    /**
     * Retries a pass after update_stack_interval milliseconds.
     */
    private fun updateStackAfterInterval() = CallHandler.delay(update_stack_interval, {
        updateStackInternal()
    })

    private fun updateStackInternal() {
        if (mediationInfos.isEmpty() || !enabled)
            return
        if (parent.paused) {
            log("Update stack are skipped because Mediation manager is paused")
            return
        }
        waitValidUpdateStack?.cancel()
        if (parent.isFullscreenAdVisible) {
            log("Update stack are skipped. Fullscreen Ad shown already.")
            waitValidUpdateStack = updateStackAfterInterval()
            return
        }
        if (!parent.platform.internetReachability) {
            log("Update stack are skipped. The internet is not reachable.")
            waitValidUpdateStack = updateStackAfterInterval()
            return
        }
        // Version 999 wraps to 0.
        updateStackVersion = (updateStackVersion + 1) % 1000
        val startVersion = updateStackVersion
        val stack = updateStackInfo(false, startVersion)
        // A newer pass or onDisable changed the version during updateStackInfo, so this pass stops
        // here.
        if (updateStackVersion != startVersion) return
        // Nothing is ready on a single level: also request from the end of the list
        if (minimumLevel == targetLevel
            && parent.settings.loadingMode < LoadingManagerMode.Optimal
            && status.indices.none { isReady(it) }
        ) {
            updateStackInfo(true, startVersion)
        }
        if (updateStackVersion != startVersion) return
        // Example: stack size 2, five slots, four skipped gives min(2, 1) = 1 expected load.
        val expectLoads = min(stack.callStackSize.toInt(), status.size - stack.skipped)
        log("Update Stack status. Is filled: ${stack.inStack}/$expectLoads")

        // With a lower level left, a ready ad, nothing loadable, or an unfilled stack lowers
        // targetLevel by one and retries after the interval, so the next pass also admits the next
        // level down.
        if (minimumLevel < targetLevel) {
            if (stack.readyOne || expectLoads <= 0 || stack.inStack < expectLoads) {
                targetLevel--
                log("After Update: Target level has been reduced to $targetLevel")
                waitValidUpdateStack = updateStackAfterInterval()
                return
            }
        }
        // Polling continues while loads run or stack places remain; otherwise it stops unless some
        // agent is still waiting.
        if (stack.needUpdateMore())
            startHandlerIntervals()
        else
            tryStopHandlerIntervals()
    }

    protected abstract fun updateStatus(stack: StackInfo)

    /**
     * Stack size is 1 when scanning from below, when lower levels remain, or in loading modes
     * above Optimal. The loop returns the partial stack as soon as the version moves past
     * startVersion.
     */
    private fun updateStackInfo(fromBelow: Boolean, startVersion: Int): StackInfo {
        val stackSize = if (fromBelow || minimumLevel < targetLevel
            || parent.settings.loadingMode > LoadingManagerMode.Optimal
        ) 1.toByte() else callCountInStack
        val stack = StackInfo(
            mediationInfos, targetLevel, fromBelow, parent, stackSize
        )
        forProviders@ for (searchIndex in stack) {
            if (startVersion != updateStackVersion) return stack
            var agent = status[searchIndex]
            val info = mediationInfos[searchIndex]

            // Empty slots and Pending slots, including the Pending placeholders set below on
            // network failure, get a fresh attempt to create an agent on every pass.
            if (agent == null || agent.currStatus == AdStatus.Pending) {
                // A network with no wrapper leaves the slot empty and counts as skipped.
                val wrapper = parent.networks?.get(info.net)
                if (wrapper == null) {
                    stack.skipped++
                    continue@forProviders
                }
                when (wrapper.state) {
                    AdStatus.Idle -> {
                        // The InitFailed placeholder is not counted in skipped, and since it is
                        // not Pending, later passes pass it to updateStatus instead of recreating
                        // it.
                        if (info.isBlocked(parent.platform)) {
                            status[searchIndex] = AdAgentInvalid(
                                this, searchIndex, AdStatus.InitFailed, "in black list Remote Setting"
                            )
                            log("in black list Remote Setting")
                            continue@forProviders
                        }
                        var message = ""
                        try {
                            // An unsupported type throws here, and its message ends up on the
                            // placeholder below.
                            agent = when (type) {
                                AdType.Interstitial -> wrapper.provider?.initInterstitial(info)
                                AdType.Rewarded -> wrapper.provider?.initRewarded(info)
                                AdType.Small -> wrapper.provider?.initBanner(info)
                                else -> throw Exception("Not supported type ${type.name}")
                            }
                            message = ""
                        } catch (ex: Throwable) {
                            message = ex.message ?: ""
                        }
                        // No agent: the slot gets a NotSupportedType placeholder and counts as
                        // skipped.
                        if (agent == null) {
                            status[searchIndex] = AdAgentInvalid(
                                this, searchIndex, AdStatus.NotSupportedType, message
                            )
                            log("${info.identifier} Set handler failed. $message")
                            stack.skipped++
                            continue@forProviders
                        }
                        // A freshly created agent falls through to updateStatus in this same pass.
                        agent.currStatus = AdStatus.FirstStart
                        agent.message = ""
                        agent.setManager(this, searchIndex)
                        status[searchIndex] = agent
                        parent.changeAdStatus(agent)
                    }
                    // A Pending placeholder keeps an empty slot eligible for the next pass; an
                    // existing Pending agent only takes the wrapper's error message.
                    AdStatus.InitFailed, AdStatus.Timeout -> {
                        if (agent == null) {
                            status[searchIndex] = AdAgentInvalid(
                                this, searchIndex, AdStatus.Pending, wrapper.errorMessage ?: ""
                            )
                        } else {
                            agent.message = wrapper.errorMessage
                        }
                        stack.skipped++
                        continue@forProviders
                    }
                    // The network is still initializing: this manager subscribes to its
                    // completion, and the slot takes one stack place as a waiting load.
                    AdStatus.Loading -> {
                        wrapper.subscribeOnInit(this)
                        stack.setLoading(false, false)
                        requesting.remove(wrapper.info.net)
                        continue@forProviders
                    }
                    // Same as Loading, but this call also starts the network's initialization.
                    AdStatus.Pending -> {
                        wrapper.subscribeOnInit(this)
                        wrapper.init()
                        stack.setLoading(false, false)
                        requesting.remove(wrapper.info.net)
                        continue@forProviders
                    }
                    else -> {
                        stack.skipped++
                        continue@forProviders
                    }
                }
            }
            // Reached for existing non-Pending agents and for agents created above.
            updateStatus(stack)
        }
        return stack
    }

    /**
     * Replaces any running poll with one calling handleIntervals every update_stack_interval; does
     * nothing while the parent is paused.
     */
    protected fun startHandlerIntervals() {
        if (!parent.paused) {
            checkIntervalsLoop?.cancel()
            checkIntervalsLoop = CallHandler.repeating(update_stack_interval, {
                handleIntervals()
            })
        }
    }

    /**
     * Polling stays on in force-prepare mode or while any agent is waiting.
     */
    protected fun tryStopHandlerIntervals() {
        if (parent.forcePrepareAllNetworksMode) return
        for (agent in status) {
            if (agent?.isWaitingOperation() == true) return
        }
        stopStackHandler()
    }

    fun stopStackHandler() {
        checkIntervalsLoop?.cancel()
        checkIntervalsLoop = null
    }

    private fun handleIntervals() {
        val timestamp = currentTimeMillis()
        var stopTimer = true
        var callUpdate = false
        for (agent in status) {
            if (agent?.isWaitingOperation() == true) {
                stopTimer = false
                // checkState comes first, so it runs for every waiting agent even after one has
                // asked for an update.
                callUpdate = agent.checkState(timestamp) || callUpdate
            }
        }
        // In force-prepare mode every tick starts a pass and the poll never stops here.
        if (parent.forcePrepareAllNetworksMode)
            updateStack()
        else {
            if (stopTimer)
                stopStackHandler()
            if (callUpdate)
                updateStack()
        }
    }

    /**
     * True when any slot is ready; a disabled manager logs and returns false.
     */
    fun isReady(): Boolean {
        if (!enabled) {
            log("You try get load state ${type.name} but manager is disabled!")
            return false
        }
        for (providerIndex in status.indices) {
            if (isReady(providerIndex)) {
                return true
            }
        }
        return false
    }

    /**
     * Ready means the agent is Idle with a cached ad; an exception from the agent counts as not
     * ready.
     */
    protected open fun isReady(providerIndex: Int) = try {
        status[providerIndex]?.let { agent ->
            agent.currStatus == AdStatus.Idle && agent.isAdCached()
        } ?: false
    } catch (ex: Throwable) {
        exception(ex, providerIndex)
        false
    }

    /**
     * Example: with targetLevel 3 and a load from a level-3 provider, targetLevel becomes 2 and a
     * new pass runs.
     */
    open fun onLoaded(handler: AdAgent) {
        log("Loaded. Response seconds: ${handler.lastResponseTime}", handler.index)
        val hasLevelUp = minimumLevel < targetLevel
        if (hasLevelUp) {
            targetLevel = min(targetLevel, mediationInfos[handler.index].lvl - 1)
            log("After loaded: Target level has been reduced to $targetLevel")
        }
        // next is read before each listener runs, so traversal continues even if a listener's node
        // changes; each listener's error is logged separately.
        var node = parent.onAdLoadEvent.root
        while (node != null) {
            val next = node.next
            try {
                node.value.onAdLoaded(type)
            } catch (e: Throwable) {
                e.logException("SafeEvent")
            }
            node = next
        }
        if (hasLevelUp)
            updateStack()
    }

    open fun onFailedToLoad(handler: AdAgent) {
        log("Failed to load: ${handler.message}", handler.index)

        var node = parent.onAdLoadEvent.root
        while (node != null) {
            val next = node.next
            try {
                node.value.onAdFailedToLoad(type, handler.message)
            } catch (e: Throwable) {
                e.logException("SafeEvent")
            }
            node = next
        }

        // A failed load starts a new pass to fill its stack place.
        updateStack()
    }

    /**
     * Only the active slot reaches the callback.
     */
    open fun onCompleted(handler: AdAgent) {
        if (handler.index != activeIndex) return
        log("Completed", handler.index)
        try {
            activeCallback?.onComplete()
        } catch (ex: Throwable) {
            exception(ex)
        }
    }

    open fun onShown(handler: AdAgent) {
        if (handler.index != activeIndex) return
        log("Shown", handler.index)

        try {
            activeCallback?.onShown(handler)
        } catch (ex: Throwable) {
            exception(ex)
        }
    }

    /**
     * A null handler skips the slot check and leaves activeIndex unchanged, but still calls
     * onClosed and starts a new pass.
     */
    open fun onClosed(handler: AdAgent?) {
        if (handler != null) {
            if (handler.index != activeIndex)
                return
            log("Closed", handler.index)
            activeIndex = -1
        }
        try {
            activeCallback?.onClosed()
        } catch (ex: Throwable) {
            exception(ex)
        }
        updateStack()
    }

    open fun onClick(handler: AdAgent) {
        if (handler.index != activeIndex) return
        log("Click", handler.index)
        analyticsLog("Click", handler.index)
        try {
            activeCallback?.onClicked()
        } catch (ex: Throwable) {
            exception(ex)
        }
    }

    /**
     * Forwards to the callback without a slot check; callback errors are logged.
     */
    open fun onShowFailedCallback(message: String) {
        try {
            activeCallback?.onShowFailed(message)
        } catch (ex: Throwable) {
            exception(ex)
        }
    }

    /**
     * Debug builds only; an in-range index adds the provider's identifier as a tag.
     */
    fun log(message: String, index: Int = -1) {
        if (Debug.isDebugBuild) {
            val infoTag = if (index < 0 || index > mediationInfos.size - 1
            ) "" else "[${mediationInfos[index].identifier}] "
            Debug.log("${type.name}\t$infoTag$message")
        }
    }

    /**
     * Logged in every build, tagged like log.
     */
    fun warning(message: String, index: Int = -1) {
        val infoTag = if (index < 0 || index > mediationInfos.size - 1
        ) "" else "[${mediationInfos[index].identifier}] "
        Debug.logWarning("${type.name}\t$infoTag$message")
    }

    fun exception(ex: Throwable, index: Int = -1) {
        val infoTag = if (index < 0 || index > mediationInfos.size - 1
        ) "" else "[${mediationInfos[index].identifier}] "
        ex.logException(tag = "${type.name} $infoTag")
    }

    /**
     * The adapter parameter is added only for an index inside mediationInfos.
     */
    fun analyticsLog(action: String, index: Int, responseSeconds: Int = -1) {
        val eventParams = mutableMapOf<String, Any>(
            "ad" to type.name,
            "action" to action
        )
        if (index > -1 && index < mediationInfos.size)
            eventParams["adapter"] = mediationInfos[index].identifier
        parent.platform.analyticsLog("PSV_AdEvent", eventParams)
    }

    /**
     * Cursor and result of one pass: it is both the Iterable and its own Iterator, so it can be
     * iterated once, and hasNext must be called exactly once per element since it advances the
     * index.
     */
    protected class StackInfo(
        private val mediationInfos: Array<MediationInfoData>,
        private val targetLevel: Int,
        private val fromBelow: Boolean,
        private val parent: MediationManager,
        val callStackSize: Byte
    ) : Iterable<Int>, Iterator<Int> {

        /**
         * Places taken by loading or ready agents; hasNext stops once this reaches callStackSize.
         */
        var inStack = 0.toByte()
        /**
         * Providers left out of this pass: below targetLevel, without a network, or failed.
         */
        var skipped = 0.toByte()
        var isWaiting = false
        var readyOne = false
        /**
         * Starts one step outside the array on the side the scan begins from.
         */
        var index = if (fromBelow) mediationInfos.size
        else -1

        override fun iterator() = this

        /**
         * Example: lvls [2, 1, 0] with targetLevel 1 yield 0 and 1 from the top, then index 2
         * counts as skipped and the scan ends.
         */
        override fun hasNext(): Boolean {
            if (inStack > callStackSize - 1) return false
            do {
                if (fromBelow) index--
                else index++
                if (index < 0) return false
                if (index > mediationInfos.size - 1) return false
                val info = mediationInfos[index]
                if (info.lvl >= targetLevel) return true
                skipped++
            } while (true)
        }

        /**
         * Returns the index hasNext already moved to.
         */
        override fun next() = index

        /**
         * A ready ad fills the stack at once unless all networks are being prepared; a load in
         * progress takes one place and marks the stack as waiting.
         */
        fun setLoading(ready: Boolean, firstLoad: Boolean) {
            if (ready) {
                if (!parent.forcePrepareAllNetworksMode)
                    inStack = callStackSize
                readyOne = true
            } else {
                inStack++
                isWaiting = true
            }
        }

        /**
         * More work is needed while forcing all networks, while a load is in progress, or while
         * places remain free.
         */
        fun needUpdateMore(): Boolean =
            parent.forcePrepareAllNetworksMode || isWaiting || inStack < callStackSize
    }

    companion object {
        /**
         * Milliseconds used both for delayed pass retries and for the polling period.
         */
        const val update_stack_interval = 2000L
    }
}
