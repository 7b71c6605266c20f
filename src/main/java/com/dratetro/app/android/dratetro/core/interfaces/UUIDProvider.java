package com.dratetro.app.android.dratetro.core.interfaces;

/**
 * Gives the unique name under which something of a guide is stored.
 */
public interface UUIDProvider {
    String getUUID(Long guideID);
}
