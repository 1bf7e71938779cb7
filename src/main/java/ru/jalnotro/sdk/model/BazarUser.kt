/*
 * User record whose id is simply its msisdn; ssoGuid may be null.
 */
package ru.jalnotro.sdk.model

data class BazarUser(
   val msisdn: String,
   val token: String,
   val ssoGuid: String?)
{
      val id: String
            get() = msisdn
}
