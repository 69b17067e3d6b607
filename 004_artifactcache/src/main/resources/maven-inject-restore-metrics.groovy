// Written by the artifact cache tool into <Maven home>/.develocity/custom-user-data after a
// restore: adds the restore metrics of this Maven home to the build scan (tags for keys without
// a value).
def metricsFile = new File('__M2_BASE_DIR__/.develocity/artifact-cache/restore/metrics.properties')
if (metricsFile.isFile()) {
    def metrics = new Properties()
    metricsFile.withInputStream { metrics.load(it) }
    metrics.each { key, value ->
        if (value) {
            buildScan.value(key, value)
        } else {
            buildScan.tag(key)
        }
    }
}
