package com.elberex.core.services.dto

/** The server's handle of an uploaded file, sent in place of the file in answers. */
class FileUploadResponse(val token: String?)
