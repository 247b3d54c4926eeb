/*
 * Top-level helpers shared across the app. They cover null-tolerant checks of ints, longs, strings
 * and booleans against the Constants yes/no/invalid codes, view visibility, sizing and keyboard
 * helpers, text spans, Base64 conversion, and turning Retrofit responses and throwables into
 * RetrofitException. The functions keep no state. A few call each other: isTenDigits relies on
 * isAllDigits, isBase64Encoded chains base64Decode and base64Encode, and the visibility setters
 * use differs. Many accept a null receiver or argument and return a fallback value instead of
 * throwing.
 */
package utils

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.graphics.Typeface
import android.os.Build
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.StyleSpan
import android.util.Base64
import android.util.Patterns
import android.util.TypedValue
import android.view.View
import android.view.animation.AnimationUtils
import android.view.inputmethod.InputMethodManager
import android.webkit.WebView
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import app.enums.Constants
import app.enums.CurrencyFormatter
import app.enums.ImageLoader
import app.enums.Logger
import co.classplus.app.ClassplusApplication
import co.classplus.app.data.network.retrofit.RetrofitException
import co.classplus.app.ui.common.splash.KSplashActivity
import co.jarvis.seth.R
import config.AppInfo
import format.TimeFormatter
import com.google.gson.JsonObject
import kotlinx.coroutines.launch
import java.io.IOException
import kotlinx.coroutines.flow.Flow
import retrofit2.HttpException
import retrofit2.Response
import retrofit2.Retrofit
import kotlin.math.pow
import kotlin.math.roundToLong

/**
 * A null constant counts as not greater, so (null, 0) gives false while (3, 2) gives true.
 */
fun isGreaterThan(constant: Int?, value: Int): Boolean = (constant != null && constant > value)

fun isGuestOrTutor(role: Int) = role == Constants.UserRole.GUEST.value || role == Constants.UserRole.TUTOR.value

fun isGuestOrInvalid(role: Int) = role == Constants.UserRole.GUEST.value || role == Constants.YesNoInvalid.INVALID.value

/**
 * Needs non-empty text and a non-null regex, and matches requires the whole text to fit the
 * pattern, so an empty string is false even when the regex accepts it.
 */
fun isAcceptedBy(text: String?, regex: Regex?) =
    isNotEmpty(text) && regex?.let { pattern -> text?.let { pattern.matches(it) } } == true

fun isTenDigits(sequence: String?) = sequence?.let {
    // isAllDigits accepts any Unicode decimal digit, not only ASCII 0 to 9, so ten digits from
    // another script also pass.
    sequence.isNotEmpty() && sequence.length == 10 && sequence.isAllDigits()
} ?: false

fun isNotInvalid(intValue: Int?) = intValue != null && intValue != Constants.YesNoInvalid.INVALID.value

fun isNotInvalid(longValue: Long?) =
    longValue != null && longValue != Constants.YesNoInvalid.INVALID.value.toLong()

fun isNotEmpty(target: String?): Boolean = target != null && target.isNotEmpty()

/**
 * trim() removes whitespace at both ends, so text made only of spaces or tabs counts as blank.
 */
fun isNotBlank(text: String?): Boolean = text != null && text.trim().isNotEmpty()

/**
 * Null is treated as invalid here, the exact inverse of isNotInvalid.
 */
fun isInvalid(intValue: Int?) = intValue == null || intValue == Constants.YesNoInvalid.INVALID.value

fun isInvalid(longValue: Long?) =
    longValue == null || longValue == Constants.YesNoInvalid.INVALID.value.toLong()

fun isNullOrEmpty(text: String?) = text.isNullOrEmpty()

fun isTrue(booleanValue: Boolean?) = booleanValue != null && booleanValue

fun isYes(intValue: Int?) = intValue != null && intValue == Constants.YesNoInvalid.YES.value

/**
 * The text must equal the decimal form of the YES code exactly, with no surrounding spaces.
 */
fun isYes(textValue: String?) = textValue != null && textValue == Constants.YesNoInvalid.YES.value.toString()

fun View.startShakeAnimation() {
    val anim = AnimationUtils.loadAnimation(this.context, R.anim.anim_shake)
    this.startAnimation(anim)
}

/**
 * A null iterable gives the four-character text "null" rather than an empty string, and null
 * elements are also written as "null".
 */
fun Iterable<Any?>?.joinOrNull(delimiter: CharSequence): String =
    this?.joinToString(
        separator = delimiter) ?: "null"

fun Context.restartSplash() {
    val intent = Intent(this, KSplashActivity::class.java)
    intent.action = "ACTION_KILL"
    // CLEAR_TASK takes effect only together with NEW_TASK, and together they finish the task's
    // existing activities so the splash screen starts in a fresh task.
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
    this.startActivity(intent)
}

fun isYoutubeType(videoType: String?): Boolean {
    return if (videoType == null) {
        false
    } else {
        // contentEquals compares character by character, and a match on any one of the three
        // YouTube engine types gives true.
        videoType.contentEquals(CurrencyFormatter.VideoPlayerEngine.YOUTUBE_NEW.type)
                || videoType.contentEquals(CurrencyFormatter.VideoPlayerEngine.YOUTUBE_HTML.type)
                || videoType.contentEquals(CurrencyFormatter.VideoPlayerEngine.YOUTUBE_EXO.type)
    }
}

