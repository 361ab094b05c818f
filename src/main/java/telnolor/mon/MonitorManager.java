/*
 * Declares an empty class that has no members or behaviour.
 */
package telnolor.mon;

public class MonitorManager {}
