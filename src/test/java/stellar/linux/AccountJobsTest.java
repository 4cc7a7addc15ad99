package stellar.linux;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import javax.swing.JOptionPane;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Account, code, status, presence and integrity jobs against the stand-ins. */
class AccountJobsTest {

    static Harness.StandIn server;
    static Harness.StandIn discord;
    static int users;
    StellarLauncherLinux launcher;

    @BeforeAll
    static void standIns() throws Exception {
        server = Harness.server(Path.of("target/no-modpack"), Path.of("target/no-game"));
        discord = Harness.discord();
    }

    @AfterAll
    static void stopStandIns() throws Exception {
        server.close();
        discord.close();
    }

    /** A new user each test, whose network.json already names a Discord app id. */
    @BeforeEach
    void newUser() throws Exception {
        Harness.freshUser();
        Files.createDirectories(StellarLauncherLinux.DATA);
        Files.writeString(StellarLauncherLinux.NETWORK, "{\"DiscordApplicationId\":\"111\"}");
        server.skip();
        discord.skip();
    }

    @AfterEach
    void closeWindow() throws Exception {
        if (launcher != null) Harness.close(launcher);
    }

    static String nick() {
        return "t" + ProcessHandle.current().pid() + "_" + ++users;
    }

    String register(int consent) throws Exception {
        launcher = Harness.launch(consent);
        String nick = nick();
        Harness.login(launcher, nick, "secret1", "Регистрация");
        Harness.await("the code", () -> launcher.codeLabel.getText().startsWith("Код входа: ST-"));
        return nick;
    }

    static void operator(String route) throws Exception {
        StellarLauncherLinux.postRaw(StellarLauncherLinux.BRIDGE + "/operator/" + route, "", null, "text/plain");
    }

    @Test
    void registerChecksInputThenStoresTheSessionAndGetsACode() throws Exception {
        launcher = Harness.launch(JOptionPane.YES_OPTION);
        Harness.login(launcher, "ab", "secret1", "Регистрация");
        assertEquals("Проверь ник и пароль.", Harness.dialog("STELLAR"));
        String nick = nick();
        Harness.login(launcher, nick, "secret1", "Регистрация");
        String code = server.expect("codegate create", nick).split(" ")[3];
        Harness.await("the code label", () -> launcher.codeLabel.getText().startsWith("Код входа: " + code + " • осталось 19 • до "));
        assertEquals(nick, launcher.state.get("username"));
        // Other background work saves the state too, so the file is read until the token is seen.
        Harness.await("the stored session", () -> {
            try {
                return Files.readString(StellarLauncherLinux.STATE).contains("\"token\":\"");
            } catch (Exception e) {
                return false;
            }
        });
        assertTrue(launcher.codeLabel.isShowing());
        assertEquals("", new String(launcher.passField.getPassword()));
    }

    @Test
    void loginShowsTheServersRefusalThenLogsIn() throws Exception {
        String nick = nick();
        StellarLauncherLinux.postForm(StellarLauncherLinux.ACCOUNTS + "/api/v1/auth/register",
                StellarLauncherLinux.form(Map.of("username", nick, "password", "right1", "deviceHash", "d")), null);
        launcher = Harness.launch(JOptionPane.YES_OPTION);
        Harness.login(launcher, nick.toUpperCase(), "wrong1", "Войти");
        assertEquals("Неверный ник или пароль", Harness.dialog("Авторизация"));
        Harness.login(launcher, nick.toUpperCase(), "right1", "Войти");
        server.expect("codegate create", nick);
        // The server's spelling of the nick wins over what was typed.
        Harness.await("the account label", () -> launcher.accountLabel.getText().equals("Аккаунт: " + nick));
    }

    @Test
    void consentIsSentAfterLogin() throws Exception {
        String nick = register(JOptionPane.YES_OPTION);
        server.expect("integrity consent " + nick + " true");
    }

