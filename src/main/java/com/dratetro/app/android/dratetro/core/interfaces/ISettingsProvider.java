/*
 * Supplies the backend URI, API key, user and password.
 */
package com.dratetro.app.android.dratetro.core.interfaces;

public interface ISettingsProvider {
	String getConfigApiUri();

	String getConfigApiKey();

	String getConfigApiUser();

	String getConfigApiPassword();
}
