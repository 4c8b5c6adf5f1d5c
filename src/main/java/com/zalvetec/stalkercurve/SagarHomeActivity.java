package com.zalvetec.stalkercurve;

/**
 * The home screen that BootReceiver opens at boot on devices that aren't TVs: the same screen as
 * HomeActivity.
 */
public class SagarHomeActivity extends HomeActivity {
}