    @Test
    void codeIsCopiedReusedKeptAliveAndReplaced() throws Exception {
        String nick = register(JOptionPane.YES_OPTION);
        StellarLauncherLinux.AccessCode code = launcher.activeCode;
        server.expect("codegate create " + nick + " " + code.code());
        Harness.await("the clipboard", () -> ("/stellarverify " + code.code()).equals(clipboard()));

        Harness.click(launcher, "Получить / обновить код");
        Thread.sleep(1000);
        assertSame(code, launcher.activeCode);
        assertFalse(server.seen("codegate create"));

        launcher.heartbeat(code);
        server.expect("codegate heartbeat " + nick + " " + code.code());

        launcher.activeCode = new StellarLauncherLinux.AccessCode(code.username(), code.code(), code.sessionId(),
                code.control(), System.currentTimeMillis() - 1, code.remaining());
        Harness.click(launcher, "Получить / обновить код");
        String fresh = server.expect("codegate create", nick).split(" ")[3];
        server.expect("codegate revoke " + nick + " " + code.code());
        Harness.await("the new code on the clipboard", () -> ("/stellarverify " + fresh).equals(clipboard()));
    }

    static String clipboard() {
        try {
            return (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
        } catch (Exception e) {
            return "";
        }
    }

    @Test
    void logoutRevokesTheCodeAndClearsTheAccount() throws Exception {
        String nick = register(JOptionPane.YES_OPTION);
        String code = launcher.activeCode.code();
        Harness.click(launcher, "Выйти из аккаунта");
        server.expect("codegate revoke " + nick + " " + code);
        assertFalse(launcher.state.containsKey("token"));
        assertFalse(Files.readString(StellarLauncherLinux.STATE).contains(nick));
        assertEquals("Аккаунт: не выбран", launcher.accountLabel.getText());
        assertEquals("Код входа: —", launcher.codeLabel.getText());
    }

    @Test
    void serverStatusComesFromTheGamePortAndTheBridge() throws Exception {
        launcher = Harness.launch(JOptionPane.NO_OPTION);
        launcher.refreshServer();
        Harness.await("ONLINE", () -> launcher.serverLabel.getText().matches("● ONLINE • 0/20 • \\d+ ms"));
    }

    @Test
    void presenceFollowsLoginAndLogout() throws Exception {
        launcher = Harness.launch(JOptionPane.NO_OPTION);
        discord.expect("handshake", "\"client_id\":\"111\"");
        discord.expect("activity", "Не вошёл в аккаунт", "\"large_text\":\"STELLAR test\"");
        String nick = nick();
        Harness.login(launcher, nick, "secret1", "Регистрация");
        // The accounts service names its own app id (222), which wins over network.json.
        discord.expect("handshake", "\"client_id\":\"222\"");
        discord.expect("activity", "Аккаунт: " + nick);
        Harness.click(launcher, "Выйти из аккаунта");
        discord.expect("handshake", "\"client_id\":\"111\"");
        discord.expect("activity", "Не вошёл в аккаунт");
    }

    @Test
    void integrityScanRunsWithConsentAndItsReportReachesTheBridge() throws Exception {
        Files.createDirectories(StellarLauncherLinux.MODS);
        Files.writeString(StellarLauncherLinux.MODS.resolve("wurstclient-1.0.jar"), "x");
        String nick = register(JOptionPane.YES_OPTION);
        operator("scan?user=" + nick);
        launcher.pollIntegrity();
        assertEquals("Компьютер проверен. Ожидайте решения администрации.", Harness.dialog("STELLAR"));
        server.expect("integrity report " + nick, "completed findings=1");
        server.expect("\"fileName\":\"wurstclient-1.0.jar\"");
    }

    @Test
    void integrityRequestsFollowConsentAndDecisionsShowOnce() throws Exception {
        String nick = register(JOptionPane.NO_OPTION);
        operator("scan?user=" + nick);
        launcher.pollIntegrity();
        server.expect("integrity report " + nick, "declined");

        operator("decision?user=" + nick + "&decision=clean");
        launcher.pollIntegrity();
        assertEquals("Ваш компьютер отмечен как чистый. Можно продолжать пользоваться STELLAR.",
                Harness.dialog("STELLAR"));
        launcher.pollIntegrity();
        Harness.noDialog();

        // An extended request asks again even with consent, and a refusal is reported as declined.
        launcher.state.put("integrityConsent", true);
        operator("scan?user=" + nick + "&extended=true");
        launcher.pollIntegrity();
        Harness.answer("Расширенная проверка", JOptionPane.NO_OPTION);
        server.expect("integrity report " + nick, "declined");
    }
}
