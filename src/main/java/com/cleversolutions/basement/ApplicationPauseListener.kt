package com.cleversolutions.basement

/**
 * Told when the application's activity stops and resumes.
 */
interface ApplicationPauseListener {
    fun onPause()
    fun onResume()
}
