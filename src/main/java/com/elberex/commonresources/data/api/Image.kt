package com.elberex.commonresources.data.api

/** An image: its original [url] and the urls of its sizes by name ("sm", "md", ...). */
class Image(val url: String?) {
    var sizes: Map<String, String>? = null

    /**
     * An empty url or size counts as missing, so only a non-empty one makes this true.
     */
    fun hasAnySize(): Boolean = !url.isNullOrEmpty() || sizes?.values?.any { it.isNotEmpty() } == true
}
