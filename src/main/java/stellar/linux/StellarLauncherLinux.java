/*
 * Runs a Linux launcher for one Forge 1.20.1 server: a Swing window signs the user in, fetches an
 * access code and copies it as a chat command, syncs mods and configs from a manifest with SHA-256
 * checks, then installs vanilla and Forge and starts the game. Blocking work runs on the IO pool
 * and reports back via invokeLater, while a scheduler refreshes server status, sends code
 * heartbeats, updates rich presence and polls for integrity-scan requests. Session, RAM and
 * consent live in one synchronized map that is saved to JSON after changes. start builds the UI
 * before any scheduled task runs.
 */
package stellar.linux;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.PosixFilePermission;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

/**
 * Static members hold fixed endpoints, paths, the shared HTTP clients and the IO pool, and are
 * usable without an instance. One instance owns the window, the session map and the timers, and
 * lives until shutdown calls System.exit.
 */
public final class StellarLauncherLinux {

    static final String VERSION = "3.0.18-linux-beta7";
    static final String HOST = "game-server.example";
    static final int GAME_PORT = 25666;

    /**
     * The bridge serves server status, the mod manifest and relative file URLs, and the integrity
     * consent, poll and report endpoints.
     */
    static final String BRIDGE = "https://game-server.example:40592";
    /**
     * The account service handles login, registration and the presence call that returns the
     * rich-presence application id.
     */
    static final String ACCOUNTS = "https://game-server.example:40748";
    /**
     * CodeGate creates access codes and takes heartbeat and revoke calls for them.
     */
    static final String CODEGATE = "https://game-server.example:40530";

    static final String DISCORD_APP_ID = "";
    /**
     * The STELLAR_CERT_PIN environment variable, when set, replaces the built-in value.
     * checkServerTrusted compares it case-insensitively with hex(), which yields 64 uppercase hex
     * characters for a SHA-256 digest, so the pin may be given in either case.
     */
    static final String PIN = System.getenv().getOrDefault("STELLAR_CERT_PIN",
            "15AEAC43F521B7EB1C803068071A1EA9CB3739F7A6C98E9EFE0F3CB32A8FEA9F");

    /**
     * Every launcher file lives under the user's ~/.local/share folder, so nothing needs root.
     */
    static final Path DATA =
            Paths.get(System.getProperty("user.home"), ".local", "share",
                    "StellarLauncher");
    /**
     * Game root passed to MinecraftBootstrap; its versions, libraries, assets and natives folders
     * are created beneath it during launch.
     */
    static final Path GAME = DATA.resolve("game-1.20.1-forge");
    static final Path MODS = GAME.resolve("mods");
    static final Path CONFIG = GAME.resolve("config");
    static final Path LOGS = DATA.resolve("logs");
    /**
     * Session file holding the username, bearer token, stellarId, ramGb, integrity consent and the
     * last seen integrity request and decision; saveState narrows it to owner read and write.
     */
    static final Path STATE = DATA.resolve("linux-state.json");
    /**
     * Rewritten by writeNetwork at each start and handed to DiscordRichPresence as its source of
     * settings.
     */
    static final Path NETWORK = DATA.resolve("network.json");

    /**
     * Set once in main from the --background flag; when true the window starts hidden and the
     * consent dialog is not shown.
     */
    static boolean BACKGROUND_START;

