/*
 * Declares an abstract AbstractComponent subclass that adds no members.
 */
package unnamed;

public abstract class MenuBase extends AbstractComponent {
}
