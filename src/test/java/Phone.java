import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;

import static org.junit.Assert.assertEquals;

/**
 * Test helper: one boot of the MIDlet in a fresh JVM (see PhoneHost). Phones made with the same
 * home share their record stores, so a second boot is a restart of the game.
 */
final class Phone {
    /**
     * Directions are -4 to -1; PhoneHost keeps a held direction down until the game has taken it.
     * STAR is the character code of '*'.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7, STAR = 42;
    private final Process process;
    private final PrintWriter in;
    private final BufferedReader out;

    Phone(File home) throws IOException {
        // Same java binary and class path as the test. user.home points the record-store files at
        // the given home, so phones sharing a home see each other's saves.
        ProcessBuilder pb = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Djava.awt.headless=true", "-Duser.home=" + home.getPath(), "-cp", System.getProperty("java.class.path"), "PhoneHost");
        // Standard error joins standard output, so the one reader drains both pipes.
        pb.redirectErrorStream(true);
        process = pb.start();
        in = new PrintWriter(process.getOutputStream(), true);
        out = new BufferedReader(new InputStreamReader(process.getInputStream()));
    }

    /**
     * Lines without the leading "@" are other output and are skipped. Failures come back as "error
     * ..." text rather than exceptions.
     */
    String ask(String command) throws IOException {
        in.println(command);
        String line;
        while ((line = out.readLine()) != null) {
            if (line.startsWith("@")) {
                return line.substring(1);
            }
        }
        // Reached only when the child's output ends, such as after it exits.
        throw new IOException("phone stopped");
    }

    /**
     * Each key is a full press and release, finished before the next is sent.
     */
    void press(int... keys) throws IOException {
        for (int key : keys) {
            ask("press " + key);
        }
    }

    String get(String path) throws IOException {
        return ask("get " + path);
    }

    /**
     * Throws NumberFormatException on "null", "error ..." or "timeout ..." replies.
     */
    int getInt(String path) throws IOException {
        return Integer.parseInt(get(path));
    }

    void set(String path, Object value) throws IOException {
        assertEquals("ok", ask("set " + path + " " + value));
    }

    /** Waits up to 20 s for the value and fails the test when it does not come. */
    void await(String path, Object value) throws IOException {
        // The path is the assertion message, so a failure names the value that never came, next to
        // the "timeout VALUE" reply.
        assertEquals(path, "ok", ask("wait " + path + " " + value + " 20000"));
    }

    /**
     * Unlike await, a timeout gives false instead of failing, for steps that may not come.
     */
    boolean reaches(String path, Object value, int ms) throws IOException {
        return ask("wait " + path + " " + value + " " + ms).equals("ok");
    }

    /** Boot to the main menu as a new user: language, hub menu, sound question, title. */
    void toMainMenu() throws IOException {
        await("DCRappel.state", 2);
        // Optional screen: FIRE is pressed only if it comes within 3 s, and both paths meet at the
        // next await.
        if (reaches("GameScreen.currentScreen", 15, 3000)) {
            press(FIRE);
        }
        await("DCRappel.state", 7);
        press(FIRE);
        // No sound: the test machine has no audio device.
        await("GameScreen.currentScreen", 27);
        press(RIGHT_SOFT);
        await("GameScreen.currentScreen", 17);
        // All three values are awaited before FIRE so the key is not taken by the screen before.
        await("GameScreen.flowStep", 15);
        await("GameScreen.m_state", 0);
        press(FIRE);
        await("DCRappel.state", 7);
        press(FIRE);
        await("GameScreen.currentScreen", 0);
        await("DCRappel.state", 2);
    }

    /** From the main menu to a running career race on the given level with character 0. */
    void toCareerRace(int level) throws IOException {
        press(FIRE);
        await("GameScreen.currentScreen", 7);
        press(FIRE);
        await("GameScreen.currentScreen", 18);
        press(FIRE);
        await("GameScreen.currentScreen", 5);
        press(DOWN, FIRE);
        await("GameScreen.currentScreen", 19);
        // Level 0 takes the first entry; each further level is one more DOWN.
        for (int i = 0; i < level; i++) {
            press(DOWN);
        }
        press(FIRE);
        startRace();
    }

    /** From the tips screen shown while a round loads, into the race. */
    void startRace() throws IOException {
        await("GameScreen.flowStep", 41);
        // FIRE before loading has finished would not start the race.
        await("GameScreen.instance.reloadRound", false);
        press(FIRE);
        await("GameScreen.flowStep", 42);
    }

    /** Puts a racer just before the finish line, so the next ticks take it across. */
    void nearFinish(String racer) throws IOException {
        set("GameScreen.instance." + racer + ".courseY", getInt("GameScreen.instance.finishLine") - 40 << 10);
    }

    void close() {
        // Closing standard input ends the host's read loop, which exits the process.
        in.close();
        process.destroy();
    }
}
