package unnamed;

/**
 * Adds nothing to SceneTransition; InputScreen extends it.
 */
public abstract class DisplayState extends SceneTransition {
}
