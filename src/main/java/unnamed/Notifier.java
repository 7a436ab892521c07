/*
 * Callback for scene events carrying an id, two integers and text.
 */
package unnamed;

public interface Notifier
{
    public abstract void onSceneEvent(int eventId, int param, int detail, String text);
}
