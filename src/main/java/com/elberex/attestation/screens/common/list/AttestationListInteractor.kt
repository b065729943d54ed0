/*
 * Fetches the attestation materials and turns them into ComponentData trees for the list. Each
 * material group becomes one item holding an id, the group flag, a title and a nested list of its
 * materials, each with id, title and description. A response without success becomes a
 * CodeException carrying the server's error code and message, so the caller's error path handles
 * it.
 */
package com.elberex.attestation.screens.common.list

import com.elberex.core.data.ComponentData
import com.elberex.core.data.DescriptionComponent
import com.elberex.core.data.IdComponent
import com.elberex.core.data.IsGroupComponent
import com.elberex.core.data.TitleComponent
import com.elberex.core.data.api.BaseElberexBean
import com.elberex.core.services.CodeException
import com.elberex.screens.types.base.interactor.Interactor
import javax.inject.Inject
import retrofit2.Retrofit
import retrofit2.http.GET

interface AttestationApiService {
    @GET("attestation/materials")
    suspend fun getMaterials(): BaseElberexBean<List<MaterialGroupDto>, Any>
}

class MaterialGroupDto(val id: Int, val title: String?, val materials: List<MaterialDto>?)

class MaterialDto(val id: Int, val title: String?, val description: String?)

/**
 * Injected by Guice with the app's singleton Retrofit.
 */
class AttestationListInteractor @Inject constructor(retrofit: Retrofit) : Interactor() {

    /**
     * The service is created once per interactor from the shared Retrofit.
     */
    private val api = retrofit.create(AttestationApiService::class.java)

    /** The material groups, each a group item whose ListComponent holds its materials. */
    suspend fun getMaterials(): List<ComponentData> {
        val response = api.getMaterials()
        // Only the success payload is mapped; anything else throws.
        val groups = response.success ?: throw CodeException(response.error.code, response.error.message)
        return groups.map { group ->
            ComponentData {
                +IdComponent(group.id)
                +IsGroupComponent
                +TitleComponent(group.title)
                +group.materials?.map { material ->
                    ComponentData {
                        +IdComponent(material.id)
                        +TitleComponent(material.title)
                        +DescriptionComponent(material.description)
                    }
                }
            }
        }
    }
}
