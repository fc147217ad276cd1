package unnamed;

/**
 * Fixed-point trigonometry in whole degrees. Results are scaled by scale(), so a value divided by
 * scale() gives the sine or cosine.
 */
public final class Trig {

    /** Sine of 0 to 90 degrees, times 1024. */
    public static final int[] SINES = {
            0, 18, 36, 54, 71, 89, 107, 125, 143, 160, 178, 195, 213,
            230, 248, 265, 282, 299, 316, 333, 350, 367, 384, 400, 416, 433,
            449, 465, 481, 496, 512, 527, 543, 558, 573, 587, 602, 616, 630,
            644, 658, 672, 685, 698, 711, 724, 737, 749, 761, 773, 784, 796,
            807, 818, 828, 839, 849, 859, 868, 878, 887, 896, 904, 912, 920,
            928, 935, 943, 949, 956, 962, 968, 974, 979, 984, 989, 994, 998,
            1002, 1005, 1008, 1011, 1014, 1016, 1018, 1020, 1022, 1023, 1023, 1024, 1024};

    public final int scale() {
        return 1024;
    }

    public final int sin(short degrees) {
        int angle = degrees % 360;
        if (angle < 0) {
            angle += 360;
        }
        if (angle <= 90) {
            return SINES[angle];
        }
        if (angle <= 180) {
            return SINES[180 - angle];
        }
        if (angle <= 270) {
            return -SINES[angle - 180];
        }
        return -SINES[360 - angle];
    }

    public final int cos(short degrees) {
        return sin((short) (degrees + 90));
    }

    /** The angle in -90 to 90 degrees whose sine is closest to ratio / scale(). */
    public final int asin(int ratio) {
        int size = Math.abs(ratio);
        int angle = 0;
        while (angle < 90 && SINES[angle] < size) {
            angle++;
        }
        return ratio < 0 ? -angle : angle;
    }
}
