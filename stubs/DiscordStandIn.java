// STAND-IN for the Discord desktop client, which can't be had here: listens on the local IPC socket
// $XDG_RUNTIME_DIR/discord-ipc-0 (else $TMPDIR, /tmp), answers the handshake with a READY dispatch
// and each command with its nonce, and prints what it gets. Run: java stubs/DiscordStandIn.java

import java.io.IOException;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DiscordStandIn {

    public static void main(String[] args) throws Exception {
        String dir = System.getenv("XDG_RUNTIME_DIR");
        if (dir == null || dir.isBlank()) dir = System.getenv("TMPDIR");
        if (dir == null || dir.isBlank()) dir = "/tmp";
        Path socket = Path.of(dir, "discord-ipc-0");
        Files.createDirectories(socket.getParent());
        Files.deleteIfExists(socket);
        ServerSocketChannel server = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
        server.bind(UnixDomainSocketAddress.of(socket));
        socket.toFile().deleteOnExit();
        System.out.println("listening on " + socket);
        while (true) {
            SocketChannel c = server.accept();
            new Thread(() -> talk(c)).start();
        }
    }

    static void talk(SocketChannel c) {
        try (c) {
            while (true) {
                ByteBuffer head = fill(c, ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN));
                int opcode = head.getInt(0);
                String json = new String(fill(c, ByteBuffer.allocate(head.getInt(4))).array(),
                        StandardCharsets.UTF_8);
                switch (opcode) {
                    case 0 -> {
                        System.out.println("handshake " + json);
                        // The READY here holds only a version and a fixed user, without the config
                        // block that the Discord client also sends.
                        send(c, 1, "{\"cmd\":\"DISPATCH\",\"evt\":\"READY\",\"data\":{\"v\":1,"
                                + "\"user\":{\"id\":\"1\",\"username\":\"standin\"}},\"nonce\":null}");
                    }
                    case 1 -> {
                        Matcher m = Pattern.compile("\"activity\":(\\{.*\\})\\},\"nonce\":\"([^\"]*)\"")
                                .matcher(json);
                        boolean ok = m.find();
                        System.out.println("activity " + (ok ? m.group(1) : json));
                        // Every frame gets a SET_ACTIVITY answer that echoes the activity whatever
                        // its cmd, while the Discord client answers each command under its own cmd
                        // name.
                        send(c, 1, "{\"cmd\":\"SET_ACTIVITY\",\"data\":" + (ok ? m.group(1) : "null")
                                + ",\"evt\":null,\"nonce\":\"" + (ok ? m.group(2) : "") + "\"}");
                    }
                    case 2 -> {
                        System.out.println("closed");
                        return;
                    }
                    default -> System.out.println("unknown opcode " + opcode + " " + json);
                }
            }
        } catch (IOException e) {
            System.out.println("disconnected");
        }
    }

    static ByteBuffer fill(SocketChannel c, ByteBuffer b) throws IOException {
        while (b.hasRemaining())
            if (c.read(b) < 0) throw new IOException("closed");
        return b;
    }

    static void send(SocketChannel c, int opcode, String json) throws IOException {
        byte[] b = json.getBytes(StandardCharsets.UTF_8);
        ByteBuffer buf = ByteBuffer.allocate(8 + b.length).order(ByteOrder.LITTLE_ENDIAN);
        buf.putInt(opcode).putInt(b.length).put(b).flip();
        while (buf.hasRemaining()) c.write(buf);
    }
}
