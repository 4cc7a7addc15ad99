// STAND-IN for the game client (vanilla 1.20.1 with Forge 47.4.22), which can't be had here.
// StandInGame is the Forge profile's main class and ships in the Forge stand-in library;
// StandInClient is the vanilla main class in versions/1.20.1/1.20.1.jar. Together they print the
// arguments, classpath and natives they got, stay up STANDIN_GAME_SECONDS (default 30), exit 0.

import java.io.File;
import java.util.Arrays;

public class StandInGame {
    public static void main(String[] args) throws Exception {
        System.out.println("forge stand-in 47.4.22 starting the client");
        StandInClient.main(args);
    }
}

class StandInClient {
    public static void main(String[] args) throws Exception {
        System.out.println("game stand-in arguments: " + String.join(" ", args));
        System.out.println("classpath: " + System.getProperty("java.class.path"));
        String natives = System.getProperty("java.library.path");
        String[] files = new File(natives).list();
        System.out.println("natives " + natives + ": " + (files == null ? "[]" : Arrays.toString(files)));
        System.out.println("max heap: " + Runtime.getRuntime().maxMemory() / (1024 * 1024) + " MiB");
        Thread.sleep(1000L * Long.parseLong(System.getenv().getOrDefault("STANDIN_GAME_SECONDS", "30")));
        System.out.println("game stand-in exits");
    }
}
