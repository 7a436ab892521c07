/*
 * Declares one callback that receives an Action together with an api string.
 */
package unnamed;

public interface EventCallback {
    void onEvent(Action action, String api);
}
