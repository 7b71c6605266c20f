/*
 * Serializable nested Asset array body; unlike FindAssetBody, it defines no success check.
 */
package com.dratetro.contagtlivelocationsharing.model.asset.responses

import kotlinx.serialization.Serializable

@Serializable
class GetAssetsOfAccountBody(
    val GetAssetsOfAccount: Array<Array<Asset>>?
)
