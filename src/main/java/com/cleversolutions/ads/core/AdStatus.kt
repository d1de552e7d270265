/*
 * Enumerates ad status values, such as Idle, Loading, Error and Cached.
 */
package com.cleversolutions.ads.core

enum class AdStatus {
    Idle,
    Loading,
    Timeout,
    Error,
    Pending,
    InitFailed,
    NotSupportedType,
    Ignored,
    Skiped,
    FirstStart,
    Cached
}
