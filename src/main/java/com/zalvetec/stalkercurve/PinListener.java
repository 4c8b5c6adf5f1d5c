package com.zalvetec.stalkercurve;

/**
 * Answer of a PIN dialog: the text entered, or the cancel. The caller checks the PIN.
 */
public interface PinListener {
    void onApplyPin(String pin);

    void onCancelPin();
}
