/*
 * Finds the localRepository path in a Maven settings.xml and fills its ${env.NAME} and ${property}
 * placeholders from the given environment map and properties. A parse failure, or a placeholder
 * with no value, is logged at debug level. Every failure gives an empty result, so the caller can
 * fall back to other detection.
 */
package com.torronix.develocity.artifactcache.obfuscated.cli;

import com.torronix.develocity.artifactcache.obfuscated.logging.ConsoleLogger;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.NodeList;

/** Reads what Maven's settings.xml says about the local repository. */
final class HttpCacheOptions {

    /**
     * Group 1 is "env." when present and group 2 is the name. "${env.HOME}" is looked up in the
     * env map, and "${user.home}" in props.
     */
    private static final Pattern PLACEHOLDER = Pattern.compile("\\$\\{(env\\.)?([^}]+)}");

    /**
     * The localRepository of the settings file, with ${env.NAME} and ${property} placeholders
     * filled in. Empty when the file, the element or a placeholder's value is missing.
     */
    static Optional<Path> readLocalRepository(Path settingsXml, ConsoleLogger logger, Map<String, String> env, Properties props) {
        if (!Files.isRegularFile(settingsXml)) {
            return Optional.empty();
        }
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // A settings file that declares a DOCTYPE fails to parse, goes to the catch block and
            // gives an empty result.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            NodeList nodes = factory.newDocumentBuilder().parse(settingsXml.toFile()).getElementsByTagName("localRepository");
            // Only the first localRepository element is used.
            if (nodes.getLength() == 0 || nodes.item(0).getTextContent().isBlank()) {
                return Optional.empty();
            }
            Matcher matcher = PLACEHOLDER.matcher(nodes.item(0).getTextContent().strip());
            StringBuilder value = new StringBuilder();
            while (matcher.find()) {
                String replacement = matcher.group(1) != null ? env.get(matcher.group(2)) : props.getProperty(matcher.group(2));
                if (replacement == null) {
                    logger.debug("Autodetect (Maven): %s has no value, ignoring localRepository of %s", matcher.group(), settingsXml);
                    return Optional.empty();
                }
                // quoteReplacement keeps "$" and "\" in values literal. For example,
                // "${env.M2}/repo" with M2=/cache gives "/cache/repo".
                matcher.appendReplacement(value, Matcher.quoteReplacement(replacement));
            }
            matcher.appendTail(value);
            return Optional.of(Path.of(value.toString()));
        } catch (Exception e) {
            logger.debug("Autodetect (Maven): could not read %s: %s", settingsXml, e.getMessage());
            return Optional.empty();
        }
    }

    private HttpCacheOptions() {}
}
