// Stand-in for the forked VTM map engine (a renderer, unpublished; GL does not run here): written from the callers in this repo.
package org.oscim.core;

import java.util.ArrayList;
import java.util.List;

public class TagSet {
    private final List<Tag> tags = new ArrayList<>();

    public void add(Tag tag) {
        tags.add(tag);
    }

    public void clear() {
        tags.clear();
    }

    /** Replaces the contents with a copy of the other set's tags. */
    public void set(TagSet other) {
        tags.clear();
        tags.addAll(other.tags);
    }

    /** The first tag with this key, or null. */
    public Tag get(String key) {
        for (Tag t : tags)
            if (t.key.equals(key)) return t;
        return null;
    }

    public boolean contains(String key, String value) {
        for (Tag t : tags)
            if (t.key.equals(key) && (value == null ? t.value == null : value.equals(t.value))) return true;
        return false;
    }
}
