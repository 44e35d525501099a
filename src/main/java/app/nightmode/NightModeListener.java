/*
 * Contract to add or remove a NightModeObserver and to read the resolved night mode as an int.
 */
package app.nightmode;

public interface NightModeListener {
    void addListener(NightModeObserver observer);

    int getResolvedUiNightMode();

    void removeListener(NightModeObserver observer);
}
