package com.torronix.develocity.testdistribution.worker.obfuscated.launch;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Replaces the placeholder args in arguments list with the provided value.
 */
class ArgReplacer {

    /**
     * Literal replacement of every occurrence in every arg. An empty placeholder would insert the
     * ID between every character.
     */
    static List<String> replacePlaceholder(List<String> jvmArgs, String placeholder, String sessionID) {
        return jvmArgs
            .stream()
            .map(arg -> arg.replace(placeholder, sessionID))
            .collect(Collectors.toList());
    }
}
