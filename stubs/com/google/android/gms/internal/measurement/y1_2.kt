// Stand-in for the error wrapper that the Unity consent code calls, which no registry here
// serves: it turns a throwable into the error reply `[class, text, stack trace]`.
package com.google.android.gms.internal.measurement

import android.util.Log

object y1_2 {
    fun a(throwable: Throwable): List<Any?> =
        listOf(throwable.javaClass.simpleName, throwable.toString(), Log.getStackTraceString(throwable))
}
