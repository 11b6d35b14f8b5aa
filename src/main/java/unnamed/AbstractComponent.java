package unnamed;

/**
 * Base class for components.
 */
public abstract class AbstractComponent extends Component 
{
}
