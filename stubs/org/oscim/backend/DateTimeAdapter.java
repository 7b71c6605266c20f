// Stand-in for the forked VTM map engine (a renderer, unpublished; GL does not run here): written from the callers in this repo.
package org.oscim.backend;

/** Clock of the platform; instance may be replaced (e.g. by a test clock). */
public class DateTimeAdapter {
    public static DateTimeAdapter instance = new DateTimeAdapter();

    /** Wall-clock milliseconds. */
    public long getCurrentMillis() {
        return System.currentTimeMillis();
    }
}
