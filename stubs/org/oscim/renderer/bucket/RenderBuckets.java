// Stand-in for the forked VTM map engine (a renderer, unpublished; GL does not run here): written from the callers in this repo.
package org.oscim.renderer.bucket;

/** The buckets of a tile or renderer, one per level and kind, kept in ascending level order. */
public class RenderBuckets {
    private RenderBucket mHead;
    private boolean mPrepared;

    /** The first bucket (follow next for the rest). */
    public synchronized RenderBucket get() {
        return mHead;
    }

    public synchronized void set(RenderBucket buckets) {
        mHead = buckets;
    }

    /** Marks the buckets complete. */
    public synchronized void prepare() {
        mPrepared = true;
    }

    public synchronized boolean isPrepared() {
        return mPrepared;
    }

    public PolygonBucket getPolygonBucket(int level) {
        return get(PolygonBucket.class, level);
    }

    public MeshBucket getMeshBucket(int level) {
        return get(MeshBucket.class, level);
    }

    public LineBucket getLineBucket(int level) {
        return get(LineBucket.class, level);
    }

    public LineTexBucket getLineTexBucket(int level) {
        return get(LineTexBucket.class, level);
    }

    public CircleBucket getCircleBucket(int level) {
        return get(CircleBucket.class, level);
    }

    private synchronized <T extends RenderBucket> T get(Class<T> type, int level) {
        RenderBucket prev = null;
        RenderBucket b = mHead;
        while (b != null && (b.level < level || (b.level == level && b.getClass() != type))) {
            prev = b;
            b = b.next;
        }
        if (b != null && b.level == level && b.getClass() == type)
            return type.cast(b);
        T created;
        try {
            created = type.getConstructor(int.class).newInstance(level);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        created.next = b;
        if (prev == null) mHead = created;
        else prev.next = created;
        return created;
    }
}
