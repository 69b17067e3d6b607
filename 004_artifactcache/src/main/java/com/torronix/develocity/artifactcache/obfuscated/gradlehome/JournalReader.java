package com.torronix.develocity.artifactcache.obfuscated.gradlehome;

import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.torronix.develocity.artifactcache.obfuscated.annotations.Nullable;
import com.torronix.develocity.artifactcache.obfuscated.events.GradleFileJournalReadEvent;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * Reads Gradle's file-access journal ({@code file-access.bin}) to determine
 * whether a given file was accessed during a Gradle build.
 *
 * <p>This reader parses the binary format directly without
 * relying on Gradle classes.
 */
class JournalReader {

    /**
     * Every block starts with one of these type bytes, and each parse step rejects any other
     * value.
     */
    private static final byte BLOCK_HEADER = 0x55;      // 'U'
    private static final byte BLOCK_INDEX = 'w';        // 0x77
    private static final byte BLOCK_RECORD = '3';       // 0x33
    private static final byte BLOCK_FREE_LIST = 'D';    // 0x44

    /**
     * Holds the index keys whose record could be read; lookups compare them against hashPath
     * results.
     */
    private final Set<Long> hashedFileNames;

    /**
     * The buffer and output are reused by every hashPath call, so one instance must not hash from
     * several threads at once.
     */
    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    private final Output output = new Output(buffer);

    private JournalReader(Set<Long> hashedFileNames) {
        this.hashedFileNames = hashedFileNames;
    }

    /**
     * Opens a file-access journal at the given path and parses it.
     *
     * @param journalPath path to the file-access.bin journal file
     * @return a reader if the journal exists and was successfully parsed, empty otherwise
     */
    static Optional<JournalReader> open(Path journalPath) {
        GradleFileJournalReadEvent event = new GradleFileJournalReadEvent();
        event.begin();

        // A missing journal is not an error: the event records foundJournal as false and the
        // caller gets empty.
        if (!Files.exists(journalPath)) {
            event.foundJournal = false;
            event.commit();
            return Optional.empty();
        }
        event.foundJournal = true;

        try {
            byte[] data;
            try (InputStream is = Files.newInputStream(journalPath)) {
                // The whole file is loaded because blocks are located by absolute byte offsets
                // into it.
                data = is.readAllBytes();
            }
            event.fileSize = data.length;

            // An empty journal has no entries to read
            if (data.length == 0) {
                event.commit();
                return Optional.empty();
            }
            Set<Long> hashes = readHashes(data);
            event.entryCount = hashes.size();
            event.commit();
            return Optional.of(new JournalReader(hashes));
        } catch (IOException e) {
            event.errorMessage = e.getMessage();
            event.commit();
            return Optional.empty();
        }
    }

    private static Set<Long> readHashes(byte[] data) throws IOException {
        // Step 1: read the FreeListBlock at position 0 to find the HeaderBlock
        DataInputStream is = new DataInputStream(new ByteArrayInputStream(data));
        byte firstType = is.readByte();
        if (firstType != BLOCK_FREE_LIST) {
            throw new IOException("Expected FreeListBlock at position 0, got type: " + firstType);
        }
        // FreeListBlock: [type:1][datasize:4][data:datasize][fletcher:4]
        int fileStatesDatasize = is.readInt();
        // Skip data + fletcher to reach HeaderBlock
        int headerOffset = 1 + 4 + fileStatesDatasize + 4;

        // Step 2: read the HeaderBlock to get indexRoot position
        DataInputStream is2 = new DataInputStream(new ByteArrayInputStream(data, headerOffset, data.length - headerOffset));
        byte headerType = is2.readByte();
        if (headerType != BLOCK_HEADER) {
            throw new IOException("Expected HeaderBlock, got type: " + headerType);
        }
        // HeaderBlock: [type:1][datasize:4][indexposition:8]...
        is2.readInt(); // datasize
        long indexRootPos = is2.readLong();

        // Presizes for one entry per 50 bytes, e.g. 2,000 entries for a 100,000-byte journal. This
        // only affects allocation.
        int estimatedCount = data.length / 50;
        Set<Long> hashes = new HashSet<>(estimatedCount);
        collectHashes(data, (int) indexRootPos, hashes);
        return hashes;
    }

