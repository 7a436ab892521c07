package unnamed;

/**
 * Holds two script action contexts.
 */
public class ScriptTarget implements EventCallback {
    
    /**
     * The primary action context.
     */
    public Action primaryContext;
    
    /**
     * The secondary action context.
     */
    public Action secondaryContext;
    
    /**
     * Ignores script events.
     */
    public void onEvent(Action action, String name) {
    }
}