/**
 * lifecycleScope is cancelled when the owner is destroyed, which stops the collection; it keeps
 * collecting while the owner is stopped, and result runs on the main thread for each emission.
 */
fun <T> LifecycleOwner.safeCollectFlow(flow: Flow<T>, result: (T) -> Unit) {
    lifecycleScope.launch {
        flow.collect { data ->
            result(data)
        }
    }
}

fun View.setHeightDp(size: Float) {
    // A view that has no layout params yet is left unchanged.
    val params = this.layoutParams ?: return
    params.height = ImageLoader.dpToPx(size)
    // Assigning the params back requests a new layout, so the new height takes effect.
    this.layoutParams = params
}

/**
 * By default the whole text is bold; start and end must lie within text or setSpan throws.
 */
fun TextView.setBoldSpan(text: String, start: Int = 0, end: Int = text.length) {
    val spannableString = SpannableStringBuilder(text)
    spannableString.setSpan(StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    this.text = spannableString
}

fun View.makeVisible() {
    // Skips the assignment when the view is already visible.
    if (this.visibility.differs(View.VISIBLE))
        this.visibility = View.VISIBLE
}

/**
 * Scales by 10^precision, then Math.round rounds ties upward: 0.125 with precision 2 gives 12.5,
 * which becomes 13, while -0.125 becomes -12.
 */
fun Double.toRoundedLong(precision: Int) = this.times(10.0.pow(precision)).roundToLong()

@SuppressLint("DefaultLocale")
fun String.capitalizeWords(): String {
    // Splits on single spaces only, so runs of spaces leave empty words that are kept and joined
    // back.
    return split(" ").joinToString(separator = " ") { word ->
        word.asSequence().mapIndexed { index, c ->
            if (index == 0)
                // Only the first character of each word changes, and Char.uppercase returns a
                // String that can be longer than one character.
                c.uppercase()
            else
                c
        }.joinToString(separator = "")
    }
}

/**
 * Null maps to INVALID, so the three possible inputs map to three distinct codes.
 */
fun Boolean?.toYesNoInvalid() = when {
    this == true -> Constants.YesNoInvalid.YES.value
    this == false -> Constants.YesNoInvalid.NO.value
    else -> Constants.YesNoInvalid.INVALID.value
}

/**
 * Base64.decode throws IllegalArgumentException on bad input, and bytes that are not valid UTF-8
 * become replacement characters.
 */
fun String?.base64Decode() = this?.let { Base64.decode(this, Base64.DEFAULT).toString(Charsets.UTF_8) }

fun Context.showToast(message: String?, toastDuration: Int = Toast.LENGTH_SHORT) {
    if (message == null)
        return

    Toast.makeText(this, message, toastDuration).show()
}

/**
 * A null receiver or context gives 0, and toInt truncates, so 1 dp at density 1.5 gives 1 px.
 */
fun Int?.dpToPx(context: Context?): Int {
    if (this == null || context == null) return 0

    return TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, this.toFloat(), context.resources.displayMetrics
    ).toInt()
}

fun WebView?.injectBuildInfo() {
    if (this == null) return
    val rootObj = JsonObject()
    // Builds {"appVersion", "apiVersion", "deviceInfo": {"brand", "model", "sdk", "deviceId"}} for
    // the page script.
    rootObj.addProperty("appVersion", AppInfo.getAppVersion())
    rootObj.addProperty("apiVersion", AppInfo.getApiVersion())

    val deviceInfo = JsonObject()
    deviceInfo.addProperty("brand", Build.BRAND)
    deviceInfo.addProperty("model", Build.MODEL)
    deviceInfo.addProperty("sdk", Build.VERSION.SDK_INT)
    deviceInfo.addProperty("deviceId", ClassplusApplication.getDeviceId())
    rootObj.add("deviceInfo", deviceInfo)

    // The javascript: scheme runs updateBuildInfo inside the page already loaded, so that page
    // must define the function.
    this.loadUrl("javascript:updateBuildInfo('" + rootObj + "')")
}

/**
 * The parameter is joined with & rather than ?, so the URL must already have a query part; null
 * stays null.
 */
fun String?.appendNewPaymentFlow() = this?.let { "$this&isNewPaymentFlow=0" }

fun Boolean?.toVisibleOrGone() = if (this == true) View.VISIBLE else View.GONE

/**
 * base64 encoded string
 */
fun String?.base64Encode() = this?.let { Base64.encodeToString(this.toByteArray(), Base64.DEFAULT).trim() }

fun Long?.formatDuration(): String {
    // Null or negative input shows "0:00".
    if (this == null || this < 0) return "0:00"

    // Converts milliseconds to seconds as a float, so 90500 becomes 90.5 before formatting.
    val videoDuration = this / 1000.0F
    return TimeFormatter.formatSeconds(videoDuration)
}

