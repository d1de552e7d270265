/*
 * Describes one promoted app: its alias, suffix, title and the icon, promo, video and playable
 * content. create builds it from mediation settings, and getContent picks one of the content
 * fields by numeric code.
 */
package com.cleversolutions.ads.targetad

import android.text.Html
import com.cleversolutions.ads.MediationInfo
import com.google.gson.Gson

class TargetAdKit {

	companion object {

		const val any_alias = "any"
		const val default_content = "default"

		/**
		 * One shared instance is returned for every empty settings string. isAny is true for it,
		 * and addApp refuses to create an entry for it.
		 */
		val any = TargetAdKit(any_alias)

		fun create(info: MediationInfo): TargetAdKit {
			// A demo flag or the exact text "Playable" gives a fixed example kit. Any other
			// settings are read as JSON, so malformed JSON makes Gson throw.
			return if (info.settings.isEmpty()) any else if (info.isDemo) {
				TargetAdKit("com.example.demoapp").apply {
					icon = "lh3.googleusercontent.com/1jwiqPE2eqXA8yn_Md_YznHPtzCSrHOgKV08fbvdLDIGItCFGNv3P13KW9Gna1TOUxM=s256"
					title = "Demo application"
				}
			} else if (info.settings == "Playable") TargetAdKit("com.example.demoapp").apply {
				playable = "playable.example/WebView/"
				icon = "lh3.googleusercontent.com/1jwiqPE2eqXA8yn_Md_YznHPtzCSrHOgKV08fbvdLDIGItCFGNv3P13KW9Gna1TOUxM=s256"
				promo = default_content
				video = default_content
				title = "Demo playable application"
			} else {
				// Strips the prefixes from the start of the keys, so {"inter_icon":"x"} parses as icon
				// "x"; values are kept as they are.
				val cleanSettings = info.settings.replace(Regex("([{,]\\s*\")(banner_|inter_|reward_)"), "$1")
				Gson().fromJson(cleanSettings, TargetAdKit::class.java)
			}
		}
	}

	constructor()

	constructor(alias: String) {
		this.alias = alias
	}

	var alias: String = ""

	var suffix: String = ""

	var title: String? = null

	var icon: String? = null

	var promo: String? = null

	var video: String? = null

	var playable: String? = null

	val isPlayable: Boolean
		get() = !playable.isNullOrEmpty()

	val isVideo: Boolean
		get() = !video.isNullOrEmpty()

	fun isAny(): Boolean {
		return alias == any_alias
	}

	/**
	 * Html.fromHtml turns markup and entities in the title into plain text; a null title stays
	 * null.
	 */
	fun getEscapeHtmlTitle(): String? {
		return title?.let { Html.fromHtml(it).toString() }
	}

	/**
	 * Codes 1, 2, 4 and 8 pick one field each; any other code gives null.
	 */
	fun getContent(type: Int): String? {
		return when (type) {
			1 -> icon
			2 -> promo
			4 -> video
			8 -> playable
			else -> null
		}
	}
}
