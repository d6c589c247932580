package com.quaridex.callblocker.stubs;

import android.telephony.TelephonyManager;

import com.android.internal.telephony.ITelephony;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTelephonyManager;

/**
 * Stand-in phone: TelephonyManager's hidden getITelephony hands out a telephony service that
 * counts the calls it ended and the ringers it silenced.
 */
@Implements(TelephonyManager.class)
public class ShadowPhone extends ShadowTelephonyManager {

    public static final Telephony TELEPHONY = new Telephony();

    @Implementation
    protected static ITelephony getITelephony() {
        return TELEPHONY;
    }

    public static class Telephony implements ITelephony {
        public int ended;
        public int silenced;

        @Override
        public boolean endCall() {
            ended++;
            return true;
        }

        @Override
        public void silenceRinger() {
            silenced++;
        }
    }
}
