// Stand-in written for this project (no registry serves this library): packs the outputs of cacheable work into a tar
// archive, with their Unix modes and modification times, and unpacks it again. Entries: METADATA (origin), then per
// output "tree-NAME" (a file, or a directory "tree-NAME/" followed by what it holds) or "missing-tree-NAME".
package org.gradle.caching.internal.packaging.impl;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import com.google.common.collect.Interner;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.archivers.zip.UnixStat;
import org.gradle.caching.internal.CacheableEntity;
import org.gradle.caching.internal.origin.OriginMetadata;
import org.gradle.caching.internal.packaging.BuildCacheEntryPacker;
import org.gradle.internal.file.Deleter;
import org.gradle.internal.file.ThreadLocalBufferProvider;
import org.gradle.internal.hash.DefaultStreamHasher;
import org.gradle.internal.hash.HashCode;
import org.gradle.internal.snapshot.DirectorySnapshot;
import org.gradle.internal.snapshot.FileSystemLocationSnapshot;
import org.gradle.internal.snapshot.FileSystemSnapshot;
import org.gradle.internal.snapshot.MissingFileSnapshot;

public class TarBuildCacheEntryPacker implements BuildCacheEntryPacker {
    private static final String METADATA = "METADATA";
    private static final String TREE = "tree-";
    private static final String MISSING_TREE = "missing-tree-";
    private static final int PERMISSIONS = 0777;

    private final Deleter deleter;
    private final FilePermissionAccess permissions;
    private final DefaultStreamHasher streamHasher;
    private final Interner<String> interner;
    private final ThreadLocalBufferProvider buffers;

    public TarBuildCacheEntryPacker(Deleter deleter, FilePermissionAccess permissions, DefaultStreamHasher streamHasher, Interner<String> interner, ThreadLocalBufferProvider buffers) {
        this.deleter = deleter;
        this.permissions = permissions;
        this.streamHasher = streamHasher;
        this.interner = interner;
        this.buffers = buffers;
    }

    /** Fails when a file's content no longer has the hash of its snapshot. The given stream is left open. */
    @Override
    public long pack(CacheableEntity entity, Map<String, FileSystemSnapshot> snapshots, OutputStream output, OriginWriter originWriter) throws IOException {
        TarArchiveOutputStream tar = new TarArchiveOutputStream(output, StandardCharsets.UTF_8.name());
        tar.setLongFileMode(TarArchiveOutputStream.LONGFILE_POSIX);
        tar.setBigNumberMode(TarArchiveOutputStream.BIGNUMBER_POSIX);
        ByteArrayOutputStream metadata = new ByteArrayOutputStream();
        originWriter.write(metadata);
        TarArchiveEntry metadataEntry = new TarArchiveEntry(METADATA);
        metadataEntry.setSize(metadata.size());
        tar.putArchiveEntry(metadataEntry);
        metadata.writeTo(tar);
        tar.closeArchiveEntry();
        long entries = 1;
        for (String name : outputTrees(entity).keySet()) {
            if (!(snapshots.get(name) instanceof FileSystemLocationSnapshot root)) {
                throw new IOException("No snapshot of output '" + name + "' of " + entity.getDisplayName());
            }
            if (root instanceof MissingFileSnapshot) {
                tar.putArchiveEntry(new TarArchiveEntry(MISSING_TREE + name));
                tar.closeArchiveEntry();
                entries++;
            } else {
                entries += pack(tar, TREE + name, root);
            }
        }
        tar.finish();
        return entries;
    }

