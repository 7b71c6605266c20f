// Stand-in for the forked VTM map engine (a renderer, unpublished; GL does not run here): written from the callers in this repo.
package org.oscim.backend.canvas;

/** ARGB colours. */
public final class Color {
    private Color() {
    }

    /** Parses "#RRGGBB" or "#AARRGGBB"; IllegalArgumentException for anything else. */
    public static int parseColor(String colorString) {
        if (colorString == null || colorString.length() < 1 || colorString.charAt(0) != '#')
            throw new IllegalArgumentException("Unknown color: " + colorString);
        String hex = colorString.substring(1);
        if (hex.length() != 6 && hex.length() != 8)
            throw new IllegalArgumentException("Unknown color: " + colorString);
        long value;
        try {
            value = Long.parseLong(hex, 16);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Unknown color: " + colorString, e);
        }
        if (hex.length() == 6)
            value |= 0xFF000000L;
        return (int) value;
    }
}
