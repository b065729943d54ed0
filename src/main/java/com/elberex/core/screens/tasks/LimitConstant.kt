package com.elberex.core.screens.tasks

/** File extensions (as written in a path) that the app opens with a dedicated viewer. */
object LimitConstant {
    /**
     * Only the all-lower and all-upper forms are listed; "Pdf" is not.
     */
    fun getSupportedExtensionDocumentPdf(): List<String> = listOf("pdf", "PDF")

    fun getSupportedExtensionImageJpgJpegPng(): List<String> = listOf("jpg", "jpeg", "png", "JPG", "JPEG", "PNG")
}
