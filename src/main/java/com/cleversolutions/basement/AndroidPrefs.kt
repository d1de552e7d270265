/*
 * Stores ints and strings in a private shared-preferences file named "CAS". Reads go straight to
 * the file, but writes are batched in one editor that is created only when first needed. setInt,
 * setString and deleteKey queue changes that become visible only after save applies them and drops
 * the editor, so the next change starts a new batch.
 */
package com.cleversolutions.basement

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences

internal class AndroidPrefs(context: Context) : PlatformPrefsHandler {

    private val preference = context.getSharedPreferences("CAS", Context.MODE_PRIVATE)
    /**
     * Null whenever no unsaved changes are pending.
     */
    private var editor: SharedPreferences.Editor? = null

    override fun getInt(key: String, defValue: Int): Int {
        return preference.getInt(key, defValue)
    }

    override fun getString(key: String, defValue: String): String {
        return preference.getString(key, defValue) ?: defValue
    }

    @SuppressLint("CommitPrefEdits")
    override fun setInt(key: String, value: Int) {
        if (editor == null) editor = preference.edit()
        editor?.putInt(key, value)
    }

    @SuppressLint("CommitPrefEdits")
    override fun setString(key: String, value: String) {
        if (editor == null) editor = preference.edit()
        editor?.putString(key, value)
    }

    override fun save() {
        editor?.apply()
        editor = null
    }

    @SuppressLint("CommitPrefEdits")
    override fun deleteKey(key: String) {
        if (editor == null) editor = preference.edit()
        editor?.remove(key)
    }
}
