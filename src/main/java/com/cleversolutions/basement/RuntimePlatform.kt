/*
 * Lists the platforms the SDK can report as its runtime.
 */
package com.cleversolutions.basement

@Suppress("unused")
enum class RuntimePlatform {
    Android,
    IOS
}
