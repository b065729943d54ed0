package com.elberex.common_api.data.network

/** Urls of an image's sizes as the server sends them. */
class ImageDto(
    val sm: String?,
    val md: String?,
    val lg: String?,
    val origin: String?,
    val site: String?
)
