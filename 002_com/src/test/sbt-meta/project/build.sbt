// The meta-build's plugin configuration: the storage directory shows whether the plugin initialized there.
develocityConfiguration ~= (_.withStorageDirectory(file("meta-storage").getAbsoluteFile))
