package com.torronix.develocity.artifactcache.obfuscated.docker;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Shared pool of daemon threads that read a Docker command's output streams. */
final class DockerThreads {

  /**
   * Unbounded: a new thread starts whenever all existing ones are busy.
   */
  static final ExecutorService EXECUTOR =
      Executors.newCachedThreadPool(DockerThreads::newDaemonThread);

  private DockerThreads() {}

  private static Thread newDaemonThread(Runnable runnable) {
    var thread = new Thread(runnable, "docker-command-stream-reader");
    // Readers blocked on a command's streams don't keep the JVM alive.
    thread.setDaemon(true);
    return thread;
  }
}
