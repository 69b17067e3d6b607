/*
 * Supplies launch settings: a path used as the working directory, variables to set or unset, and
 * the ersatz-engine flag.
 */
package com.torronix.develocity.testdistribution.worker.obfuscated.process;

import java.nio.file.Path;
import java.util.Map;
import java.util.Set;

public interface LaunchEnvironment {

    Path executable();

    Map<String, String> environment();

    Set<String> unsetVariables();

    boolean useErsatzEngine();

}
