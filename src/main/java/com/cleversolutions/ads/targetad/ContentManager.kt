/*
 * Holds the promoted apps with their daily hit counts, reads and writes them as JSON in the
 * temporary cache folder, and picks apps to show. loadData must run first: it sets contentData and
 * passes the instance to the callback. getNextReadyApp rotates through ready apps, with one cursor
 * for small banners and one shared by every other type. The @Transient event and both cursors are
 * not written to the JSON.
 */
package com.cleversolutions.ads.targetad

import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.targetad.TargetAdManager.contentData
import com.cleversolutions.ads.targetad.TargetAdManager.log
import com.cleversolutions.ads.targetad.TargetAdManager.getTemporaryCachePath
import com.cleversolutions.basement.CallHandler
import com.cleversolutions.basement.Debug
import com.cleversolutions.basement.Event
import com.cleversolutions.basement.Utils
import com.cleversolutions.basement.logException
import com.google.gson.Gson
import java.io.File
import java.io.Serializable
import java.util.Calendar

internal class ContentManager : Serializable {

	/**
	 * addApp fires this for each new entry, whether or not the app is installed. A listener that
	 * throws is logged, and the remaining listeners still run.
	 */
	@Transient
	internal val onAdAppCreatedEvent = Event<(AdApp) -> Unit>()

	var createDate = 0L
	var data = ArrayList<AdApp>()

	/**
	 * Cursor of the last chosen app; -1 makes the next search start at index 0.
	 */
	@Transient
	private var interIndex = -1

	@Transient
	private var smallBannerIndex = -1

	companion object {

		fun loadData(onResult: (ContentManager) -> Unit) {
			CallHandler.IO {
				val file = File(getTemporaryCachePath(), "PSVTargetAdCacheData")
				log("Data cache path: $file")
				// Timestamp of today's date, with no time of day
				val currentTimeStamp = Calendar.getInstance().run {
					val day = get(Calendar.DAY_OF_MONTH)
					val month = get(Calendar.MONTH)
					val year = get(Calendar.YEAR)
					// clear() drops the time of day, so any time today gives an equal stamp, and the
					// 5th of March and the 5th of April differ.
					clear()
					set(year, month, day)
					timeInMillis
				}
				if (file.exists()) try {
					val json = file.readText()
					val loadContent = Gson().fromJson(json, ContentManager::class.java)
					// On another day every app's hits go back to -1, which setNextReadyIndex
					// skips, and every cache is marked not loaded.
					if (currentTimeStamp == loadContent.createDate) {
						log("load Data from cache")
					} else {
						log("load Data is obsoleted and reset hits timestamp: ${loadContent.createDate} but today is $currentTimeStamp")
						loadContent.createDate = currentTimeStamp
						loadContent.interIndex = -1
						loadContent.smallBannerIndex = -1
						for (app in loadContent.data) {
							app.setStateCache(CacheObject.NOT_LOADED)
							app.hitsBanner = -1
							app.hitsInter = -1
							app.hitsReward = -1
						}
					}
					loadContent.filterInstalledApps()
					contentData = loadContent
					CallHandler.self { onResult(loadContent) }
					// Returning here keeps the fallback below from replacing the loaded data. A
					// read or parse error skips this and ends in a fresh manager dated today.
					return@IO
				} catch (e: Throwable) {
					logException(e, "TargetAds", "load local data")
				}
				val newManager = ContentManager()
				newManager.createDate = currentTimeStamp
				contentData = newManager
				CallHandler.self { onResult(newManager) }
			}
		}
	}

	/**
	 * The results are used as indexes into data and walked from last to first. An in-range index
	 * marks that app installed, and any other index is only logged.
	 */
	fun filterInstalledApps() {
		val aliases = data.map { it.alias }
		val hits = Utils.filterInstalledApps(aliases)
		for (i in hits.size - 1 downTo 0) {
			if (hits[i] > -1 && hits[i] < data.size) {
				log("App already installed and skipped: ${data[hits[i]].alias}")
				data[hits[i]].deleteAndSetState(CacheObject.INSTALLED)
			} else {
				Debug.logError("TargetAds", "FilterInstalledApps bundle out of range ${hits[i]}")
			}
		}
	}

	/**
	 * Only the first entry matching both suffix and alias is checked. It is refused if
	 * validContent gives a non-empty message or if its hit count for the type is positive. With no
	 * match, a new entry is created, validated and saved.
	 */
	fun find(type: AdType, content: Int, kit: TargetAdKit): Pair<AdApp?, String?> {
		for (app in data) {
			if (app.suffix != kit.suffix || app.alias != kit.alias) continue
			app.kit = kit
			val message = app.validContent(content)
			if (message.isNullOrEmpty()) {
				if ((type == AdType.Small && app.hitsBanner > 0)
						|| (type == AdType.Rewarded && app.hitsReward > 0)
						|| (type == AdType.Interstitial && app.hitsInter > 0)) {
					return null to "Already been shown"
				}
				log("Found ad app: ${app.identifier}")
				return app to null
			}
			return null to message
		}
		return addApp(kit).let { (app, message) ->
			if (app == null) return null to message
			log("Not found and create new ad app: ${app.identifier}")
			app.validContent(content).also { saveOnDisk() }.let { app to it }
		}
	}

