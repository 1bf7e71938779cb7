package com.unity3d.player;

import android.app.Activity;

/**
 * Stand-in for Unity's player class (the game engine that hosts the SDK; not rebuilt): the game's
 * current activity, and UnitySendMessage, which prints each message that the SDK sends to the game.
 */
public class UnityPlayer {
  public static Activity currentActivity;

  /**
   * This stub only prints the message, unlike Unity, which calls the named method on the named
   * GameObject.
   */
  public static void UnitySendMessage(String gameObject, String method, String message) {
    System.out.println("UnitySendMessage " + gameObject + " " + method + " " + message);
  }
}
