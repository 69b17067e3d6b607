package com.torronix.develocity.agent.sbt.internal.listeners

import sbt.ProjectRef

/**
 * Sent when the download of the artifact at url ends, whether it succeeded or not. The project
 * field is named projet, the name its reader uses.
 */
case class ArtifactDownloadFinished(projet: ProjectRef, url: String) extends SbtMessage
