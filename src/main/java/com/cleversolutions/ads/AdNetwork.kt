package com.cleversolutions.ads

/**
 * Ad networks known to the mediation; [alphaCode] is the short code shown on the debug banner
 * label.
 */
enum class AdNetwork(val alphaCode: String) {
    AdMob("AM"),
    AdColony("AC"),
    AppLovin("AL"),
    Chartboost("CB"),
    Facebook("FB"),
    InMobi("IM"),
    IronSource("IS"),
    Kidoz("KD"),
    PSVTarget("PT"),
    StartApp("SA"),
    SuperAwesome("SW"),
    Unity("UA"),
    Vungle("VG"),
    Yandex("YA"),
    Dummy("DM")
}
