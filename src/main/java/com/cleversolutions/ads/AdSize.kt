package com.cleversolutions.ads

/**
 * Banner sizes in dp. The order is the one of the bannerSize XML attribute, where 0 is unset.
 */
enum class AdSize(val w: Int, val h: Int) {
    Default(320, 50),
    Standard320x50(320, 50),
    Large320x100(320, 100),
    Medium300x250(300, 250),
    SmartBanner(320, 50)
}
