/*
 * An empty marker interface for scroll listeners; it declares no methods.
 */
package app.scroll;

/**
 * Scroll event listener type.
 */
public final class ScrollEvents {
    public interface Callback {
    }
}
