/*
 * Holds one widget snapshot for serialization, with every field nullable and a fixed serial name.
 */
package app.widget2

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("app.branelor.widget.home.HomeData")
data class HomeData(
    val name: String?,
    val reportTime: String?,
    val temperature: Double?,
    val rain: Double?,
    val weather: String?,
    val isDaytime: Boolean?,
    val warnings: List<String>?
)
