package unnamed;

/**
 * Fixed point math with 12 fractional bits.
 */
public abstract class FixedPoint {
    /**
     * Number of fractional bits.
     */
    public static final int BASE = 12;

    /**
     * fixed to int.
     *
     * @param x fixed point value
     * @return integer part
     */
    public static int toInt(int x) {
        // The arithmetic shift floors, so -6144 (-1.5) gives -2.
        return x >> BASE;
    }

    /**
     * int to fixed.
     *
     * @param x integer value
     * @return fixed point value
     */
    public static int fromInt(int x) {
        return x << BASE;
    }

    /**
     * fixed point multiplication.
     *
     * @param x first factor
     * @param y second factor
     * @return product
     */
    public static int mul(int x, int y) {
        long result = (long) x * y;
        // Widening to long keeps the product intact: 1.5 * 2.0 = 6144 * 8192 = 50331648, >> 12 =
        // 12288 (3.0).
        return (int) (result >> BASE);
    }

    /**
     * fixed point division.
     *
     * @param x dividend
     * @param y divisor
     * @return quotient
     */
    public static int div(int x, int y) {
        long result = ((long) x) << (BASE * 2);
        // Shifting by 24 before dividing keeps 12 fraction bits in the quotient; y = 0 throws
        // ArithmeticException.
        return (int) ((result / y) >> BASE);
    }

    /**
     * fixed point square root.
     *
     * @param val val
     * @return square root of val
     */
    public static int sqrt(int val) {
        // Initial guess is (val + 1.0) / 2. For val 16384 (4.0) the guess starts at 10240 and
        // settles at 8192 (2.0).
        int v = val + (1 << BASE);

        // initial guess
        int est = v >> 1;

        // newton approximations
        for (int i = 0; i < 8; ++i) {
            int div = div(val, est);
            est += div;
            est >>= 1;
        }

        // result
        return est;
    }
}
