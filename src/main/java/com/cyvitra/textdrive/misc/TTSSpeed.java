/*
 * Holds the int codes 0, 1 and 2 for the slow, normal and fast TTS speed settings.
 */
package com.cyvitra.textdrive.misc;

public class TTSSpeed
{
    public static final int SLOW = 0;
    public static final int NORMAL = 1;
    public static final int FAST = 2;
}
