/*
 * Keeps one static composite meter registry that Consumer registers all its meters on. startReport
 * adds a CloudWatch registry and a logging registry to it, so those meters are published to both,
 * each with a one-minute step.
 */
package net.norvovan.kinesis;

import com.amazonaws.services.cloudwatch.AmazonCloudWatchAsyncClientBuilder;

import io.micrometer.cloudwatch.CloudWatchConfig;
import io.micrometer.cloudwatch.CloudWatchMeterRegistry;
import io.micrometer.core.instrument.Clock;
import io.micrometer.core.instrument.composite.CompositeMeterRegistry;
import io.micrometer.core.instrument.logging.LoggingMeterRegistry;
import io.micrometer.core.instrument.logging.LoggingRegistryConfig;

import java.time.Duration;

class Metrics {
    public static final CompositeMeterRegistry registry = new CompositeMeterRegistry();

    public static void startReport(String namespace) {
        // Each call adds a new pair of child registries; the composite also forwards meters
        // registered before this call to the children added here.
        registry.add(cloudwatchRegistry(namespace));
        registry.add(loggingRegistry(namespace));
    }

    private static CloudWatchMeterRegistry cloudwatchRegistry(String namespace) {
        return new CloudWatchMeterRegistry(
            new CloudWatchConfig() {
                @Override
                public String get(String k) {
                    if ("cloudwatch.namespace".equals(k)) {
                        return namespace;
                    }

                    if ("cloudwatch.step".equals(k)) {
                        return Duration.ofMinutes(1).toString();
                    }

                    // Returning null for any other key makes the config fall back to its defaults.
                    return null;
                }

                @Override
                public String namespace() {
                    return namespace;
                }
            },
            Clock.SYSTEM,
            AmazonCloudWatchAsyncClientBuilder.defaultClient());

    }

    private static LoggingMeterRegistry loggingRegistry(String namespace) {

        return new LoggingMeterRegistry(new LoggingRegistryConfig() {
                @Override
                public String get(String key) {
                    return null;
                }

                @Override
                public String prefix() {
                    return namespace;
                }

                @Override
                public boolean logInactive() {
                    // Meters with no activity in a step are logged too, so idle shards still
                    // appear in the log output.
                    return true;
                }

                @Override
                public Duration step() {
                    return Duration.ofMinutes(1);
                }
            }, Clock.SYSTEM);
    }


}
