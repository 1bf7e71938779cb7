/*
 * A shared no-op lambda that takes nothing and returns Unit.
 */
package com.renrinex.android.asdk.core

internal val UnitProvider: () -> Unit = {}
