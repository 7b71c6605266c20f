package com.dratetro.app.android.dratetro.base.data

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.annotations.SerializedName

/**
 * Result of the backend function LoadCampaign: the campaign's images. The URIs come without a
 * scheme ("//host/path").
 */
data class CampaignDetails(
    @SerializedName("image_uri") val imageUri: String?,
    @SerializedName("panorama_uri") val panoramaUri: String?,
) : BackendFunctionResult {
    companion object {
        private val gson = Gson()

        fun fromJson(json: JsonElement): CampaignDetails = gson.fromJson(json, CampaignDetails::class.java)
    }
}
