/*
 * Builds AWS credential providers: either one that assumes an IAM role through STS with the given
 * role, external id and session name, or the SDK's default provider chain.
 */
package net.norvovan.kinesis;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.auth.credentials.DefaultCredentialsProvider;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.sts.StsClient;
import software.amazon.awssdk.services.sts.auth.StsAssumeRoleCredentialsProvider;
import software.amazon.awssdk.services.sts.model.AssumeRoleRequest;

class Credentials {
    private static final Logger logger = LoggerFactory.getLogger(Credentials.class);

    public static AwsCredentialsProvider assumeRoleProvider(String roleArn,
                                                            String externalId,
                                                            String roleSessionName) {
        // The STS client always targets the us-east-1 region, whatever region the callers use.
        StsClient stsClient = StsClient.builder()
            .region(Region.US_EAST_1)
            .build();

        AssumeRoleRequest refreshRequest = AssumeRoleRequest.builder()
            .roleArn(roleArn)
            .externalId(externalId)
            .roleSessionName(roleSessionName)
            .build();

        // The provider calls AssumeRole with refreshRequest when it needs credentials, and again
        // before they expire.
        return StsAssumeRoleCredentialsProvider.builder()
            .stsClient(stsClient)
            .refreshRequest(refreshRequest)
            .build();
    }

    public static AwsCredentialsProvider defaultProvider() {
        return DefaultCredentialsProvider.create();
    }

}
