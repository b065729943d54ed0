package com.elberex.common_api.data.model

/** A file by its url; a missing url becomes "". */
class FileModel(url: String?) {
    /**
     * Never null, so callers can test for an empty url.
     */
    val url: String = url.orEmpty()
}