    private long pack(TarArchiveOutputStream tar, String path, FileSystemLocationSnapshot snapshot) throws IOException {
        File file = new File(snapshot.getAbsolutePath());
        boolean directory = snapshot instanceof DirectorySnapshot;
        TarArchiveEntry entry = new TarArchiveEntry(directory ? path + "/" : path);
        entry.setMode((directory ? UnixStat.DIR_FLAG : UnixStat.FILE_FLAG) | (permissions.getUnixMode(file) & PERMISSIONS));
        entry.setModTime(file.lastModified());
        if (!directory) {
            entry.setSize(file.length());
        }
        tar.putArchiveEntry(entry);
        long entries = 1;
        if (directory) {
            tar.closeArchiveEntry();
            for (FileSystemLocationSnapshot child : ((DirectorySnapshot) snapshot).getChildren()) {
                entries += pack(tar, path + "/" + child.getName(), child);
            }
            return entries;
        }
        HashCode hash;
        try (InputStream input = Files.newInputStream(file.toPath())) {
            hash = streamHasher.hashCopy(input, tar, buffers.getBuffer());
        }
        tar.closeArchiveEntry();
        if (!hash.equals(snapshot.getHash())) {
            throw new IOException("Output file " + file + " changed while it was stored in the build cache");
        }
        return entries;
    }

    /** Each output is deleted first; an output that the archive names missing stays deleted. */
    @Override
    public UnpackResult unpack(CacheableEntity entity, InputStream input, OriginReader originReader) throws IOException {
        Map<String, File> trees = outputTrees(entity);
        for (File root : trees.values()) {
            deleter.deleteRecursively(root);
        }
        TarArchiveInputStream tar = new TarArchiveInputStream(input, StandardCharsets.UTF_8.name());
        OriginMetadata origin = null;
        long entries = 0;
        // Applied at the end, so that a directory without write permission can first be filled.
        Map<File, Integer> directoryModes = new LinkedHashMap<>();
        for (TarArchiveEntry entry = tar.getNextEntry(); entry != null; entry = tar.getNextEntry()) {
            entries++;
            String path = entry.getName();
            if (path.equals(METADATA)) {
                origin = originReader.read(tar);
                continue;
            }
            boolean missing = path.startsWith(MISSING_TREE);
            String treePath = path.substring(missing ? MISSING_TREE.length() : Math.min(TREE.length(), path.length()));
            int slash = treePath.indexOf('/');
            File root = trees.get(interner.intern(slash < 0 ? treePath : treePath.substring(0, slash)));
            if (root == null || !(missing || path.startsWith(TREE))) {
                throw new IOException("Unknown entry '" + path + "' in the cache entry of " + entity.getDisplayName());
            }
            if (missing) {
                continue;
            }
            File target = slash < 0 || slash == treePath.length() - 1 ? root : new File(root, treePath.substring(slash + 1));
            if (!target.toPath().normalize().startsWith(root.toPath().normalize())) {
                throw new IOException("Entry '" + path + "' lies outside its output " + root);
            }
            if (entry.isDirectory()) {
                Files.createDirectories(target.toPath());
                directoryModes.put(target, entry.getMode() & PERMISSIONS);
                continue;
            }
            Files.createDirectories(target.getAbsoluteFile().getParentFile().toPath());
            try (OutputStream output = Files.newOutputStream(target.toPath())) {
                byte[] buffer = buffers.getBuffer();
                for (int read = tar.read(buffer); read >= 0; read = tar.read(buffer)) {
                    output.write(buffer, 0, read);
                }
            }
            permissions.chmod(target, entry.getMode() & PERMISSIONS);
            target.setLastModified(entry.getModTime().getTime());
        }
        for (Map.Entry<File, Integer> directory : directoryModes.entrySet()) {
            permissions.chmod(directory.getKey(), directory.getValue());
        }
        if (origin == null) {
            throw new IOException("The cache entry of " + entity.getDisplayName() + " has no origin metadata");
        }
        // Gradle's packer also hands back snapshots of the restored outputs along with the origin
        // and entry count; this stub returns only those two.
        return new UnpackResult(origin, entries);
    }

    private static Map<String, File> outputTrees(CacheableEntity entity) {
        Map<String, File> trees = new LinkedHashMap<>();
        entity.visitOutputTrees((name, type, root) -> trees.put(name, root));
        return trees;
    }
}
