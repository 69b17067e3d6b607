// A small build that the sbt plugin is run on (see 002_com/sbt-host.sh).
ThisBuild / scalaVersion := "2.12.21"

lazy val root = (project in file("."))
  .settings(
    name := "sbt-sample",
    libraryDependencies += "com.github.sbt" % "junit-interface" % "0.13.3" % Test
  )

// The plugin's configuration, as a user sets it (a -Ddevelocity.storage.directory=... property overrides it)
develocityConfiguration ~= (_.withStorageDirectory(file("develocity-storage").getAbsoluteFile))
