/*
 * Declares a public interface with no members, so it only marks the types implementing it.
 */
package app.nightmode;

public interface NightModeObserver {
}
