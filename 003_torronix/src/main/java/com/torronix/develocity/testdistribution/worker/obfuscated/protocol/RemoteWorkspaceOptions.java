package com.torronix.develocity.testdistribution.worker.obfuscated.protocol;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;
import javax.annotation.concurrent.Immutable;

import org.immutables.value.Generated;

/**
 * Immutable implementation of {@link WorkspaceOptions}.
 * <p>
 * Use the static factory method to create immutable instances:
 * {@code RemoteWorkspaceOptions.of()}.
 * @see WorkspaceOptions
 */
@ParametersAreNonnullByDefault
@Generated(from = "RemoteWorkspaceOptions", generator = "Immutables")
@SuppressFBWarnings
@Immutable
final class RemoteWorkspaceOptions implements WorkspaceOptions {
  private final List<WorkspaceRoot> workspaceRoots;
  private final List<RequiredFile> requiredFiles;
  private final List<ProcessedResourcePath> processedResourcePaths;
  private final List<DeclaredOutputPath> declaredOutputPaths;

  private RemoteWorkspaceOptions() {
    this.workspaceRoots = null;
    this.requiredFiles = null;
    this.processedResourcePaths = null;
    this.declaredOutputPaths = null;
  }

  private RemoteWorkspaceOptions(Iterable<? extends WorkspaceRoot> workspaceRoots, Iterable<? extends RequiredFile> requiredFiles, Iterable<? extends ProcessedResourcePath> processedResourcePaths, Iterable<? extends DeclaredOutputPath> declaredOutputPaths) {
    this.workspaceRoots = createUnmodifiableList(false, createSafeList(workspaceRoots, true, false));
    this.requiredFiles = createUnmodifiableList(false, createSafeList(requiredFiles, true, false));
    this.processedResourcePaths = createUnmodifiableList(false, createSafeList(processedResourcePaths, true, false));
    this.declaredOutputPaths = createUnmodifiableList(false, createSafeList(declaredOutputPaths, true, false));
  }

  @Override
  public List<WorkspaceRoot> getWorkspaceRoots() {
    return workspaceRoots;
  }

  @Override
  public List<RequiredFile> getRequiredFiles() {
    return requiredFiles;
  }

  @Override
  public List<ProcessedResourcePath> getProcessedResourcePaths() {
    return processedResourcePaths;
  }

  @Override
  public List<DeclaredOutputPath> getDeclaredOutputPaths() {
    return declaredOutputPaths;
  }

  @Override
  public boolean equals(@Nullable Object another) {
    if (this == another) return true;
    return another instanceof RemoteWorkspaceOptions
        && equalsByValue((RemoteWorkspaceOptions) another);
  }

  private boolean equalsByValue(RemoteWorkspaceOptions another) {
    return workspaceRoots.equals(another.workspaceRoots)
        && requiredFiles.equals(another.requiredFiles)
        && processedResourcePaths.equals(another.processedResourcePaths)
        && declaredOutputPaths.equals(another.declaredOutputPaths);
  }

  @Override
  public int hashCode() {
    int h = 5381;
    h += (h << 5) + workspaceRoots.hashCode();
    h += (h << 5) + requiredFiles.hashCode();
    h += (h << 5) + processedResourcePaths.hashCode();
    h += (h << 5) + declaredOutputPaths.hashCode();
    return h;
  }

  @Override
  public String toString() {
    return "RemoteWorkspaceOptions{"
        + "workspaceRoots=" + workspaceRoots
        + ", requiredFiles=" + requiredFiles
        + ", processedResourcePaths=" + processedResourcePaths
        + ", declaredOutputPaths=" + declaredOutputPaths
        + "}";
  }

  /**
   * Creates an immutable instance of {@link WorkspaceOptions}.
   * @param workspaceRoots The value for {@code workspaceRoots}
   * @param requiredFiles The value for {@code requiredFiles}
   * @param processedResourcePaths The value for {@code processedResourcePaths}
   * @param declaredOutputPaths The value for {@code declaredOutputPaths}
   * @return An immutable RemoteWorkspaceOptions instance
   */
  public static WorkspaceOptions of(List<WorkspaceRoot> workspaceRoots, List<RequiredFile> requiredFiles, List<ProcessedResourcePath> processedResourcePaths, List<DeclaredOutputPath> declaredOutputPaths) {
    return of((Iterable<WorkspaceRoot>) workspaceRoots, (Iterable<RequiredFile>) requiredFiles, (Iterable<ProcessedResourcePath>) processedResourcePaths, (Iterable<DeclaredOutputPath>) declaredOutputPaths);
  }

  /**
   * Creates an immutable instance of {@link WorkspaceOptions}.
   * @param workspaceRoots The value for {@code workspaceRoots}
   * @param requiredFiles The value for {@code requiredFiles}
   * @param processedResourcePaths The value for {@code processedResourcePaths}
   * @param declaredOutputPaths The value for {@code declaredOutputPaths}
   * @return A shallow immutable copy with the given attributes
   */
  public static WorkspaceOptions of(Iterable<? extends WorkspaceRoot> workspaceRoots, Iterable<? extends RequiredFile> requiredFiles, Iterable<? extends ProcessedResourcePath> processedResourcePaths, Iterable<? extends DeclaredOutputPath> declaredOutputPaths) {
    return new RemoteWorkspaceOptions(workspaceRoots, requiredFiles, processedResourcePaths, declaredOutputPaths);
  }

  private static <T> List<T> createSafeList(Iterable<? extends T> iterable, boolean checkNulls, boolean skipNulls) {
    ArrayList<T> list;
    if (iterable instanceof Collection<?>) {
      int size = ((Collection<?>) iterable).size();
      if (size == 0) return Collections.emptyList();
      list = new ArrayList<T>(size);
    } else {
      list = new ArrayList<T>();
    }
    for (T element : iterable) {
      if (skipNulls && element == null) continue;
      if (checkNulls) Objects.requireNonNull(element, "element");
      list.add(element);
    }
    return list;
  }

  private static <T> List<T> createUnmodifiableList(boolean clone, List<? extends T> list) {
    switch(list.size()) {
    case 0: return Collections.emptyList();
    case 1: return Collections.singletonList(list.get(0));
    default:
      if (clone) {
        return Collections.unmodifiableList(new ArrayList<T>(list));
      } else {
        if (list instanceof ArrayList<?>) {
          ((ArrayList<?>) list).trimToSize();
        }
        return Collections.unmodifiableList(list);
      }
    }
  }
}
