/*
 * Declares a callback-list callback typed to scroll event callbacks, with no members.
 */
package app.scroll;

import util.CallbackList;

public final class ScrollListenerAdapter implements CallbackList.Callback<ScrollEvents.Callback> {
}
