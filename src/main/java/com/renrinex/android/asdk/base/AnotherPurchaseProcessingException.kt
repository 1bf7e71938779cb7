/*
 * Purchase exception reporting that another purchase is already being processed.
 */
package com.renrinex.android.asdk.base

class AnotherPurchaseProcessingException 
    : PurchaseException("Currently processing other purchases")
