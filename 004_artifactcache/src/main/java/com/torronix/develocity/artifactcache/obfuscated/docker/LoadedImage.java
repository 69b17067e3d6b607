package com.torronix.develocity.artifactcache.obfuscated.docker;

import com.torronix.develocity.artifactcache.obfuscated.annotations.Nullable;

import java.util.List;
import java.util.regex.Pattern;

/**
 * One image of an OCI layout: its reference, its top manifest (or index) descriptor, its platform
 * and every blob it needs, the top digest first.
 */
public record LoadedImage(
    String reference,
    String topDigest,
    String mediaType,
    long size,
    String os,
    String architecture,
    @Nullable String variant,
    List<String> blobDigests) {

  private static final Pattern SHA256_DIGEST = Pattern.compile("sha256:[0-9a-f]{64}");

  public LoadedImage {
    blobDigests = List.copyOf(blobDigests);
  }

  /** Whether the top digest and every blob digest is a well-formed sha256 digest. */
  public boolean hasWellFormedDigests() {
    return SHA256_DIGEST.matcher(topDigest).matches()
        && blobDigests.stream().allMatch(digest -> SHA256_DIGEST.matcher(digest).matches());
  }

  public LoadedImage withBlobDigests(List<String> digests) {
    return new LoadedImage(reference, topDigest, mediaType, size, os, architecture, variant, digests);
  }
}
