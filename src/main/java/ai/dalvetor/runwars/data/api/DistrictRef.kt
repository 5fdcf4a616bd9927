/*
 * A district reference that requires only id; a missing name, color or slug decodes as null.
 */
package ai.dalvetor.runwars.data.api

import kotlinx.serialization.Serializable

@Serializable
data class DistrictRef(
    val id: String,
    val name: String? = null,
    val color: String? = null,
    val slug: String? = null,
)
