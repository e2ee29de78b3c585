public final class Track {
    public static Track collider = new Track();

    public int[] trace(int x0, int y0, int x1, int y1, int mode, boolean record) {
        return null;
    }
}
