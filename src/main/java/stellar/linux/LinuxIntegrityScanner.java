/*
 * Searches game and launcher folders under the user's home for files whose names, or whose jar
 * entries, match fixed lists of client names, and returns a report map of what it found. With deep
 * scan on, the Downloads, Desktop and temp folders are searched too. roots supplies the folders to
 * walk, and the walk keeps files whose extension passes candidate, up to a shared cap. Each kept
 * file is then visited once by its normalized path and tested by name, then by jar contents. A
 * match gets its size, a SHA-256 digest and a category-prefixed path, while percent progress goes
 * to the caller's IntConsumer.
 */
package stellar.linux;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.IntConsumer;
import java.util.zip.ZipFile;

final class LinuxIntegrityScanner {
    /**
     * A file name that contains any of these names is rated high confidence.
     */
    private static final String[] STRONG = {
            "meteor-client", "meteordevelopment", "wurstclient", "liquidbounce", "ccbluex",
            "aristois", "bleachhack", "keystrokesmod", "fdpclient", "novoline", "tenacity",
            "astolfo", "zeroday", "vape", "sigma", "jello"
    };
    /**
     * These names are tried only when no strong name matched. Because the test is a substring
     * test, short names also match longer words, so "sunrise.txt" matches "rise".
     */
    private static final String[] MEDIUM = {
            "raven", "impact", "rise", "exhibition", "hanabi", "remix", "azura",
            "vestige", "augustus", "myau", "opal", "terminus", "entropy"
    };
    /**
     * Jar entry names, lowercased, are compared against these prefixes. The trailing slash makes
     * each prefix match only whole package folders.
     */
    private static final String[] PREFIXES = {
            "meteordevelopment/", "net/wurstclient/", "net/ccbluex/"
    };

    /**
     * Failures inside the walk or on a single file are swallowed, so the report always has status
     * "completed". Progress runs from 0 to 99 during matching and ends with exactly 100.
     */
    static Map<String, Object> scan(String requestId, boolean deepScan, Path stellarDir, IntConsumer progress) throws Exception {
        long started = System.currentTimeMillis();
        List<Root> roots = roots(deepScan, stellarDir);
        List<FileRef> files = new ArrayList<>();
        // The cap is shared by all roots, not applied per root. Once it is reached, later roots
        // are never walked.
        int maxFiles = deepScan ? 30_000 : 18_000;
        for (Root root : roots) {
            if (!Files.isDirectory(root.path))
                continue;
            try {
                Files.walkFileTree(root.path, new SimpleFileVisitor<>() {
                    @Override
                    public FileVisitResult visitFile(Path path, BasicFileAttributes attributes) {
                        // TERMINATE ends only the current walk; the check after the walk then
                        // stops the loop over roots.
                        if (files.size() >= maxFiles)
                            return FileVisitResult.TERMINATE;
                        if (Files.isRegularFile(path) && candidate(path))
                            files.add(new FileRef(root.category, path));
                        return FileVisitResult.CONTINUE;
                    }

                    // An unreadable file or directory is skipped and the walk goes on.
                    @Override
                    public FileVisitResult visitFileFailed(Path path, IOException e) {
                        return FileVisitResult.CONTINUE;
                    }
                });
            } catch (Exception ignored) {
            }
            if (files.size() >= maxFiles)
                break;
        }

        List<Map<String, Object>> findings = new ArrayList<>();
        // If roots overlap, such as a game folder inside .minecraft, the same file is collected
        // twice. The normalized absolute path keeps only one finding per file.
        Set<String> seen = new HashSet<>();
        int completed = 0;
        // Math.max keeps the divisor at least 1. With no files, the loop never runs and only the
        // final 100 is reported.
        int total = Math.max(1, files.size());
        for (FileRef ref : files) {
            completed++;
            Path path = ref.path;
            try {
                String normalized = path.toAbsolutePath().normalize().toString();
                if (!seen.add(normalized))
                    continue;
                String lower = path.getFileName().toString().toLowerCase(Locale.ROOT);
                String signature = null;
                String confidence = "";
                // Matching is a substring test on the lowercased file name; the names of the
                // folders above it are not matched. Strong names are tried first, so a name
                // matching both lists is rated high.
                for (String value : STRONG) {
                    if (lower.contains(value)) {
                        signature = value;
                        confidence = "high";
                        break;
                    }
                }
                if (signature == null) {
                    for (String value : MEDIUM) {
                        if (lower.contains(value)) {
                            signature = value;
                            confidence = "medium";
                            break;
                        }
                    }
                }
                // Jar contents are opened only when the file name itself matched nothing.
                if (signature == null && lower.endsWith(".jar")) {
                    // A jar whose entries match a prefix is always rated high, because the
                    // prefixes name packages directly.
                    signature = jarSignature(path);
                    if (signature != null)
                        confidence = "high";
                }
                if (signature != null) {
                    // If reading the size or the digest throws, the catch drops the file and no
                    // partial finding is added.
                    long size = Files.size(path);
                    Map<String, Object> finding = new LinkedHashMap<>();
                    finding.put("pathCategory", categoryPath(ref.category, path));
                    finding.put("fileName", path.getFileName().toString());
                    finding.put("size", size);
                    // The limit is 268,435,456 bytes (256 MiB); larger files are not read for
                    // hashing.
                    finding.put("sha256", size <= 256L * 1024 * 1024 ? sha256(path) : "skipped-large");
                    finding.put("signatureId", signature);
                    finding.put("confidence", confidence);
                    findings.add(finding);
                }
            } catch (Exception ignored) {
            }
            // Progress is reported every 25 files and capped at 99. For example, 50 of 200 files
            // gives 25.
            if (completed % 25 == 0)
                progress.accept((int) Math.min(99, 100.0 * completed / total));
        }
        progress.accept(100);
        Map<String, Object> report = new LinkedHashMap<>();
        report.put("requestId", requestId);
        report.put("status", "completed");
        report.put("startedAt", started);
        report.put("finishedAt", System.currentTimeMillis());
        // The count includes files skipped as duplicates, since it is the size of the collected
        // list.
        report.put("scannedFiles", files.size());
        report.put("rootsChecked", roots.size());
        report.put("findings", findings);
        return report;
    }

