/*
 * Exception whose message is the given text placed directly after "TargetAds", with no separator.
 */
package com.cleversolutions.ads.targetad

class TargetAdExeption : Exception {
    constructor(message: String) : super("TargetAds$message")

    constructor(message: String, innerException: Throwable) : super("TargetAds$message", innerException)
}
