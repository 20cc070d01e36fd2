/*
 * Zips a world directory into a timestamped startup archive and rotates older archives of the same
 * kind. create first walks the world, refusing linked or special entries and checking free space,
 * then writes a .partial file and re-reads it to check the entry count, sizes and CRCs. It then
 * flushes the file to disk and only after that renames it to its final name. Every stage shares
 * one time budget enforced by checkTime, and the partial file is deleted whenever create exits, so
 * the final name only ever appears for a verified archive. prune then deletes the oldest archives
 * that match the startup naming pattern once the retention count is exceeded.
 */
package com.alsavia.anotherscape.server;

import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/** Verified, bounded full-world snapshot that can never leave a partial final file. */
public final class WorldBackupArchive {
    private static final DateTimeFormatter TIMESTAMP = DateTimeFormatter.ofPattern("uuuuMMdd-HHmmss-SSS").withZone(ZoneOffset.UTC);
    /**
     * Matches the names that create produces: "startup-", a UTC timestamp in the TIMESTAMP layout,
     * a lowercase UUID and ".zip"; prune only touches files that match it.
     */
    private static final String OWN_ARCHIVE = "startup-\\d{8}-\\d{6}-\\d{3}-[0-9a-f-]{36}\\.zip";

    private WorldBackupArchive() {
    }

