/*
 * Holds five size variants of an image as FileModel values. They come from a possibly null
 * ImageDto, or from one original file with the other four built from null.
 */
package com.elberex.common_api.data.model

import com.elberex.common_api.data.network.ImageDto

data class ImageModel(
    val sm: FileModel,
    val md: FileModel,
    val lg: FileModel,
    val origin: FileModel,
    val site: FileModel
) {
    constructor(dto: ImageDto?) : this(
        FileModel(dto?.sm),
        FileModel(dto?.md),
        FileModel(dto?.lg),
        FileModel(dto?.origin),
        FileModel(dto?.site),
    )

    constructor(origin: FileModel) : this(FileModel(null), FileModel(null), FileModel(null), origin, FileModel(null))

    // the site image is not taken into account
    val isEmpty get() = listOf(sm, md, lg, origin).all { it.url.isEmpty() }
}