fun String.boldSearchMatch(searchString: String): SpannableString {
    val spannableString = SpannableString(this)
    // When searchString is absent, indexOf returns -1 and nothing is bold.
    val startIndex = this.indexOf(searchString)
    // Only the first occurrence is bolded, and the search is case-sensitive.
    val endIndex = startIndex + searchString.length
    if (startIndex >= 0) spannableString.setSpan(StyleSpan(Typeface.BOLD), startIndex, endIndex,
        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    return spannableString
}

fun Resources.getFloatResource(id: Int): Float {
    val outValue = TypedValue()
    // Passing true resolves references before the value is read, and complexToFloat then reads the
    // data field.
    this.getValue(id, outValue, true)
    return TypedValue.complexToFloat(outValue.data)
}

fun <T> Response<T>?.toRetrofitException(retrofit: Retrofit? = null): RetrofitException? {
    return when {
        // A null response becomes an unexpected error, a successful one gives null to mean no
        // error, and any other response becomes an HTTP error carrying its request URL.
        this == null -> RetrofitException.unexpectedError(Exception("Initilisation Exception"))
        this.isSuccessful -> null
        else -> RetrofitException.httpError(this.raw().request().url().toString(), this, retrofit)
    }
}

fun Throwable?.toRetrofitException(retrofit: Retrofit?): RetrofitException {
    return when (this) {
        is HttpException -> {
            val response = this.response()
            // Codes of 500 and above use a fixed message, so 503 gives "503 Internal Server
            // Error"; lower codes keep the response, whose URL may be null.
            if (this.code() >= 500) {
                val message = "${this.code()} Internal Server Error"
                RetrofitException.serverError(this, message)
            } else {
                RetrofitException.httpError(response?.raw()?.request()?.url()?.toString(), response, retrofit)
            }
        }

        is IOException -> {
            // IOException covers network failures such as timeouts; a null receiver falls through
            // to unexpectedError.
            RetrofitException.networkError(this)
        }

        else -> {
            RetrofitException.unexpectedError(this)
        }
    }
}

fun View.hideGone() {
    // Skips the assignment when the view is already gone.
    if (this.visibility.differs(View.GONE))
        this.visibility = View.GONE
}

fun View?.hideKeyboard(): Boolean {
    if (this == null) return false

    return try {
        // The as? cast gives null when no input service is available; the result is whether the
        // keyboard was actually hidden, and any exception is logged and returns false.
        val inputMethodManager = this.context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        inputMethodManager?.hideSoftInputFromWindow(this.windowToken, 0) ?: false
    } catch (e: Exception) {
        Logger.warn(e)
        false
    }
}

fun View.makeInvisible() {
    if (this.visibility.differs(View.INVISIBLE))
        this.visibility = View.INVISIBLE
}

/**
 * Returns 1 only for exactly 0 and returns 0 otherwise: 0 gives 1, while 5 and null both give 0.
 */
fun Int?.isZeroOrNull() = if (this == null || this != 0) 0 else 1

fun Boolean?.toVisibleOrInvisible() = if (this == true) View.VISIBLE else View.INVISIBLE

/**
 * Reads is_apk from the application context and joins it with &, so it has the same query
 * precondition as appendNewPaymentFlow.
 */
fun String?.appendApkFlag() = this?.let { "${this}&is_apk=${ClassplusApplication.appContext.getString(R.string.is_apk)}" }

/**
 * True only when decoding then re-encoding reproduces the input exactly, without the line breaks
 * that the encoder puts in a long output; input that is not Base64 at all is false.
 */
fun String?.isBase64Encoded(): Boolean {
    return when {
        this == null -> false
        else -> try {
            // Decoded bytes that are not valid UTF-8 turn into replacement characters, so the
            // re-encoded text differs and the result is false.
            this.base64Decode().base64Encode()?.replace("\n", "") == this
        } catch (e: IllegalArgumentException) {
            false
        }
    }
}

fun CharSequence?.isAllDigits(): Boolean {
    this ?: return false
    var index = 0
    val len = this.length

    // An empty sequence never enters the loop and returns true.
    while (index < len) {
        val codepoint = Character.codePointAt(this, index)
        if (!Character.isDigit(codepoint)) {
            return false
        }
        // Steps by code point, so a surrogate pair advances two chars and is tested as one digit.
        index += Character.charCount(codepoint)
    }

    return true
}

fun CharSequence?.isValidEmail(): Boolean {
    return this?.let {
        // The platform pattern must match the whole text, not just part of it.
        this.isNotEmpty() && Patterns.EMAIL_ADDRESS.matcher(this).matches()
    } ?: false
}

/**
 * Null counts as not true.
 */
fun Boolean?.isNotTrue() = this == null || this == false

fun Int?.isNo() = this != null && this == Constants.YesNoInvalid.NO.value

fun String?.isNo() = this != null && this == Constants.YesNoInvalid.NO.value.toString()

/**
 * Null is not false; only an actual false gives true.
 */
fun Boolean?.isFalse() = this != null && this == false

fun Boolean?.toGoneIfTrue() = if (this == true) View.GONE else View.VISIBLE

fun Int.differs(other: Int): Boolean = this != other
