/*
 * Source-only marker annotation for functions, and nothing checks it at runtime.
 */
package com.cleversolutions.basement

import kotlin.annotation.AnnotationRetention.SOURCE
import kotlin.annotation.AnnotationTarget.FUNCTION

@MustBeDocumented
@Retention(SOURCE)
@Target(FUNCTION)
annotation internal class MainThreadOnly
