package stellar.linux;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Start, folders, fullscreen, diagnostics and what needs no server. */
class LauncherWindowTest {

    /**
     * The six section button labels of the Russian interface; every start is expected to show each
     * one.
     */
    static final List<String> SECTIONS = List.of("Главная", "Аккаунт", "Моды", "Конфиги", "Настройки", "Диагностика");
    /**
     * Set by the tests that use Harness.launch so that closeWindow can shut the window; the
     * background test leaves it null and disposes its own frame.
     */
    StellarLauncherLinux launcher;

    @BeforeEach
    void newUser() throws Exception {
        Harness.freshUser();
    }

    @AfterEach
    void closeWindow() throws Exception {
        if (launcher != null) Harness.close(launcher);
    }

    @Test
    void backgroundStartKeepsTheWindowHiddenAndAsksNothing() throws Exception {
        // main returns before the frame is found, so the test waits for a frame with the
        // launcher's title among all open frames.
        StellarLauncherLinux.main(new String[]{"--background"});
        AtomicReference<Frame> frame = new AtomicReference<>();
        Harness.await("the launcher frame", () -> {
            for (Frame f : Frame.getFrames())
                if ("STELLAR Launcher • Linux".equals(f.getTitle())) frame.set(f);
            return frame.get() != null;
        });
        // A background start must not ask the consent question, which is also why STATE is still
        // absent afterwards.
        Harness.noDialog();
        assertFalse(frame.get().isVisible());
        for (String section : SECTIONS)
            assertNotNull(Harness.find(frame.get(), javax.swing.JButton.class, section), section);
        // Even a hidden start is expected to create the mods, config and logs folders and write
        // the network file with the launcher's GameHost.
        assertTrue(Files.isDirectory(StellarLauncherLinux.MODS));
        assertTrue(Files.isDirectory(StellarLauncherLinux.CONFIG));
        assertTrue(Files.isDirectory(StellarLauncherLinux.LOGS));
        assertTrue(Files.readString(StellarLauncherLinux.NETWORK).contains("\"GameHost\":\"game-server.example\""));
        assertFalse(Files.exists(StellarLauncherLinux.STATE));
        frame.get().dispose();
    }

    @Test
    void startAsksConsentOnceAndKeepsTheAnswer() throws Exception {
        // The consent dialog is answered yes, and the answer must then be saved in STATE as
        // integrityConsent true.
        launcher = Harness.launch(JOptionPane.YES_OPTION);
        assertEquals("STELLAR Launcher • Linux", launcher.frame.getTitle());
        for (String section : SECTIONS)
            assertNotNull(Harness.find(launcher.frame, javax.swing.JButton.class, section), section);
        assertTrue(Files.readString(StellarLauncherLinux.STATE).contains("\"integrityConsent\":true"));
        Harness.close(launcher);
        // A second start finds the answer in the state file and shows the window without asking.
        launcher = Harness.launch(null);
        assertEquals(true, launcher.state.get("integrityConsent"));
    }

    @Test
    void openFolderCreatesItAndStartsTheOpener() throws Exception {
        launcher = Harness.launch(JOptionPane.NO_OPTION);
        // MODS is deleted after the start, so the button has to recreate it, and opening it must
        // raise no error dialog.
        Files.delete(StellarLauncherLinux.MODS);
        Harness.click(launcher, "Открыть папку");
        Harness.noDialog();
        assertTrue(Files.isDirectory(StellarLauncherLinux.MODS));
    }

    @Test
    void fullscreenAndBack() throws Exception {
        launcher = Harness.launch(JOptionPane.NO_OPTION);
        // The exact bounds before fullscreen must come back on leaving it; both changes are
        // awaited rather than checked at once.
        Rectangle before = launcher.frame.getBounds();
        Harness.click(launcher, "⛶");
        var device = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
        Harness.await("fullscreen", () -> device.getFullScreenWindow() == launcher.frame
                && launcher.frame.isUndecorated() && launcher.frame.isShowing());
        Harness.click(launcher, "⛶");
        Harness.await("the old window", () -> device.getFullScreenWindow() == null
                && !launcher.frame.isUndecorated() && launcher.frame.isShowing()
                && launcher.frame.getBounds().equals(before));
    }

    @Test
    void diagnosticsShowTheSetupAndErrorsGoToTheLog() throws Exception {
        launcher = Harness.launch(JOptionPane.NO_OPTION);
        // The diagnostics text is read on the event thread. It must name every endpoint, the game
        // address with its port, the data and game folders, the Java version and Linux.
        String text = Harness.edt(() -> Harness.find(launcher.frame, JTextArea.class, null).getText());
        for (String part : List.of(StellarLauncherLinux.BRIDGE, StellarLauncherLinux.ACCOUNTS,
                StellarLauncherLinux.CODEGATE, "game-server.example:25666", StellarLauncherLinux.DATA.toString(),
                StellarLauncherLinux.GAME.toString(), System.getProperty("java.version"), "Linux"))
            assertTrue(text.contains(part), part);
        // No stand-in runs in this class, so a sync fails, shows the error and logs it.
        Harness.click(launcher, "Скачать / проверить моды");
        // Harness.dialog waits for the dialog with this title; the log must then hold a line
        // ending in "] sync" followed by the ConnectException.
        Harness.dialog("Синхронизация");
        String log = Files.readString(StellarLauncherLinux.LOGS.resolve("launcher-linux.log"));
        assertTrue(log.contains("] sync\njava.net.ConnectException"), log);
    }

    @Test
    void serverIsOfflineWhenNothingAnswers() throws Exception {
        launcher = Harness.launch(JOptionPane.NO_OPTION);
        // Nothing listens on the game port in this class, so the label must settle on ● OFFLINE.
        launcher.refreshServer();
        Harness.await("OFFLINE", () -> launcher.serverLabel.getText().equals("● OFFLINE"));
    }

    @Test
    void codeAndPlayNeedALogin() throws Exception {
        launcher = Harness.launch(JOptionPane.NO_OPTION);
        // Without a login, both the code and the play buttons show the same notice. Afterwards the
        // account field is showing and Play stays enabled, so a refused play does not lock the
        // button.
        Harness.click(launcher, "Получить / обновить код");
        assertEquals("Сначала войди в Stellar Account.", Harness.dialog("STELLAR"));
        Harness.click(launcher, "▶ ИГРАТЬ");
        assertEquals("Сначала войди в Stellar Account.", Harness.dialog("STELLAR"));
        assertTrue(launcher.userField.isShowing());
        assertTrue(launcher.playButton.isEnabled());
    }
}
