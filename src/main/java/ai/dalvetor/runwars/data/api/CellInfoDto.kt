/*
 * Holds one map cell's details decoded from JSON by kotlinx.serialization; only h3 is required,
 * and absent keys become null or an empty event list.
 */
package ai.dalvetor.runwars.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * district and arena stay raw JsonElement values, so any JSON shape decodes; the two snake_case
 * timestamps are kept as unparsed strings.
 */
@Serializable
data class CellInfoDto(
    val h3: String,
    val district: JsonElement? = null,
    val arena: JsonElement? = null,
    val owner: OwnerDto? = null,
    val strength: Int? = null,
    @SerialName("captured_at") val capturedAt: String? = null,
    @SerialName("protected_until") val protectedUntil: String? = null,
    val events: List<CellEventDto> = emptyList(),
)
