package unnamed;

/**
 * Adds nothing to SceneTransition; MenuController reaches the page builder through this type.
 */
public abstract class DisplayState extends SceneTransition {
}
