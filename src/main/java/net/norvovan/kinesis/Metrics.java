/*
 * Holds the single composite meter registry that Consumer registers its per-shard meters on, and
 * attaches reporting backends to it. startReport adds a CloudWatch registry and a logging
 * registry, both stepping every minute under the given namespace. Until then the composite has no
 * children, so values recorded on it reach no backend.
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
		registry.add(cloudwatchRegistry(namespace));
		registry.add(loggingRegistry(namespace));
	}
	
	/*
	 * Returns a cloudwatch meter registry that reports to the given cloudwatch namespace.
	 */
	private static CloudWatchMeterRegistry cloudwatchRegistry(String namespace) {
		return new CloudWatchMeterRegistry(
			   new CloudWatchConfig() {
				  @Override
				  public String get(String k) {
					  // Only the namespace and step keys are answered here; the step is returned
					  // as the ISO-8601 text PT1M.
					  if ("cloudwatch.namespace".equals(k)) {
						  return namespace;
					  } else if ("cloudwatch.step".equals(k)) {
						  return Duration.ofMinutes(1).toString();
					  }
					  // Returning null indicates that the property is not set, and we can rely on defaults.
					  return null;
				  }

				  @Override
				  public String namespace() { return namespace; }
				}, Clock.SYSTEM, AmazonCloudWatchAsyncClientBuilder.defaultClient());
	}

	private static LoggingMeterRegistry loggingRegistry(String namespace) {
		return new LoggingMeterRegistry(new LoggingRegistryConfig() {
			@Override
			public String get(String s) { return null; }
			@Override
			public String prefix() { return namespace; }
			@Override
			public boolean logInactive() { return true; }
			@Override
			public Duration step() { return Duration.ofMinutes(1); }
		}, Clock.SYSTEM);
	}
}
