#!/usr/bin/env bash
# Runs sbt 1.13.0 (launcher org.scala-sbt:sbt-launch from Maven Central) with the plugin on a build, by default the
# sample build src/test/sbt-sample, in batch mode: sbt-host.sh [-C BUILD_DIR] [-Dname=value...] SBT_COMMAND...
# (-D options are system properties of sbt's JVM). sbt's standard input is /dev/null, or the file SBT_HOST_STDIN names
# (commands for the interactive shell: sbt-host.sh shell).
# Needs the Maven build of 002_com first (mvn -B -ntp -pl 002_com -am verify), which puts the plugin, its own
# dependencies and the launcher under target/. sbt reaches only Maven Central and that file repository, and keeps all
# its state under target/sbt-home. The build is copied to target/sbt-work/NAME and runs there.
set -euo pipefail
module=$(cd "$(dirname "$0")" && pwd)
build=$module/src/test/sbt-sample
if [ "${1:-}" = "-C" ]; then
  build=$(cd "$2" && pwd)
  shift 2
fi
properties=()
while [ "${1:-}" != "${1#-D}" ]; do
  properties+=("$1")
  shift
done
home=$module/target/sbt-home
repo=$module/target/sbt-repo
launcher=$home/sbt-launch-1.13.0.jar
if [ ! -f "$launcher" ] || [ ! -d "$repo" ]; then
  echo "error: $launcher or $repo missing; build first: mvn -B -ntp -pl 002_com -am verify" >&2
  exit 2
fi
work=$module/target/sbt-work/$(basename "$build")
mkdir -p "$work"
cp -R "$build/." "$work/"
cat > "$home/repositories" <<REPOS
[repositories]
  maven-central
  develocity-plugin: file://$repo/
REPOS
cd "$work"
exec "${JAVA_HOME:+$JAVA_HOME/bin/}java" -Xmx2g -Xss4m \
  --sun-misc-unsafe-memory-access=allow --enable-native-access=ALL-UNNAMED \
  -Duser.home="$home" -Dsbt.global.base="$home/.sbt" -Dsbt.boot.directory="$home/.sbt/boot" \
  -Dsbt.ivy.home="$home/.ivy2" -Dsbt.coursier.home="$home/coursier" \
  -Dsbt.repository.config="$home/repositories" -Dsbt.override.build.repos=true \
  -Dsbt.supershell=false -Dsbt.color=false -Dsbt.log.noformat=true -Dsbt.server.autostart=false \
  ${properties[@]+"${properties[@]}"} -jar "$launcher" "$@" < "${SBT_HOST_STDIN:-/dev/null}"
