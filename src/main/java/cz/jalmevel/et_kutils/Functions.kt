package cz.jalmevel.et_kutils

import android.content.Context

// Kept apart from Extensions.kt: these share JVM signatures with members there.

fun getAppContext(): Context = appContext

fun getETColor(context: Context, colorRes: Int): Int = context.getETColor(colorRes)

fun <A, B, R> lets(a: A?, b: B?, block: (A, B) -> R): R? = a.lets(b, block)
