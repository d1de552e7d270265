/*
 * Checks which app packages are installed, using the package manager of the activity that CAS
 * holds weakly. hasInstalled returns 1 or 0 for a single package, and filterInstalledApps returns
 * sorted indexes into a list of package names, given either as a list or as a newline-separated
 * string. A missing activity, a missing package manager or any exception gives 0 or an empty
 * array.
 */
package com.cleversolutions.basement

import android.content.pm.PackageManager
import com.cleversolutions.ads.android.CAS

object Utils {
    fun hasInstalled(bundle: String): Int {
        try {
            // Returns 0 when the activity has been collected or was never set.
            val activity = CAS.weakActivity?.get() ?: return 0
            val packages = activity.packageManager?.getInstalledPackages(PackageManager.GET_META_DATA)
                ?: return 0
            var i = 0
            val size = packages.size
            while (i < size) {
                try {
                    if (packages[i].packageName == bundle) return 1
                } catch (ignore: Throwable) {
                }
                i++
            }
        } catch (e: Exception) {
            e.logException("filterInstalledApps")
        }
        return 0
    }

    fun filterInstalledApps(bundlesList: List<String>): IntArray {
        if (bundlesList.isEmpty()) return intArrayOf()
        try {
            val activity = CAS.weakActivity?.get() ?: return intArrayOf()
            val packages = activity.packageManager?.getInstalledPackages(PackageManager.GET_META_DATA)
                ?: return intArrayOf()

            val result = ArrayList<Int>()
            var i = 0
            val size = packages.size
            while (i < size) {
                try {
                    val packageName = packages[i].packageName

                    var j = 0
                    val bundlesListSize = bundlesList.size
                    while (j < bundlesListSize) {
                        val bundle = bundlesList[j]
                        // The length check is a cheap pre-check before full equality. On the first
                        // match the index j is recorded and the inner loop ends, so duplicate
                        // names in bundlesList yield only the first index.
                        if (packageName.length == bundle.length && packageName == bundle) {
                            result.add(j)
                            break
                        }
                        j++
                    }
                } catch (ignore: Exception) {

                }
                i++
            }

            val resultArray = IntArray(result.size)
            for (index in resultArray.indices) {
                resultArray[index] = result[index]
            }
            // Sorted so the indexes follow list order: matches for bundles 2 then 0 give [0, 2].
            resultArray.sort()
            return resultArray
        } catch (e: Exception) {
            e.logException("filterInstalledApps")
        }
        return intArrayOf()
    }

    fun filterInstalledApps(allBundles: String): IntArray {
        return try {
            // Trailing empty lines are dropped
            val bundlesList = allBundles.split(Regex("\n")).dropLastWhile { it.isEmpty() }
            filterInstalledApps(bundlesList)
        } catch (e: Exception) {
            e.logException("filterInstalledApps")
            intArrayOf()
        }
    }
}
