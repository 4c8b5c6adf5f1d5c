package com.zalvetec.stalkercurve;

import android.view.KeyEvent;

/**
 * Values shared by the screens: the state of the portal connection and the remote's keys.
 */
public class Constants {

    /** The status of the last get_profile answer; 1 is the portal's expired account. */
    public static volatile int stalkerProtocolStatus;

    /** The name of the server the home screen connected to; the key of its local favourites. */
    public static volatile String connectedServerName = "";

    /** OK keys besides DPAD_CENTER. */
    public static final int OKButtonKey = KeyEvent.KEYCODE_ENTER;
    public static final int OKBtnKey = KeyEvent.KEYCODE_NUMPAD_ENTER;

    /** The remote's blue key, as a programme key or as the F4 that set-top box remotes send. */
    public static final int blueKeyCode = KeyEvent.KEYCODE_PROG_BLUE;
    public static final int blueKeyCode2 = KeyEvent.KEYCODE_F4;
}
