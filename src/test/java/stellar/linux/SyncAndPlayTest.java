package stellar.linux;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.FileTime;
import java.util.List;
import java.util.stream.Stream;
import javax.swing.JSpinner;
import javax.swing.SwingUtilities;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Sync, memory setting and play against the stand-ins, with the stand-in game installed. */
class SyncAndPlayTest {

    /**
     * A copy of the modpack, so the mismatch test can change a published file without touching
     * stubs/modpack.
     */
    static final Path MODPACK = Path.of("target/test-modpack");
    /**
     * Path of the test mod inside the modpack; its file name is the name it gets in MODS.
     */
    static final Path JAR = Path.of("mods/stellar-example-1.0.0.jar");
    static Harness.StandIn server;
    static Harness.StandIn discord;
    StellarLauncherLinux launcher;

    @BeforeAll
    static void standIns() throws Exception {
        Harness.freshUser();
        Files.createDirectories(StellarLauncherLinux.DATA);
        Files.writeString(StellarLauncherLinux.STATE, "{\"integrityConsent\":false,\"ramGb\":6}");
        try (Stream<Path> s = Files.walk(Path.of("stubs/modpack"))) {
            for (Path p : s.filter(Files::isRegularFile).toList()) {
                // relativize keeps the folder layout of stubs/modpack under MODPACK.
                Path to = MODPACK.resolve(Path.of("stubs/modpack").relativize(p));
                Files.createDirectories(to.getParent());
                Files.copy(p, to, StandardCopyOption.REPLACE_EXISTING);
            }
        }
        // The install script's output goes to target/install-game.log, and a nonzero exit fails
        // the class setup.
        Process install = new ProcessBuilder("bash", "stubs/install-game", StellarLauncherLinux.GAME.toString(),
                "target/test-game-files").redirectErrorStream(true)
                .redirectOutput(new File("target/install-game.log")).start();
        assertEquals(0, install.waitFor());
        // The server hashes MODPACK when it starts, so the copy above must finish before this
        // line.
        server = Harness.server(MODPACK, Path.of("target/test-game-files"));
        discord = Harness.discord();
    }

    @AfterAll
    static void stopStandIns() throws Exception {
        server.close();
        discord.close();
    }

    @AfterEach
    void closeWindow() throws Exception {
        if (launcher != null) Harness.close(launcher);
    }

    void syncAndWait(String button) throws Exception {
        // The status is cleared first so that the message from an earlier sync cannot satisfy the
        // wait below.
        SwingUtilities.invokeAndWait(() -> launcher.setStatus(""));
        Harness.click(launcher, button);
        Harness.await("the sync", () -> launcher.statusLabel.getText().equals("Моды и конфиги синхронизированы"));
    }

    @Test
    void syncPlacesFilesKeepsThemAndStopsOnAMismatch() throws Exception {
        launcher = Harness.launch(null);
        Path mod = StellarLauncherLinux.MODS.resolve(JAR.getFileName());
        syncAndWait("Скачать / проверить моды");
        // A mismatch of -1 means the synced mod equals the published file byte for byte.
        assertEquals(-1, Files.mismatch(MODPACK.resolve(JAR), mod));
        assertTrue(Files.isRegularFile(StellarLauncherLinux.CONFIG.resolve("stellar/client.toml")));
        assertEquals(List.of(JAR.getFileName().toString()), List.of(launcher.modsModel.toArray()));
        assertEquals(List.of("stellar/client.toml"), List.of(launcher.configModel.toArray()));

        // An old timestamp on the mod shows that the following config sync leaves a file with a
        // matching hash in place instead of rewriting it.
        FileTime old = FileTime.fromMillis(1_000_000_000_000L);
        Files.setLastModifiedTime(mod, old);
        syncAndWait("Скачать / проверить конфиги");
        assertEquals(old, Files.getLastModifiedTime(mod));

        // The manifest still holds the hash taken at server start, so changing the file now makes
        // the download disagree with it. The finally block writes the original bytes back for the
        // other tests.
        byte[] published = Files.readAllBytes(MODPACK.resolve(JAR));
        try {
            Files.writeString(MODPACK.resolve(JAR), "changed after publishing");
            Files.delete(mod);
            Harness.click(launcher, "Скачать / проверить моды");
            assertEquals("SHA256 не совпал: " + JAR.getFileName(), Harness.dialog("Синхронизация"));
            // After a mismatch, neither the mod nor its .stellar.tmp download file may remain.
            assertFalse(Files.exists(mod));
            assertFalse(Files.exists(mod.resolveSibling(JAR.getFileName() + ".stellar.tmp")));
        } finally {
            Files.write(MODPACK.resolve(JAR), published);
        }
    }

