// Stand-in for the payment host's pinpad driver interface: the members that its drivers implement.
package br.com.jaldazo.sitef.android;

public interface IPinPadDriver {
    boolean start();

    void flush();

    int write(byte[] writeBuffer, int iLen);

    int read(byte[] readBuffer, int iLen, int msTimeout);

    void terminate();
}
