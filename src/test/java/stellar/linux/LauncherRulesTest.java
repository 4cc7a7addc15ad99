/*
 * Checks the launcher rules that can be tested without a server. Most tests call static helpers,
 * or a MinecraftBootstrap built with no first argument, and compare the result with hand-traced
 * expectations. The integrity test builds a small mods tree in the real ~/.minecraft, runs one
 * scan and checks the report's shape, counts and findings. The state test creates one launcher
 * instance and checks that a second instance reads back the same saved state. It then checks how
 * writeNetwork merges an existing network file with the launcher's own values.
 */
package stellar.linux;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.jupiter.api.Test;

/** The launcher rules that need no server. */
class LauncherRulesTest {

    /**
     * The expected destinations are built from the launcher's own CONFIG constant, so they follow
     * wherever the launcher places that folder.
     */
    static final Path CONFIG = StellarLauncherLinux.CONFIG;

    @Test
    void configPathsMapUnderConfigAndEscapesAreRefused() throws Exception {
        // A leading client_config/, config/ or client-config/config/ segment is expected to be
        // dropped before resolving under CONFIG, so "config/forge/a.toml" lands at
        // CONFIG/forge/a.toml rather than CONFIG/config/forge/a.toml.
        assertEquals(CONFIG.resolve("forge/a.toml"),
                StellarLauncherLinux.configDestination("client_config/forge/a.toml", "a.toml"));
        assertEquals(CONFIG.resolve("forge/a.toml"),
                StellarLauncherLinux.configDestination("config/forge/a.toml", "a.toml"));
        assertEquals(CONFIG.resolve("x.toml"),
                StellarLauncherLinux.configDestination("client-config/config/x.toml", "x.toml"));
        // Backslashes count as separators, so a\b.json becomes CONFIG/a/b.json, and an empty path
        // falls back to the bare file name.
        assertEquals(CONFIG.resolve("a/b.json"), StellarLauncherLinux.configDestination("a\\b.json", "b.json"));
        assertEquals(CONFIG.resolve("only.cfg"), StellarLauncherLinux.configDestination("", "only.cfg"));
        // An absolute path, a .. that climbs out of CONFIG, a drive-letter path and a NUL
        // character must each throw IOException; the bad path is passed as the assertion message,
        // so a failure names it.
        for (String bad : List.of("/etc/passwd", "config/../../x.toml", "a/../../x.toml", "C:/x.toml", "a\0.toml"))
            assertThrows(IOException.class, () -> StellarLauncherLinux.configDestination(bad, "x.toml"), bad);

        // isConfig is expected to accept any file under config/ whatever its extension, and
        // options.json5 given with an empty path, but to reject files under mods/ and kubejs/.
        assertTrue(StellarLauncherLinux.isConfig("config/data.bin", "data.bin"));
        assertTrue(StellarLauncherLinux.isConfig("", "options.json5"));
        assertFalse(StellarLauncherLinux.isConfig("mods/a.jar", "a.jar"));
        assertFalse(StellarLauncherLinux.isConfig("kubejs/a.js", "a.js"));
    }

    /**
     * Builds a bootstrap with no first argument and a callback that ignores every message, which
     * is all the rule, argument and Maven helpers tested below need.
     */
    static StellarLauncherLinux.MinecraftBootstrap bootstrap() {
        return new StellarLauncherLinux.MinecraftBootstrap(null, Path.of("game"), 4, s -> { });
    }

    @Test
    void libraryRulesFollowTheLastMatchingLinuxRule() {
        StellarLauncherLinux.MinecraftBootstrap b = bootstrap();
        // With no rules a library is allowed; otherwise the last rule that matches Linux (no os,
        // or os linux) decides. Allow then disallow-osx stays allowed. A lone allow-osx matches
        // nothing and is refused. Allow then disallow-linux ends refused.
        assertTrue(b.allowed(Json.obj("{}")));
        assertTrue(b.allowed(Json.obj("{\"rules\":[{\"action\":\"allow\"},"
                + "{\"action\":\"disallow\",\"os\":{\"name\":\"osx\"}}]}")));
        assertFalse(b.allowed(Json.obj("{\"rules\":[{\"action\":\"allow\",\"os\":{\"name\":\"osx\"}}]}")));
        assertFalse(b.allowed(Json.obj("{\"rules\":[{\"action\":\"allow\"},"
                + "{\"action\":\"disallow\",\"os\":{\"name\":\"linux\"}}]}")));
    }

