package stellar.linux;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.WindowEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Permission;
import java.util.concurrent.atomic.AtomicInteger;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import org.junit.jupiter.api.Test;

/** Closing the window, in a JVM of its own, since it shuts the launcher's executors down. */
class CloseTest {

    @Test
    @SuppressWarnings("removal")
    void closingRevokesTheCodeClosesPresenceSavesStateAndExits() throws Exception {
        Harness.freshUser();
        try (Harness.StandIn server = Harness.server(Path.of("target/no-modpack"), Path.of("target/no-game"));
             Harness.StandIn discord = Harness.discord()) {
            StellarLauncherLinux launcher = Harness.launch(JOptionPane.YES_OPTION);
            Harness.login(launcher, "closer", "secret1", "Регистрация");
            Harness.await("the code", () -> launcher.codeLabel.getText().startsWith("Код входа: ST-"));
            discord.expect("activity", "Аккаунт: closer");
            String code = launcher.activeCode.code();
            Files.delete(StellarLauncherLinux.STATE);

            AtomicInteger exit = new AtomicInteger(-1);
            System.setSecurityManager(new SecurityManager() {
                @Override
                public void checkPermission(Permission p) {
                }

                @Override
                public void checkPermission(Permission p, Object context) {
                }

                @Override
                public void checkExit(int status) {
                    exit.set(status);
                    throw new SecurityException("exit is left to the test JVM");
                }
            });
            try {
                SwingUtilities.invokeAndWait(() -> {
                    try {
                        launcher.frame.dispatchEvent(new WindowEvent(launcher.frame, WindowEvent.WINDOW_CLOSING));
                    } catch (SecurityException expected) {
                    }
                });
            } finally {
                System.setSecurityManager(null);
            }
            assertEquals(0, exit.get());
            server.expect("codegate revoke closer " + code);
            discord.expect("closed");
            assertTrue(Files.readString(StellarLauncherLinux.STATE).contains("\"username\":\"closer\""));
            assertTrue(StellarLauncherLinux.IO.isShutdown() && launcher.scheduler.isShutdown());
            assertFalse(launcher.frame.isDisplayable());
        }
    }
}
