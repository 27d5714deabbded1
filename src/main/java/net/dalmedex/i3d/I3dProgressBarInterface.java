package net.dalmedex.i3d;

/**
 * To use a progress bar with the writing process you need to implement this class
 *
 */
public interface I3dProgressBarInterface
{ 
    /**
     * User should start a progress bar when this is called.
     * 
     * @param text
     *            The text to be displayed.
     * @param max
     *            The maximum value for the status bar to progress to
     */
    public void startProgress(String text, int max);

    /**
     * User should update the progress bar's position when this is called.
     * 
     * @param value
     *            The new value.
     */
    public void updateProgress(int value);

    /**
     * User should hide the progress bar when this is called.
     */
    public void endStatusDisplay();
}
