package com.elberex.core.services.favorites

import android.view.View
import com.elberex.commonresources.data.api.Image
import com.elberex.core.R
import com.elberex.core.data.api.BaseElberexBean
import com.elberex.core.services.CodeException
import com.google.android.material.snackbar.Snackbar
import javax.inject.Inject
import javax.inject.Singleton
import retrofit2.Retrofit
import retrofit2.http.Body
import retrofit2.http.POST

/** An item to add to or remove from the user's favourites; [isFavorite] is its state before the change. */
class Favorite(val type: String, val id: Int, val name: String, val image: Image?, val isFavorite: Boolean)

/**
 * Builds a Favorite of type "task".
 */
fun taskFavorite(id: Int, name: String, image: Image?, isFavorite: Boolean) = Favorite("task", id, name, image, isFavorite)

@Singleton
class FavoritesService @Inject constructor(retrofit: Retrofit) {

    internal interface Api {
        @POST("favorites")
        suspend fun update(@Body favorite: Favorite): BaseElberexBean<Int, Any>
    }

    private val api = retrofit.create(Api::class.java)

    /** Sends the change to the server; a refused change throws [CodeException]. */
    suspend fun updateFavorite(favorite: Favorite) {
        // Only the envelope's error counts; the returned Int is ignored. With no error the call
        // returns normally.
        api.update(favorite).error?.let { throw CodeException(it.code, it.message) }
    }
}

/**
 * Shows the snackbar at once. The returned one can still be dismissed or changed by the caller.
 */
fun FavoriteAddedSnackBar(view: View): Snackbar =
    Snackbar.make(view, R.string.core_favorite_added_text, Snackbar.LENGTH_SHORT).apply { show() }

fun FavoriteRemovedSnackBar(view: View): Snackbar =
    Snackbar.make(view, R.string.core_favorite_removed_text, Snackbar.LENGTH_SHORT).apply { show() }
