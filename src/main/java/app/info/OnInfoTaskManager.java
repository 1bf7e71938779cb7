/*
 * Builds a table from player info codes to handler tasks on construction, keyed by constants of
 * the player library that are looked up by class and field name. resolveInfoCode maps a local code
 * from 1 to 6 onto such a constant and caches it in a static field of PlayerConstants, so later
 * managers reuse the lookup. registerTasks uses codes 1, 2, 5 and 6 for buffering and loop start
 * and end; codes 3 and 4 resolve option IDs instead.
 */
package app.info;

import android.util.SparseArray;

import Logs.Log2;
import app.player.PlayerConstants;

/**
 * Maps player info codes to their handler tasks.
 */
public final class OnInfoTaskManager {
    public SparseArray<Object> tasks = new SparseArray<>();

    public OnInfoTaskManager() {
        Log2.info("video.OnInfoTaskManager", "create OnInfoTaskManager!");
        // Registration runs here, so tasks is filled before the constructor returns.
        registerTasks();
    }

    public final void registerTasks() {
        // Keys are the resolved player constants, not the local codes; if two lookups give the
        // same key, the later put replaces the earlier task.
        tasks.put(resolveInfoCode(1), new BufferingStartTask());

        tasks.put(resolveInfoCode(2), new BufferingEndTask());

        tasks.put(resolveInfoCode(5), new LoopStartTask());

        tasks.put(resolveInfoCode(6), new LoopEndTask());
    }

    // Resolves a player constant by reflection once and caches it; -1 for unknown codes.
    public final int resolveInfoCode(int code) {
        // Stays -1 for any code outside 1 to 6, since no case matches.
        int id = -1;
        switch (code) {
            case 1:
                // A cached value of zero or below counts as unresolved, so the lookup is repeated
                // on each call until it yields a positive value.
                if (PlayerConstants.bufferingStartCode <= 0) {
                    PlayerConstants.bufferingStartCode = id = PlayerConstants
                        .resolveConstant("com.tencent.thumbplayer.api.TPPlayerMsg", "TP_PLAYER_INFO_LONG0_BUFFERING_START");
                } else {
                    id = PlayerConstants.bufferingStartCode;
                }
                break;

            case 2:
                if (PlayerConstants.bufferingEndCode <= 0) {
                    PlayerConstants.bufferingEndCode = id = PlayerConstants
                        .resolveConstant("com.tencent.thumbplayer.api.TPPlayerMsg", "TP_PLAYER_INFO_LONG0_BUFFERING_END");
                } else {
                    id = PlayerConstants.bufferingEndCode;
                }
                break;

            case 3:
                if (PlayerConstants.startPlayingTimeOptionId <= 0) {
                    PlayerConstants.startPlayingTimeOptionId = id = PlayerConstants
                        .resolveConstant("com.tencent.thumbplayer.api.TPOptionalID", "OPTION_ID_BEFORE_LONG_START_PLAYING_TIME_MS");
                } else {
                    id = PlayerConstants.startPlayingTimeOptionId;
                }
                break;

            case 4:
                if (PlayerConstants.paramTypeLong <= 0) {
                    // This lookup passes two field names instead of one.
                    PlayerConstants.paramTypeLong = id = PlayerConstants
                        .resolveConstant("com.tencent.thumbplayer.api.TPOptionalParam", "TP_OPTIONAL_RARAM_TYPE_LONG", "TP_OPTIONAL_PARAM_TYPE_LONG");
                } else {
                    id = PlayerConstants.paramTypeLong;
                }
                break;

            case 5:
                if (PlayerConstants.loopStartCode <= 0) {
                    PlayerConstants.loopStartCode = id = PlayerConstants
                        .resolveConstant("com.tencent.thumbplayer.api.TPPlayerMsg", "TP_PLAYER_INFO_LONG0_CURRENT_LOOP_START");
                } else {
                    id = PlayerConstants.loopStartCode;
                }
                break;

            case 6:
                if (PlayerConstants.loopEndCode <= 0) {
                    PlayerConstants.loopEndCode = id = PlayerConstants
                        .resolveConstant("com.tencent.thumbplayer.api.TPPlayerMsg", "TP_PLAYER_INFO_LONG0_CURRENT_LOOP_END");
                } else {
                    id = PlayerConstants.loopEndCode;
                }
                break;
        }
        return id;
    }
}
