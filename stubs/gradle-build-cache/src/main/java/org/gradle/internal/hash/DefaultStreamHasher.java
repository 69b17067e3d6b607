// Stand-in written for this project (no registry serves this library): hashes stream contents (MD5).
package org.gradle.internal.hash;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class DefaultStreamHasher {

    /** Hashes all of the input. */
    public HashCode hash(InputStream input) throws IOException {
        return hashCopy(input, OutputStream.nullOutputStream(), new byte[8192]);
    }

    /** Copies the input to the output and returns the hash of the bytes copied. */
    public HashCode hashCopy(InputStream input, OutputStream output, byte[] buffer) throws IOException {
        MessageDigest digest = newDigest();
        for (int read = input.read(buffer); read >= 0; read = input.read(buffer)) {
            digest.update(buffer, 0, read);
            output.write(buffer, 0, read);
        }
        return HashCode.fromBytes(digest.digest());
    }

    /** A fresh digest of the algorithm that this hasher uses. */
    public static MessageDigest newDigest() {
        try {
            return MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
