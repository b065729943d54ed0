/*
 * Pins two model rules: how nextPage steps through pages, and how ImageModel treats missing image
 * sizes.
 */
package com.elberex.common_api

import com.elberex.common_api.data.model.ImageModel
import com.elberex.common_api.data.network.ImageDto
import com.elberex.common_api.data.network.MetaDto
import com.elberex.common_api.data.network.PaginationDto
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class CommonApiModelsTest {

    @Test
    fun nextPageFollowsTheCurrentPageUntilTheLast() {
        // Page 2 of 5 gives 3. The last page, an unknown current page, or missing pagination all
        // give null.
        assertEquals(3, MetaDto(PaginationDto(currentPage = 2, pagesCount = 5)).nextPage())
        assertNull(MetaDto(PaginationDto(currentPage = 5, pagesCount = 5)).nextPage())
        assertNull(MetaDto(PaginationDto(currentPage = null, pagesCount = 5)).nextPage())
        assertNull(MetaDto(null).nextPage())
    }

    @Test
    fun imageModelFallsBackToEmptyFilesForMissingSizes() {
        val image = ImageModel(ImageDto(sm = null, md = "md.png", lg = null, origin = null, site = "site.png"))
        // A missing size becomes a file with an empty url instead of null.
        assertEquals("", image.sm.url)
        assertEquals("md.png", image.md.url)
        assertFalse(image.isEmpty)
        assertTrue(ImageModel(null as ImageDto?).isEmpty)
        // isEmpty holds when every size is null, even though site is set, so site alone does not
        // count as an image.
        assertTrue(ImageModel(ImageDto(null, null, null, null, "site.png")).isEmpty)
    }
}
