package utils

import android.content.Context

// The other call forms of the helpers in AppExtensions.kt: a function and an extension of one name
// can't share a file (same JVM signature).

fun isNo(intValue: Int?) = intValue.isNo()

fun isNotTrue(booleanValue: Boolean?) = booleanValue.isNotTrue()

fun toVisibleOrGone(booleanValue: Boolean?) = booleanValue.toVisibleOrGone()

fun dpToPx(dp: Int, context: Context) = dp.dpToPx(context)

/**
 * These receiver forms forward the other way, to the plain functions, so each helper's rule stays
 * in one place.
 */
fun Boolean?.isTrue() = isTrue(this)

fun Int?.isYes() = isYes(this)

// Written out: in package utils, String.isNotEmpty() calls resolve to this extension.
fun String?.isNotEmpty(): Boolean = this != null && length > 0

fun String?.isYes() = isYes(this)

fun Int?.isInvalid() = isInvalid(this)

// Tests: the attempt count's form.
fun Long?.isInvalid() = isInvalid(this)

/**
 * Each of these only forwards; a change to a rule belongs in the function it calls, not here.
 */
fun Int?.isNotInvalid() = isNotInvalid(this)

fun Int?.isGreaterThan(value: Int) = isGreaterThan(this, value)

fun toVisibleOrInvisible(booleanValue: Boolean?) = booleanValue.toVisibleOrInvisible()

