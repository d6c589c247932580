package com.android.internal.telephony;

/**
 * Stand-in for the device's hidden telephony interface, which no SDK jar offers to compile
 * against. On a phone the framework's own class of this name is loaded instead; CallReceiver
 * reaches it by reflection and calls only these two methods.
 */
public interface ITelephony {

    boolean endCall();

    void silenceRinger();
}
