public final class Maths {
    /** Integer square root: the largest r with r * r <= n. */
    public static int sqrt(long n) {
        // The double root may be one off for large n; the two loops settle it either way.
        long r = (long) Math.sqrt((double) n);
        while (r * r > n) {
            r--;
        }
        while ((r + 1) * (r + 1) <= n) {
            r++;
        }
        return (int) r;
    }
}
