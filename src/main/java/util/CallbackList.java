package util;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A list of callbacks that may change while it is walked.
 */
public class CallbackList<T> extends CopyOnWriteArrayList<T> {

  /** Implemented by handlers of the callbacks of type T. */
  public interface Callback<T> {
  }
}
