package net.zalsano.squarenocrop;

/**
 * The square editor's helper object. The editor makes one and calls nothing on it.
 */
public class AppHelper {
}
