package com.cleversolutions.basement

/**
 * Writes may stay pending until save(); the Android implementation keeps nothing written before
 * save() is called.
 */
internal interface PlatformPrefsHandler {

    /**
     * Get Integer value by key from default settings storage.
     */
    fun getInt(key: String, defValue: Int): Int

    /**
     * Get String value by key from default settings storage.
     */
    fun getString(key: String, defValue: String): String

    /**
     * Set Integer value by key to default settings storage.
     */
    fun setInt(key: String, value: Int)

    /**
     * Set String value by key to default settings storage.
     */
    fun setString(key: String, value: String)

    /**
     * Saving changes to storage.
     */
    fun save()

    /**
     * Delete value by key.
     */
    fun deleteKey(key: String)
}