    @Test
    void memorySettingIsSavedAndReadOnTheNextStart() throws Exception {
        launcher = Harness.launch(null);
        // Setting the spinner alone is expected to save STATE, with no separate save action.
        SwingUtilities.invokeAndWait(() -> Harness.find(launcher.frame, JSpinner.class, null).setValue(3));
        assertTrue(Files.readString(StellarLauncherLinux.STATE).contains("\"ramGb\":3"));
        Harness.close(launcher);
        launcher = Harness.launch(null);
        assertEquals(3, Harness.find(launcher.frame, JSpinner.class, null).getValue());
    }

    @Test
    void playSyncsInstallsAndStartsTheGameUntilItExits() throws Exception {
        launcher = Harness.launch(null);
        SwingUtilities.invokeAndWait(() -> Harness.find(launcher.frame, JSpinner.class, null).setValue(4));
        String nick = "player" + ProcessHandle.current().pid() % 100000;
        Harness.login(launcher, nick, "secret1", "Регистрация");
        // Registration is expected to request a login code at once; the label then shows it with
        // its ST- prefix.
        server.expect("codegate create " + nick);
        Harness.await("the code label", () -> launcher.codeLabel.getText().startsWith("Код входа: ST-"));
        // Removing the mod forces the sync that Play runs to download it again, which is checked
        // after the start.
        Files.deleteIfExists(StellarLauncherLinux.MODS.resolve(JAR.getFileName()));
        discord.skip();

        Harness.click(launcher, "▶ ИГРАТЬ");
        // Play stays disabled from the click until the game has exited.
        assertFalse(launcher.playButton.isEnabled());
        Harness.await("the game", () -> launcher.activeMinecraft != null);
        // The JVM arguments are read from the running process. -Xmx4G follows the spinner value of
        // 4, and the macOS-only -XstartOnFirstThread must be absent.
        List<String> jvm = List.of(launcher.activeMinecraft.info().arguments().orElseThrow());
        Harness.await("the PID", () -> launcher.statusLabel.getText()
                .equals("Minecraft запущен • PID " + launcher.activeMinecraft.pid()));
        assertTrue(jvm.contains("-Xmx4G"), jvm.toString());
        assertTrue(jvm.contains("-Dstandin.os=linux") && !jvm.contains("-XstartOnFirstThread"), jvm.toString());
        assertTrue(Files.exists(StellarLauncherLinux.MODS.resolve(JAR.getFileName())));
        discord.expect("activity", "Играет на сервере STELLAR", "Ник: " + nick, "\"timestamps\":{\"start\":");
        assertFalse(launcher.playButton.isEnabled());

        // After the exit, the launcher is expected to re-enable Play, revoke the login code and
        // switch Discord back to the launcher activity.
        Harness.await("the game's exit", () -> launcher.statusLabel.getText().equals("Minecraft закрыт"));
        assertTrue(launcher.playButton.isEnabled());
        server.expect("codegate revoke " + nick);
        discord.expect("activity", "В лаунчере STELLAR", "Аккаунт: " + nick);
        // The game's log must show the Forge version, the login arguments with the offline UUID
        // without hyphens, the quick-play server address, and the jars and native library listed
        // here.
        String log = Files.readString(StellarLauncherLinux.LOGS.resolve("minecraft-linux.log"));
        for (String part : List.of("forge stand-in 47.4.22", "--username " + nick, "--version 1.20.1-forge-47.4.22",
                "--uuid " + StellarLauncherLinux.MinecraftBootstrap.offlineUuid(nick).replace("-", ""),
                "--userType legacy --launchTarget forgeclient", "--quickPlayMultiplayer game-server.example:25666",
                "standin-forge-47.4.22.jar", "natives-1.0.jar", "1.20.1/1.20.1.jar", "[libstandin.so]", "game stand-in exits"))
            assertTrue(log.contains(part), part + " in " + log);
        // The version file's arguments behind "features" rules are left out.
        assertFalse(log.contains("--demo") || log.contains("--width"), log);
        // The asset index file must exist under GAME after the play.
        assertTrue(Files.exists(StellarLauncherLinux.GAME.resolve("assets/indexes/5.json")));
    }
}
