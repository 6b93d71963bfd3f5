/**
 * Abstract per-frame update and key hooks for script actions.
 */
public abstract class ScriptAction {
    public abstract void update();

    public abstract void onKey();
}