    @Test
    void argumentsAreFilteredAndPlaceholdersSubstituted() {
        // The version JSON mixes plain strings, an osx-only entry, a linux-only entry whose value
        // is a list, and a rule-less entry with a single string value.
        Map<String, Object> version = Json.obj("{\"arguments\":{\"game\":[\"--username\",\"${auth_player_name}\","
                + "{\"rules\":[{\"action\":\"allow\",\"os\":{\"name\":\"osx\"}}],\"value\":\"--mac\"},"
                + "{\"rules\":[{\"action\":\"allow\",\"os\":{\"name\":\"linux\"}}],\"value\":[\"--dir\",\"${game_directory}\"]},"
                + "{\"value\":\"--plain ${unknown}\"}]}}");
        Map<String, String> vars = new HashMap<>(Map.of("auth_player_name", "Стив", "game_directory", "/g"));
        // Known placeholders are replaced (the Cyrillic name is kept as is). The osx entry is
        // dropped, and the Linux list is flattened into two arguments. An unknown ${unknown} is
        // left literally in place.
        assertEquals(List.of("--username", "Стив", "--dir", "/g", "--plain ${unknown}"),
                bootstrap().evalArgs(version, "game", vars));
        // A kind that is absent from "arguments" gives an empty list rather than an error.
        assertEquals(List.of(), bootstrap().evalArgs(version, "jvm", vars));
    }

    @Test
    void mavenCoordinatesGivePathAndUrl() {
        StellarLauncherLinux.MinecraftBootstrap b = bootstrap();
        // group:artifact:version:classifier maps to the group with dots turned into slashes, then
        // artifact/version/artifact-version-classifier.jar. The url is that path appended to the
        // given repository with one slash between.
        assertEquals(Map.of("path", "net/example/forge/1.20.1-47.4.22/forge-1.20.1-47.4.22-universal.jar",
                        "url", "https://repo.example/m/net/example/forge/1.20.1-47.4.22/forge-1.20.1-47.4.22-universal.jar"),
                b.mavenArtifact(Json.obj("{\"name\":\"net.example:forge:1.20.1-47.4.22:universal\","
                        + "\"url\":\"https://repo.example/m\"}")));
        // A trailing @zip replaces the .jar extension; with no url given, only the path is
        // checked.
        assertEquals("a/b/c/1/c-1.zip", b.mavenArtifact(Json.obj("{\"name\":\"a.b:c:1@zip\"}")).get("path"));
        // A name with only two parts gives an empty map instead of throwing.
        assertTrue(b.mavenArtifact(Json.obj("{\"name\":\"a:b\"}")).isEmpty());
    }

