/*
 * Stand-in for AWS STS and CloudWatch, which cannot be had here: one small program, run with
 *   java stubs/aws/AwsStub.java [httpPort [httpsPort keystore password]]
 * It serves plain HTTP on httpPort (default 4569) and, when given a keystore, HTTPS on httpsPort.
 * AssumeRole answers fresh random temporary credentials that expire an hour later; PutMetricData
 * prints each datum it got, one line each. Any other action gets an error answer.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class AwsStub {
    private static final SecureRandom random = new SecureRandom();

    public static void main(String[] args) throws Exception {
        int httpPort = args.length > 0 ? Integer.parseInt(args[0]) : 4569;
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
        http.createContext("/", AwsStub::handle);
        http.start();
        System.out.println("AWS stand-in listening on http://127.0.0.1:" + http.getAddress().getPort());

        if (args.length > 3) {
            char[] password = args[3].toCharArray();
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (FileInputStream in = new FileInputStream(args[2])) {
                keyStore.load(in, password);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, password);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[1])), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
            https.createContext("/", AwsStub::handle);
            https.start();
            System.out.println("AWS stand-in listening on https://127.0.0.1:" + https.getAddress().getPort());
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String query = exchange.getRequestURI().getRawQuery();
        Map<String, String> params = parseForm(query == null ? body : query + "&" + body);
        // Requests are not checked for a signature or for credentials, unlike AWS, which rejects
        // unsigned calls.
        String action = params.getOrDefault("Action", "");
        try {
            if (action.equals("AssumeRole")) {
                respond(exchange, 200, assumeRole(params));
            } else if (action.equals("PutMetricData")) {
                respond(exchange, 200, putMetricData(params));
            } else {
                throw new IllegalArgumentException("Unsupported action: " + action);
            }
        } catch (RuntimeException e) {
            System.out.println("Refused " + action + ": " + e.getMessage());
            // Every failure, a missing parameter included, gets the single code InvalidAction,
            // unlike AWS, whose error codes name the failure.
            respond(exchange, 400, "<ErrorResponse><Error><Type>Sender</Type><Code>InvalidAction</Code><Message>"
                    + escape(e.getMessage()) + "</Message></Error><RequestId>" + UUID.randomUUID()
                    + "</RequestId></ErrorResponse>");
        }
    }

    private static String assumeRole(Map<String, String> params) {
        // Only RoleArn and RoleSessionName must be present; ExternalId is printed but never
        // checked against a trust policy, and DurationSeconds is ignored, so the credentials
        // always last one hour, where STS uses the asked duration.
        String roleArn = required(params, "RoleArn");
        String sessionName = required(params, "RoleSessionName");
        System.out.println("AssumeRole RoleArn=" + roleArn + " ExternalId=" + params.get("ExternalId")
                + " RoleSessionName=" + sessionName);
        // arn:aws:iam::ACCOUNT:role/NAME becomes arn:aws:sts::ACCOUNT:assumed-role/NAME/SESSION.
        String[] arn = roleArn.split(":", 6);
        String roleName = arn.length == 6 ? arn[5].substring(arn[5].lastIndexOf('/') + 1) : roleArn;
        String account = arn.length == 6 ? arn[4] : "000000000000";
        return "<AssumeRoleResponse xmlns=\"https://sts.amazonaws.com/doc/2011-06-15/\"><AssumeRoleResult>"
                + "<Credentials><AccessKeyId>ASIA" + randomText(16) + "</AccessKeyId>"
                + "<SecretAccessKey>" + randomText(40) + "</SecretAccessKey>"
                + "<SessionToken>" + randomText(64) + "</SessionToken>"
                + "<Expiration>" + Instant.now().plus(1, ChronoUnit.HOURS).truncatedTo(ChronoUnit.SECONDS) + "</Expiration>"
                + "</Credentials><AssumedRoleUser>"
                + "<AssumedRoleId>AROA" + randomText(16) + ":" + escape(sessionName) + "</AssumedRoleId>"
                + "<Arn>arn:aws:sts::" + escape(account) + ":assumed-role/" + escape(roleName) + "/" + escape(sessionName) + "</Arn>"
                + "</AssumedRoleUser></AssumeRoleResult>"
                + "<ResponseMetadata><RequestId>" + UUID.randomUUID() + "</RequestId></ResponseMetadata></AssumeRoleResponse>";
    }

    private static String putMetricData(Map<String, String> params) {
        String namespace = required(params, "Namespace");
        for (int i = 1; params.containsKey("MetricData.member." + i + ".MetricName"); i++) {
            String datum = "MetricData.member." + i + ".";
            List<String> dimensions = new ArrayList<>();
            for (int j = 1; params.containsKey(datum + "Dimensions.member." + j + ".Name"); j++) {
                String dimension = datum + "Dimensions.member." + j + ".";
                dimensions.add(params.get(dimension + "Name") + "=" + params.get(dimension + "Value"));
            }
            String value = params.containsKey(datum + "Value")
                    ? "value=" + params.get(datum + "Value")
                    : "statistics=SampleCount:" + params.get(datum + "StatisticValues.SampleCount")
                      + ",Sum:" + params.get(datum + "StatisticValues.Sum")
                      + ",Minimum:" + params.get(datum + "StatisticValues.Minimum")
                      + ",Maximum:" + params.get(datum + "StatisticValues.Maximum");
            // Each datum is only printed and not kept, and values are not checked against the
            // range CloudWatch accepts, unlike CloudWatch, which rejects values out of range and
            // stores the rest.
            System.out.println("PutMetricData namespace=" + namespace + " name=" + params.get(datum + "MetricName")
                    + " dimensions=" + dimensions + " " + value + " unit=" + params.get(datum + "Unit"));
        }
        return "<PutMetricDataResponse xmlns=\"http://monitoring.amazonaws.com/doc/2010-08-01/\">"
                + "<ResponseMetadata><RequestId>" + UUID.randomUUID() + "</RequestId></ResponseMetadata></PutMetricDataResponse>";
    }

    private static String required(Map<String, String> params, String name) {
        String value = params.get(name);
        if (value == null || value.isEmpty()) {
            throw new IllegalArgumentException("Missing parameter " + name);
        }
        return value;
    }

    private static Map<String, String> parseForm(String form) {
        Map<String, String> params = new HashMap<>();
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                           URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private static String randomText(int length) {
        String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";
        StringBuilder text = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            text.append(alphabet.charAt(random.nextInt(alphabet.length())));
        }
        return text.toString();
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static void respond(HttpExchange exchange, int status, String xml) throws IOException {
        byte[] bytes = xml.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
        System.out.flush();
    }
}
