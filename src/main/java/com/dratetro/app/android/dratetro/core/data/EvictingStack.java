/*
 * Keeps a bounded stack of non-null elements backed by an ArrayDeque. add and offer push onto the
 * front; once the stack holds capacity elements, they first remove the element at the back. Other
 * Deque calls go straight to the backing deque through ForwardingDeque and do not evict.
 */
package com.dratetro.app.android.dratetro.core.data;

import com.google.common.base.Preconditions;
import com.google.common.collect.ForwardingDeque;

import java.util.ArrayDeque;
import java.util.Deque;

public final class EvictingStack<T> extends ForwardingDeque<T> {

    private final Deque<T> elements;
    private final int capacity;

    private EvictingStack(int capacity) {
        // Zero is allowed; such a stack never stores anything.
        Preconditions.checkArgument(capacity >= 0, "maxSize (%s) must >= 0", capacity);
        this.elements = new ArrayDeque<>(capacity);
        this.capacity = capacity;
    }

    public static <T> EvictingStack<T> create(int maxSize) {
        return new EvictingStack<>(maxSize);
    }

    @Override
    protected Deque<T> delegate() {
        return elements;
    }

    /**
     * {@inheritDoc Queue#add(Object)}
     *
     * Add to top of stack
     */
    @Override
    public boolean add(T element) {
        Preconditions.checkNotNull(element);
        // With capacity 0 the element is dropped, yet true is still returned.
        if (capacity > 0) {
            // Example with capacity 2: add a, add b gives [b, a]; add c evicts a and gives [c, b].
            if (size() == capacity) {
                elements.removeLast();  // Evict
            }
            elements.addFirst(element);
        }
        return true;
    }

    @Override
    public boolean offer(T o) {
        // Routes through add so that eviction and the null check also apply to offer.
        return add(o);
    }
}
