package com.cleversolutions.ads

/**
 * Banner positions in its container; the ordinals are the positions of the Unity bridge.
 */
enum class AdPosition {
    TopCenter,
    TopLeft,
    TopRight,
    BottomCenter,
    BottomLeft,
    BottomRight,
    Center
}
