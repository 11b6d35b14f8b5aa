/*
 * Class that cannot be instantiated; its one static method, init, does nothing.
 */
package unnamed;

public final class StubHelper {
  private StubHelper() {}

  public static void init() {}
}
