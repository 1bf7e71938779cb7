/*
 * Integer codes for payment results and product types. Values are unique only within each group.
 */
package ru.jalnotro.sdk.payment

const val RESULT_SUCCESS = 0
const val RESULT_CANCELED = 1
const val RESULT_ERROR_ACTIVITY_START = 2
const val RESULT_ERROR_PAY = 3
const val RESULT_ERROR_ACTIVITY_TIMEOUT = 4
const val RESULT_ERROR_PRODUCT_ID = 5
const val RESULT_ERROR_UNKNOWN = 6

const val PRODUCT_TYPE_INAPP = 0
const val PRODUCT_TYPE_SUBSCRIPTION = 1
