/*
 * Stand-in for part of the diagnosis service's own core (not part of this project): whether the
 * app is debuggable, null until TDDiag.initialize sets it.
 */
package com.tencent.tddiag.proguard

object DebugSwitch {
    var debuggable: Boolean? = null
}
