/*
 * Coordinates ad mediation for the banner, interstitial and rewarded formats, keeping one manager
 * per format and an enabled-types bitmask. On creation it registers for pause events and seeds
 * `data` from bundled resources. A background step then loads cached settings JSON or downloads
 * fresh JSON. Each load swaps `data` under `synchronized(this)` and schedules
 * `createOrUpdateProviders`, which rebuilds the network wrappers and all three managers.
 * `refreshAdTypesStatus` then applies the bitmask to each manager and tells `onAdEnabledEvent`
 * listeners which types changed state.
 */
package com.cleversolutions.ads

import com.cleversolutions.ads.core.AdEnabledListener
import com.cleversolutions.ads.core.AdStatusListener
import com.cleversolutions.ads.core.AdsSettingsData
import com.cleversolutions.ads.core.internal.AdBaseManager
import com.cleversolutions.ads.core.internal.BannerManager
import com.cleversolutions.ads.core.internal.InterstitialManager
import com.cleversolutions.ads.core.internal.NetworkWrapper
import com.cleversolutions.ads.core.internal.RewardedManager
import com.cleversolutions.basement.ApplicationPauseListener
import com.cleversolutions.basement.CallHandler
import com.cleversolutions.basement.Debug
import com.cleversolutions.basement.Event
import com.cleversolutions.basement.PlatformHandler
import com.cleversolutions.basement.PlatformPrefsHandler
import com.cleversolutions.basement.currentTimeMillis
import com.cleversolutions.basement.logException

/**
 * Either `appID` or `platform.alias` must be non-empty, otherwise `init` throws; the non-empty one
 * becomes the settings identifier.
 */
