package stellar.linux;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;
import java.util.stream.Stream;
import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/** Drives the launcher's window and the stand-ins of stubs/ for the tests. */
final class Harness {

    /** A stand-in started with java stubs/….java; its output lines are read in order. */
    static final class StandIn implements AutoCloseable {
        final Process process;
        final List<String> lines = new ArrayList<>();
        int cursor;

        StandIn(List<String> command, String env) throws Exception {
            List<String> c = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString()));
            c.addAll(command);
            ProcessBuilder pb = new ProcessBuilder(c).redirectErrorStream(true);
            if (env != null) pb.environment().put(env.split("=")[0], env.split("=")[1]);
            process = pb.start();
            Thread t = new Thread(() -> {
                try (BufferedReader r = new BufferedReader(new InputStreamReader(
                        process.getInputStream(), StandardCharsets.UTF_8))) {
                    for (String l; (l = r.readLine()) != null; ) {
                        synchronized (lines) {
                            lines.add(l);
                        }
                    }
                } catch (Exception ignored) {
                }
            });
            t.setDaemon(true);
            t.start();
        }

        /** Waits for a line after the last one expected that holds every part, and returns it. */
        String expect(String... parts) {
            AtomicReference<String> found = new AtomicReference<>();
            await("a line with " + List.of(parts) + " in " + lines, () -> {
                synchronized (lines) {
                    for (int i = cursor; i < lines.size(); i++)
                        if (Stream.of(parts).allMatch(lines.get(i)::contains)) {
                            cursor = i + 1;
                            found.set(lines.get(i));
                            return true;
                        }
                }
                return false;
            });
            return found.get();
        }

        /** Forgets the lines printed so far. */
        void skip() {
            synchronized (lines) {
                cursor = lines.size();
            }
        }

        boolean seen(String part) {
            synchronized (lines) {
                return lines.subList(cursor, lines.size()).stream().anyMatch(l -> l.contains(part));
            }
        }

        @Override
        public void close() throws Exception {
            process.destroy();
            process.waitFor();
        }
    }

    static StandIn server(Path modpack, Path gameFiles) throws Exception {
        StandIn s = new StandIn(List.of("stubs/GameServerStandIn.java", modpack.toString(),
                gameFiles.toString()), "STANDIN_DISCORD_APP_ID=222");
        s.expect("ready");
        return s;
    }

    static StandIn discord() throws Exception {
        StandIn s = new StandIn(List.of("stubs/DiscordStandIn.java"), null);
        s.expect("listening");
        return s;
    }

    /** Removes the launcher's data folder, so each test class starts as a new user. */
    static void freshUser() throws Exception {
        delete(StellarLauncherLinux.DATA);
    }

    static void delete(Path dir) throws Exception {
        if (Files.exists(dir))
            try (Stream<Path> s = Files.walk(dir)) {
                for (Path p : s.sorted(Comparator.reverseOrder()).toList()) Files.delete(p);
            }
    }

    /**
     * Starts the launcher as main does and answers the consent question when one is given. The
     * periodic jobs are stopped: the tests run them when they need them.
     */
    static StellarLauncherLinux launch(Integer consent) throws Exception {
        StellarLauncherLinux.BACKGROUND_START = false;
        StellarLauncherLinux l = new StellarLauncherLinux();
        SwingUtilities.invokeLater(l::start);
        if (consent != null) answer("Согласие", consent);
        await("the window", () -> l.frame != null && l.frame.isShowing());
        SwingUtilities.invokeAndWait(() -> { });
        l.scheduler.shutdownNow();
        return l;
    }

    /** Closes the window once the launcher's background work is done, so none of it outlives the test. */
    static void close(StellarLauncherLinux l) throws Exception {
        await("idle IO", () -> ((ThreadPoolExecutor) StellarLauncherLinux.IO).getActiveCount() == 0);
        SwingUtilities.invokeAndWait(() -> l.frame.dispose());
    }

    static void click(StellarLauncherLinux l, String text) throws Exception {
        SwingUtilities.invokeAndWait(() -> find(l.frame, AbstractButton.class, text).doClick());
    }

    static void login(StellarLauncherLinux l, String nick, String password, String button) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            l.userField.setText(nick);
            l.passField.setText(password);
        });
        click(l, button);
    }

    /** Waits for a dialog whose title holds the given text, answers it, and returns its message. */
    static String answer(String title, int value) {
        AtomicReference<JOptionPane> pane = new AtomicReference<>();
        await("a dialog " + title, () -> {
            for (Window w : Window.getWindows())
                if (w instanceof JDialog d && d.isShowing() && d.getTitle().contains(title))
                    pane.set(find(d, JOptionPane.class, null));
            return pane.get() != null;
        });
        SwingUtilities.invokeLater(() -> pane.get().setValue(value));
        await("the dialog to close", () -> !pane.get().isShowing());
        return String.valueOf(pane.get().getMessage());
    }

    static String dialog(String title) {
        return answer(title, JOptionPane.OK_OPTION);
    }

    static void noDialog() throws Exception {
        Thread.sleep(1500);
        for (Window w : Window.getWindows())
            if (w instanceof JDialog d && d.isShowing()) fail("unexpected dialog " + d.getTitle());
    }

    static <T extends Component> T find(Container root, Class<T> type, String text) {
        for (Component c : root.getComponents()) {
            if (type.isInstance(c) && (text == null || text.equals(((AbstractButton) c).getText())))
                return type.cast(c);
            if (c instanceof Container k) {
                T t = find(k, type, text);
                if (t != null) return t;
            }
        }
        return null;
    }

    static String edt(Supplier<String> s) throws Exception {
        AtomicReference<String> r = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> r.set(s.get()));
        return r.get();
    }

    static void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30_000;
        while (System.currentTimeMillis() < end) {
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                break;
            }
        }
        assertTrue(condition.getAsBoolean(), "timed out waiting for " + what);
    }
}