	fun selectApp(kit: TargetAdKit): AdApp? {
		for (app in data) {
			if (app.suffix != kit.suffix || app.alias != kit.alias) continue
			return app
		}
		return null
	}

	/**
	 * The new entry stays in data even when the app is already installed. In that case it is
	 * marked installed and the caller gets installedMessage instead of the app.
	 */
	fun addApp(kit: TargetAdKit): Pair<AdApp?, String?> {
		if (kit.isAny()) return null to "Cache could not be created for Empty or Any kit"
		val newApp = AdApp(kit)
		data.add(newApp)
		if (Utils.hasInstalled(kit.alias) == 1) {
			newApp.deleteAndSetState(CacheObject.INSTALLED)
			log("App already installed and skipped: ${kit.alias}")
			var node = onAdAppCreatedEvent.root
			while (node != null) {
				val next = node.next
				try {
					node.value(newApp)
				} catch (e: Throwable) {
					logException(e, "SafeEvent")
				}
				node = next
			}
			return null to AdApp.installedMessage
		}
		var node = onAdAppCreatedEvent.root
		while (node != null) {
			val next = node.next
			try {
				node.value(newApp)
			} catch (e: Throwable) {
				logException(e, "SafeEvent")
			}
			node = next
		}
		return newApp to null
	}

	/**
	 * The search starts one past the cursor and wraps: with three apps and the cursor at 2, it
	 * starts at (2+1)%3 = 0.
	 */
	fun getNextReadyApp(type: AdType, target: Int): AdApp? {
		return if (data.size == 0) null else {
			if (type == AdType.Small) {
				val setup = setNextReadyIndex((smallBannerIndex + 1) % data.size, type, target)
				smallBannerIndex = setup.first
				setup.second
			} else {
				val setup = setNextReadyIndex((interIndex + 1) % data.size, type, target)
				interIndex = setup.first
				setup.second
			}
		}
	}

	/**
	 * Returns the first eligible app at or after currIndex, otherwise the first eligible app in
	 * the list, otherwise 0 with null. An app is eligible when its hits for the type are not
	 * negative, a kit is set and validContent returns exactly null. With eligible apps at 0 and 2
	 * and currIndex 1, it returns 2.
	 */
	private fun setNextReadyIndex(currIndex: Int, type: AdType, target: Int): Pair<Int, AdApp?> {
		var index = -1
		var selectedIndex = -1
		var selected: AdApp? = null
		log("SetNextReadyIndex: beginIndex $currIndex, target $target")
		for (app in data) {
			index++
			when (type) {
				AdType.Small -> if (app.hitsBanner < 0) continue
				AdType.Rewarded -> if (app.hitsReward < 0) continue
				AdType.Interstitial -> if (app.hitsInter < 0) continue
				else -> {}
			}
			if (app.kit != null && app.validContent(target) == null) {
				if (selected == null) {
					selected = app
					selectedIndex = index
				}
				if (index >= currIndex) {
					log("SetNextReadyIndex: selected index $index is ${app.alias}")
					return index to app
				}
			}
		}
		if (selected != null) {
			log("SetNextReadyIndex: move to first index $selectedIndex is ${selected.alias}")
			return selectedIndex to selected
		}
		return 0 to null
	}

	fun removeNotUsedCache() {
		removeNotUsedCache(2)
		removeNotUsedCache(4)
		removeNotUsedCache(8)
		removeNotUsedCache(1)
	}

	/**
	 * Counts READY caches of this type from the end of the list. The last two are kept, and from
	 * the third on a cache is reset only if its app has no observers; apps with observers still
	 * add to the count. With five ready apps at 0..4, apps 4 and 3 keep theirs.
	 */
	fun removeNotUsedCache(type: Int) {
		var counter = 0
		for (i in data.size - 1 downTo 0) {
			val cache = data[i].find(type)
			if (cache != null && cache.code == CacheObject.READY && ++counter > 2
					&& data[i].hasNoObservers()) {
				data[i].deleteAndSetState(CacheObject.NOT_LOADED)
			}
		}
	}

	/**
	 * A bad index is caught and logged only in debug mode.
	 */
	fun removeAt(i: Int) {
		try {
			log("Content removed: ${data[i].alias}")
			data.removeAt(i)
		} catch (e: Throwable) {
			if (TargetAdManager.debugMode) {
				logException(e, "PSVTargetAd")
			}
		}
	}

	/**
	 * Serializes on the IO handler, so the JSON holds the list as it is at that point. Failures
	 * are only logged.
	 */
	fun saveOnDisk() {
		CallHandler.IO {
			try {
				val json = Gson().toJson(this, ContentManager::class.java)
				val file = File(getTemporaryCachePath(), "PSVTargetAdCacheData")
				file.writeText(json)
				log("Content saved to disk at path: $file")
			} catch (e: Throwable) {
				logException(e, "TargetAds", "save data to disk")
			}
		}
	}
}