    /**
     * Builds a report with the same keys as scan, but with zero counts and no findings, for a
     * status given by the caller. Both timestamps hold the current time.
     */
    static Map<String, Object> statusReport(String requestId, String status) {
        Map<String, Object> report = new LinkedHashMap<>();
        report.put("requestId", requestId);
        report.put("status", status);
        report.put("startedAt", System.currentTimeMillis());
        report.put("finishedAt", System.currentTimeMillis());
        report.put("scannedFiles", 0L);
        report.put("rootsChecked", 0L);
        report.put("findings", List.of());
        return report;
    }

    /**
     * Roots are walked in list order, so the file cap is used up by earlier roots first. The
     * Stellar game folder comes first.
     */
    private static List<Root> roots(boolean deepScan, Path stellarDir) {
        Path home = Path.of(System.getProperty("user.home"));
        List<Root> result = new ArrayList<>();
        result.add(new Root("stellar-game", stellarDir));
        result.add(new Root("minecraft", home.resolve(".minecraft")));
        result.add(new Root("prism", home.resolve(".local/share/PrismLauncher/instances")));
        result.add(new Root("prism-config", home.resolve(".var/app/org.prismlauncher.PrismLauncher/data/PrismLauncher/instances")));
        result.add(new Root("modrinth", home.resolve(".local/share/ModrinthApp")));
        result.add(new Root("multimc", home.resolve("MultiMC/instances")));
        result.add(new Root("lunar", home.resolve(".lunarclient")));
        if (deepScan) {
            result.add(new Root("downloads", home.resolve("Downloads")));
            result.add(new Root("desktop", home.resolve("Desktop")));
            result.add(new Root("temp", Path.of(System.getProperty("java.io.tmpdir"))));
        }
        return result;
    }

    private static boolean candidate(Path path) {
        // String.matches must match the whole name, so the pattern requires the name to end in one
        // of these extensions, in any letter case.
        return path.getFileName().toString().toLowerCase(Locale.ROOT).matches(".*\\.(jar|json|toml|cfg|yml|yaml|log|txt|so|bin|sh|zip)$");
    }

    /**
     * Returns the first matching prefix, or null when nothing matches. Null is also returned when
     * the file cannot be opened as a zip, or when any read fails.
     */
    private static String jarSignature(Path path) {
        try (ZipFile zip = new ZipFile(path.toFile())) {
            int entries = 0;
            var iterator = zip.entries();
            // The post-increment tests the count before raising it, so at most 6000 entries are
            // read.
            while (iterator.hasMoreElements() && entries++ < 6000) {
                String name = iterator.nextElement().getName().toLowerCase(Locale.ROOT);
                for (String prefix : PREFIXES) {
                    // The signature id is the package prefix without its trailing slash.
                    if (name.startsWith(prefix))
                        return prefix.substring(0, prefix.length() - 1);
                }
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * Reads the file in 64 KiB chunks and returns 64 lowercase hex characters. The loop stops when
     * read returns -1 at end of stream.
     */
    private static String sha256(Path path) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = Files.newInputStream(path)) {
            byte[] buffer = new byte[65536];
            int read;
            while ((read = input.read(buffer)) > 0)
                digest.update(buffer, 0, read);
        }
        StringBuilder result = new StringBuilder();
        for (byte value : digest.digest())
            result.append(String.format("%02x", value));
        return result.toString();
    }

    /**
     * Inside home, for example category "minecraft" and /home/u/.minecraft/mods/a.jar give
     * "minecraft:$HOME/.minecraft/mods/a.jar". Outside home, the full absolute path is kept, as in
     * "temp:/tmp/a.jar".
     */
    private static String categoryPath(String category, Path path) {
        Path home = Path.of(System.getProperty("user.home")).toAbsolutePath().normalize();
        Path absolute = path.toAbsolutePath().normalize();
        String displayPath = absolute.toString();
        if (absolute.startsWith(home))
            displayPath = "$HOME" + File.separator + home.relativize(absolute);
        return category + ":" + displayPath;
    }

    /**
     * Pairs a category label with the folder to walk. A missing folder is skipped by scan.
     */
    private record Root(String category, Path path) {
    }

    /**
     * Carries its root's category so that each finding can name where the file was found.
     */
    private record FileRef(String category, Path path) {
    }
}
