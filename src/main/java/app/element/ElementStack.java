/*
 * Keeps a stack of element id chains, and push puts the newest one at the head.
 */
package app.element;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

/**
 * The element chains built so far, the latest first.
 */
public final class ElementStack {
    public static final Deque<List<String>> chains = new ArrayDeque<>();

    public static void push(List<String> chain) {
        chains.push(chain);
    }
}
