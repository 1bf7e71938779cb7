/*
 * Returns a newly constructed ProductHolder each time the lambda is called.
 */
package com.renrinex.android.asdk.core

import app.asdk.ProductHolder

internal val ProductHolderFactory: () -> ProductHolder = { ProductHolder() }
