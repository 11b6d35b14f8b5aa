/*
 * Abstract class that declares nothing beyond what MultiTapInput provides.
 */
package unnamed;

public abstract class BaseLayer extends MultiTapInput
{
}
