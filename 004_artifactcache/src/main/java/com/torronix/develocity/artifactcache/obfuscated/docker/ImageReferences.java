package com.torronix.develocity.artifactcache.obfuscated.docker;

import java.util.regex.Pattern;

/** Docker image references: their canonical form, repository, tag and digest. */
public final class ImageReferences {

  private static final String DEFAULT_REGISTRY = "docker.io";
  private static final Pattern IMAGE_ID = Pattern.compile("sha256:[0-9a-f]{64}");

  private ImageReferences() {}

  /**
   * The canonical form: registry and {@code library/} made explicit, {@code :latest} added when
   * neither tag nor digest is given. Image ids stay as they are.
   */
  public static String normalizeReference(String reference) {
    if (IMAGE_ID.matcher(reference).matches()) {
      return reference;
    }
    int at = reference.indexOf('@');
    String name = at < 0 ? reference : reference.substring(0, at);
    String digest = at < 0 ? "" : reference.substring(at);
    String tag = tagOf(name);
    String repository = tag == null ? name : name.substring(0, name.length() - tag.length() - 1);
    String suffix = tag != null ? ":" + tag + digest : digest.isEmpty() ? ":latest" : digest;
    return canonicalRepository(repository) + suffix;
  }

  /** The canonical repository, without tag or digest, e.g. {@code docker.io/library/alpine}. */
  public static String repositoryOf(String reference) {
    int at = reference.indexOf('@');
    String name = at < 0 ? reference : reference.substring(0, at);
    String tag = tagOf(name);
    return canonicalRepository(tag == null ? name : name.substring(0, name.length() - tag.length() - 1));
  }

  /** Whether the reference names a content digest, e.g. {@code alpine@sha256:…}. */
  public static boolean hasDigest(String reference) {
    return reference.indexOf('@') > 0;
  }

  /** Whether the reference names a digest, or a tag other than {@code latest}. */
  public static boolean isPinned(String reference) {
    if (hasDigest(reference)) {
      return true;
    }
    String tag = tagOf(reference);
    return tag != null && !tag.isEmpty() && !tag.equals("latest");
  }

  /** The tag of a name without digest: the part after a ':' that follows the last '/'. */
  private static String tagOf(String name) {
    int colon = name.lastIndexOf(':');
    return colon > name.lastIndexOf('/') ? name.substring(colon + 1) : null;
  }

  private static String canonicalRepository(String repository) {
    int slash = repository.indexOf('/');
    String first = slash < 0 ? "" : repository.substring(0, slash);
    boolean hasRegistry = first.contains(".") || first.contains(":") || first.equals("localhost");
    if (hasRegistry) {
      return repository;
    }
    return DEFAULT_REGISTRY + "/" + (slash < 0 ? "library/" : "") + repository;
  }
}
