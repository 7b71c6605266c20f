// Stand-in for the forked VTM map engine (a renderer, unpublished; GL does not run here): written from the callers in this repo.
package org.oscim.theme;

/** A loaded render theme. */
public interface IRenderTheme {

    class ThemeException extends IllegalArgumentException {
        public ThemeException(String message) {
            super(message);
        }

        public ThemeException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
