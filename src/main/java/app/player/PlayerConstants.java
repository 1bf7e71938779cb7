/*
 * Holds player constants found by reflection, so callers need no compile-time link to the player
 * library; resolveConstant accepts several candidate names for one constant.
 */
package app.player;

/**
 * Player constants resolved from the player library by reflection, cached by their callers.
 */
public final class PlayerConstants {
    public static int bufferingStartCode;
    public static int bufferingEndCode;
    public static int startPlayingTimeOptionId;
    public static int paramTypeLong;
    public static int loopStartCode;
    public static int loopEndCode;

    /**
     * The static int field of the class under the first of the names it has; -1 when the class or
     * every name is missing.
     */
    public static int resolveConstant(String className, String... fieldNames) {
        Class<?> cls;
        try {
            cls = Class.forName(className);
        } catch (ClassNotFoundException e) {
            return -1;
        }
        // Names are tried in order and the first readable public static int wins, e.g. ("A", "B")
        // with only B present returns B's value.
        for (String name : fieldNames) {
            try {
                // A field that cannot be read as an int moves on to the next name.
                return cls.getField(name).getInt(null);
            } catch (ReflectiveOperationException | IllegalArgumentException e) {
                // try the next name
            }
        }
        return -1;
    }
}
