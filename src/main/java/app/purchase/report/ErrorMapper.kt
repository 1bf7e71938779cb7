/*
 * Derives the return_code, error_msg and error_stack fields that the purchase report events share
 * from an optional Throwable. fillErrorFields writes them into the caller's map and returns that
 * same map for chaining. Each field looks only at the exception and its direct cause.
 */
package app.purchase.report

import com.renrinex.android.asdk.base.ASDKException

fun MutableMap<String, Any>.fillErrorFields(e: Throwable?): MutableMap<String, Any> {
    this["return_code"] = getReturnCode(e)
    this["error_msg"] = getErrorMessage(e)

    // Empty on success and for an ASDKException without a cause.
    this["error_stack"] = if (e == null || (e is ASDKException && e.cause == null)) {
        ""
    } else {
        processStacktrace(e)
    }

    return this
}

fun getReturnCode(e: Throwable?): String {
    return if (e == null) {
        "0"
    } else if (e.cause != null) {
        "${e.javaClass.name}/${e.cause?.javaClass?.name}"
    } else {
        e.javaClass.name

    }
}


fun getErrorMessage(e: Throwable?): String {
    return when {
        e == null -> {
            ""
        }

        e.cause != null -> {
            "${e.message}/${e.cause?.message}"
        }

        else -> {
            e.message ?: ""
        }
    }
}


private fun processStacktrace(e: Throwable): String {
    val stacktrace = e.stackTrace
    val sb = StringBuilder()
    val set: MutableSet<String>  = HashSet()
    // At most three frames per level; cause frames already among the outer three are dropped.
    for (i in 0..<3.coerceAtMost(stacktrace.size)) {
        val line = stacktrace[i].toString()
        set.add(line)
        sb.append(line).append("\n")
    }

    val cause = e.cause
    cause?.let {
        sb.append("caused by ").append(it.javaClass.name).append('\n')
        val causeStackTrace = it.stackTrace
        for (i in 0..<3.coerceAtMost(causeStackTrace.size)) {
            val line = causeStackTrace[i].toString()
            // Skip frames already listed for the outer exception
            if (!set.contains(line)) {
                sb.append(causeStackTrace[i].toString()).append("\n")
            }
        }
    }
    return sb.toString().trim()
}
