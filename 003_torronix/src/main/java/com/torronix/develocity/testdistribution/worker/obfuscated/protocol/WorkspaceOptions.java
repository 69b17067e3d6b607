/*
 * Immutable description of a workspace as four lists: named roots, files that must be present
 * along with their content hashes, resource paths with their charset names, and the output paths
 * the client declared.
 */
package com.torronix.develocity.testdistribution.worker.obfuscated.protocol;

import java.util.List;

import org.immutables.value.Value;

@Value.Immutable
public interface WorkspaceOptions {
    Class<? extends WorkspaceOptions> TYPE = ImmutableWorkspaceOptions.class;

    static WorkspaceOptions create(List<WorkspaceRoot> workspaceRoots, List<RequiredFile> requiredFiles, List<ProcessedResourcePath> processedResourcePaths, List<DeclaredOutputPath> declaredOutputPaths) {
        return ImmutableWorkspaceOptions.of(workspaceRoots, requiredFiles, processedResourcePaths, declaredOutputPaths);
    }

    List<WorkspaceRoot> getWorkspaceRoots();

    List<RequiredFile> getRequiredFiles();

    List<ProcessedResourcePath> getProcessedResourcePaths();

    List<DeclaredOutputPath> getDeclaredOutputPaths();
}