    @Test
    void offlineUuidIsTheNameBasedVersion3Uuid() throws Exception {
        // Expected to equal Java's name-based UUID of "OfflinePlayer:" plus the UTF-8 name with
        // its case kept, which is why Steve and steve must differ.
        for (String name : List.of("Steve", "steve", "Игрок_1"))
            assertEquals(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)).toString(),
                    StellarLauncherLinux.MinecraftBootstrap.offlineUuid(name));
        assertNotEquals(StellarLauncherLinux.MinecraftBootstrap.offlineUuid("Steve"),
                StellarLauncherLinux.MinecraftBootstrap.offlineUuid("steve"));
    }

    /**
     * Writes a zip with one named entry of a single byte, creating parent folders first; only the
     * entry name matters to the scan.
     */
    static void jar(Path file, String entry) throws IOException {
        Files.createDirectories(file.getParent());
        try (ZipOutputStream z = new ZipOutputStream(Files.newOutputStream(file))) {
            z.putNextEntry(new ZipEntry(entry));
            z.write(1);
        }
    }

    @Test
    void integrityScanFindsSignaturesOnceAndReportsTheirMetadata() throws Exception {
        // The scan works in the real ~/.minecraft of whoever runs the tests, and the finally block
        // deletes that folder whole.
        Path minecraft = Path.of(System.getProperty("user.home"), ".minecraft");
        Path locked = Files.createDirectories(minecraft.resolve("locked"));
        try {
            // Neither a folder whose name holds a listed word nor one that can't be read (when the
            // tests don't run as root) changes what is found.
            Files.setPosixFilePermissions(locked, Set.of());
            Files.createDirectories(minecraft.resolve("mods/sunrise"));
            Files.writeString(minecraft.resolve("mods/sunrise/notes.txt"), "clean");
            // Names carry listed words: wurstclient-raven-7.jar holds two and raven-b4.jar holds
            // one. innocent.jar matches only through a class path inside it. clean.jar and
            // vape-notes.md must not be reported.
            jar(minecraft.resolve("mods/wurstclient-raven-7.jar"), "a.class");
            jar(minecraft.resolve("mods/raven-b4.jar"), "a.class");
            jar(minecraft.resolve("mods/innocent.jar"), "net/ccbluex/Client.class");
            jar(minecraft.resolve("mods/clean.jar"), "net/clean/Mod.class");
            Files.writeString(minecraft.resolve("mods/vape-notes.md"), "not a candidate");
            List<Integer> progress = new ArrayList<>();
            // The game folder given is inside ~/.minecraft, so both roots yield the same files.
            Map<String, Object> report = LinuxIntegrityScanner.scan("req-1", false, minecraft.resolve("mods"),
                    progress::add);

            // The key order is part of the expected report, and a status report such as "declined"
            // must carry the same keys.
            assertEquals(List.of("requestId", "status", "startedAt", "finishedAt", "scannedFiles",
                    "rootsChecked", "findings"), new ArrayList<>(report.keySet()));
            assertEquals(report.keySet(), LinuxIntegrityScanner.statusReport("req-1", "declined").keySet());
            assertEquals("completed", report.get("status"));
            // These counts are tied to this exact tree and will change if files or folders are
            // added above.
            assertEquals(10, report.get("scannedFiles"));
            assertEquals(7, report.get("rootsChecked"));
            // A single 100 means the callback is expected to hear only completion for a tree this
            // small.
            assertEquals(List.of(100), progress);
            Map<String, Map<String, Object>> byName = new HashMap<>();
            // Findings are keyed by file name so each can be looked up; the set check proves that
            // exactly these three files were reported.
            for (Object f : Json.list(report.get("findings"))) byName.put(Json.str(Json.map(f), "fileName", ""), Json.map(f));
            assertEquals(Set.of("wurstclient-raven-7.jar", "raven-b4.jar", "innocent.jar"), byName.keySet());
            Map<String, Object> strong = byName.get("wurstclient-raven-7.jar");
            // When a name holds several listed words, the expected signature is wurstclient at
            // high confidence. The single raven match is medium, and a class-path match
            // (net/ccbluex) is high even inside an innocently named jar.
            assertEquals("wurstclient", strong.get("signatureId"));
            assertEquals("high", strong.get("confidence"));
            // The path category is expected to begin with the root label and to write the home
            // folder as $HOME.
            assertEquals("stellar-game:$HOME/.minecraft/mods/wurstclient-raven-7.jar", strong.get("pathCategory"));
            // The launcher's sha256 is lowercased for the comparison, so the report must carry
            // lowercase hex.
            assertEquals(StellarLauncherLinux.sha256(minecraft.resolve("mods/wurstclient-raven-7.jar")).toLowerCase(),
                    strong.get("sha256"));
            assertEquals("medium", byName.get("raven-b4.jar").get("confidence"));
            assertEquals("net/ccbluex", byName.get("innocent.jar").get("signatureId"));
            assertEquals("high", byName.get("innocent.jar").get("confidence"));
        } finally {
            // Owner rwx is restored first so that Harness.delete can enter and remove the locked
            // folder.
            Files.setPosixFilePermissions(locked, Set.of(PosixFilePermission.OWNER_READ,
                    PosixFilePermission.OWNER_WRITE, PosixFilePermission.OWNER_EXECUTE));
            Harness.delete(minecraft);
        }
    }

    @Test
    void stateAndNetworkSettingsSurviveARestart() throws Exception {
        // A fresh user with an empty DATA folder makes loadState give only the default ramGb of 6.
        Harness.freshUser();
        Files.createDirectories(StellarLauncherLinux.DATA);
        StellarLauncherLinux first = new StellarLauncherLinux();
        // 6L, because Map equality also compares the number type, so the default must be stored as
        // a long.
        assertEquals(Map.of("ramGb", 6L), first.loadState());
        // Cyrillic text, a quote, a backslash and a newline exercise the JSON escaping round trip.
        // The timestamp must come back as the same long after the reload below.
        first.state.put("username", "Игрок_1");
        first.state.put("note", "кавычки \" и \\ и\nстрока");
        first.state.put("integrityConsent", true);
        first.state.put("integrityDecisionAt", 1_700_000_000_123L);
        first.saveState();
        // The state file is expected to be readable and writable by its owner only.
        assertEquals(Set.of(PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE),
                Files.getPosixFilePermissions(StellarLauncherLinux.STATE));
        assertEquals(first.state, new StellarLauncherLinux().loadState());

        // An older network file is written first. writeNetwork must replace GameHost and
        // BridgeBaseUrl with the launcher's values and keep the Discord application id and enabled
        // flag already there. It must also set the image key and take the image text from the
        // environment.
        Files.writeString(StellarLauncherLinux.NETWORK, "{\"GameHost\":\"elsewhere\",\"DiscordApplicationId\":\"42\","
                + "\"DiscordRichPresenceEnabled\":false,\"DiscordLargeImageText\":\"old\"}");
        first.writeNetwork();
        Map<String, Object> network = Json.obj(Files.readString(StellarLauncherLinux.NETWORK));
        assertEquals("game-server.example", network.get("GameHost"));
        assertEquals(StellarLauncherLinux.BRIDGE, network.get("BridgeBaseUrl"));
        assertEquals("42", network.get("DiscordApplicationId"));
        assertEquals(false, network.get("DiscordRichPresenceEnabled"));
        assertEquals("stellar", network.get("DiscordLargeImageKey"));
        // STELLAR_DISCORD_LARGE_TEXT is set for the tests (pom.xml), so it overrides the old text.
        assertEquals("STELLAR test", network.get("DiscordLargeImageText"));
    }
}
