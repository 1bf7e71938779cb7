package com.zeus.unitynativedownloader;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Process;

import com.unity3d.player.UnityPlayer;

import java.util.List;

/**
 * Whether the game is in the background, read through the game's current activity.
 */
public class BackgroundUtil {
    public static boolean IsBackGround() {
        Activity activity = UnityPlayer.currentActivity;
        if (activity == null)
            return false;
        ActivityManager am = (ActivityManager) activity.getApplicationContext()
                .getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes == null)
            return false;
        for (ActivityManager.RunningAppProcessInfo info : processes) {
            if (info.pid == Process.myPid())
                return info.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        }
        return false;
    }
}