    /**
     * Unbounded cached pool for blocking network and disk work. Its threads are daemons, so they
     * never keep the JVM alive on their own.
     */
    static final ExecutorService IO =
            Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "stellar-io");
                t.setDaemon(true);
                return t;
            });

    /**
     * Client for the launcher's own services; it checks the certificate pin and never follows
     * redirects.
     */
    static final HttpClient STELLAR = stellarHttp();
    /**
     * Client for the public game, library, asset and Forge downloads; it follows normal redirects
     * and uses the JVM's default trust.
     */
    static final HttpClient PUBLIC = HttpClient.newBuilder()
            .followRedirects(HttpClient.Redirect.NORMAL)
            .connectTimeout(Duration.ofSeconds(15))
            .build();

    JFrame frame;
    JPanel mainCards;
    CardLayout card;
    JLabel statusLabel;
    JLabel serverLabel;
    JLabel accountLabel;
    JLabel codeLabel;
    JButton playButton;
    /**
     * Read and written from the EDT and during shutdown; tells toggleNativeFullscreen which way to
     * switch.
     */
    volatile boolean nativeFullscreen;
    /**
     * Window bounds saved just before entering full screen and restored on leaving it; null until
     * the first switch.
     */
    Rectangle restoreWindowBounds;
    JTextField userField;
    JPasswordField passField;
    /**
     * Backing models for the mods and configs lists; refreshLists clears and refills them, so they
     * must only be touched on the EDT.
     */
    DefaultListModel<String> modsModel = new DefaultListModel<>();
    DefaultListModel<String> configModel = new DefaultListModel<>();
    /**
     * Wrapped in a synchronized map because the EDT, the IO pool and the scheduler all read and
     * write it. start swaps in the loaded map once, so early code sees an empty map.
     */
    volatile Map<String, Object> state = Collections.synchronizedMap(new LinkedHashMap<>());
    /**
     * The current access code, or null; heartbeats use it, and it is revoked on logout, game exit,
     * replacement and shutdown.
     */
    volatile AccessCode activeCode;
    /**
     * The running game process, or null; the presence pulse checks isAlive on it and the exit hook
     * clears it.
     */
    volatile Process activeMinecraft;
    /**
     * Single thread for the three periodic jobs set up in start, so those jobs never overlap each
     * other.
     */
    ScheduledExecutorService scheduler =
            Executors.newSingleThreadScheduledExecutor();
    DiscordRichPresence discord;

    /**
     * Only records the background flag and queues start on the EDT, because Swing components must
     * be built there.
     */
    public static void main(String[] args) {
        System.setProperty("file.encoding", "UTF-8");
        BACKGROUND_START = Arrays.asList(args).contains("--background");
        SwingUtilities.invokeLater(() ->
                new StellarLauncherLinux().start());
    }

    /**
     * Order matters: folders and network.json come first, then the saved state, so the Discord
     * helper, the UI and the consent check all see loaded values before the first refresh and
     * before any timer fires.
     */
    void start() {
        try {
            Files.createDirectories(DATA);
            Files.createDirectories(MODS);
            Files.createDirectories(CONFIG);
            Files.createDirectories(LOGS);
            writeNetwork();
            // If a folder cannot be created this step is skipped and the error logged, leaving the
            // empty map so the launcher still opens with no session.
            state = Collections.synchronizedMap(loadState());
        } catch (Exception e) {
            log(e, "startup.fs");
        }
        discord = new DiscordRichPresence(NETWORK,
                StellarLauncherLinux::log);
        applyLook();
        buildUi();
        // Asked before the window appears, and skipped in background mode, where a missing consent
        // later makes pollIntegrity answer integrity requests with declined.
        if (!BACKGROUND_START) ensureIntegrityConsent();
        refreshDiscordIdentity();
        discord.setLauncher((String) state.get("username"));
        // In background mode the frame is built but stays hidden; the scheduled jobs still run.
        frame.setVisible(!BACKGROUND_START);
        refreshAll();
        // Server status and local lists refresh 12 s after start and then every 15 s.
        scheduler.scheduleAtFixedRate(this::refreshAll,
                12, 15, TimeUnit.SECONDS);
        // Reads activeCode once into a local so a concurrent logout or exit cannot null it between
        // the check and the call; heartbeat runs on the scheduler thread itself.
        scheduler.scheduleAtFixedRate(() -> {
            AccessCode c = activeCode;
            if (c != null) heartbeat(c);
        }, 20, 30, TimeUnit.SECONDS);
        // Every 15 s after an 8 s delay: refresh the presence identity, pulse presence with
        // whether the game process is alive, and poll for integrity requests.
        scheduler.scheduleAtFixedRate(() -> {
            refreshDiscordIdentity();
            if (discord != null)
                discord.pulse((String) state.get("username"),
                        activeMinecraft != null
                                && activeMinecraft.isAlive());
            pollIntegrity();
        }, 8, 15, TimeUnit.SECONDS);
    }

    /**
     * UIManager defaults are read when a component is created, so this must run before buildUi for
     * the colours to take effect.
     */
    static void applyLook() {
        UIManager.put("Label.foreground", new Color(235, 235, 245));
        UIManager.put("Panel.background", new Color(12, 9, 18));
        UIManager.put("Button.foreground", Color.WHITE);
        UIManager.put("TextField.background", new Color(30, 25, 42));
        UIManager.put("TextField.foreground", Color.WHITE);
        UIManager.put("PasswordField.background", new Color(30, 25, 42));
        UIManager.put("PasswordField.foreground", Color.WHITE);
        UIManager.put("List.background", new Color(20, 16, 28));
        UIManager.put("List.foreground", Color.WHITE);
    }

    /**
     * Closing the window does nothing by itself; the listener routes it to shutdown so the access
     * code is revoked and the state saved before exit.
     */
    void buildUi() {
        frame = new JFrame("STELLAR Launcher • Linux");
        frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        frame.setSize(1120, 720);
        frame.setMinimumSize(new Dimension(760, 500));
        frame.setResizable(true);
        frame.setLocationRelativeTo(null);
        // A missing logo resource is tolerated; the frame just keeps the default icon.
        try {
            frame.setIconImage(Toolkit.getDefaultToolkit()
                    .getImage(getClass().getResource("/logo.png")));
        } catch (Exception ignored) {
        }
        frame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                shutdown();
            }
        });
        // The gradient panel becomes the content pane so every transparent panel inside shows the
        // gradient through.
        JPanel root = new GradientPanel();
        root.setLayout(new BorderLayout());
        root.add(buildShell(), BorderLayout.CENTER);
        frame.setContentPane(root);
    }

    /**
     * Builds the header, the left menu, the card area and the status line; the labels and button
     * it assigns to fields are later updated by refresh, auth and code methods.
     */
    JPanel buildShell() {
        JPanel wrap = new JPanel(new BorderLayout());
        wrap.setOpaque(false);

        JPanel top = new JPanel(new BorderLayout());
        top.setOpaque(false);
        top.setBorder(new EmptyBorder(18, 22, 10, 22));
        JLabel logo = label("✦ STELLAR", 25, Font.BOLD);
        logo.setForeground(new Color(198, 135, 255));
        top.add(logo, BorderLayout.WEST);
        serverLabel = label("Сервер: проверка…", 14, Font.PLAIN);
        JPanel topRight = new JPanel(
            new FlowLayout(FlowLayout.RIGHT, 10, 0));
        topRight.setOpaque(false);
        topRight.add(serverLabel);
        JButton fullscreenBtn = button("⛶");
        fullscreenBtn.setToolTipText(
            "Полный экран / восстановить");
        fullscreenBtn.addActionListener(ev -> toggleNativeFullscreen());
        topRight.add(fullscreenBtn);
        top.add(topRight, BorderLayout.EAST);
        wrap.add(top, BorderLayout.NORTH);

        JPanel center = new JPanel(new BorderLayout());
        center.setOpaque(false);
        center.setBorder(new EmptyBorder(4, 18, 16, 18));

        JPanel menu = new JPanel();
        menu.setOpaque(false);
        menu.setLayout(new BoxLayout(menu, BoxLayout.Y_AXIS));
        // Each pair is a menu label and the card name it shows; the second element must match a
        // name passed to mainCards.add below, e.g. the mods entry shows the card added as "mods".
        String[][] items = {
                {"Главная", "home"}, {"Аккаунт", "account"},
                {"Моды", "mods"}, {"Конфиги", "configs"},
                {"Настройки", "settings"}, {"Диагностика", "diag"}
        };
        for (String[] item : items) {
            JButton b = button(item[0]);
            b.setMaximumSize(new Dimension(170, 44));
            b.setAlignmentX(Component.LEFT_ALIGNMENT);
            // card is assigned a few lines later, but the listener only reads it when clicked,
            // after buildShell has returned.
            b.addActionListener(e -> card.show(mainCards, item[1]));
            menu.add(b);
            menu.add(Box.createVerticalStrut(8));
        }
        center.add(menu, BorderLayout.WEST);

        card = new CardLayout();
        mainCards = new JPanel(card);
        mainCards.setOpaque(false);
        mainCards.setBorder(new EmptyBorder(0, 20, 0, 0));
        mainCards.add(home(), "home");
        mainCards.add(account(), "account");
        mainCards.add(filesTab(false), "mods");
        mainCards.add(filesTab(true), "configs");
        mainCards.add(settings(), "settings");
        mainCards.add(diag(), "diag");
        center.add(mainCards, BorderLayout.CENTER);
        wrap.add(center, BorderLayout.CENTER);

        // Created last, so setStatus guards against a null label in case it is called before the
        // shell exists.
        statusLabel = label("Готово", 13, Font.PLAIN);
        statusLabel.setBorder(new EmptyBorder(8, 22, 12, 22));
        wrap.add(statusLabel, BorderLayout.SOUTH);
        return wrap;
    }

    /**
     * Sets accountLabel, codeLabel and playButton, which refreshLists, copyCode and play then
     * update; buildUi must have run before any of those.
     */
    JPanel home() {
        JPanel p = panel();
        p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
        p.add(label("Добро пожаловать в STELLAR", 30, Font.BOLD));
        p.add(Box.createVerticalStrut(8));
        p.add(label("Linux Edition • нативно, без Wine", 15,
                Font.PLAIN));
        p.add(Box.createVerticalStrut(28));
        accountLabel = label("Аккаунт: не выбран", 18, Font.BOLD);
        p.add(accountLabel);
        p.add(Box.createVerticalStrut(18));
        codeLabel = label("Код входа: —", 18, Font.BOLD);
        codeLabel.setForeground(new Color(202, 142, 255));
        p.add(codeLabel);
        p.add(Box.createVerticalStrut(10));
        JButton codeBtn =
                button("Получить / обновить код");
        // issueCode reuses an unexpired code for the same user and only asks CodeGate when none is
        // cached.
        codeBtn.addActionListener(e -> issueCode());
        p.add(codeBtn);
        // Vertical glue pushes the play button to the bottom of the card.
        p.add(Box.createVerticalGlue());
        playButton = button("▶ ИГРАТЬ");
        playButton.setFont(
                playButton.getFont().deriveFont(Font.BOLD, 20f));
        playButton.setMaximumSize(new Dimension(360, 56));
        playButton.addActionListener(e -> play());
        p.add(playButton);
        return p;
    }

    /**
     * Login and registration share auth with a flag; logout clears the session and revokes the
     * active code.
     */
    JPanel account() {
        JPanel p = panel();
        p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
        p.add(label("Stellar Account", 28, Font.BOLD));
        p.add(Box.createVerticalStrut(20));
        p.add(label("Ник", 13, Font.PLAIN));
        // userField and passField are fields because auth reads them and clears the password after
        // a successful login.
        userField = text();
        p.add(userField);
        p.add(Box.createVerticalStrut(12));
        p.add(label("Пароль", 13, Font.PLAIN));
        passField = new JPasswordField();
        styleField(passField);
        p.add(passField);
        p.add(Box.createVerticalStrut(18));
        JPanel row = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 0));
        row.setOpaque(false);
        JButton login = button("Войти");
        JButton register = button("Регистрация");
        JButton logout = button("Выйти из аккаунта");
        login.addActionListener(e -> auth(false));
        register.addActionListener(e -> auth(true));
        logout.addActionListener(e -> logout());
        row.add(login);
        row.add(register);
        row.add(logout);
        p.add(row);
        p.add(Box.createVerticalStrut(16));
        p.add(label(
                "После входа код CodeGate создаётся автоматически и копируется как команда /stellarverify …",
                13, Font.PLAIN));
        return p;
    }

    /**
     * The same builder serves both tabs; the flag picks the list model, title, button text and
     * folder. Either sync button runs the full syncFiles, which handles mods and configs together.
     */
    JPanel filesTab(boolean configs) {
        JPanel p = panel();
        p.setLayout(new BorderLayout(0, 12));
        p.add(label(configs ? "Конфиги" : "Моды", 28, Font.BOLD),
                BorderLayout.NORTH);
        JList<String> list =
                new JList<>(configs ? configModel : modsModel);
        list.setBorder(new EmptyBorder(8, 8, 8, 8));
        p.add(new JScrollPane(list), BorderLayout.CENTER);
        JPanel actions = new JPanel(new FlowLayout(FlowLayout.LEFT));
        actions.setOpaque(false);
        JButton sync = button(configs
                ? "Скачать / проверить конфиги"
                : "Скачать / проверить моды");
        sync.addActionListener(e -> syncFiles());
        JButton open = button("Открыть папку");
        open.addActionListener(e -> openPath(configs ? CONFIG : MODS));
        actions.add(sync);
        actions.add(open);
        p.add(actions, BorderLayout.SOUTH);
        return p;
    }

    /**
     * The RAM spinner writes ramGb as a long and saves at once; play reads it back through
     * getOrDefault with 6 as the fallback.
     */
    JPanel settings() {
        JPanel p = panel();
        p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
        p.add(label("Настройки", 28, Font.BOLD));
        p.add(Box.createVerticalStrut(18));
        p.add(label("Выделение памяти Minecraft (ГБ)", 13,
                Font.PLAIN));
        // Range 2 to 32 GB in steps of 1; the stored value may be any Number, so it is read
        // through Number.intValue.
        JSpinner ram = new JSpinner(new SpinnerNumberModel(
                ((Number) state.getOrDefault("ramGb", 6L)).intValue(),
                2, 32, 1));
        ram.setMaximumSize(new Dimension(150, 34));
        ram.addChangeListener(e -> {
            state.put("ramGb", ((Number) ram.getValue()).longValue());
            saveState();
        });
        p.add(ram);
        p.add(Box.createVerticalStrut(20));
        JButton openGame = button("Открыть папку игры");
        openGame.addActionListener(e -> openPath(GAME));
        p.add(openGame);
        p.add(Box.createVerticalStrut(8));
        JButton openLogs = button("Открыть логи");
        openLogs.addActionListener(e -> openPath(LOGS));
        p.add(openLogs);
        p.add(Box.createVerticalStrut(18));
        p.add(label("Версия: " + VERSION, 13, Font.PLAIN));
        return p;
    }

    /**
     * The text is built once when the UI is created, so it shows startup values and is not
     * refreshed.
     */
    JPanel diag() {
        JPanel p = panel();
        p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
        p.add(label("Диагностика", 28, Font.BOLD));
        p.add(Box.createVerticalStrut(15));
        JTextArea area = new JTextArea();
        area.setEditable(false);
        area.setBackground(new Color(15, 12, 22));
        area.setForeground(new Color(220, 220, 230));
        area.setFont(new Font("Monospaced", Font.PLAIN, 13));
        area.setText("STELLAR Linux\n\n" +
                "Game: " + HOST + ":" + GAME_PORT + "\n" +
                "Bridge: " + BRIDGE + "\n" +
                "Accounts: " + ACCOUNTS + "\n" +
                "CodeGate: " + CODEGATE + "\n\n" +
                "Data: " + DATA + "\nGame: " + GAME + "\n" +
                "Java: " + System.getProperty("java.version") +
                "\nOS: " + System.getProperty("os.name") + " "
                + System.getProperty("os.arch"));
        p.add(new JScrollPane(area));
        return p;
    }

    /**
     * Transparent card panel with a rounded purple outline and 22 px inner padding.
     */
    JPanel panel() {
        JPanel p = new JPanel();
        p.setOpaque(false);
        p.setBorder(new CompoundBorder(
                new LineBorder(new Color(78, 55, 103), 1, true),
                new EmptyBorder(22, 22, 22, 22)));
        return p;
    }

    /**
     * Creates a SansSerif label in the light text colour; size is in points and style is a Font
     * style constant.
     */
    JLabel label(String text, int size, int style) {
        JLabel l = new JLabel(text);
        l.setForeground(new Color(236, 232, 242));
        l.setFont(new Font("SansSerif", style, size));
        return l;
    }

    /**
     * Purple button with a hand cursor and no focus outline, used for every button in the window.
     */
    JButton button(String text) {
        JButton b = new JButton(text);
        b.setFocusPainted(false);
        b.setBackground(new Color(108, 54, 168));
        b.setForeground(Color.WHITE);
        b.setBorder(new CompoundBorder(
                new LineBorder(new Color(158, 91, 226), 1, true),
                new EmptyBorder(9, 16, 9, 16)));
        b.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        return b;
    }

    JTextField text() {
        JTextField f = new JTextField();
        styleField(f);
        return f;
    }

    /**
     * Caps the width at 520 px so BoxLayout does not stretch the field across the whole card.
     */
    void styleField(JTextField f) {
        f.setMaximumSize(new Dimension(520, 38));
        f.setPreferredSize(new Dimension(420, 38));
        f.setBorder(new CompoundBorder(
                new LineBorder(new Color(83, 65, 105), 1, true),
                new EmptyBorder(6, 10, 6, 10)));
    }

    /**
     * Status probing runs on the IO pool, while the list refresh is queued on the EDT because it
     * touches Swing models and labels.
     */
    void refreshAll() {
        refreshServer();
        SwingUtilities.invokeLater(this::refreshLists);
    }

    /**
     * Reports online when either the TCP connect or the status API succeeds; the player count
     * comes only from the API and the ping only from TCP.
     */
    void refreshServer() {
        run(() -> {
            long started = System.nanoTime();
            boolean tcp = false;
            // A plain TCP connect with a 1400 ms timeout, used only to see whether the game port
            // answers.
            try (Socket s = new Socket()) {
                s.connect(new InetSocketAddress(HOST, GAME_PORT), 1400);
                tcp = true;
            } catch (Exception ignored) {
            }
            // Measured whether or not the connect worked; it is shown only when tcp is true, so a
            // timeout of about 1400 ms never appears as a ping.
            long ping = (System.nanoTime() - started) / 1_000_000L;
            boolean api = false;
            int online = 0;
            // Defaults used when the API call fails, so a TCP-only result shows 0/20.
            int max = 20;
            try {
                Map<String, Object> s =
                        getJson(BRIDGE + "/api/v1/status", STELLAR);
                api = true;
                // Tries onlinePlayers first and falls back to playersOnline, so either key name in
                // the status JSON works.
                online = Json.integer(s, "onlinePlayers",
                        Json.integer(s, "playersOnline", 0));
                max = Json.integer(s, "maxPlayers", 20);
            } catch (Exception ignored) {
            }
            boolean reachable = tcp || api;
            // For example, TCP and API both up with 3 of 20 players and 42 ms gives "● ONLINE •
            // 3/20 • 42 ms"; API up but TCP down drops the ping part.
            String text = reachable
                    ? "● ONLINE • " + online + "/" + max
                    + (tcp ? " • " + ping + " ms" : "")
                    : "● OFFLINE";
            // Label changes are posted to the EDT because this runs on an IO thread.
            SwingUtilities.invokeLater(() -> {
                serverLabel.setText(text);
                serverLabel.setForeground(reachable
                        ? new Color(110, 235, 156)
                        : new Color(255, 120, 130));
            });
        });
    }

    /**
     * Must run on the EDT; it clears both models and refills them from disk, so a failure leaves
     * that list empty instead of stale.
     */
    void refreshLists() {
        modsModel.clear();
        configModel.clear();
        try {
            // Mods are listed only from the top level of MODS and only for names ending in .jar,
            // sorted by path.
            if (Files.exists(MODS))
                try (Stream<Path> s = Files.list(MODS)) {
                    s.filter(p -> p.toString().endsWith(".jar"))
                            .sorted().forEach(p ->
                                    modsModel.addElement(
                                            p.getFileName().toString()));
                }
        } catch (Exception ignored) {
        }
        try {
            if (Files.exists(CONFIG))
                try (Stream<Path> s = Files.walk(CONFIG)) {
                    s.filter(Files::isRegularFile).sorted()
                            .forEach(p -> configModel.addElement(
                                    CONFIG.relativize(p).toString()));
                }
        } catch (Exception ignored) {
        }
        // A null or blank username both count as no account.
        String user = (String) state.get("username");
        accountLabel.setText(user == null || user.isBlank()
                ? "Аккаунт: не выбран"
                : "Аккаунт: " + user);
    }

    /**
     * Validates input on the EDT, then posts the form from the IO pool; on success it stores the
     * session, reports consent, refreshes presence and finally issues a code on the EDT.
     */
    void auth(boolean register) {
        String username = userField.getText().trim();
        String password = new String(passField.getPassword());
        // The name must be 3 to 16 ASCII letters, digits or underscores, so "ab" or "ник" is
        // rejected; the password needs at least 4 characters.
        if (!username.matches("^[A-Za-z0-9_]{3,16}$") || password.length() < 4) {
            msg("Проверь ник и пароль."); return;
        }
        setStatus(register ? "Регистрация..." : "Вход...");
        run(() -> {
            try {
                // deviceHash ties the session to this machine and Linux user; Map.of gives no
                // fixed field order in the body.
                String body = form(Map.of("username", username,
                        "password", password, "deviceHash", deviceHash()));
                Map<String, Object> r = postForm(ACCOUNTS +
                        "/api/v1/auth/" + (register ? "register" : "login"),
                        body, null);
                // The name returned by the server wins over the typed one, which matters when its
                // case differs.
                String token = Json.str(r, "token", "");
                int id = Json.integer(r, "stellarId", 0);
                String name = Json.str(r, "username", username);
                // A blank token or a non-positive stellarId is treated as failure even on HTTP
                // 2xx, so no half session is saved.
                if (token.isBlank() || id <= 0)
                    throw new IOException("Сервер вернул неполную сессию");
                state.put("username", name);
                // Stored as a long to match what Json.lng reads back from the state file.
                state.put("stellarId", (long) id);
                state.put("token", token);
                saveState();
                // Needs the token just saved, since syncIntegrityConsent and
                // refreshDiscordIdentity return early without one.
                syncIntegrityConsent();
                refreshDiscordIdentity();
                if (discord != null) discord.setLauncher(name);
                // UI changes go back to the EDT; issueCode runs there too, after the session is in
                // state.
                SwingUtilities.invokeLater(() -> {
                    passField.setText("");
                    refreshLists();
                    setStatus("Вход выполнен: " + name);
                    issueCode();
                    card.show(mainCards, "home");
                });
            } catch (Exception e) {
                log(e, "auth");
                err("Авторизация", e);
            }
        });
    }

    /**
     * Runs on the EDT from the logout button; the old code is revoked in the background before the
     * session keys are removed.
     */
    void logout() {
        AccessCode old = activeCode;
        if (old != null) revoke(old);
        activeCode = null;
        state.remove("token");
        state.remove("username");
        state.remove("stellarId");
        // Clearing the presence app id with the session stops presence from using the previous
        // account's id.
        state.remove("discordApplicationId");
        saveState();
        if (discord != null) {
            // 0 is passed as the app id once the session is gone.
            discord.setApplicationId(0L);
            discord.setLauncher(null);
        }
        refreshLists();
        codeLabel.setText("Код входа: —");
        setStatus("Выход выполнен");
    }

    /**
     * Needs both a token and a username; a cached code is reused only while unexpired and for the
     * same user ignoring case, otherwise a new one is fetched off the EDT.
     */
    void issueCode() {
        String token = (String) state.get("token");
        String user = (String) state.get("username");
        if (token == null || user == null) {
            msg("Сначала войди в Stellar Account."); return;
        }
        AccessCode cached = activeCode;
        // expires is epoch milliseconds, so it is compared with currentTimeMillis.
        if (cached != null && cached.expires > System.currentTimeMillis()
                && cached.username.equalsIgnoreCase(user)) {
            copyCode(cached);
            return;
        }
        setStatus("Получаем код доступа...");
        // The network call runs on the IO pool; copyCode posts the label update back to the EDT.
        run(() -> {
            try {
                AccessCode code = createCodeBlocking(token, user);
                AccessCode old = activeCode;
                // The new code is published before the old one is revoked, so heartbeats never
                // target a code that is being revoked.
                activeCode = code;
                if (old != null && old != code) revoke(old);
                copyCode(code);
            } catch (Exception e) {
                log(e, "code");
                err("CodeGate", e);
            }
        });
    }

    /**
     * Called from the scheduler every 30 s while a code is active; errors are only logged and the
     * code is kept.
     */
    void heartbeat(AccessCode code) {
        try { controlCode("heartbeat", code); }
        catch (Exception e) { log(e, "code.heartbeat"); }
    }

    /**
     * Fire-and-forget on the IO pool; revoke errors are dropped.
     */
    void revoke(AccessCode code) {
        run(() -> {
            try { controlCode("revoke", code); }
            catch (Exception ignored) { }
        });
    }

    /**
     * Uses the code's own control token as bearer, not the account token, with the session id as
     * JSON body and a 5 s timeout.
     */
    void controlCode(String action, AccessCode code) throws Exception {
        HttpRequest r = HttpRequest.newBuilder(
                URI.create(CODEGATE + "/api/v1/code/" + action))
                .header("Authorization", "Bearer " + code.control)
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(
                        Json.stringify(Map.of("sessionId", code.sessionId))))
                .timeout(Duration.ofSeconds(5))
                .build();
        // The body is discarded and the status is not checked, so only transport errors reach the
        // caller.
        STELLAR.send(r, HttpResponse.BodyHandlers.discarding());
    }

    /**
     * Fetches the manifest, checks the pack matches, then downloads each mod or config that is
     * missing or whose hash differs, showing progress in the status line.
     */
    void syncFiles() {
        setStatus("Получаем манифест...");
        run(() -> {
            try {
                Map<String, Object> manifest =
                        getJson(BRIDGE + "/api/v1/manifest", STELLAR);
                String version = Json.str(manifest, "gameVersion", "");
                String loader = Json.str(manifest, "loader", "");
                // Stops before touching any file when the manifest is not for 1.20.1 with a forge
                // loader (loader compared ignoring case).
                if (!"1.20.1".equals(version) ||
                        !"forge".equalsIgnoreCase(loader)) {
                    throw new IOException("Bridge вернул несовместимый модпак: " +
                            version + " " + loader);
                }
                List<Object> files =
                        Json.list(manifest.get("files"));
                int total = files.size();
                int current = 0;
                // Entries are handled one by one; the first download or hash failure aborts the
                // rest, and files already moved stay in place.
                for (Object value : files) {
                    Map<String, Object> f = Json.map(value);
                    String name = Json.str(f, "name", "");
                    // path falls back to name and backslashes become slashes, so a Windows-style
                    // path such as config\a.toml is classified the same way.
                    String rel = Json.str(f, "path", name)
                            .replace('\\', '/');
                    String sha = Json.str(f, "sha256", "");
                    String url = Json.str(f, "url", "");
                    boolean isConfig = isConfig(rel, name);
                    // Entries that are neither configs nor .jar files are skipped and not counted.
                    if (!isConfig &&
                            !name.toLowerCase(Locale.ROOT)
                                    .endsWith(".jar")) continue;
                    // Mods keep only the last path element of name, e.g. "sub/x.jar" lands as
                    // MODS/x.jar; configs go through configDestination.
                    Path dest = isConfig
                            ? configDestination(rel, name)
                            : MODS.resolve(Paths.get(name)
                            .getFileName().toString());
                    Files.createDirectories(dest.getParent());
                    // Counts only kept entries, so the last shown number can be below total.
                    current++;
                    String shownName = isConfig
                            ? CONFIG.relativize(dest).toString()
                            : name;
                    setStatusEDT("Проверяем " +
                            (isConfig ? "конфиг" : "мод") +
                            " " + current + "/" +
                            total + " • " + shownName);
                    // An existing file is kept when its SHA-256 matches, or when the manifest
                    // gives no hash at all.
                    if (Files.exists(dest) &&
                            (sha.isBlank() || sha256(dest)
                                    .equalsIgnoreCase(sha))) continue;
                    // A URL starting with http is used as is; others are joined to BRIDGE with
                    // exactly one slash, e.g. "files/a.jar" and "/files/a.jar" both become BRIDGE
                    // + "/files/a.jar".
                    url = url.startsWith("http")
                            ? url
                            : BRIDGE + (url.startsWith("/")
                            ? ""
                            : "/") + url;
                    // Downloads go to a sibling .stellar.tmp file, so a broken or rejected
                    // download never replaces the current file.
                    Path tmp = dest.resolveSibling(
                            dest.getFileName() + ".stellar.tmp");
                    // The progress fraction becomes a whole percent, e.g. 0.457 shows as 45%.
                    download(STELLAR, url, tmp,
                            p -> setStatusEDT("Скачиваем " + shownName
                                    + " • " +
                                    (int) (p * 100) + "%"));
                    // On mismatch the temporary file is deleted and the whole sync stops with an
                    // error.
                    if (!sha.isBlank() && !sha256(tmp)
                            .equalsIgnoreCase(sha)) {
                        Files.deleteIfExists(tmp);
                        throw new IOException("SHA256 не совпал: "
                                + shownName);
                    }
                    // The verified file replaces any old copy in one move.
                    Files.move(tmp, dest,
                            StandardCopyOption.REPLACE_EXISTING);
                }
                SwingUtilities.invokeLater(() -> {
                    refreshLists();
                    setStatus(
                            "Моды и конфиги синхронизированы");
                });
            } catch (Exception e) {
                log(e, "sync");
                err("Синхронизация", e);
            }
        });
    }

    /**
     * A path under client-config/, client_config/ or config/ is a config whatever its extension;
     * otherwise the extension decides, using name when the path is blank.
     */
    static boolean isConfig(String rel, String name) {
        String p = rel.toLowerCase(Locale.ROOT);
        if (p.startsWith("client-config/") ||
                p.startsWith("client_config/") ||
                p.startsWith("config/")) return true;
        String lowered = p.isBlank()
                ? name.toLowerCase(Locale.ROOT) : p;
        // For example "mods/x.jar" is not a config, while "defaultconfigs/y.toml" is one through
        // its extension.
        return List.of(".toml", ".cfg", ".json", ".json5", ".yaml",
                ".yml", ".ini", ".properties", ".conf", ".hjson", ".xml")
                .stream().anyMatch(lowered::endsWith);
    }

    /**
     * Maps a manifest path to a file under CONFIG and rejects anything that would end outside it.
     */
    static Path configDestination(String rel, String name)
            throws IOException {
        String r = rel == null || rel.isBlank() ? name : rel;
        r = r.replace('\\', '/');
        // Both prefixes are 14 characters; after stripping one, a following config/ prefix is
        // stripped too, so "client-config/config/a.toml" becomes "a.toml".
        if (r.startsWith("client-config/")) r = r.substring(14);
        else if (r.startsWith("client_config/")) r = r.substring(14);
        if (r.startsWith("config/")) r = r.substring(7);
        // Absolute paths, drive-style colons and NUL characters are refused before Paths.get sees
        // them.
        if (r.startsWith("/") || r.contains(":") || r.contains("\0"))
            throw new IOException("Bad config path");
        Path s = Paths.get(r).normalize();
        // After normalize, "a/../b.toml" becomes "b.toml", while "../b.toml" still starts with
        // ".." and is refused.
        if (s.isAbsolute() || s.startsWith("..")) {
            throw new IOException("Bad config path");
        }
        // Final check that the resolved path still lies under CONFIG.
        Path out = CONFIG.resolve(s).normalize();
        if (!out.startsWith(CONFIG)) {
            throw new IOException("Bad config path");
        }
        return out;
    }

    /**
     * Needs a logged-in username; the button stays disabled from the click until the game exits or
     * launch fails.
     */
    void play() {
        String user = (String) state.get("username");
        if (user == null) {
            msg("Сначала войди в Stellar Account.");
            card.show(mainCards, "account");
            return;
        }
        playButton.setEnabled(false);
        setStatus("Подготавливаем запуск...");
        run(() -> {
            try {
                // Errors in sync, code issue or launch all land in the catch below, which logs,
                // re-enables the button and shows the message.
                syncFilesBlocking();
                // Without a saved token this returns without a code, so the game can still start
                // with no code copied.
                ensureCodeBlocking();
                int ram = ((Number) state.getOrDefault("ramGb", 6L))
                        .intValue();
                // The game files use the PUBLIC client, and status messages are posted to the EDT.
                Process p = new MinecraftBootstrap(
                        PUBLIC, GAME, ram, this::setStatusEDT)
                        .launch(user, HOST, GAME_PORT);
                activeMinecraft = p;
                if (discord != null) discord.setGame(user);
                setStatusEDT("Minecraft запущен • PID " + p.pid());
                // Runs when the game process ends: clears the process, switches presence back to
                // the launcher, revokes the code and re-enables the play button.
                p.onExit().thenRun(() -> {
                    activeMinecraft = null;
                    if (discord != null) discord.setLauncher(user);
                    AccessCode c = activeCode;
                    if (c != null) {
                        activeCode = null;
                        revoke(c);
                    }
                    SwingUtilities.invokeLater(() -> {
                        playButton.setEnabled(true);
                        setStatus("Minecraft закрыт");
                    });
                });
            } catch (Exception e) {
                log(e, "play");
                SwingUtilities.invokeLater(() -> playButton.setEnabled(true));
                err("Запуск Minecraft", e);
            }
        });
    }

    /**
     * Same per-file steps as syncFiles but with no pack version check and no status updates;
     * errors go straight to play.
     */
    void syncFilesBlocking() throws Exception {
        Map<String, Object> manifest =
                getJson(BRIDGE + "/api/v1/manifest", STELLAR);
        for (Object value : Json.list(manifest.get("files"))) {
            Map<String, Object> f = Json.map(value);
            String name = Json.str(f, "name", "");
            String rel = Json.str(f, "path", name).replace('\\', '/');
            String sha = Json.str(f, "sha256", "");
            String url = Json.str(f, "url", "");
            boolean isConfig = isConfig(rel, name);
            if (!isConfig &&
                    !name.toLowerCase(Locale.ROOT).endsWith(".jar")) continue;
            Path dest = isConfig
                    ? configDestination(rel, name)
                    : MODS.resolve(Paths
                    .get(name).getFileName().toString());
            Files.createDirectories(dest.getParent());
            if (Files.exists(dest) &&
                    (sha.isBlank() || sha256(dest)
                            .equalsIgnoreCase(sha))) continue;
            url = url.startsWith("http")
                    ? url
                    : BRIDGE + (url.startsWith("/")
                    ? ""
                    : "/") + url;
            Path tmp = dest.resolveSibling(dest.getFileName() +
                    ".stellar.tmp");
            download(STELLAR, url, tmp, p -> {
            });
            if (!sha.isBlank() && !sha256(tmp)
                    .equalsIgnoreCase(sha)) {
                Files.deleteIfExists(tmp);
                throw new IOException("SHA mismatch " + name);
            }
            Files.move(tmp, dest,
                    StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Same reuse rule as issueCode but blocking on the caller's thread; missing session data is
     * not an error here.
     */
    void ensureCodeBlocking() throws Exception {
        String token = (String) state.get("token");
        String user = (String) state.get("username");
        if (token == null || user == null) return;
        AccessCode cached = activeCode;
        if (cached != null && cached.expires > System.currentTimeMillis()
                && cached.username.equalsIgnoreCase(user)) {
            copyCode(cached);
            return;
        }
        AccessCode code = createCodeBlocking(token, user);
        AccessCode old = activeCode;
        activeCode = code;
        if (old != null && old != code) revoke(old);
        copyCode(code);
    }

    /**
     * Asks CodeGate for a new code with the account token and builds an AccessCode from the JSON
     * reply.
     */
    AccessCode createCodeBlocking(String token, String user)
            throws Exception {
        HttpRequest r = HttpRequest.newBuilder(
                URI.create(CODEGATE + "/api/v1/code/create"))
                .header("Authorization", "Bearer " + token)
                .POST(HttpRequest.BodyPublishers.noBody())
                .timeout(Duration.ofSeconds(8)).build();
        HttpResponse<String> response =
                STELLAR.send(r,
                        HttpResponse.BodyHandlers.ofString());
        // Any non-2xx status is an error whose message carries the status and the raw body.
        if (response.statusCode() / 100 != 2) {
            throw new IOException("CodeGate HTTP " +
                    response.statusCode() + ": " + response.body());
        }
        Map<String, Object> j = Json.obj(response.body());
        AccessCode code = new AccessCode(
                Json.str(j, "username", user),
                Json.str(j, "code", ""),
                Json.str(j, "sessionId", ""),
                Json.str(j, "controlToken", ""),
                Json.lng(j, "expiresAt", 0),
                Json.integer(j, "remaining", 0));
        if (!code.code.matches(
                "^ST-(?:[A-HJ-NP-Z2-9]{5}-){3}" +
                        "[A-HJ-NP-Z2-9]{5}$")) {
            throw new IOException(
                    "Некорректный код");
        }
        return code;
    }

    /**
     * Copies "/stellarverify <code>" to the clipboard and shows the code, uses left and expiry
     * time in the home card.
     */
    void copyCode(AccessCode code) {
        String command = "/stellarverify " + code.code;
        // The clipboard is set on the calling thread, which may be an IO thread; only the label
        // update goes to the EDT.
        Toolkit.getDefaultToolkit().getSystemClipboard()
                .setContents(new StringSelection(command), null);
        // Expiry is shown as local HH:mm:ss, e.g. 1_700_000_000_000 ms is shown in the system's
        // time zone.
        SwingUtilities.invokeLater(() -> {
            codeLabel.setText("Код входа: " + code.code +
                    " • осталось " + code.remaining + " • до " +
                    Instant.ofEpochMilli(code.expires)
                            .atZone(ZoneId.systemDefault())
                            .format(DateTimeFormatter
                                    .ofPattern("HH:mm:ss")));
            setStatus("Команда скопирована: " + command);
        });
    }

    // Trusts only a server certificate whose SHA-256 fingerprint equals PIN.
    static HttpClient stellarHttp() {
        try {
            TrustManager[] tm = new TrustManager[]{
                    new X509TrustManager() {
                        public X509Certificate[] getAcceptedIssuers() {
                            return new X509Certificate[0];
                        }
                        public void checkClientTrusted(
                                X509Certificate[] c, String a) {
                        }
                        public void checkServerTrusted(
                                X509Certificate[] chain, String a)
                                throws CertificateException {
                            // An empty chain is refused before indexing chain[0].
                            if (chain == null || chain.length == 0)
                                throw new CertificateException("empty cert");
                            try {
                                // The hash covers the DER encoding of the first, leaf certificate
                                // only; intermediates are not checked.
                                String actual = hex(MessageDigest
                                        .getInstance("SHA-256")
                                        .digest(chain[0].getEncoded()));
                                if (!PIN.equalsIgnoreCase(actual))
                                    throw new CertificateException(
                                            "STELLAR certificate pin mismatch");
                                // Validity dates are checked only after the pin matches, so an
                                // expired pinned certificate is still refused.
                                chain[0].checkValidity();
                            } catch (GeneralSecurityException e) {
                                // CertificateException is rethrown as is; other security errors,
                                // such as a missing digest algorithm, are wrapped into one.
                                if (e instanceof CertificateException ce)
                                    throw ce;
                                throw new CertificateException(e);
                            }
                        }
                    }
            };
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(null, tm, new SecureRandom());
            SSLParameters p = new SSLParameters();
            // HTTPS endpoint identification is switched on as well, so the host name must also
            // match the certificate.
            p.setEndpointIdentificationAlgorithm("HTTPS");
            return HttpClient.newBuilder().sslContext(ctx)
                    .sslParameters(p)
                    .followRedirects(HttpClient.Redirect.NEVER)
                    .connectTimeout(Duration.ofSeconds(6)).build();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * GETs a JSON object with a 10 s timeout; non-2xx statuses throw with the status and URL, and
     * the body is parsed by Json.obj.
     */
    static Map<String, Object> getJson(String url, HttpClient c)
            throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create(url))
                .GET().timeout(Duration.ofSeconds(10)).build();
        HttpResponse<String> response =
                c.send(request,
                        HttpResponse.BodyHandlers.ofString());
        if (response.statusCode() / 100 != 2) {
            throw new IOException("HTTP " +
                    response.statusCode() + " " + url);
        }
        return Json.obj(response.body());
    }

    /**
     * POSTs a form body to the STELLAR client; the bearer header is added only when a token is
     * given.
     */
    static Map<String, Object> postForm(String url,
                                        String body, String token) throws Exception {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(url))
                .header("Content-Type",
                        "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(body))
                .timeout(Duration.ofSeconds(10));
        if (token != null) {
            b.header("Authorization", "Bearer " + token);
        }
        HttpResponse<String> r =
                STELLAR.send(b.build(),
                        HttpResponse.BodyHandlers.ofString());
        // An empty body is parsed as "{}", so an empty error reply still gives a usable map.
        Map<String, Object> j = Json.obj(r.body().isBlank()
                ? "{}"
                : r.body());
        // On error the server's message field is used when present, else "HTTP <status>".
        if (r.statusCode() / 100 != 2) {
            throw new IOException(Json.str(j, "message",
                    "HTTP " + r.statusCode()));
        }
        return j;
    }

    /**
     * URL-encodes each key and value in UTF-8 and joins them with &, e.g. {"a":"x y"} becomes
     * a=x+y.
     */
    static String form(Map<String, String> values) {
        StringJoiner j = new StringJoiner("&");
        values.forEach((k, v) ->
                j.add(URLEncoder.encode(k,
                        StandardCharsets.UTF_8) +
                        "=" +
                        URLEncoder.encode(v,
                                StandardCharsets.UTF_8)));
        return j.toString();
    }

    /**
     * Streams a GET response into out with a 10 minute timeout, reporting a 0..1 fraction as it
     * goes; the parent folder is created first.
     */
    static void download(HttpClient c, String url,
                         Path out, Consumer<Double> progress)
            throws Exception {
        Files.createDirectories(out.getParent());
        HttpRequest request = HttpRequest.newBuilder(URI.create(url))
                .GET().timeout(Duration.ofMinutes(10)).build();
        HttpResponse<InputStream> response =
                c.send(request,
                        HttpResponse.BodyHandlers.ofInputStream());
        // Non-2xx responses close the body and throw before out is created or truncated.
        if (response.statusCode() / 100 != 2) {
            response.body().close();
            throw new IOException("HTTP " +
                    response.statusCode() + " " + url);
        }
        // Without a Content-Length header total is -1 and no progress is reported.
        long total = response.headers()
                .firstValueAsLong("Content-Length")
                .orElse(-1L);
        long done = 0;
        try (InputStream in = response.body();
             OutputStream o
                     = Files.newOutputStream(out)) {
            byte[] buffer = new byte[65536];
            int n;
            // read returns -1 at the end, which ends the loop; each chunk is written before
            // progress is reported.
            while ((n = in.read(buffer)) > 0) {
                o.write(buffer, 0, n);
                done += n;
                if (total > 0) {
                    // Capped at 1.0 in case more bytes arrive than the header announced.
                    progress.accept(
                            Math.min(1.0, done /
                                    (double) total));
                }
            }
        }
    }

    /**
     * Reads the file in 64 KiB chunks and returns the digest as 64 uppercase hex characters.
     */
    static String sha256(Path path) throws Exception {
        MessageDigest d = MessageDigest.getInstance("SHA-256");
        try (InputStream i = Files.newInputStream(path)) {
            byte[] b = new byte[65536];
            int n;
            while ((n = i.read(b)) > 0) {
                d.update(b, 0, n);
            }
        }
        return hex(d.digest());
    }

    /**
     * Two uppercase hex digits per byte; Formatter treats a negative byte as unsigned, so (byte)-1
     * gives "FF".
     */
    static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }

    /**
     * Hashes "machine-id|user.name|os.arch" with SHA-256 into 64 lowercase hex characters; without
     * /etc/machine-id the id part is empty and the rest still applies.
     */
    static String deviceHash() {
        try {
            String id = "";
            Path mid = Paths.get("/etc/machine-id");
            if (Files.exists(mid)) {
                id = Files.readString(mid).trim();
            }
            String raw = id + "|" +
                    System.getProperty("user.name") + "|" +
                    System.getProperty("os.arch");
            return hex(MessageDigest.getInstance("SHA-256")
                    .digest(raw.getBytes(StandardCharsets.UTF_8)))
                    .toLowerCase(Locale.ROOT);
        } catch (Exception e) {
            // On any failure a fresh random value is returned, so the hash then differs on every
            // call.
            return UUID.randomUUID().toString().replace("-", "");
        }
    }

    /**
     * Rebuilds network.json from the constants at each start, keeping only the Discord settings
     * from the old file.
     */
    void writeNetwork() {
        try {
            Map<String, Object> previous =
                    Files.exists(NETWORK)
                            ? Json.obj(Files.readString(NETWORK))
                            : new LinkedHashMap<>();
            Map<String, Object> n = new LinkedHashMap<>();
            n.put("NetworkSchemaVersion", 318L);
            n.put("GameHost", HOST);
            n.put("GamePort", (long) GAME_PORT);
            n.put("BridgeBaseUrl", BRIDGE);
            n.put("AccountApiBaseUrl", ACCOUNTS);
            n.put("CodeGateEnabled", true);
            n.put("CodeGateBaseUrl", CODEGATE);
            n.put("DiscordRichPresenceEnabled",
                    Json.bool(previous, "DiscordRichPresenceEnabled", true));
            n.put("DiscordApplicationId",
                    System.getenv().getOrDefault("STELLAR_DISCORD_APP_ID",
                            Json.str(previous, "DiscordApplicationId", "")));
            n.put("DiscordLargeImageKey",
                    System.getenv().getOrDefault("STELLAR_DISCORD_LARGE_IMAGE",
                            Json.str(previous, "DiscordLargeImageKey", "stellar")));
            n.put("DiscordLargeImageText",
                    System.getenv().getOrDefault(
                            "STELLAR_DISCORD_LARGE_TEXT",
                            Json.str(previous, "DiscordLargeImageText", "Stellar Launcher")));
            Files.writeString(NETWORK, Json.stringify(n),
                    StandardCharsets.UTF_8);
        } catch (Exception e) {
            log(e, "network");
        }
    }

    /**
     * Returns the saved map when the file exists and parses; otherwise a new map with ramGb set to
     * 6.
     */
    Map<String, Object> loadState() {
        try {
            if (Files.exists(STATE)) {
                // The returned map keeps whatever keys were saved, so a file without ramGb relies
                // on the getOrDefault fallbacks.
                return Json.obj(Files.readString(STATE));
            }
        } catch (Exception e) {
            log(e, "state.load");
        }
        Map<String, Object> s =
                new LinkedHashMap<>();
        s.put("ramGb", 6L);
        return s;
    }

    void saveState() {
        // The IO pool and the EDT both change the state, so it is written under its lock.
        synchronized (state) {
            try {
                Files.writeString(STATE,
                        Json.stringify(state),
                        StandardCharsets.UTF_8);
                try {
                    // Narrows the file to owner read and write; on a file system without POSIX
                    // permissions the attempt is dropped and the file is still written.
                    Files.setPosixFilePermissions(
                            STATE,
                            Set.of(
                                    PosixFilePermission.OWNER_READ,
                                    PosixFilePermission.OWNER_WRITE));
                } catch (Exception ignored) {
                }
            } catch (Exception e) {
                log(e, "state.save");
            }
        }
    }

    /**
     * Creates the folder first so xdg-open has something to open; only a failure to start the
     * process shows the error dialog.
     */
    void openPath(Path p) {
        try {
            Files.createDirectories(p);
            new ProcessBuilder("xdg-open",
                    p.toString()).start();
        } catch (Exception e) {
            msg("Не удалось открыть: " + p);
        }
    }

    /**
     * Must be called on the EDT; setStatusEDT is the form for other threads.
     */
    void setStatus(String s) {
        if (statusLabel != null)
            statusLabel.setText(s);
    }

    void setStatusEDT(String s) {
        SwingUtilities.invokeLater(
                () -> setStatus(s));
    }

    /**
     * The returned Future is dropped, so an exception escaping a task would go unseen; the tasks
     * here catch and log their own failures.
     */
    void run(Runnable r) {
        IO.submit(r);
    }

    /**
     * Posts an information dialog to the EDT, so it can be called from any thread.
     */
    void msg(String text) {
        SwingUtilities.invokeLater(() ->
                JOptionPane.showMessageDialog(
                        frame, text, "STELLAR",
                        JOptionPane.INFORMATION_MESSAGE));
    }

    /**
     * Shows the exception's message only; the stack trace goes to the log via log.
     */
    void err(String title, Exception e) {
        SwingUtilities.invokeLater(() ->
                JOptionPane.showMessageDialog(
                        frame,
                        e.getMessage(),
                        "STELLAR • " + title,
                        JOptionPane.ERROR_MESSAGE));
    }

    /**
     * Appends a timestamp, context tag and stack trace to launcher-linux.log; failures to write
     * the log are dropped so logging never throws.
     */
    static void log(Throwable e,
                    String context) {
        try {
            Files.createDirectories(LOGS);
            Files.writeString(LOGS.resolve(
                            "launcher-linux.log"),
                    "[" + Instant.now() + "] " +
                            context + "\n" + stack(e) +
                            "\n----------------\n",
                    StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE,
                    StandardOpenOption.APPEND);
        } catch (Exception ignored) {
        }
    }

    /**
     * Renders the full stack trace, including causes, into a string.
     */
    static String stack(Throwable e) {
        StringWriter w = new StringWriter();
        e.printStackTrace(new PrintWriter(w));
        return w.toString();
    }

    /**
     * Switches between a normal window and exclusive full screen on the default screen; errors are
     * logged and the window stays as it is.
     */
    void toggleNativeFullscreen() {
        try {
            GraphicsDevice device =
                GraphicsEnvironment
                    .getLocalGraphicsEnvironment()
                    .getDefaultScreenDevice();
            if (!nativeFullscreen) {
                restoreWindowBounds = frame.getBounds();
                // The frame must be disposed before setUndecorated, which AWT refuses on a
                // displayable frame.
                frame.dispose();
                frame.setUndecorated(true);
                frame.setResizable(false);
                frame.setVisible(true);
                device.setFullScreenWindow(frame);
                nativeFullscreen = true;
            } else {
                // Leaves full screen first, then disposes again for the same reason before putting
                // the decorations back.
                device.setFullScreenWindow(null);
                frame.dispose();
                frame.setUndecorated(false);
                frame.setResizable(true);
                if (restoreWindowBounds != null) {
                    frame.setBounds(restoreWindowBounds);
                } else {
                    frame.setSize(1120, 720);
                    frame.setLocationRelativeTo(null);
                }
                frame.setVisible(true);
                nativeFullscreen = false;
            }
        } catch (Exception e) {
            log(e, "window.fullscreen");
        }
    }

    /**
     * Asks once per state file: any stored answer, yes or no, stops the question being asked
     * again.
     */
    void ensureIntegrityConsent() {
        if (state.containsKey("integrityConsent")) return;
        String text =
            "Вы разрешаете администраторам STELLAR " +
            "при обоснованном подозрении запросить " +
            "проверку Minecraft-среды на читы?\n\n" +
            "Обычная проверка смотрит Minecraft и " +
            "известные каталоги лаунчеров и отправляет " +
            "только метаданные совпадений " +
            "(путь-категория, имя, размер, SHA-256, " +
            "сигнатура).\n" +
            "Для Downloads/Desktop/Temp потребуется " +
            "отдельное подтверждение.";
        // A null parent is used because the frame is not visible yet when start calls this.
        int choice = JOptionPane.showConfirmDialog(null,
            text, "STELLAR • Согласие на проверку",
            JOptionPane.YES_NO_OPTION,
            JOptionPane.WARNING_MESSAGE);
        // Closing the dialog counts as no, since only YES_OPTION stores true.
        state.put("integrityConsent", choice == JOptionPane.YES_OPTION);
        saveState();
    }

    /**
     * Reports the stored consent, device hash and version to the bridge in the background; a
     * missing token skips it and errors are only logged.
     */
    void syncIntegrityConsent() {
        String token = (String) state.get("token");
        if (token == null) return;
        run(() -> {
            try {
                boolean consent = Boolean.TRUE.equals(state.get("integrityConsent"));
                postRaw(BRIDGE + "/api/v1/integrity/consent",
                    form(Map.of(
                        "consent", String.valueOf(consent),
                        "deviceHash", deviceHash(),
                        "launcherVersion", VERSION)),
                    token, "application/x-www-form-urlencoded");
            } catch (Exception e) { log(e, "integrity.consent"); }
        });
    }

    /**
     * Calls the presence endpoint, stores the returned application id and hands it to the Discord
     * helper; without a token or helper it does nothing.
     */
    void refreshDiscordIdentity() {
        String token = (String) state.get("token");
        if (token == null || discord == null) return;
        run(() -> {
            try {
                Map<String, Object> response = postForm(ACCOUNTS +
                    "/api/v1/presence", form(Map.of(
                        "deviceHash", deviceHash(),
                        "deviceName", System.getProperty("user.name") +
                                " Linux",
                        "launcherVersion", VERSION)), token);
                // A missing id reads as 0, which is stored and passed on like any other value.
                long appId = Json.lng(response,
                        "discordApplicationId", 0L);
                state.put("discordApplicationId", appId);
                saveState();
                discord.setApplicationId(appId);
            } catch (Exception e) {
                log(e, "discord.identity");
            }
        });
    }

    /**
     * Runs every 15 s; shows any new decision once, then handles a pending request by declining,
     * asking about an extended scan, or starting a scan.
     */
    void pollIntegrity() {
        String token = (String) state.get("token");
        if (token == null) return;
        run(() -> {
            try {
                HttpRequest request = HttpRequest.newBuilder(
                        URI.create(BRIDGE +
                            "/api/v1/integrity/poll"))
                    .header("Authorization", "Bearer " + token)
                    .GET().timeout(Duration.ofSeconds(8))
                    .build();
                HttpResponse<String> response = STELLAR.send(request,
                        HttpResponse.BodyHandlers.ofString());
                // Non-2xx replies are ignored silently, so a missing or rejected poll just waits
                // for the next one.
                if (response.statusCode() / 100 != 2) return;
                Map<String, Object> value = Json.obj(response.body());
                String requestId = Json.str(value, "requestId", "");
                String status = Json.str(value, "status", "");
                String decision = Json.str(value, "decision", "");
                long decisionAt = Json.lng(value, "decisionAt", 0L);
                long lastSeen = ((Number) state.getOrDefault(
                    "integrityDecisionAt", 0L)).longValue();
                // A decision is shown only when its decisionAt is newer than the stored one, e.g.
                // stored 100 and received 100 shows nothing, received 150 shows it and stores 150.
                if (decisionAt > lastSeen && !decision.isBlank()) {
                    state.put("integrityDecisionAt", decisionAt);
                    saveState();
                    final String message = switch (decision) {
                        case "clean" -> "Ваш компьютер отмечен как чистый. Можно продолжать пользоваться STELLAR.";
                        case "review" -> "Проверка ещё на рассмотрении администрации.";
                        case "ban" -> "Администрация вынесла решение по проверке.";
                        default -> "Решение по проверке: " + decision;
                    };
                    msg(message);
                }
                // Only status "pending" leads to further action.
                if (!"pending".equals(status)) return;
                if (requestId.isBlank() ||
                        requestId.equals(state.get("integrityLastRequest"))) return;
                // The request id is saved before any answer is sent, so a request is handled at
                // most once even if the scan later fails.
                state.put("integrityLastRequest", requestId);
                saveState();
                // Without a stored true consent, a declined status is reported instead of
                // scanning.
                if (!Boolean.TRUE.equals(state.get("integrityConsent"))) {
                    sendIntegrityReport(token,
                            LinuxIntegrityScanner.statusReport(requestId, "declined"));
                    return;
                }
                boolean extended = Json.bool(value, "extended", false);
                if (extended) {
                    // The question is asked on the EDT; this IO thread waits for the answer.
                    int[] extendedChoice = {JOptionPane.NO_OPTION};
                    SwingUtilities.invokeAndWait(() -> extendedChoice[0] = JOptionPane.showConfirmDialog(frame,
                        "Администратор запросил расширенную проверку " +
                        "Downloads/Desktop/Temp. Разрешить эту " +
                        "дополнительную проверку?",
                        "STELLAR • Расширенная проверка", JOptionPane.YES_NO_OPTION,
                        JOptionPane.WARNING_MESSAGE));
                    if (extendedChoice[0] != JOptionPane.YES_OPTION) {
                        sendIntegrityReport(token,
                                LinuxIntegrityScanner.statusReport(requestId, "declined"));
                        return;
                    }
                }
                // Reached only with consent and, for an extended request, an explicit yes.
                runIntegrityScan(token, requestId, extended);
            } catch (Exception e) { log(e, "integrity.poll"); }
        });
    }

    /**
     * Shows a non-modal progress dialog on the EDT, runs the scan on the IO pool and sends its
     * report; a failed scan sends a failed status instead.
     */
    void runIntegrityScan(String token, String requestId,
                          boolean extended) {
        SwingUtilities.invokeLater(() -> {
            JDialog dialog = new JDialog(frame,
                    "STELLAR • Проверка на читы", false);
            JProgressBar progress = new JProgressBar(0, 100);
            progress.setStringPainted(true);
            JLabel label = new JLabel(
                    "Вас проверяют на читы. Не закрывайте STELLAR до завершения проверки.");
            dialog.setLayout(new BorderLayout(10, 10));
            dialog.add(label, BorderLayout.NORTH);
            dialog.add(progress, BorderLayout.CENTER);
            dialog.setSize(560, 125);
            dialog.setLocationRelativeTo(frame);
            dialog.setAlwaysOnTop(true);
            // The user cannot close the dialog; it is disposed when the scan finishes or fails.
            dialog.setDefaultCloseOperation(
                    JDialog.DO_NOTHING_ON_CLOSE);
            dialog.setVisible(true);
            run(() -> {
                try {
                    Map<String, Object> report = LinuxIntegrityScanner.scan(
                        requestId, extended, GAME,
                        p -> SwingUtilities.invokeLater(() -> progress.setValue(p)));
                    sendIntegrityReport(token, report);
                    SwingUtilities.invokeLater(() -> {
                        dialog.dispose();
                        msg("Компьютер проверен. " +
                            "Ожидайте решения администрации.");
                    });
                } catch (Exception e) {
                    // The failed status is sent on a best-effort basis; if that post also fails
                    // the error is dropped.
                    try {
                        sendIntegrityReport(token,
                                LinuxIntegrityScanner.statusReport(requestId, "failed"));
                    } catch (Exception ignored) {}
                    SwingUtilities.invokeLater(dialog::dispose);
                    log(e, "integrity.scan");
                }
            });
        });
    }

    /**
     * Sends the report as JSON to the bridge with the account token; non-2xx replies throw from
     * postRaw.
     */
    void sendIntegrityReport(String token,
                             Map<String, Object> report) throws Exception {
        postRaw(BRIDGE + "/api/v1/integrity/report",
            Json.stringify(report), token, "application/json");
    }

    /**
     * POSTs a body with the given content type and a 15 s timeout, returning the raw body; non-2xx
     * statuses throw with the body included.
     */
    static String postRaw(String url, String body, String token,
                          String contentType) throws Exception {
        HttpRequest.Builder builder = HttpRequest.newBuilder(
                URI.create(url))
                .header("Content-Type", contentType)
                .POST(HttpRequest.BodyPublishers.ofString(body))
                .timeout(Duration.ofSeconds(15));
        if (token != null) builder.header("Authorization", "Bearer " + token);
        HttpResponse<String> response = STELLAR.send(builder.build(),
                HttpResponse.BodyHandlers.ofString());
        if (response.statusCode() / 100 != 2) {
            throw new IOException("HTTP " + response.statusCode() +
                ": " + response.body());
        }
        return response.body();
    }

    /**
     * Runs on the EDT from the window close; the revoke call here is synchronous so it can finish
     * before exit.
     */
    void shutdown() {
        AccessCode c = activeCode;
        if (c != null) {
            // Blocks the EDT for up to the 5 s request timeout.
            try { controlCode("revoke", c); }
            catch (Exception ignored) {}
        }
        try {
            if (nativeFullscreen) {
                GraphicsEnvironment
                    .getLocalGraphicsEnvironment()
                    .getDefaultScreenDevice()
                    .setFullScreenWindow(null);
            }
        } catch (Exception ignored) {}
        if (discord != null) {
            try { discord.close(); }
            catch (Exception ignored) {}
        }
        // Saved before the executors stop, so the last state reaches disk.
        saveState();
        // Both pools are stopped before exit; running tasks are interrupted.
        scheduler.shutdownNow();
        IO.shutdownNow();
        frame.dispose();
        System.exit(0);
    }

    /**
     * A CodeGate access code: control is the bearer for heartbeat and revoke, expires is epoch
     * milliseconds and remaining is shown as given by the server.
     */
    record AccessCode(
            String username,
            String code,
            String sessionId,
            String control,
            long expires,
            int remaining) {
    }

    /**
     * Paints a diagonal gradient behind the launcher's transparent panels.
     */
    static final class GradientPanel
            extends JPanel {

        @Override
        protected void paintComponent(
                Graphics g) {
            Graphics2D g2 =
                    (Graphics2D) g.create();
            // The gradient runs from the top-left corner to the bottom-right corner and follows
            // resizes.
            g2.setPaint(new GradientPaint(
                    0, 0,
                    new Color(7, 5, 12),
                    getWidth(), getHeight(),
                    new Color(31, 13, 47)));
            g2.fillRect(
                    0, 0,
                    getWidth(),
                    getHeight());
            g2.dispose();
            // Because isOpaque returns false, the parent paint does not fill over the gradient.
            super.paintComponent(g);
        }

        @Override
        public boolean isOpaque() {
            return false;
        }
    }

    /**
     * Installs vanilla 1.20.1 and Forge into dir when needed, downloads libraries, assets and
     * natives, and builds and starts the game command.
     */
    static final class MinecraftBootstrap {

        final HttpClient http;
        final Path dir;
        final int ram;
        final Consumer<String> status;
        final String baseVersion = "1.20.1";
        /**
         * Forge build that findForgeVersion looks for in the versions folder names.
         */
        final String forge = "47.4.22";

        MinecraftBootstrap(HttpClient http,
                           Path dir,
                           int ram,
                           Consumer<String> status) {
            this.http = http;
            this.dir = dir;
            this.ram = ram;
            this.status = status;
        }

        /**
         * Order matters: vanilla, then Forge, then library and asset downloads, natives, classpath
         * and finally the command, so each step finds the files the previous one made.
         */
        Process launch(String user,
                       String host,
                       int port)
                throws Exception {
            Files.createDirectories(dir);
            ensureVanilla();
            ensureForge();

            // id is the Forge profile folder name; its JSON inherits from the vanilla one.
            String id = findForgeVersion();
            Map<String, Object> leaf =
                    readVersion(id);
            // The parent is named by inheritsFrom, with 1.20.1 as the fallback.
            Map<String, Object> parent =
                    readVersion(Json.str(
                            leaf,
                            "inheritsFrom",
                            baseVersion));
            downloadLibraries(parent);
            downloadLibraries(leaf);
            // Assets come only from the parent, since the Forge profile uses the vanilla asset
            // index.
            downloadAssets(parent);

            Path natives = dir.resolve("natives")
                    .resolve(id);
            Files.createDirectories(natives);
            // Both versions extract into one per-profile natives folder; a later file with the
            // same name overwrites an earlier one.
            extractNatives(parent, natives);
            extractNatives(leaf, natives);

            List<String> cp =
                    new ArrayList<>();
            addLibs(parent, cp);
            addLibs(leaf, cp);
            // The vanilla client jar is appended after all libraries.
            cp.add(dir.resolve("versions")
                    .resolve(baseVersion)
                    .resolve(baseVersion + ".jar")
                    .toString());

            // Offline-mode UUID from the name; auth_uuid gets it without dashes, 32 hex
            // characters.
            String uuid = offlineUuid(user);
            Map<String, String> v =
                    new HashMap<>();
            v.put("auth_player_name", user);
            v.put("version_name", id);
            v.put("game_directory",
                    dir.toString());
            v.put("assets_root",
                    dir.resolve("assets")
                            .toString());
            v.put("assets_index_name",
                    assetIndex(parent));
            v.put("auth_uuid",
                    uuid.replace("-", ""));
            // Fixed placeholder values are used for the token, client id and xuid.
            v.put("auth_access_token", "0");
            v.put("clientid", "0");
            v.put("auth_xuid", "0");
            v.put("user_type", "legacy");
            v.put("version_type", "release");
            v.put("natives_directory",
                    natives.toString());
            v.put("launcher_name",
                    "Stellar Launcher");
            v.put("launcher_version",
                    VERSION);
            v.put("classpath",
                    String.join(
                            File.pathSeparator,
                            cp));
            v.put("classpath_separator",
                    File.pathSeparator);
            v.put("library_directory",
                    dir.resolve("libraries")
                            .toString());

            List<String> command =
                    new ArrayList<>();
            command.add(
                    Path.of(System.getProperty(
                                    "java.home"),
                            "bin",
                            "java")
                            .toString());
            // ram is in gigabytes, e.g. 6 gives -Xmx6G, with a fixed 1 GB starting heap.
            command.add("-Xmx" + ram + "G");
            command.add("-Xms1G");
            command.add(
                    "-Djava.library.path=" +
                            natives);
            command.addAll(
                    evalArgs(parent,
                            "jvm",
                            v));
            command.addAll(
                    evalArgs(leaf,
                            "jvm",
                            v));
            // The classpath is added here only when no JVM argument already supplies one.
            if (command.stream()
                    .noneMatch(a ->
                            a.contains("-cp")
                                    ||
                                    a.equals("-classpath"))) {
                command.add("-cp");
                command.add(v.get("classpath"));
            }
            // The main class comes from the Forge profile, then the parent, then the built-in
            // vanilla default.
            command.add(
                    Json.str(
                            leaf,
                            "mainClass",
                            Json.str(
                                    parent,
                                    "mainClass",
                                    "net.minecraft.client"
                                            + ".main.Main")));
            command.addAll(
                    evalArgs(
                            parent,
                            "game",
                            v));
            command.addAll(
                    evalArgs(leaf,
                            "game",
                            v));
            // Joins the given server straight after the game starts.
            command.add(
                    "--quickPlayMultiplayer");
            command.add(host + ":" + port);
            status.accept(
                    "Запускаем Minecraft...");

            ProcessBuilder pb =
                    new ProcessBuilder(command);
            // Runs in the game folder; stdout and stderr are merged and appended to
            // minecraft-linux.log.
            pb.directory(dir.toFile());
            pb.redirectErrorStream(true);
            pb.redirectOutput(
                    ProcessBuilder.Redirect
                            .appendTo(
                                    LOGS.resolve(
                                            "minecraft-linux.log")
                                            .toFile()));
            return pb.start();
        }

        /**
         * Skipped when both the version JSON and the client jar already exist; otherwise it
         * fetches the version manifest, finds 1.20.1 and installs it.
         */
        void ensureVanilla()
                throws Exception {
            Path v =
                    dir.resolve(
                            "versions")
                            .resolve(baseVersion);
            if (Files.exists(v.resolve(
                    baseVersion + ".json")) &&
                    Files.exists(v.resolve(
                            baseVersion + ".jar")))
                return;
            status.accept(
                    "Устанавливаем " +
                            "Minecraft " +
                            "1.20.1...");
            Map<String, Object> manifest =
                    getJsonPublic(
                            "https://pis" +
                                    "ton" +
                                    "-meta" +
                                    "." +
                                    "mojang" +
                                    ".com/mc" +
                                    "/game" +
                                    "/version" +
                                    "_manifest" +
                                    "_v2.json");
            // Stays null when the manifest lists no 1.20.1 entry, which makes the install fail
            // below.
            Map<String, Object> entry =
                    null;
            for (Object o : Json.list(
                    manifest.get(
                            "versions"))) {
                Map<String, Object> e =
                        Json.map(o);
                if (baseVersion.equals(
                        Json.str(e,
                                "id",
                                ""))) {
                    entry = e;
                    break;
                }
            }
            if (entry == null)
                throw new IOException(
                        "Minecraft " +
                                "1.20.1 not " +
                                "found");
            Map<String, Object> version =
                    getJsonPublic(
                            Json.str(
                                    entry,
                                    "url",
                                    ""));
            Files.createDirectories(v);
            // The version JSON is written before the jar and libraries download, so a later
            // failure leaves the JSON without a complete install.
            Files.writeString(
                    v.resolve(baseVersion + ".json"),
                    Json.stringify(version));
            Map<String, Object> client =
                    Json.map(
                            Json.map(
                                            version
                                                    .get(
                                                            "downloads"))
                                    .get(
                                            "client"));
            // The client jar is checked against its SHA-1 from the version JSON.
            downloadIf(
                    Json.str(
                            client,
                            "url",
                            ""),
                    v.resolve(
                            baseVersion + ".jar"),
                    Json.str(
                            client,
                            "sha1",
                            ""));
            downloadLibraries(version);
            downloadAssets(version);
        }

        /**
         * Does nothing when a matching Forge profile already exists; otherwise it downloads the
         * installer once into DATA/cache and runs it in client mode against dir.
         */
        void ensureForge()
                throws Exception {
            try {
                findForgeVersion();
                return;
            } catch (Exception ignored) {
            }
            status.accept(
                    "Устанавливаем " +
                            "Forge 47.4.22...");
            // Vanilla must be present before the installer runs.
            ensureVanilla();
            Path installer =
                    DATA.resolve("cache")
                            .resolve(
                                    "forge-"
                                            +
                                            "1.20.1"
                                            +
                                            "-"
                                            +
                                            "47.4"
                                            +
                                            "."
                                            +
                                            "22"
                                            +
                                            "-ins"
                                            +
                                            "taller.jar");
            Files.createDirectories(
                    installer.getParent());
            // A cached installer is reused without a hash check.
            if (!Files.exists(installer))
                download(PUBLIC,
                        "https://maven." +
                                "minecraft" +
                                "forge." +
                                "net/net/" +
                                "minecraft" +
                                "forge/" +
                                "forge/" +
                                "1.20.1-" +
                                "47.4." +
                                "22/" +
                                "forge-" +
                                "1.20.1-" +
                                "47.4." +
                                "22-" +
                                "insta" +
                                "ller.jar",
                        installer,
                        p -> {
                        });
            Path profiles =
                    dir.resolve(
                            "launcher_profiles" +
                                    ".json");
            // Written only when missing, with a random clientToken, so the installer finds a
            // profile file in dir.
            if (!Files.exists(profiles))
                Files.writeString(
                        profiles,
                        "{\"profiles\":{}," +
                                "\"selected" +
                                "Profile\":" +
                                "\"\",\"" +
                                "clientToken" +
                                "\":\"" +
                                UUID.randomUUID() +
                                "\",\"" +
                                "authentication" +
                                "Database\":{}}");
            Process p =
                    new ProcessBuilder(
                            Path.of(
                                            System.getProperty(
                                                    "java.home"),
                                            "bin",
                                            "java")
                                    .toString(),
                            "-jar",
                            installer.toString(),
                            "--installClient",
                            dir.toString())
                            .directory(
                                    dir.toFile())
                            .redirectErrorStream(
                                    true)
                            .redirectOutput(
                                    ProcessBuilder
                                            .Redirect
                                            .appendTo(
                                                    LOGS.resolve(
                                                                    "forge-installer" +
                                                                            "-linux.log")
                                                            .toFile()))
                            .start();
            // The installer gets 8 minutes; past that it is killed and the install fails.
            if (!p.waitFor(8,
                    TimeUnit.MINUTES)) {
                p.destroyForcibly();
                throw new IOException(
                        "Forge installer " +
                                "timeout");
            }
            if (p.exitValue() != 0)
                throw new IOException(
                        "Forge installer " +
                                "exit code " +
                                p.exitValue());
            // Throws if the installer finished but no matching profile folder appeared.
            findForgeVersion();
        }

        /**
         * Returns the first folder in versions whose name contains "forge", "1.20.1" and
         * "47.4.22", e.g. "1.20.1-forge-47.4.22".
         */
        String findForgeVersion()
                throws Exception {
            Path versions =
                    dir.resolve(
                            "versions");
            if (!Files.isDirectory(versions))
                throw new IOException(
                        "Forge not " +
                                "installed");
            try (Stream<Path> s =
                         Files.list(
                                 versions)) {
                // Files.list gives no fixed order, so with several matching folders any one of
                // them may be returned.
                Optional<String> value =
                        s.filter(Files::isDirectory)
                                .map(p ->
                                        p.getFileName()
                                                .toString())
                                .filter(n ->
                                        n.contains(
                                                "forge")
                                                &&
                                                n.contains(
                                                        baseVersion)
                                                &&
                                                n.contains(
                                                        forge))
                                .findFirst();
                return value.orElseThrow(
                        () -> new IOException(
                                "Forge " +
                                        "profile " +
                                        "not found"));
            }
        }

        /**
         * Reads versions/<id>/<id>.json; a missing file throws.
         */
        Map<String, Object> readVersion(
                String id)
                throws Exception {
            return Json.obj(
                    Files.readString(
                            dir.resolve(
                                            "versions")
                                    .resolve(id)
                                    .resolve(
                                            id +
                                                    ".json")));
        }

        /**
         * Same as getJson but with this bootstrap's client and a 30 s timeout.
         */
        Map<String, Object> getJsonPublic(
                String url)
                throws Exception {
            HttpRequest r =
                    HttpRequest.newBuilder(
                                    URI.create(
                                            url))
                            .GET()
                            .timeout(
                                    Duration.ofSeconds(30))
                            .build();
            HttpResponse<String> response =
                    http.send(
                            r,
                            HttpResponse
                                    .BodyHandlers
                                    .ofString());
            if (response.statusCode() / 100 != 2)
                throw new IOException(
                        "HTTP " +
                                response.statusCode() +
                                " " + url);
            return Json.obj(response.body());
        }

        /**
         * For each library allowed on Linux, fetches its main artifact and any natives-linux
         * classifier into dir/libraries, checking SHA-1 when one is given.
         */
        void downloadLibraries(
                Map<String, Object> version)
                throws Exception {
            for (Object o : Json.list(
                    version.get(
                            "libraries"))) {
                Map<String, Object> lib =
                        Json.map(o);
                if (!allowed(lib))
                    continue;
                Map<String, Object> downloads =
                        Json.map(
                                lib.get(
                                        "downloads"));
                Map<String, Object> artifact =
                        Json.map(
                                downloads.get(
                                        "artifact"));
                String path =
                        Json.str(
                                artifact,
                                "path",
                                "");
                String url =
                        Json.str(
                                artifact,
                                "url",
                                "");
                String sha =
                        Json.str(
                                artifact,
                                "sha1",
                                "");
                // When the JSON has no artifact path or URL, both come from the library's Maven
                // name.
                if (path.isBlank() ||
                        url.isBlank()) {
                    Map<String, String> m =
                            mavenArtifact(
                                    lib);
                    path = m.getOrDefault(
                            "path",
                            path);
                    url = m.getOrDefault(
                            "url",
                            url);
                }
                if (!path.isBlank() &&
                        !url.isBlank()) {
                    downloadIf(
                            url,
                            dir.resolve(
                                            "libraries")
                                    .resolve(
                                            path),
                            sha);
                }
                // Natives are fetched alongside the artifact; libraries without a Linux classifier
                // skip this step.
                Map<String, Object> classifiers =
                        Json.map(
                                downloads.get(
                                        "classifiers"));
                Map<String, Object> nat =
                        Json.map(
                                classifiers.get(
                                        "natives-" +
                                                "linux"));
                if (!nat.isEmpty()) {
                    String np =
                            Json.str(
                                    nat,
                                    "path",
                                    "");
                    String nu =
                            Json.str(
                                    nat,
                                    "url",
                                    "");
                    if (!np.isBlank() &&
                            !nu.isBlank())
                        downloadIf(
                                nu,
                                dir.resolve(
                                                "libraries")
                                        .resolve(
                                                np),
                                Json.str(
                                        nat,
                                        "sha1",
                                        ""));
                }
            }
        }

        /**
         * Fetches the asset index, then every asset object not already on disk; a version without
         * index id or URL is skipped.
         */
        void downloadAssets(
                Map<String, Object> version)
                throws Exception {
            Map<String, Object> index =
                    Json.map(
                            version.get(
                                    "assetIndex"));
            String id =
                    Json.str(
                            index,
                            "id",
                            "");
            String url =
                    Json.str(
                            index,
                            "url",
                            "");
            if (id.isBlank() ||
                    url.isBlank())
                return;
            Path indexFile =
                    dir.resolve(
                                    "assets/indexes")
                            .resolve(
                                    id +
                                            ".json");
            // The index itself is checked against its SHA-1 before it is read.
            downloadIf(
                    url,
                    indexFile,
                    Json.str(
                            index,
                            "sha1",
                            ""));
            Map<String, Object> root =
                    Json.obj(
                            Files.readString(
                                    indexFile));
            Map<String, Object> objects =
                    Json.map(
                            root.get(
                                    "objects"));
            // done counts only missing objects, while total counts all of them, so the status can
            // stop well below total.
            int done = 0;
            int total =
                    objects.size();
            for (Object value :
                    objects.values()) {
                String hash =
                        Json.str(
                                Json.map(
                                        value),
                                "hash",
                                "");
                if (hash.length() < 2)
                    continue;
                // Objects are stored under their first two hash characters, e.g. hash "ab12…" goes
                // to assets/objects/ab/ab12….
                Path out =
                        dir.resolve(
                                        "assets/" +
                                                "objects")
                                .resolve(
                                        hash.substring(
                                                0,
                                                2))
                                .resolve(
                                        hash);
                // Existing objects are skipped without a hash check.
                if (Files.exists(out))
                    continue;
                done++;
                // The status line changes only every 50 downloads to avoid flooding the EDT.
                if (done % 50 == 0)
                    status.accept(
                            "Assets • " +
                                    done +
                                    " / " +
                                    total);
                downloadIf(
                        "https://res" +
                                "ource" +
                                "s." +
                                "down" +
                                "load" +
                                "." +
                                "mine" +
                                "craft" +
                                "." +
                                "net/" +
                                hash.substring(
                                        0,
                                        2) +
                                "/" +
                                hash,
                        out,
                        hash);
            }
        }

        /**
         * Unpacks the natives-linux jar of each allowed library into target; jars not yet
         * downloaded are skipped.
         */
        void extractNatives(
                Map<String, Object> version,
                Path target)
                throws Exception {
            for (Object o : Json.list(
                    version.get(
                            "libraries"))) {
                Map<String, Object> lib =
                        Json.map(o);
                if (!allowed(lib))
                    continue;
                Map<String, Object> nat =
                        Json.map(
                                Json.map(
                                                Json.map(
                                                                lib.get(
                                                                        "downloads"))
                                                        .get(
                                                                "classifiers"))
                                        .get(
                                                "natives-" +
                                                        "linux"));
                String path =
                        Json.str(
                                nat,
                                "path",
                                "");
                if (path.isBlank())
                    continue;
                Path jar =
                        dir.resolve(
                                "libraries")
                                .resolve(
                                        path);
                if (!Files.exists(jar))
                    continue;
                try (ZipInputStream z =
                             new ZipInputStream(
                                     Files.newInputStream(
                                             jar))) {
                    ZipEntry e;
                    while ((e =
                            z.getNextEntry())
                            != null) {
                        String name =
                                e.getName();
                        // Folders and META-INF entries are skipped.
                        if (e.isDirectory()
                                ||
                                name.startsWith(
                                        "META-INF/"))
                            continue;
                        // Folder structure is flattened to the file name and existing files are
                        // replaced, e.g. "linux/x64/a.so" becomes target/a.so.
                        Files.copy(
                                z,
                                target.resolve(
                                        Paths.get(
                                                        name)
                                                .getFileName()
                                                .toString()),
                                StandardCopyOption
                                        .REPLACE_EXISTING);
                    }
                }
            }
        }

        /**
         * Appends each allowed library's jar in JSON order, using the Maven path when no artifact
         * path is given.
         */
        void addLibs(
                Map<String, Object> version,
                List<String> cp) {
            for (Object o : Json.list(
                    version.get(
                            "libraries"))) {
                Map<String, Object> lib =
                        Json.map(o);
                if (!allowed(lib))
                    continue;
                Map<String, Object> artifact =
                        Json.map(
                                Json.map(
                                        lib.get(
                                                "downloads"))
                                        .get(
                                                "artifact"));
                String path =
                        Json.str(
                                artifact,
                                "path",
                                "");
                if (path.isBlank())
                    path =
                            mavenArtifact(
                                    lib)
                                    .getOrDefault(
                                            "path",
                                            "");
                if (!path.isBlank()) {
                    Path file =
                            dir.resolve(
                                            "libraries")
                                    .resolve(
                                            path);
                    // Only files that exist are added, so a missing library silently drops from
                    // the classpath.
                    if (Files.exists(file))
                        cp.add(
                                file.toString());
                }
            }
        }

        Map<String, String> mavenArtifact(
                Map<String, Object> lib) {
            String name =
                    Json.str(
                            lib,
                            "name",
                            "");
            if (name.isBlank()) return Map.of();
            String extension = "jar";
            // The @ suffix sets the file extension, jar being the default.
            int at = name.indexOf('@');
            if (at >= 0) {
                extension = name.substring(at + 1);
                name = name.substring(0, at);
            }
            String[] p = name.split(":");
            // Names with fewer than three parts give an empty map, and callers then keep their own
            // values.
            if (p.length < 3) return Map.of();
            String group = p[0];
            String artifact = p[1];
            String version = p[2];
            String classifier =
                    p.length > 3 ? p[3] : "";
            String file =
                    artifact + "-" + version +
                            (classifier.isBlank()
                                    ? ""
                                    : "-" + classifier) +
                            "." + extension;
            String path =
                    group.replace('.', '/') +
                            "/" + artifact + "/" +
                            version + "/" + file;
            // The library's own url is used as the repository base when present, with a trailing
            // slash added if needed.
            String base =
                    Json.str(
                            lib,
                            "url",
                            "https://libraries.minecraft.net/");
            if (!base.endsWith("/"))
                base += "/";
            return Map.of(
                    "path",
                    path,
                    "url",
                    base + path);
        }

        /**
         * Applies the library rules in order; the last rule that matches Linux, or that names no
         * OS, decides, and a library with no rules is allowed.
         */
        boolean allowed(
                Map<String, Object> lib) {
            List<Object> rules =
                    Json.list(
                            lib.get(
                                    "rules"));
            if (rules.isEmpty())
                return true;
            boolean allowed =
                    false;
            for (Object o : rules) {
                Map<String, Object> r =
                        Json.map(o);
                String os =
                        Json.str(
                                Json.map(
                                        r.get(
                                                "os")),
                                "name",
                                "");
                // Rules for other OS names are ignored, e.g. [allow, disallow for osx] stays
                // allowed on Linux.
                boolean matches =
                        os.isBlank()
                                ||
                                "linux".equals(
                                        os);
                // A matching rule with no action counts as allow.
                if (matches)
                    allowed =
                            "allow".equals(
                                    Json.str(
                                            r,
                                            "action",
                                            "allow"));
            }
            return allowed;
        }

        /**
         * Expands "jvm" or "game" arguments from a version JSON. Plain strings are always kept.
         * Object entries go through the same last-matching-rule logic as allowed(), except that a
         * rule with "features" never matches, as no feature is set. Their value may be a single
         * string or a list of strings.
         */
        List<String> evalArgs(
                Map<String, Object> version,
                String kind,
                Map<String, String> vars) {
            List<Object> values =
                    Json.list(
                            Json.map(
                                    version.get(
                                            "arguments"))
                                    .get(
                                            kind));
            List<String> out =
                    new ArrayList<>();
            for (Object o : values) {
                if (o instanceof String s) {
                    // Plain string arguments are kept after placeholder substitution.
                    out.add(
                            sub(
                                    s,
                                    vars));
                    continue;
                }
                Map<String, Object> value =
                        Json.map(o);
                List<Object> rules =
                        Json.list(
                                value.get(
                                        "rules"));
                // An object entry with no rules is included. With rules it starts excluded until a
                // Linux or OS-less rule without features allows it.
                boolean include =
                        rules.isEmpty();
                for (Object ro : rules) {
                    Map<String, Object> r =
                            Json.map(ro);
                    String os =
                            Json.str(
                                    Json.map(
                                            r.get(
                                                    "os")),
                                    "name",
                                    "");
                    if ((os.isBlank() ||
                            "linux".equals(
                                    os)) &&
                            r.get("features") == null)
                        include =
                                "allow".equals(
                                        Json.str(
                                                r,
                                                "action",
                                                "allow"));
                }
                if (!include)
                    continue;
                Object raw =
                        value.get(
                                "value");
                // A string value gives one argument; a list gives one per string element, and
                // other elements are skipped.
                if (raw instanceof String s)
                    out.add(
                            sub(
                                    s,
                                    vars));
                else
                    for (Object x :
                            Json.list(
                                    raw)) {
                        if (x instanceof
                                String s)
                            out.add(
                                    sub(
                                            s,
                                            vars));
                    }
            }
            return out;
        }

        /**
         * Replaces each ${key} with its value, e.g. "${auth_player_name}" becomes the user name;
         * unknown placeholders stay as written.
         */
        static String sub(
                String value,
                Map<String, String> vars) {
            String out = value;
            for (Map.Entry<String, String> e :
                    vars.entrySet())
                out = out.replace(
                        "${" + e.getKey() +
                                "}",
                        e.getValue());
            return out;
        }

        /**
         * Returns the asset index id, or "5" when the version has none.
         */
        String assetIndex(
                Map<String, Object> version) {
            return Json.str(
                    Json.map(
                            version.get(
                                    "assetIndex")),
                    "id",
                    "5");
        }

        /**
         * Skips a blank URL; keeps an existing file when its SHA-1 matches, or when no SHA-1 is
         * given and the file is not empty.
         */
        void downloadIf(
                String url,
                Path path,
                String sha1)
                throws Exception {
            if (url.isBlank()) return;
            if (Files.exists(path) && (
                    sha1.isBlank()
                            ? Files.size(path) > 0
                            : sha1(path)
                            .equalsIgnoreCase(
                                    sha1)))
                return;
            // Writes straight to the target path, then checks the result.
            download(
                    http,
                    url,
                    path,
                    p -> {
                    });
            // On mismatch the file is deleted and the download fails.
            if (!sha1.isBlank() &&
                    !sha1(path)
                            .equalsIgnoreCase(
                                    sha1)) {
                Files.deleteIfExists(path);
                throw new IOException(
                        "SHA1 mismatch " +
                                path.getFileName());
            }
        }

        /**
         * Same chunked read as sha256 but with SHA-1, returning 40 uppercase hex characters.
         */
        String sha1(Path path)
                throws Exception {
            MessageDigest d =
                    MessageDigest.getInstance(
                            "SHA-1");
            try (InputStream i =
                         Files.newInputStream(
                                 path)) {
                byte[] b =
                        new byte[65536];
                int n;
                while ((n = i.read(b)) > 0)
                    d.update(b, 0, n);
            }
            return hex(d.digest());
        }

        /**
         * Derives a stable UUID from "OfflinePlayer:" plus the name by MD5, the same result
         * UUID.nameUUIDFromBytes gives for those bytes.
         */
        static String offlineUuid(
                String name)
                throws Exception {
            byte[] hash =
                    MessageDigest
                            .getInstance("MD5")
                            .digest((
                                    "OfflinePlayer:" +
                                            name)
                                    .getBytes(
                                            StandardCharsets
                                                    .UTF_8));
            // These two lines set the version nibble to 3 and the IETF variant bits.
            hash[6] = (byte)
                    ((hash[6] & 0x0f) |
                            0x30);
            hash[8] = (byte)
                    ((hash[8] & 0x3f) |
                            0x80);
            // The first 8 bytes form the high half and the last 8 the low half, most significant
            // byte first.
            long high = 0;
            long low = 0;
            for (int i = 0; i < 8; i++)
                high = (high << 8) |
                        (hash[i] & 0xff);
            for (int i = 8; i < 16; i++)
                low = (low << 8) |
                        (hash[i] & 0xff);
            return new UUID(
                    high,
                    low).toString();
        }
    }
}
