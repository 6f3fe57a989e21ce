/*
 * Fixed set of call themes, each pairing a theme id with a package name suffix; getTheme maps a
 * stored id back to its constant.
 */
package com.valvania.peekpics.helper;

/*
    Call Theme ids and pack name suffixes
 */
public enum CallTheme {
    DEFAULT("peekpics000", ""),
    TRANSLUCENT("peekpics001", ".theme.translucent"),
    GLOW("peekpics002", ".theme.glow"),
    SILVER("peekpics003", ".theme.silver"),
    DARK("peekpics004", ".theme.dark");

    public final String mThemeId;
    public final String mPackName;

    CallTheme(String themeId, String packName) {
        mThemeId = themeId;
        mPackName = packName;
    }

    /**
     * Linear search over all constants. An unknown or null id returns null.
     */
    public static CallTheme getTheme(String themeId) {
        for (CallTheme theme : CallTheme.values()) {
            if (theme.mThemeId.equals(themeId)) {
                return theme;
            }
        }
        return null;
    }
}
