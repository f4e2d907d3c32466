/*
 * Checks the bounds clampMetricValue keeps: NaN and ordinary values pass through, magnitudes that
 * are too small are raised to 8.51592e-109 with their sign kept, and infinite or too large ones
 * are capped at MAXIMUM_ALLOWED_VALUE with their sign kept.
 */
package io.micrometer.cloudwatch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class CloudWatchUtilsTest {
    @Test
    void clampsToTheRangeCloudWatchAccepts() {
        assertTrue(Double.isNaN(CloudWatchUtils.clampMetricValue(Double.NaN)));
        // JUnit compares doubles by bit pattern, so this passes only if negative zero comes back
        // as positive zero.
        assertEquals(0d, CloudWatchUtils.clampMetricValue(-0d));
        assertEquals(42.5, CloudWatchUtils.clampMetricValue(42.5));
        assertEquals(8.51592e-109, CloudWatchUtils.clampMetricValue(1e-200));
        assertEquals(-8.51592e-109, CloudWatchUtils.clampMetricValue(-1e-200));
        assertEquals(CloudWatchUtils.MAXIMUM_ALLOWED_VALUE, CloudWatchUtils.clampMetricValue(Double.POSITIVE_INFINITY));
        assertEquals(-CloudWatchUtils.MAXIMUM_ALLOWED_VALUE, CloudWatchUtils.clampMetricValue(-1e200));
    }
}
