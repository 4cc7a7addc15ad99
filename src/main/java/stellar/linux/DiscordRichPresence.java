package stellar.linux;

import java.io.IOException;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;

/**
 * Rich presence in the Discord desktop client through its local IPC socket. Calls only record
 * what should be shown; the socket work runs on one daemon thread, so the launcher never waits
 * on the client and nothing here throws into it.
 */
final class DiscordRichPresence {

    private final Map<String, Object> settings;
    private final BiConsumer<Throwable, String> log;
    private final ExecutorService worker =
            Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, "stellar-discord");
                t.setDaemon(true);
                return t;
            });
    private volatile long applicationId;
    private volatile String username;
    private volatile long gameStarted;
    private SocketChannel channel;
    private long connectedId;

    /**
     * Reads the Discord settings that writeNetwork put into network.json. An unreadable file
     * leaves rich presence off.
     */
    DiscordRichPresence(Path network, BiConsumer<Throwable, String> log) {
        this.log = log;
        Map<String, Object> s = new LinkedHashMap<>();
        try {
            s = Json.obj(Files.readString(network));
        } catch (Exception e) {
            log.accept(e, "discord.settings");
            s.put("DiscordRichPresenceEnabled", false);
        }
        settings = s;
    }

    /**
     * The launcher state: a logged-in nick, or none.
     */
    void setLauncher(String username) {
        this.username = username;
        gameStarted = 0;
        update();
    }

    /**
     * The in-game state, timed from now.
     */
    void setGame(String username) {
        this.username = username;
        gameStarted = System.currentTimeMillis();
        update();
    }

    /**
     * The app id from the accounts service. Above 0 it wins over network.json. It is asked for
     * every 15 s; only a change is sent on, since pulse resends anyway.
     */
    void setApplicationId(long id) {
        if (id == applicationId) return;
        applicationId = id;
        update();
    }

    /**
     * Keeps the state that matches whether the game is alive, and sends it again, which reconnects
     * when the client went away or the app id changed.
     */
    void pulse(String username, boolean gameRunning) {
        if (gameRunning && gameStarted == 0) setGame(username);
        else if (!gameRunning && gameStarted != 0) setLauncher(username);
        else {
            this.username = username;
            update();
        }
    }

    /**
     * Sends the close frame and waits up to 2 s for it, since the launcher exits right after.
     */
    void close() {
        try {
            worker.submit(this::disconnect);
            worker.shutdown();
            worker.awaitTermination(2, TimeUnit.SECONDS);
        } catch (Exception e) {
            log.accept(e, "discord.close");
        }
    }

    long appId() {
        if (applicationId > 0) return applicationId;
        return Json.lng(settings, "DiscordApplicationId", 0L);
    }

    private void update() {
        try {
            worker.submit(this::send);
        } catch (Exception e) {
            log.accept(e, "discord.update");
        }
    }

    private void send() {
        long id = Json.bool(settings, "DiscordRichPresenceEnabled", true) ? appId() : 0L;
        if (id != connectedId) disconnect();
        if (id <= 0) return;
        try {
            if (channel == null && !connect(id)) return;
            Map<String, Object> args = new LinkedHashMap<>();
            args.put("pid", ProcessHandle.current().pid());
            args.put("activity", activity());
            Map<String, Object> command = new LinkedHashMap<>();
            command.put("cmd", "SET_ACTIVITY");
            command.put("args", args);
            command.put("nonce", UUID.randomUUID().toString());
            write(1, command);
            read();
        } catch (Exception e) {
            log.accept(e, "discord.send");
            disconnect();
        }
    }

    private Map<String, Object> activity() {
        String name = username;
        boolean inGame = gameStarted != 0;
        Map<String, Object> a = new LinkedHashMap<>();
        a.put("details", inGame ? "Играет на сервере STELLAR" : "В лаунчере STELLAR");
        a.put("state", name == null || name.isBlank()
                ? "Не вошёл в аккаунт"
                : (inGame ? "Ник: " : "Аккаунт: ") + name);
        if (inGame) a.put("timestamps", Map.of("start", gameStarted / 1000));
        Map<String, Object> assets = new LinkedHashMap<>();
        assets.put("large_image", Json.str(settings, "DiscordLargeImageKey", "stellar"));
        assets.put("large_text", Json.str(settings, "DiscordLargeImageText", "Stellar Launcher"));
        a.put("assets", assets);
        return a;
    }

    /**
     * Tries discord-ipc-0 to 9 in XDG_RUNTIME_DIR, TMPDIR and /tmp, and shakes hands with the
     * first that answers. No running client is no error.
     */
    private boolean connect(long id) throws IOException {
        for (String dir : new String[]{System.getenv("XDG_RUNTIME_DIR"),
                System.getenv("TMPDIR"), "/tmp"}) {
            if (dir == null || dir.isBlank()) continue;
            for (int i = 0; i < 10; i++) {
                Path socket = Path.of(dir, "discord-ipc-" + i);
                if (!Files.exists(socket)) continue;
                try {
                    channel = SocketChannel.open(UnixDomainSocketAddress.of(socket));
                } catch (IOException stale) {
                    continue;
                }
                connectedId = id;
                write(0, Map.of("v", 1, "client_id", String.valueOf(id)));
                if (read() != 1) throw new IOException("Discord refused the handshake");
                return true;
            }
        }
        return false;
    }

    private void disconnect() {
        SocketChannel c = channel;
        channel = null;
        connectedId = 0;
        if (c == null) return;
        try {
            write(c, 2, Map.of());
        } catch (Exception ignored) {
        }
        try {
            c.close();
        } catch (Exception ignored) {
        }
    }

    private void write(int opcode, Object payload) throws IOException {
        write(channel, opcode, payload);
    }

    /**
     * One frame: little-endian opcode and length, then the UTF-8 JSON.
     */
    private static void write(SocketChannel c, int opcode, Object payload) throws IOException {
        byte[] json = Json.stringify(payload).getBytes(StandardCharsets.UTF_8);
        ByteBuffer b = ByteBuffer.allocate(8 + json.length).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(opcode).putInt(json.length).put(json).flip();
        while (b.hasRemaining()) c.write(b);
    }

    /**
     * Reads one frame and returns its opcode; the answer itself is not needed.
     */
    private int read() throws IOException {
        ByteBuffer head = fill(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN));
        int opcode = head.getInt(0);
        fill(ByteBuffer.allocate(head.getInt(4)));
        return opcode;
    }

    private ByteBuffer fill(ByteBuffer b) throws IOException {
        while (b.hasRemaining())
            if (channel.read(b) < 0) throw new IOException("Discord closed the connection");
        return b;
    }
}
