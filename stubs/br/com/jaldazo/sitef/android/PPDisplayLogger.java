// Stand-in for the payment host's display logger, which the host hands to a driver; no member is called here.
package br.com.jaldazo.sitef.android;

public interface PPDisplayLogger {
}
