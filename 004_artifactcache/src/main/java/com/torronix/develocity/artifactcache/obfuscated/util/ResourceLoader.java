package com.torronix.develocity.artifactcache.obfuscated.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;

/**
 * Loads resources from the classpath.
 */
public final class ResourceLoader {

    /**
     * Read the content of the given resource using the provided class loader.
     * Only reads the first line.
     */
    public static String readResourceLine(ClassLoader classLoader, String resourceName, String desc) {
        // getResource returns null when nothing matches, so that case is reported as a missing
        // resource rather than an I/O failure.
        URL resource = classLoader.getResource(resourceName);
        if (resource == null) {
            throw new IllegalStateException(String.format("Did not find resource '%s' on classpath.", resourceName));
        }

        URLConnection urlConnection;
        try {
            urlConnection = resource.openConnection();
        } catch (IOException e) {
            throw new RuntimeException(String.format("Could not open connection for resource '%s'.", resourceName), e);
        }

        InputStream inputStream;
        try {
            inputStream = urlConnection.getInputStream();
        } catch (IOException e) {
            throw new RuntimeException(String.format("Could not get input stream of connection for resource '%s'.", resourceName), e);
        }

        // Only lengths above 1024 bytes are rejected, so a resource of exactly 1024 bytes passes.
        int contentLength = urlConnection.getContentLength();
        if (contentLength > 1024) {
            try {
                inputStream.close();
            } catch (IOException ignored) {
                // the size error below is the one reported
            }
            throw new IllegalStateException(String.format("'%s' is larger than 1 KiB.", desc));
        }

        // The reader's buffer is sized to the content length, at least one byte, so an empty or
        // unsized resource can be read too. readLine drops the line terminator and returns null
        // for an empty resource.
        try (BufferedReader br = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8), Math.max(contentLength, 1))) {
            return br.readLine();
        } catch (IOException e) {
            throw new RuntimeException(String.format("Error while reading input stream for resource '%s'.", resourceName), e);
        }
    }

    private ResourceLoader() {}

}
