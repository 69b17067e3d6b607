// A build whose meta-build (project/) has the plugin: entered with 'reload plugins' (see MetaBuildIT).
ThisBuild / scalaVersion := "2.12.21"
