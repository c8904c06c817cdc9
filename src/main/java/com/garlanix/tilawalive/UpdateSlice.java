/*
 * Rebuilds a full update APK from a downloaded release stream and deflated asset entries copied
 * verbatim from the local APK. locate walks ZIP local file headers from the start of the local
 * file to find the four assets in order and records where their compressed data lies. join checks
 * that the declared sizes add up, then alternates a length-prefixed run of release bytes with one
 * local region per asset and ends with the remaining release bytes. Every release byte is hashed
 * and checked against the expected SHA-256. compatible runs the same scan beforehand to tell
 * whether the local APK can serve as the source.
 */
package com.garlanix.tilawalive;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.function.BooleanSupplier;

/** Rebuilds an update APK by joining release bytes with compressed asset entries of the local APK. */
final class UpdateSlice {
    static final int FORMAT = 1;
    /**
     * Upper bound on the release stream, 24 MiB = 25,165,824 bytes.
     */
    static final int MAX_BYTES = 24 * 1024 * 1024;
    /**
     * The assets must appear in the local APK in exactly this order, because locate only matches
     * the next expected name.
     */
    private static final String[] ASSETS = {
            "assets/asr/ort-wasm-simd-threaded.wasm",
            "assets/asr/model.int8.onnx",
            "assets/asr/cam.onnx",
            "assets/asr/split.onnx"
    };
    /**
     * One 4-byte big-endian length prefix per asset, 16 bytes in all, counted in the release size
     * but never written to the output.
     */
    private static final int HEADER = ASSETS.length * 4;

    private UpdateSlice() {}

    static final class InvalidSlice extends IOException {
        private static final long serialVersionUID = 1L;
    }

    private static final class Region {
        final long start;
        final long length;

        Region(long start, long length) {
            this.start = start;
            this.length = length;
        }
    }

    /**
     * localTotal is the exact total of compressed bytes the four regions must cover. The scan stops
     * after 96 headers or once all four assets are found. RandomAccessFile reads big-endian, so
     * the little-endian ZIP fields are byte-swapped.
     */
    private static Region[] locate(RandomAccessFile file, long localTotal)
            throws IOException {
        Region[] regions = new Region[ASSETS.length];
        int found = 0;
        long position = 0;
        long localBytes = 0;
        long length = file.length();
        for (int entries = 0; entries < 96 && found < ASSETS.length; entries++) {
            file.seek(position);
            // ZIP local file header signature, read big-endian
            if (file.readInt() != 0x504b0304) throw new IOException();
            file.seek(position + 6);
            int flags = Short.reverseBytes(file.readShort()) & 0xffff;
            int method = Short.reverseBytes(file.readShort()) & 0xffff;
            file.seek(position + 18);
            // Compressed size at offset 18, read as unsigned 32-bit.
            long compressed = Integer.reverseBytes(file.readInt()) & 0xffffffffL;
            file.seek(position + 26);
            int nameLength = Short.reverseBytes(file.readShort()) & 0xffff;
            int extraLength = Short.reverseBytes(file.readShort()) & 0xffff;
            // Entry data follows the 30-byte fixed header, the name and the extra field.
            long data = position + 30 + nameLength + extraLength;
            // Rejects encrypted entries (bit 0) and data-descriptor entries (bit 3), whose local
            // header may hold zero sizes. It also rejects names that are empty or longer than 512
            // bytes, and data running past the end of the file.
            if ((flags & 0x0009) != 0 || nameLength < 1 || nameLength > 512
                    || data + compressed > length) {
                throw new IOException();
            }
            byte[] name = new byte[nameLength];
            file.readFully(name);
            if (ASSETS[found].equals(new String(name, StandardCharsets.US_ASCII))) {
                // A matched asset must be deflated (method 8), non-empty and within the remaining
                // budget; comparing with the subtraction avoids overflow.
                if (method != 8 || compressed <= 0
                        || compressed > localTotal - localBytes) {
                    throw new IOException();
                }
                regions[found] = new Region(data, compressed);
                localBytes += compressed;
                found++;
            }
            // The next header starts right after this entry's data.
            position = data + compressed;
        }
        // All four assets must be found and must use up localTotal exactly.
        if (found != ASSETS.length || localBytes != localTotal) throw new IOException();
        return regions;
    }

    static boolean compatible(File local, long packageLength, long releaseBytes) {
        try (RandomAccessFile file = new RandomAccessFile(local, "r")) {
            // packageLength is the rebuilt APK size: output = (releaseBytes − 16) + localTotal. For
            // example, 100,000,000 and 5,000,016 give localTotal 95,000,000 plus a 5,000,000-byte
            // payload.
            locate(file, packageLength - releaseBytes + HEADER);
            return true;
        } catch (IOException | RuntimeException ignored) {
            return false;
        }
    }

    static void join(File local, long packageLength, int bytes, String sha,
                     InputStream release, OutputStream out, BooleanSupplier active) throws IOException,
            NoSuchAlgorithmException {
        // bytes counts the whole release stream with prefixes; it must hold the prefixes, stay
        // within MAX_BYTES and be smaller than the output, and sha must be 64 characters.
        if (bytes < HEADER || bytes > MAX_BYTES || bytes >= packageLength || sha.length() != 64) {
            throw new IOException();
        }
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        // DigestInputStream hashes every byte read, prefixes included, so the digest covers the
        // entire release stream.
        DataInputStream input = new DataInputStream(new DigestInputStream(
                new BufferedInputStream(release), digest));
        byte[] block = new byte[128 * 1024];
        try (RandomAccessFile file = new RandomAccessFile(local, "r")) {
            Region[] regions = locate(file, packageLength - bytes + HEADER);
            // Release payload still allowed; each prefix must fit in it, and the final segment
            // takes whatever remains.
            int releaseLeft = bytes - HEADER;
            // Runs one extra pass: a release segment comes before each local region, plus a final
            // one after the last region.
            for (int region = 0; region <= regions.length; region++) {
                int length = region == regions.length
                        ? releaseLeft : input.readInt();
                if (length < 0 || length > releaseLeft) throw new InvalidSlice();
                releaseLeft -= length;
                while (length > 0) {
                    // active is polled before every block, so cancellation ends the rebuild
                    // promptly with an IOException.
                    if (!active.getAsBoolean()) throw new IOException();
                    int read = Math.min(length, block.length);
                    input.readFully(block, 0, read);
                    out.write(block, 0, read);
                    length -= read;
                }
                if (region == regions.length) break;
                long left = regions[region].length;
                file.seek(regions[region].start);
                int read;
                for (; left > 0; left -= read) {
                    if (!active.getAsBoolean()) throw new IOException();
                    read = (int) Math.min(left, block.length);
                    file.readFully(block, 0, read);
                    out.write(block, 0, read);
                }
            }
        }
        // The release stream must end exactly at the declared size; any trailing byte invalidates
        // it.
        if (input.read() != -1) throw new InvalidSlice();
        byte[] actual = digest.digest();
        // Compares the digest nibble by nibble with the hex string, so either case is accepted,
        // and a non-hex character gives −1 and never matches.
        for (int i = 0; i < actual.length; i++) {
            int b = actual[i] & 0xff;
            if (Character.digit(sha.charAt(i * 2), 16) != b >>> 4
                    || Character.digit(sha.charAt(i * 2 + 1), 16) != (b & 0xf)) {
                throw new InvalidSlice();
            }
        }
    }
}
