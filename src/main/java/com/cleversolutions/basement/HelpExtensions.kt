/*
 * Returns the lowercase hex MD5 of data, two characters per byte with the high nibble first.
 */
package com.cleversolutions.basement

fun toMD5Hash(data: String): String {
    val byteArray = stringToMD5Bytes(data)
    val hex = "0123456789abcdef"
    val hexChars = StringBuilder(byteArray.size * 2)
    byteArray.forEach {
        hexChars.append(hex[it.toInt() shr 4 and 15])
        hexChars.append(hex[it.toInt() and 15])
    }
    return hexChars.toString()
}