    public static Path create(Path world, Path destination, long freeSpaceReserve, Duration timeLimit) throws IOException {
        if (freeSpaceReserve < 0L || timeLimit.isNegative() || timeLimit.isZero()) {
            throw new IllegalArgumentException("Invalid backup safety limits");
        }
        // Resolving the real path first means the containment checks below compare symlink-free
        // paths.
        Path source = world.toRealPath();
        if (!Files.isRegularFile(source.resolve("level.dat"), LinkOption.NOFOLLOW_LINKS)) {
            // A directory without a regular level.dat is not treated as a world and yields null
            // instead of an archive.
            return null;
        }
        Path target = destination.toAbsolutePath().normalize();
        if (target.startsWith(source)) {
            throw new IOException("Backups must be outside the world directory");
        }
        // The destination may not exist yet, so its nearest existing ancestor is resolved to catch
        // a symlink that would place the backups inside the world.
        Path ancestor = target;
        while (!Files.exists(ancestor, LinkOption.NOFOLLOW_LINKS)) {
            ancestor = ancestor.getParent();
        }
        if (ancestor.toRealPath().startsWith(source)) {
            throw new IOException("Backup directory resolves inside the world");
        }
        Files.createDirectories(target);
        // Checked again after creation, because only now can the full destination path be resolved
        // through links.
        target = target.toRealPath();
        if (target.startsWith(source)) {
            throw new IOException("Backup directory resolves inside the world");
        }
        long started = System.nanoTime();
        long budget = timeLimit.toNanos();
        List<Path> files = new ArrayList<>();
        // Held in an array so the anonymous visitor can add to it; addExact throws on overflow
        // instead of wrapping.
        long[] totalSize = {0L};
        Files.walkFileTree(source, new SimpleFileVisitor<>() {
            @Override
            public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
                checkTime(started, budget);
                // Rejects any directory reported as an "other" file type or whose real path leaves
                // the world.
                if (attrs.isOther() || !dir.toRealPath().startsWith(source)) {
                    throw new IOException("World contains an unsupported linked directory: " + dir);
                }
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                checkTime(started, budget);
                // session.lock is the only file left out of the archive.
                if (file.equals(source.resolve("session.lock"))) {
                    return FileVisitResult.CONTINUE;
                }
                if (!attrs.isRegularFile() || attrs.isSymbolicLink()) {
                    throw new IOException("World contains an unsupported linked/special file: " + file);
                }
                files.add(file);
                totalSize[0] = Math.addExact(totalSize[0], attrs.size());
                return FileVisitResult.CONTINUE;
            }
        });
        // Required space is the reserve, plus the raw world size, plus a margin of 2% and 1 KiB
        // per file with a floor of 1 MiB: a 104,857,600-byte world of 100 files needs reserve +
        // 104,857,600 + 2,199,552 bytes.
        long required = Math.addExact(freeSpaceReserve, Math.addExact(totalSize[0],
                Math.max(1024L * 1024L, totalSize[0] / 50L + files.size() * 1024L)));
        if (Files.getFileStore(target).getUsableSpace() < required) {
            throw new IOException("Insufficient free disk space for a complete world backup and reserve");
        }
        // The UUID keeps two backups made in the same millisecond from colliding, and CREATE_NEW
        // below refuses to overwrite an existing partial file.
        String name = "startup-" + TIMESTAMP.format(Instant.now()) + "-" + UUID.randomUUID() + ".zip";
        Path complete = target.resolve(name);
        Path partial = target.resolve(name + ".partial");
        try {
            try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(partial, StandardOpenOption.CREATE_NEW))) {
                zip.setLevel(Deflater.BEST_SPEED);
                byte[] buffer = new byte[64 * 1024];
                for (Path file : files) {
                    checkTime(started, budget);
                    // Entry names are relative to the world and use forward slashes on every
                    // platform, so level.dat sits at the archive root where verify looks for it.
                    ZipEntry entry = new ZipEntry(source.relativize(file).toString().replace('\\', '/'));
                    entry.setTime(Files.getLastModifiedTime(file).toMillis());
                    zip.putNextEntry(entry);
                    try (InputStream input = Files.newInputStream(file)) {
                        for (int count; (count = input.read(buffer)) != -1;) {
                            checkTime(started, budget);
                            zip.write(buffer, 0, count);
                        }
                    }
                    zip.closeEntry();
                }
            }
            verify(partial, files.size(), started, budget);
            checkTime(started, budget);
            // Forcing the finished file to storage before the rename means the final name never
            // points at data still held in write caches.
            try (FileChannel channel = FileChannel.open(partial, StandardOpenOption.WRITE)) {
                channel.force(true);
            }
            try {
                Files.move(partial, complete, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException ignored) {
                Files.move(partial, complete);
            }
            return complete;
        } finally {
            // After a successful move the partial path no longer exists, so this only removes what
            // a failed or timed-out attempt left behind.
            Files.deleteIfExists(partial);
        }
    }

    private static void verify(Path archive, int expectedFiles, long started, long budget) throws IOException {
        try (ZipFile zip = new ZipFile(archive.toFile())) {
            // The entry count must equal the number of files collected during the walk, and
            // level.dat must be present at the root.
            if (zip.size() != expectedFiles || zip.getEntry("level.dat") == null) {
                throw new IOException("World backup is incomplete");
            }
            byte[] buffer = new byte[64 * 1024];
            var entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                // Each entry is fully decompressed, and its byte count and CRC32 are compared with
                // the values stored in the archive.
                CRC32 crc = new CRC32();
                long size = 0L;
                try (InputStream input = zip.getInputStream(entry)) {
                    for (int count; (count = input.read(buffer)) != -1;) {
                        checkTime(started, budget);
                        crc.update(buffer, 0, count);
                        size += count;
                    }
                }
                if (size != entry.getSize() || crc.getValue() != entry.getCrc()) {
                    throw new IOException("World backup verification failed for " + entry.getName());
                }
            }
        }
    }

    public static void prune(Path completed, int keep) throws IOException {
        if (keep < 1 || !Files.isRegularFile(completed, LinkOption.NOFOLLOW_LINKS)
                || !completed.getFileName().toString().matches(OWN_ARCHIVE)) {
            throw new IllegalArgumentException("A completed startup backup and positive retention are required");
        }
        try (Stream<Path> paths = Files.list(completed.getParent())) {
            List<Path> older = paths.filter(path -> !path.equals(completed))
                    .filter(path -> Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS))
                    .filter(path -> path.getFileName().toString().matches(OWN_ARCHIVE))
                    .sorted(Comparator.comparing((Path path) -> path.getFileName().toString()).reversed())
                    .toList();
            // The completed archive counts toward keep: with keep 3, the two newest older archives
            // at indexes 0 and 1 stay and index 2 onward is deleted; with keep 1, every older
            // archive is deleted.
            for (int i = keep - 1; i < older.size(); i++) {
                Files.delete(older.get(i));
            }
        }
    }

    private static void checkTime(long started, long budget) throws IOException {
        // Also stops if the thread has been interrupted; both cases become an IOException, and
        // create's cleanup then removes the partial file.
        if (System.nanoTime() - started >= budget || Thread.currentThread().isInterrupted()) {
            throw new IOException("World backup exceeded its startup time budget; previous backups were kept");
        }
    }
}
