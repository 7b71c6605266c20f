/*
 * Holds a label's text, style, geo anchor, priority and its fade and placement state. Labels are
 * ordered by priority, then text length, then latitude, with visible before hidden.
 * nextLabelPosition switches a hidden label between bottom and top placement, and switches are at
 * least ICON_REPLACEMENT_DELAY_MS apart.
 */
package org.oscim.renderer.other;

import com.google.j2objc.annotations.Weak;

import org.oscim.backend.DateTimeAdapter;
import org.oscim.core.GeoPoint;
import org.oscim.renderer.bucket.TextItem;
import org.oscim.theme.styles.TextStyle;

public class VTMTextItemWrapper implements Comparable<VTMTextItemWrapper> {
    /**
     * Minimum milliseconds between two placement switches.
     */
    public static final int ICON_REPLACEMENT_DELAY_MS = 100;
    public String text;
    public TextStyle style;
    public GeoPoint p;
    public int priority;
    public float alpha = 0;
    public boolean shouldClusterOut = false;
    public boolean allowFading = false;
    public TEXT_ITEM_FADE_MODE fadeMode = TEXT_ITEM_FADE_MODE.HIDDEN;
    public LabelPositioning labelPositioning = LabelPositioning.BOTTOM;
    /**
     * j2objc marks this reference as weak in translated Objective-C code.
     */
    @Weak
    public TextItem item;
    /**
     * Time of the last placement switch, used for throttling.
     */
    private long lastPositionMillis = 0;
    private int positionAttempts = 0;

    public VTMTextItemWrapper(String text, TextStyle style, GeoPoint p, int priority) {
        this.text = text;
        this.style = style;
        this.p = p;
        this.priority = priority;
    }

    public boolean nextLabelPosition() {
        // Only hidden labels switch placement. For example, with the last switch at 1000 ms and
        // the time now 1050 ms, 50 < 100, so the method returns false.
        if (fadeMode != TEXT_ITEM_FADE_MODE.HIDDEN || DateTimeAdapter.instance.getCurrentMillis() - lastPositionMillis < ICON_REPLACEMENT_DELAY_MS) {
            return false;
        }
        positionAttempts++;
        lastPositionMillis = DateTimeAdapter.instance.getCurrentMillis();
        if (positionAttempts == 0) {
            return false;
        }
        // BOTTOM and TOP swap with each other. LEFT and RIGHT are left unchanged but still return
        // true.
        switch (labelPositioning) {
            case BOTTOM:
                labelPositioning = LabelPositioning.TOP;
                return true;
            case TOP:
                labelPositioning = LabelPositioning.BOTTOM;
                return true;
        }
        return true;
    }


    @Override
    public int compareTo(VTMTextItemWrapper b) {
        // Ascending order, so priority 1 sorts before priority 2.
        int diff = Integer.compare(priority, b.priority);
        if (diff != 0) return diff;
        diff = Integer.compare(text.length(), b.text.length());
        if (diff != 0) return diff;
        diff = Double.compare(p.lat, b.p.lat);
        if (diff != 0) return diff;
        // On a full tie, a VISIBLE label sorts before a HIDDEN one.
        if (fadeMode == TEXT_ITEM_FADE_MODE.HIDDEN && b.fadeMode == TEXT_ITEM_FADE_MODE.VISIBLE)
            return +1;
        if (fadeMode == TEXT_ITEM_FADE_MODE.VISIBLE && b.fadeMode == TEXT_ITEM_FADE_MODE.HIDDEN)
            return -1;
        return 0;
    }

    public enum TEXT_ITEM_FADE_MODE {
        FADE_IN,
        FADE_OUT,
        VISIBLE,
        HIDDEN,
        UNDETERMINED
    }

    public enum LabelPositioning {
        TOP, BOTTOM, LEFT, RIGHT
    }
}
