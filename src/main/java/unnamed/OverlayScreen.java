package unnamed;

/**
 * Supplies the two soft-key labels of the results screen.
 */
public abstract class OverlayScreen extends DialogScreen {
    public abstract Object skipLabel();

    public abstract Object continueLabel();
}
