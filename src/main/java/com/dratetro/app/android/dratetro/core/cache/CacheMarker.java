/*
 * Empty public class with no fields or methods.
 */
package com.dratetro.app.android.dratetro.core.cache;

public class CacheMarker {
}