class MediationManager internal constructor(
    appID: String?,
    enabledAds: Int,
    settings: AdsSettings?,
    platform: PlatformHandler,
    prefs: PlatformPrefsHandler,
) : ApplicationPauseListener {

    internal val platformPrefs: PlatformPrefsHandler
    internal val platform: PlatformHandler

    /**
     * Stays null until the first `createOrUpdateProviders` run. It is keyed by each provider's
     * `net` name and is read on the next rebuild so existing wrappers can be reused.
     */
    internal var networks: Map<String, NetworkWrapper>? = null
    /**
     * Read later by the deferred block in `onPause`, so a resume that arrives before the next
     * frame cancels the stop.
     */
    internal var paused = false
    private var prepareAllNetworks = false
    /**
     * These three managers are replaced on every `createOrUpdateProviders` run, and each new one
     * is built with the previous instance passed in.
     */
    private var bannerManager = BannerManager(this)
    private var interstitialManager: InterstitialManager = InterstitialManager(this)
    private var rewardedManager: RewardedManager = RewardedManager(this)

    val onAdEnabledEvent = Event<AdEnabledListener>()
    val onAdLoadEvent = Event<AdLoadCallback>()
    val onStatusChanged = Event<AdStatusListener>()

    @Suppress("DEPRECATION")
    var forcePrepareAllNetworksMode: Boolean
        get() = prepareAllNetworks
        @Deprecated(
            message = "Not recommended",
            level = DeprecationLevel.HIDDEN
        )
        set(value) {
            prepareAllNetworks = value
            // Changing the mode rebuilds the stacks of all three managers right away.
            callUpdateManagers()
        }

    private var settingsField: AdsSettings
    /**
     * Bitmask with bit 1 for Small, 2 for Interstitial, 4 for Rewarded and 8 for Native, as mapped
     * in `refreshAdTypesStatus`. The value 15 enables all four, but `init` overwrites it with the
     * constructor argument.
     */
    private var enabledAds: Int = 15
    /**
     * Replaced as a whole when a cache or remote load succeeds; the new object first receives
     * `overwrite(data, false)` from the current one.
     */
    private var data: AdsSettingsData

    var settings: AdsSettings
        get() = settingsField
        set(value) {
            // The identifier is carried into the new settings object, and its listeners are joined
            // with the old ones. Swapping settings does not rebuild any providers.
            value.filterChangedEvent + settingsField.filterChangedEvent   // Переносим слушателей в новый
            value.optionChangedEvent + settingsField.optionChangedEvent
            value.identifier = settingsField.identifier
            settingsField = value
        }

    var bannerSize: AdSize
        get() = bannerManager.size
        set(value) {
            // The update is deferred through `CallHandler.self`, so the getter can still return
            // the old size until that block runs.
            CallHandler.self {
                bannerManager.updateSize(value)
            }
        }

    val enabledAdTypes: Int get() = enabledAds

    /**
     * True only when every requested bit is set. For example, enabledAds 5 with types 5 gives
     * true, but types 3 gives 5 and 3 = 1, which is not 3, so false.
     */
    fun isEnabledAdTypes(types: Int) = (enabledAds and types) == types

    fun enableAdTypes(types: Int) {
        enableTypeFlags(enabledAds or types)
    }

    fun disableAdTypes(types: Int) {
        // Clears the given bits. For example, enabledAds 7 and types 2 give 7 or 2 = 7, then 2 xor
        // 7 = 5, so Interstitial is turned off.
        enableTypeFlags(types xor (enabledAds or types))
    }

    val isFullscreenAdVisible: Boolean
        get() = interstitialManager.isVisible() || rewardedManager.isVisible()

    /**
     * Synchronized with the cache and remote swaps of `data`, so it reads whichever settings
     * object is current. Networks without a mapping return null.
     */
    @Suppress("DEPRECATION")
    @Synchronized
    fun findAppIDForNetwork(network: AdNetwork): String? {
        return when(network) {
            AdNetwork.AdMob -> data.admob_app_id
            AdNetwork.AppLovin -> data.applovin_app_id
            AdNetwork.IronSource -> data.ironsource_app_id
            AdNetwork.PSVTarget -> data.target_ad_root
            else -> null
        }
    }

    @Suppress("DEPRECATION")
    @Synchronized
    fun setAppIdForNetwork(network: AdNetwork, networkID: String) {
        when (network) {
            AdNetwork.AdMob -> data.admob_app_id = networkID
            AdNetwork.AppLovin -> data.applovin_app_id = networkID
            AdNetwork.IronSource -> data.ironsource_app_id = networkID
            AdNetwork.PSVTarget -> data.target_ad_root = networkID
            else -> Unit
        }
    }

    internal fun changeAdStatus(status: AdStatusHandler) {
        CallHandler.self {
            // The next node is captured before each listener runs, so a listener that removes
            // itself does not break the walk. An exception is logged and the remaining listeners
            // still run.
            var node = onStatusChanged.root
            while (node != null) {
                val next = node.next
                try {
                    node.value.onAdStatusChanged(status)
                } catch (e: Throwable) {
                    e.logException("SafeEvent")
                }
                node = next
            }
        }
    }

    /**
     * Passing true removes the manager from the platform's pause listeners, so `onPause` and
     * `onResume` then run only when called directly.
     */
    fun setManualPauseControl(isManual: Boolean) {
        if (isManual) {
            platform.pauseListeners.remove(this)
        } else {
            platform.pauseListeners.add(this)
        }
    }

    override fun onPause() {
        Debug.log("Mediation manager paused")
        paused = true
        // paused is set at once, but the stack handlers stop only on the next frame, and not when
        // the manager was resumed by then.
        CallHandler.nextFrame {
            if (paused) {
                bannerManager.stopStackHandler()
                interstitialManager.stopStackHandler()
                rewardedManager.stopStackHandler()
            }
        }
    }

    override fun onResume() {
        Debug.log("Mediation manager resumed")
        // Unlike the deferred stop in `onPause`, the stacks are rebuilt immediately here.
        paused = false
        callUpdateManagers()
    }

    fun show(type: AdType, callback: AdCallback? = null, network: AdNetwork? = null) {
        Debug.log("Begin show Ad ${type.name} target net: ${network?.name}")
        val manager = getManager(type)
        // Only formats without a manager reach this branch, such as Native. The failure is
        // reported to the callback at once, while a real show is deferred to `CallHandler.self`.
        if (manager == null) {
            callback?.onShowFailed("$type manager are not initialized")
            return
        }
        CallHandler.self {
            manager.show(callback, network)
        }
    }

    /**
     * Hides the banner that is shown.
     */
    fun hideBanner() {
        CallHandler.self {
            bannerManager.hide()
        }
    }

    fun isValidCallback(type: AdType, callback: AdCallback): Boolean {
        // Returns false for formats without a manager, because null never equals the non-null
        // callback.
        return getManager(type)?.activeCallback == callback
    }

    fun isAdReady(type: AdType): Boolean {
        return getManager(type)?.isReady() ?: false
    }

    /**
     * The key is `lastInfoPrefs` plus the type name; the result is an empty string when nothing
     * has been stored.
     */
    fun getLastActiveMediation(type: AdType) =
        platformPrefs.getString(AdsSettings.lastInfoPrefs + type.name, "")

    fun getMediationStatus(type: AdType): List<AdStatusHandler> {
        return getManager(type)?.statusList ?: emptyList()
    }

    fun getMediationOrder(type: AdType): List<MediationInfo> {
        return getManager(type)?.orderList ?: emptyList()
    }

    /**
     * The refresh runs even when the flags did not change, so managers are re-enabled or
     * re-disabled on every call.
     */
    private fun enableTypeFlags(types: Int) {
        CallHandler.self {
            if (enabledAds != types) {
                enabledAds = types
            }
            refreshAdTypesStatus()
        }
    }

    private fun getManager(type: AdType): AdBaseManager? {
        return when (type) {
            AdType.Small -> bannerManager
            AdType.Interstitial -> interstitialManager
            AdType.Rewarded -> rewardedManager
            else -> null
        }
    }

    private fun callUpdateManagers() {
        bannerManager.updateStack()
        interstitialManager.updateStack()
        rewardedManager.updateStack()
    }

    fun setEnabled(type: AdType, enabled: Boolean) {
        val flag = type.toFlag()
        // Uses the same bit arithmetic as `enableAdTypes` and `disableAdTypes`. The manager's
        // `onEnable` or `onDisable` is called even when it is already in that state.
        enabledAds = if (enabled) enabledAds or flag else flag xor (enabledAds or flag)
        getManager(type)?.run {
            if (!enabled)
                onDisable()
            else
                onEnable()
        }
    }

    fun isEnabled(type: AdType): Boolean {
        return getManager(type)?.isEnabled() ?: false
    }

    internal fun refreshAdTypesStatus() {
        // Native has no manager, so its call returns early and only the other three types can fire
        // events.
        callEnableManager(1, AdType.Small)
        callEnableManager(2, AdType.Interstitial)
        callEnableManager(4, AdType.Rewarded)
        callEnableManager(8, AdType.Native)
    }

    private fun callEnableManager(flags: Int, type: AdType) {
        val manager = getManager(type) ?: return
        // The state is sampled before and after, so listeners are notified only on a real change
        // and receive the new state as `!oldEnabled`.
        val oldEnabled = manager.isEnabled()
        setEnabled(type, enabledAds and flags == flags)
        if (!onAdEnabledEvent.isEmpty() && oldEnabled != manager.isEnabled()) {
            var node = onAdEnabledEvent.root
            while (node != null) {
                val next = node.next
                try {
                    node.value.onAdTypeEnabled(type, !oldEnabled)
                } catch (e: Throwable) {
                    e.logException("SafeEvent")
                }
                node = next
            }
        }
    }

    /**
     * Returns false for an empty cache, a parse exception or a null parse result. On true, a
     * provider rebuild has been scheduled.
     */
    internal fun loadFromCache(): Boolean {
        val raw = platformPrefs.getString(AdsSettings.data_storage, "")
        if (raw.isEmpty()) return false
        val newData = runCatching {
            platform.createSettingsFromJson(raw)
        }.getOrElse { error ->
            error.logException()
            return false
        }
        if (newData == null) return false

        Debug.log("AdsRemoteSettings loaded from cache")
        synchronized(this) {
            // The new data is merged with the current object before the swap, inside the same lock
            // that the app-id accessors use.
            newData.overwrite(data, false)
            data = newData
        }
        CallHandler.self {
            createOrUpdateProviders()
        }
        return true
    }

    internal fun loadRemoteAction(url: String?, activeLocal: Boolean) {
        // While offline, this checks again every 1000 ms with no limit, keeping the same
        // arguments.
        if (!platform.internetReachability) {
            CallHandler.delay(1000L) {
                loadRemoteAction(url, activeLocal)
            }
            return
        }
        // With no URL given, one is built from the app ID, platform and system language. If
        // building it throws, the bundled data is used with the target ad appended, and no retry
        // is scheduled.
        val newURL = url ?: try {
            AdsSettingsData.buildRemoteUrl(
                location = null,
                platform = platform.platform,
                appID = settingsField.appID,
                lang = platform.systemLanguage.orEmpty()
            )
        } catch (e: Exception) {
            e.logException(message = "load remote skipped")
            data.addTargetAdToEnd()
            CallHandler.self {
                createOrUpdateProviders()
            }
            return
        }
        // `activeLocal` is true on the five-minute retry path; here it only suppresses the log
        // line.
        if (!activeLocal) {
            Debug.log("LoadRemote: $newURL")
        }
        // If the download call itself throws, it is handled as an empty result so the fallback and
        // retry logic still runs.
        runCatching {
            platform.downloadSettingsJson(newURL) { raw ->
                handleSettingsJson(raw, newURL, activeLocal)
            }
        }.getOrElse {
            it.logException(message = "Loading remote data")
            handleSettingsJson(null, newURL, activeLocal)
        }
    }

    /**
     * Returns true only when new JSON was applied or the cache fallback succeeded. The `return
     * true` inside `runCatching` leaves the whole function, because the lambda is inline.
     */
    private fun handleSettingsJson(
        raw: String?,
        url: String?,
        activeLocal: Boolean,
    ): Boolean {
        if (raw.isNullOrEmpty()) {
            Debug.logError("AdsRemoteSettings downloaded empty data")
        } else {
            runCatching {
                val newData = platform.createSettingsFromJson(raw)
                if (newData != null) {
                    // Storing the raw JSON and its timestamp feeds the one-hour check in `init`. A
                    // storage failure is only logged and does not stop the new data from being
                    // applied.
                    platformPrefs.run {
                        runCatching {
                            setString(AdsSettings.data_storage, raw)
                            setString(AdsSettings.timeStampRemoteUpdatePrefs, currentTimeMillis().toString())
                            save()
                        }.onFailure { it.logException() }
                    }
                    synchronized(this) {
                        newData.overwrite(data, false)
                        data = newData
                    }

                    Debug.log("AdsRemoteSettings loaded new version")

                    CallHandler.self {
                        createOrUpdateProviders()
                    }
                    return true
                }
            }.onFailure { it.logException() }
        }
        // Для случая если от сервера вернулись пустые данные, то пытаемся подставить данные из настроечного файла:
        if (!activeLocal) {
            // A successful cache load ends here without scheduling a retry. The bundled-resource
            // path below still falls through to the retry.
            if (loadFromCache()) {
                return true
            }

            Debug.log("Apply ad data from resources")
            data.addTargetAdToEnd()
            CallHandler.self {
                createOrUpdateProviders()
            }
        }
        // Если случилась ошибка или не удалось распарсить, то повторить попытку через 5 минут:
        CallHandler.delay(300000L) {
            loadRemoteAction(url, true)
        }
        return false
    }

    private fun createOrUpdateProviders() {
        // A `LinkedHashMap` keeps providers in settings order. Each entry is skipped if null,
        // re-prepared if its net already has a wrapper, wrapped with a reason if blocked, reused
        // from the previous map, or created fresh.
        val newNetworks = LinkedHashMap<String, NetworkWrapper>()
        Debug.log("Create mediation with layers: ${data.providers.size}")
        var id: String
        data.providers.forEach { info ->
            if (info == null) {
                Debug.logWarning("Create are empty info")
                return@forEach
            }

            id = info.net
            val wrapper = newNetworks[id]
            // Only the first entry per `net` gets a wrapper; later entries with the same net only
            // pass their info to that wrapper's provider.
            if (wrapper != null) {
                runCatching {
                    wrapper.provider?.prepareSettings(info, this)
                }.onFailure {
                    it.logException(message = "Create [${info.identifier}] skipped")
                }
                return@forEach
            }

            if (info.isBlocked(platform)) {
                Debug.log("Create [${info.identifier}] in black list Remote Setting")
                val reason = "in black list Remote Setting"
                newNetworks[id] = NetworkWrapper(info, reason, this)
                return@forEach
            }

            var existingWrapper = networks?.get(id)
            if (existingWrapper != null) {
                // A reused wrapper keeps its provider, and its settings are replaced only when the
                // new info carries non-empty settings.
                if (info.settings.isNotEmpty()) {
                    existingWrapper.info.settings = info.settings
                }
                newNetworks[id] = existingWrapper
                Debug.log("Create [${info.identifier}] already")
                return@forEach
            }

            runCatching {
                // `AdNetwork.valueOf` throws for a name that is not an enum constant, which lands
                // in `onFailure` with that exception's message as the reason.
                val newProvider = platform.createAdProvider(AdNetwork.valueOf(id))
                if (newProvider == null) {
                    Debug.logWarning("Create [${info.identifier}] returned null")
                    val reason = "Create instance returned NULL"
                    newNetworks[id] = NetworkWrapper(info, reason, this)
                } else {
                    newProvider.prepareSettings(info, this)
                    newNetworks[id] = NetworkWrapper(newProvider, info, this)
                }
            }.onFailure {
                it.logException(message = "Create [${info.identifier}] canceled")
                val reason =
                    if (it::class.simpleName == "NoClassDefFoundError") "SDK Not Found" else it.message
                newNetworks[id] = NetworkWrapper(info, reason, this)
            }
        }
        // Wrappers from the previous map whose net no longer appears in the providers are dropped
        // here.
        networks = newNetworks

        bannerManager = BannerManager(data.Banner, data.providers, this, bannerManager)
        interstitialManager = InterstitialManager(
            data.Interstitial, data.providers,
            this, interstitialManager
        )
        rewardedManager = RewardedManager(
            data.Rewarded,
            data.providers,
            this, rewardedManager
        )

        Debug.log("Initializing permitting status")
        // When consent is awaited, a one-shot listener removes itself on the first consent change,
        // whatever its value, and only then applies the bitmask. Until then, types keep their
        // earlier status.
        if (!settings.isWaitConsentToInitialize) {
            refreshAdTypesStatus()
        } else {
            settings.optionChangedEvent.add(object : AdsSettings.OptionsListener {
                override fun onConsentChanged(consent: Boolean) {
                    settings.optionChangedEvent.remove(this)
                    CallHandler.self {
                        refreshAdTypesStatus()
                    }
                }

                override fun onMuteAdSoundsChanged(muted: Boolean) = Unit

                override fun onNativeDebugChanged(debug: Boolean) = Unit
            })
        }
    }

    internal fun hasTimePassed(prefKey: String, delay: Long, defVal: Boolean): Boolean {
        val timeStr = platformPrefs.getString(prefKey, "")
        // True when the stored time plus the delay is before now. For example, stored 1000 with a
        // delay of 3600000 gives true at 3601001. `defVal` is returned when the key is missing or
        // not a number.
        return if(timeStr.isEmpty()) defVal
        else runCatching { timeStr.toLong() + delay < currentTimeMillis() }.getOrDefault(defVal)
    }

    init {
        Debug.log("Begin initialize")
        platformPrefs = prefs
        this.platform = platform
        // Registers for automatic pause handling; `setManualPauseControl(true)` undoes this.
        setManualPauseControl(false)

        this.enabledAds = enabledAds
        this.settingsField = settings ?: AdsSettings()
        data = platform.getSettingsInResources() ?: AdsSettingsData()
        this.settingsField.identifier = if (appID.isNullOrEmpty()) {
            platform.alias ?: throw Exception("The AppID and Platform.alias cannot be simultaneously empty")
        } else {
            appID
        }
        // When an hour has passed or no timestamp exists, `loadFromCache` is skipped and a
        // download is queued. Otherwise the cache is tried, and a download is queued only if the
        // cache fails. The download is deferred to the next frame with `activeLocal` false, so
        // failures can still fall back to the cache or resources.
        CallHandler.IO("load remote data failed") {
            // Если последняя загрузка была давно, и пришло время обновить данные, то загружаем их с сервера:
            if (hasTimePassed(AdsSettings.timeStampRemoteUpdatePrefs, 3600000L, true) || !loadFromCache()) {
                CallHandler.nextFrame {
                    loadRemoteAction(null, false)
                }
            }
        }
    }
}
