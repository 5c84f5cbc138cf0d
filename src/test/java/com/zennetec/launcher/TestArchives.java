/*
 * Builds ZIP and RAR archives in memory for tests to serve. Arguments alternate entry name and
 * text content, so their count must be even; an odd count throws ArrayIndexOutOfBoundsException.
 * Both formats first write an entry for every parent folder that folders() finds. The RAR writer
 * frames each entry with block(), which puts a CRC-checked header in front.
 */
package com.zennetec.launcher;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Test helper: small archives made from name / content pairs, folders added before their files. */
final class TestArchives {
    static byte[] zip(String... namesAndContents) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (String folder : folders(namesAndContents)) {
                // A trailing slash is what marks a ZipEntry as a folder.
                zip.putNextEntry(new ZipEntry(folder + "/"));
                zip.closeEntry();
            }
            for (int i = 0; i < namesAndContents.length; i += 2) {
                zip.putNextEntry(new ZipEntry(namesAndContents[i]));
                zip.write(namesAndContents[i + 1].getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    /** A RAR 4 archive whose files are stored (method 0x30), names with Windows separators. */
    static byte[] rar(String... namesAndContents) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[] {0x52, 0x61, 0x72, 0x21, 0x1a, 0x07, 0x00});
        block(out, 0x73, 0, new byte[6], null);
        for (String folder : folders(namesAndContents)) {
            entry(out, folder, new byte[0], 0xe0, 0x10);
        }
        for (int i = 0; i < namesAndContents.length; i += 2) {
            entry(out, namesAndContents[i], namesAndContents[i + 1].getBytes(StandardCharsets.UTF_8), 0, 0x20);
        }
        block(out, 0x7b, 0x4000, new byte[0], null);
        return out.toByteArray();
    }

    private static void entry(ByteArrayOutputStream out, String name, byte[] data, int flags, int attributes) {
        // Non-ASCII characters in a name become '?' under US_ASCII.
        byte[] fileName = name.replace('/', '\\').getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(data);
        // 25 = 4 + 4 + 1 + 4 + 4 + 1 + 1 + 2 + 4: both sizes, a byte, the data's CRC32, a fixed
        // int, two bytes, the name length and the attributes; the name follows.
        ByteBuffer fields = ByteBuffer.allocate(25 + fileName.length).order(ByteOrder.LITTLE_ENDIAN);
        // Packed and unpacked size are both data.length, since the data is stored as is.
        fields.putInt(data.length).putInt(data.length).put((byte) 2).putInt((int) crc.getValue())
                .putInt(0x5a8c0000).put((byte) 29).put((byte) 0x30).putShort((short) fileName.length)
                .putInt(attributes).put(fileName);
        block(out, 0x74, 0x8000 | flags, fields.array(), data);
    }

    private static void block(ByteArrayOutputStream out, int type, int flags, byte[] fields, byte[] data) {
        ByteBuffer header = ByteBuffer.allocate(7 + fields.length).order(ByteOrder.LITTLE_ENDIAN);
        // The first two bytes stay zero for the header CRC. The size field counts the 7-byte base
        // header plus the fields, not the data that follows.
        header.putShort((short) 0).put((byte) type).putShort((short) flags).putShort((short) (7 + fields.length)).put(fields);
        CRC32 crc = new CRC32();
        // The CRC covers everything after the CRC field itself, and only its low 16 bits are kept.
        crc.update(header.array(), 2, header.capacity() - 2);
        header.putShort(0, (short) crc.getValue());
        out.writeBytes(header.array());
        if (data != null) {
            out.writeBytes(data);
        }
    }

    private static Set<String> folders(String[] namesAndContents) {
        Set<String> folders = new LinkedHashSet<>();
        for (int i = 0; i < namesAndContents.length; i += 2) {
            String name = namesAndContents[i];
            // For "a/b/c.txt" this adds "a" then "a/b". The LinkedHashSet keeps that order and
            // drops repeats across names, so a parent always comes before its children. A name
            // starting with '/' adds nothing, since indexOf returns 0 and the loop ends.
            for (int slash = name.indexOf('/'); slash > 0; slash = name.indexOf('/', slash + 1)) {
                folders.add(name.substring(0, slash));
            }
        }
        return folders;
    }
}
