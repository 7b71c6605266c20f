package com.dratetro.app.android.dratetro.core

import com.dratetro.app.ConTag
import com.dratetro.cps.interfaces.ICpsConnector

/**
 * User Interface Operator interface for the DratetroManager Library.
 */
interface IDratetroManagerUIO : AuthenticationProvider {

    /**
     * Hide the download notification.
     *
     * @param id of the download notification to hide
     */
    fun hideDownloadNotification(id: Long)

    /**
     * Shows the AmbiguousFloorDialog to solve an ambiguous
     * floor estimation.
     *
     * @param ambiguousFloorDialogCallback for the callback function
     * @param guessedFloor - the guessed floor
     * @return true on successful dialog job
     */
    fun showAmbiguousFloorDialog(ambiguousFloorDialogCallback: ICpsConnector.AmbiguousFloorDialogCallback?,
                                 guessedFloor: Int): Boolean

    /**
     * Show the download notification.
     *
     * @param tag of the download notification to show
     */
    fun showDownloadNotification(tag: ConTag?)
}