    /**
     * Recursively collects all key hashes starting from an IndexBlock at the given position.
     */
    private static void collectHashes(byte[] data, int pos, Set<Long> collector) throws IOException {
        // An out-of-range position ends that branch without failing the whole read.
        if (pos < 0 || pos >= data.length) {
            return;
        }

        // IndexBlock: [type:1][datasize:4][numkeys:4][{key:8, recordposition:8, child:8} x numkeys][right:8]
        DataInputStream is = new DataInputStream(new ByteArrayInputStream(data, pos, data.length - pos));
        byte blockType = is.readByte();
        if (blockType != BLOCK_INDEX) {
            throw new IOException("Expected IndexBlock at " + pos + ", got type: " + blockType);
        }
        is.readInt(); // datasize
        // Each key entry takes 24 bytes (key, record position, child), and the 8-byte right
        // pointer follows the last one.
        int numKeys = is.readInt();

        for (int i = 0; i < numKeys; i++) {
            long key = is.readLong();
            long recordPosition = is.readLong();
            long child = is.readLong();

            // Child subtree of this key
            if (child >= 0) {
                collectHashes(data, (int) child, collector);
            }

            // The key is only collected if its record can be read
            if (readRecordKey(data, (int) recordPosition) != null) {
                collector.add(key);
            }
        }

        // Rightmost child subtree
        long rightMost = is.readLong();
        if (rightMost >= 0) {
            collectHashes(data, (int) rightMost, collector);
        }
    }

    /**
     * Reads the Kryo-encoded key from a RecordBlock at the given position.
     * Returns null if the block is not a record, is corrupt or is truncated.
     */
    @Nullable
    private static Long readRecordKey(byte[] data, int position) {
        // Minimum record size: 1 (type) + 4 (datasize) + 4 (hashposition) + 4 (datasize/hashsize)
        if (position < 0 || position + 1 + 4 + 4 + 4 > data.length) {
            return null;
        }
        try {
            DataInputStream is = new DataInputStream(new ByteArrayInputStream(data, position, data.length - position));
            // RecordBlock: [type:1][datasize:4][hashposition:4][datasize/hashsize:4][data...]
            byte blockType = is.readByte();
            if (blockType != BLOCK_RECORD) {
                return null;
            }
            is.readInt(); // datasize
            is.readInt(); // hashposition
            int datasizeOrHashsize = is.readInt();
            // Too small to hold the key
            if (datasizeOrHashsize < 8) {
                return null;
            }

            // Bounds check: ensure the record data lies within the file
            if (position + 1 + 4 + 4 + 4 + datasizeOrHashsize > data.length) {
                return null;
            }

            // Read the key as a Kryo-encoded Long (variable-length encoding)
            try (Input kryoInput = new Input(data, position + 1 + 4 + 4 + 4, datasizeOrHashsize)) {
                return kryoInput.readLong();
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Checks if a file identified by the given path was recorded as accessed
     * in this journal.
     */
    boolean isAccessed(Path fileLocation) {
        // Matching is by exact hash of the path's string form, so the path must be spelled the way
        // it was recorded.
        long hash = hashPath(fileLocation);
        return hashedFileNames.contains(hash);
    }

    /**
     * Computes the hash used by Gradle's file-access journal for path tracking.
     * Kryo-serializes the path as a String, then MD5-hashes those bytes,
     * and returns the low 64 bits of the MD5 digest as a signed long.
     */
    @SuppressFBWarnings(value = "SECMD5", justification = "MD5 is used here for compatibility with Gradle's internal hashing. There is nothing we can do about it.")
    private long hashPath(Path fileLocation) {
        MessageDigest md5Hash = DigestUtils.getMd5Digest();
        // The reset keeps bytes from a previous path out of this digest, and re-pointing the
        // Output restarts its own position.
        buffer.reset();
        output.setOutputStream(buffer);
        output.writeString(fileLocation.toString());
        // Flushing moves Kryo's internal buffer into the byte stream before its bytes are taken.
        output.flush();
        byte[] hash = md5Hash.digest(buffer.toByteArray());
        // BigInteger reads the 16-byte digest as signed big-endian, and longValue keeps the low 64
        // bits, i.e. the last 8 digest bytes.
        BigInteger param = new BigInteger(hash);
        return param.longValue();
    }

}
