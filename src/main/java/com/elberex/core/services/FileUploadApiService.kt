package com.elberex.core.services

import android.net.Uri
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import com.elberex.core.app.BaseApp
import com.elberex.core.data.api.BaseElberexBean
import com.elberex.core.services.dto.FileUploadResponse
import java.io.File
import javax.inject.Inject
import javax.inject.Singleton
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.Retrofit
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part

@Singleton
class FileUploadApiService @Inject constructor(retrofit: Retrofit) {

    internal interface Api {
        @Multipart
        @POST("files")
        suspend fun upload(
            @Part("userId") userId: RequestBody,
            @Part file: MultipartBody.Part
        ): BaseElberexBean<FileUploadResponse, Any>
    }

    private val api = retrofit.create(Api::class.java)

    /** Uploads a local file (a path, file:// or content:// uri) as [userId]'s, reporting bytes sent to [listener]. */
    suspend fun uploadFile(
        userId: Int,
        filePath: String,
        listener: UploadProgressRequestBody.ProgressListener
    ): BaseElberexBean<FileUploadResponse, Any> {
        val resolver = BaseApp.getApplication().contentResolver
        val uri = Uri.parse(filePath)
        var name: String? = null
        // -1 is kept when the provider reports no size, and OkHttp reads a content length of -1 as
        // unknown.
        var size = -1L
        val body = if (uri.scheme == "content") {
            resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)?.use {
                if (it.moveToFirst()) {
                    name = it.getString(0)
                    if (!it.isNull(1)) size = it.getLong(1)
                }
            }
            val type = resolver.getType(uri)?.toMediaTypeOrNull()
            // The stream opener is a lambda, so the uri is opened only when the body is written. A
            // fresh stream is opened on every writeTo call.
            UploadProgressRequestBody(type, size, { resolver.openInputStream(uri) ?: error("Can't open $filePath") }, listener)
        } else {
            val file = File(uri.path ?: filePath)
            name = file.name
            val type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension.lowercase())?.toMediaTypeOrNull()
            UploadProgressRequestBody(type, file.length(), { file.inputStream() }, listener)
        }
        // The part's file name falls back from the display or file name, to the uri's last
        // segment, to the literal "file".
        val part = MultipartBody.Part.createFormData("file", name ?: uri.lastPathSegment ?: "file", body)
        return api.upload(userId.toString().toRequestBody(), part)
    }
}
