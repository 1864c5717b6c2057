/*
 * Provides a pin pad driver with no behaviour: it reports itself as not implemented, never starts,
 * and its read and write calls always report zero bytes.
 */
package br.com.jaldazo.sitef.android;

import android.app.Activity;

public class PinPadDriverApos implements IPinPadDriver {
    public static boolean isImplemented() {
        return false;
    }

    /**
     * Ignores both arguments and keeps no state.
     */
    public PinPadDriverApos(Activity activity, PPDisplayLogger logger) {
    }

    @Override
    public boolean start() {
        return false;
    }

    @Override
    public void flush() {
    }

    @Override
    public int write(byte[] writeBuffer, int iLen) {
        return 0;
    }

    @Override
    public int read(byte[] readBuffer, int iLen, int msTimeout) {
        // Returns zero at once without waiting for the timeout.
        return 0;
    }

    @Override
    public void terminate() {
    }

}
