package io.micrometer.cloudwatch;

@Deprecated()
final class CloudWatchUtils {

    static final double MAXIMUM_ALLOWED_VALUE = 1.174271E108;
    private static final double MINIMUM_ALLOWED_VALUE = 8.51592e-109;

    private CloudWatchUtils() {
    }

    /**
     * Clamp metric values such that they are within the range supported by CloudWatch.
     *
     * @param value The value to be clamped.
     * @return When passed values are outside the allowable range one of {@link #MINIMUM_ALLOWED_VALUE} or {@link #MAXIMUM_ALLOWED_VALUE}
     * with the sign of {@code value}. Otherwise, returns {@code value}.
     */
    static double clampMetricValue(double value) {
        // NaN is returned unchanged rather than clamped.
        if (Double.isNaN(value)) {
            return value;
        }

        double magnitude = Math.abs(value);

        // Zero, including negative zero, returns positive zero; otherwise clamping would raise it
        // to the minimum magnitude.
        if (magnitude == 0.0) {
            return 0d;
        }

        double clampedMag = Math.min(Math.max(magnitude, MINIMUM_ALLOWED_VALUE), MAXIMUM_ALLOWED_VALUE);

        return Math.copySign(clampedMag, value);
    }
}
