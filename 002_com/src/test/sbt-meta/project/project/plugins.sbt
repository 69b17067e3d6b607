// The plugin that 002_com builds, from the file repository that sbt-host.sh names.
addSbtPlugin("com.torronix.develocity" % "develocity-sbt-plugin" % "1.0.0")
