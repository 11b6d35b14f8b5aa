package unnamed;

/**
 * Adds nothing to Achievements; it exists as a distinct abstract type.
 */
public abstract class ScoreCounterBase extends Achievements {
}
