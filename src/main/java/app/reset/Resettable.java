/*
 * Contract for objects that can return their state to a starting point.
 */
package app.reset;

public interface Resettable {

    void reset();

}
