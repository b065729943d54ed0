package com.elberex.core.services

/** A server answer carrying an error code (and its message, when the server sent one). */
class CodeException(val code: Int, message: String? = null) : Exception(message)
