/*
 * Listener that PluginSettingsManager calls after writeSetting applies a changed value.
 */
package com.dratetro.cps.interfaces;

public interface IOnPluginSettingsChanged {

    void onPluginSettingsChanged();
}
