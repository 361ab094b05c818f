/*
 * Stand-in for the XMPP server's type of a part that it asks which users are
 * online; nothing here calls it through this type.
 */
package telnolor.sys;

public interface OnlineJidsReporter {
}
