/*
 * Turns a shared-location response into a guide load. When the location is complete, it loads
 * guide content for the root tag into the wrapped Observer and posts a location-share event.
 * Otherwise the Observer gets an error.
 */
package com.dratetro.app.android.dratetro.core

import com.dratetro.app.android.dratetro.base.data.Event
import com.dratetro.app.android.dratetro.base.data.Frontend
import com.dratetro.contagtlivelocationsharing.model.responses.RequestSharedLocationResponse

import io.reactivex.Observer
import io.reactivex.SingleObserver
import io.reactivex.disposables.Disposable

class PintagResponseObserver(private val observer: Observer<Frontend.Guide>,
                             private val provider: GuideContentProvider
) : SingleObserver<RequestSharedLocationResponse> {
    override fun onSubscribe(d: Disposable) {
        // Nothing to do on subscription.
    }

    override fun onError(e: Throwable) {
        observer.onError(e)
    }

    override fun onSuccess(response: RequestSharedLocationResponse) {
        val location = response.location

        // If any of building_id, root_tag or floor is null, the pin is rejected with
        // IllegalArgumentException and no event is posted.
        if(listOf(location.building_id, location.root_tag, location.floor).any { it == null }){
            observer.onError(IllegalArgumentException("Pin could not be resolved"))
        }else{
            provider.loadGuideContent(observer, location.root_tag!!)
            provider.eventObserver.onNext(Event(Event.Key.LOCATION_SHARE_UPDATE, response))
        }
    }
}
