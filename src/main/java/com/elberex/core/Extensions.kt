package com.elberex.core

import android.content.Context
import android.graphics.drawable.Drawable
import android.text.Html
import android.text.Spanned
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.URLSpan
import android.view.View
import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.annotation.IdRes
import androidx.annotation.PluralsRes
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.recyclerview.widget.RecyclerView
import com.elberex.core.app.BaseApp
import com.elberex.core.experemental.screens.notification.CommonMessage
import com.elberex.core.services.Notifier
import com.elberex.screens.android.AndroidView
import com.elberex.screens.types.base.presenter.Presenter

/** Settings of the module a presenter belongs to. */
data class ModuleConfiguration(val id: Int)

/**
 * Lower case only; isImage lowercases the extension before the lookup.
 */
private val IMAGE_EXTENSIONS = setOf("jpg", "jpeg", "png", "gif", "webp", "bmp", "heic", "heif")

fun View.gone() {
    visibility = View.GONE
}

fun View.visible() {
    visibility = View.VISIBLE
}

/**
 * The args fill the string's format placeholders.
 */
fun Context.string(@StringRes id: Int, vararg args: Any?): String = getString(id, *args)

fun RecyclerView.ViewHolder.string(@StringRes id: Int, vararg args: Any?): String = itemView.context.string(id, *args)

fun RecyclerView.ViewHolder.quantityString(@PluralsRes id: Int, count: Int, vararg args: Any?): String =
    itemView.resources.getQuantityString(id, count, *args)

/** A fresh copy of the drawable tinted with the colour. */
fun AndroidView<*>.tint(@DrawableRes drawable: Int, @ColorRes color: Int): Drawable =
    DrawableCompat.wrap(ContextCompat.getDrawable(context, drawable)!!.mutate()).also {
        DrawableCompat.setTint(it, ContextCompat.getColor(context, color))
    }

/** The view with this id in the screen's root, looked up on first use (after bindView). */
fun <T : View> AndroidView<*>.bind(@IdRes id: Int): Lazy<T> = lazy(LazyThreadSafetyMode.NONE) { root.findViewById<T>(id) }

fun AndroidView<*>.showMessage(message: CommonMessage) {
    Notifier.notify(root, message.getText(context), Notifier.Length.LONG)
}

/**
 * Shows simple markdown (**bold**, *italic*, [links](url), line breaks) with clickable links.
 * Returns whether the laid-out text is cut by maxLines.
 */
fun TextView.toMarkDown(text: String): Boolean {
    val spanned = renderMarkDown(text)
    setText(spanned)
    if (spanned.getSpans(0, spanned.length, URLSpan::class.java).isNotEmpty()) {
        movementMethod = LinkMovementMethod.getInstance()
    }
    // Without a layout yet (before the first layout pass) the answer is false. The ellipsis check
    // also catches a last line cut by ellipsize.
    return layout?.let { layout ->
        maxLines in 0 until lineCount || (lineCount > 0 && layout.getEllipsisCount(lineCount - 1) > 0)
    } ?: false
}

/** Shows simple markdown without making links clickable (for list rows). */
fun TextView.toSimpleMarkDown(text: String) {
    setText(renderMarkDown(text))
}

private fun renderMarkDown(text: String): Spanned {
    // The text is HTML-encoded first, so the only tags are those made below. Links are done first,
    // and bold before italic, so "**a**" becomes <b>a</b> rather than two italics.
    val html = TextUtils.htmlEncode(text)
        .replace(Regex("\\[([^\\]]+)]\\(([^)\\s]+)\\)"), "<a href=\"$2\">$1</a>")
        .replace(Regex("(\\*\\*|__)(?!\\s)(.+?)(?<!\\s)\\1"), "<b>$2</b>")
        .replace(Regex("(?<!\\w)([*_])(?!\\s)(.+?)(?<!\\s)\\1(?!\\w)"), "<i>$2</i>")
        .replace("\n", "<br>")
    // Line breaks survive only as the <br> tags added above, because HTML ignores plain newlines.
    return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY)
}

/** Whether a file extension (or a name ending in one) is an image type. */
fun String.isImage(): Boolean = substringAfterLast('.').lowercase() in IMAGE_EXTENSIONS

/** 1 (any non-zero) is true; 0 and null are false. */
fun Int?.toBoolean(): Boolean = this != null && this != 0

/** Bytes free for this app in its files directory's file system. */
fun Context.getAvailableSpaceOnDevice(): Long = filesDir.usableSpace

/**
 * Every presenter gets the tasks module's id from resources.
 */
fun Presenter<*, *, *, *>.getModuleConfiguration(): ModuleConfiguration =
    ModuleConfiguration(BaseApp.getApplication().resources.getInteger(R.integer.tasks_module_id))
