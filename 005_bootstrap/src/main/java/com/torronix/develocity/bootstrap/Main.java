/*
 * Requests a bootstrap restore for the prefix "base" and prints the raw JSON reply. It then parses
 * the reply with Gson and prints the artifact count and the serial download time as a Duration.
 */
package com.torronix.develocity.bootstrap;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.time.Duration;

public class Main {

    public static void main(String[] args) {
        UniversalCacheBootstrapApi api = new UniversalCacheBootstrapApi(
                URI.create("https://www.example.org"),
                "accessToken"
        );

        String body = api.restoreFromManifestWithPrefix("base");
        System.out.println(body);

        JsonParser jsonParser = new JsonParser();
        // If the body is not a JSON object, or lacks the manifest or artifacts members, get
        // returns null and the chained calls throw.
        JsonObject json = jsonParser.parse(body).getAsJsonObject();
        JsonObject manifest = json.get("manifest").getAsJsonObject();
        JsonObject artifacts = json.get("artifacts").getAsJsonObject();
        manifest.get("key").getAsString();
        long count = artifacts.get("count").getAsLong();
        // The sample reply holds 42 seconds, which prints as PT42S.
        Duration totalSerialDownloadDuration = Duration.ofSeconds(artifacts.get("totalSerialDownloadDurationInSeconds").getAsLong());
        System.out.println(count);
        System.out.println(totalSerialDownloadDuration);


    }
}
