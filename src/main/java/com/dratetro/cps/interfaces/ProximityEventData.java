package com.dratetro.cps.interfaces;

/**
 * The content a proximity event delivers.
 *
 * @param <D> the data
 * @param <F> the fallback data
 */
public interface ProximityEventData<D, F> {

    enum Type {
        AUDIO,
        WEB
    }

    D getData();

    F getFallbackData();

    String getName();

    String getImageUri();

    Type getType();
}
