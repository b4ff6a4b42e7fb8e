import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper run in its own JVM: boots the MIDlet in MicroEmulator's headless phone (240x320,
 * record stores in files under user.home) and answers one command per line on standard input:
 * "press KEY", "pause", "pixels X Y WIDTH HEIGHT", "get PATH", "wait PATH VALUE MS",
 * "set PATH VALUE", "call PATH.method ARGS" (whole-number arguments). A PATH is Class.field
 * followed by .field and [index] steps, as in GameScreen.instance.menuLabels[5][1].
 */
public final class PhoneHost {
    /**
     * Painted by the refresh thread and read by "pixels"; its size matches the 240x320 device.
     */
    private static Image screen;

    public static void main(String[] args) throws Exception {
        // Only the replies go to standard output; the emulator's own log is dropped.
        final PrintStream replies = System.out;
        PrintStream log = new PrintStream(new OutputStream() {
            public void write(int b) {
            }
        });
        System.setOut(log);
        System.setErr(log);
        // With the system class loader, Class.forName below finds the same classes the running
        // game uses, so get and set touch live state.
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "file", "--resizableDevice", "240", "320", "DCRappel"});
        // The headless phone has no screen refresh of its own; the game's paint runs as on a phone.
        screen = Image.createImage(240, 320);
        // A throw while painting is dropped, so one bad frame does not stop the refresh.
        final Runnable paint = new Runnable() {
            public void run() {
                try {
                    MIDletBridge.getMIDletAccess(GameMidlet.getInstance()).getDisplayAccess().paint(screen.getGraphics());
                } catch (Throwable e) {
                }
            }
        };
        // Asks for a paint about every 40 ms, some 25 frames a second. A throw only skips that
        // round.
        Thread refresh = new Thread() {
            public void run() {
                while (true) {
                    try {
                        Display.getDisplay(GameMidlet.getInstance()).callSerially(paint);
                        Thread.sleep(40);
                    } catch (Throwable e) {
                    }
                }
            }
        };
        // As a daemon it does not keep the JVM alive.
        refresh.setDaemon(true);
        refresh.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            String[] w = line.trim().split(" ");
            String reply;
            try {
                // Every command gets exactly one "@" reply, even when it throws, so Phone.ask
                // never waits on a failed command. An empty line gives "unknown".
                reply = run(w);
            } catch (Throwable e) {
                reply = "error " + e;
            }
            replies.println("@" + reply);
            replies.flush();
        }
        System.exit(0);
    }

    private static String run(String[] w) throws Exception {
        if (w[0].equals("press")) {
            // Key events queue behind the game's frames, so each step waits until the canvas has
            // seen it before the next one is sent.
            int key = Integer.parseInt(w[1]);
            DisplayAccess display = MIDletBridge.getMIDletAccess(GameMidlet.getInstance()).getDisplayAccess();
            display.keyPressed(key);
            settle(key);
            // Directions repeat after a few ticks held, so they are let go once a tick has taken
            // them; fire and the soft keys are taken once however long they are held.
            if (key >= -4 && key <= -1 && DCRappel.state == 2) {
                for (int i = 0; i < 100 && GameScreen.instance.inputX == 0 && GameScreen.instance.inputY == 0; i++) {
                    Thread.sleep(10);
                }
            } else if (DCRappel.state == 2) {
                for (int i = 0; i < 200 && GameScreen.instance.pendingFireKey != 0; i++) {
                    Thread.sleep(10);
                }
                Thread.sleep(50);
            } else {
                Thread.sleep(300);
            }
            display.keyReleased(key);
            // Waits until the release is seen too, then 100 ms more before the reply.
            settle(0);
            Thread.sleep(100);
            return "ok";
        }
        if (w[0].equals("pause")) {
            // The phone takes the MIDlet away (a call, say) and gives it back.
            MIDletAccess midlet = MIDletBridge.getMIDletAccess(GameMidlet.getInstance());
            midlet.pauseApp();
            Thread.sleep(500);
            midlet.startApp();
            return "ok";
        }
        if (w[0].equals("pixels")) {
            // A digest of the painted screen in the rectangle x y width height.
            int width = Integer.parseInt(w[3]);
            int[] rgb = new int[width * Integer.parseInt(w[4])];
            screen.getRGB(rgb, 0, width, Integer.parseInt(w[1]), Integer.parseInt(w[2]), width, Integer.parseInt(w[4]));
            // Only a hash of the pixels is returned, so tests compare it with another reading, not
            // with colours.
            return String.valueOf(java.util.Arrays.hashCode(rgb));
        }
        if (w[0].equals("get")) {
            // A null field comes back as the text "null".
            return String.valueOf(read(w[1]));
        }
        if (w[0].equals("set")) {
            int dot = w[1].lastIndexOf('.');
            // With one dot, as in GameScreen.flowStep, the field is static and owner stays null.
            // With more, the prefix is read first and the field set on that object.
            Object owner = dot > w[1].indexOf('.') ? read(w[1].substring(0, dot)) : null;
            String last = w[1].substring(dot + 1);
            int b = last.indexOf('[');
            // One [index] on the last step only. Fields are looked up on the runtime class of the
            // owner.
            Field f = field(owner != null ? owner.getClass() : Class.forName(w[1].substring(0, dot)), b > 0 ? last.substring(0, b) : last);
            Class type = b > 0 ? f.getType().getComponentType() : f.getType();
            // boolean, short and byte are parsed to their own type; any other type gets an
            // Integer.
            Object value = type == boolean.class ? (Object) Boolean.valueOf(w[2]) : type == short.class
                    ? (Object) Short.valueOf(w[2]) : type == byte.class ? (Object) Byte.valueOf(w[2]) : Integer.valueOf(w[2]);
            if (b > 0) {
                Array.set(f.get(owner), Integer.parseInt(last.substring(b + 1, last.indexOf(']'))), value);
            } else {
                f.set(owner, value);
            }
            return "ok";
        }
        if (w[0].equals("call")) {
            int dot = w[1].lastIndexOf('.');
            Object owner = dot > w[1].indexOf('.') ? read(w[1].substring(0, dot)) : null;
            // The first method with the right name and argument count wins, from the runtime class
            // upward; among overloads the order of getDeclaredMethods is unspecified.
            for (Class c = owner != null ? owner.getClass() : Class.forName(w[1].substring(0, dot)); c != null; c = c.getSuperclass()) {
                for (Method m : c.getDeclaredMethods()) {
                    if (m.getName().equals(w[1].substring(dot + 1)) && m.getParameterTypes().length == w.length - 2) {
                        Object[] args = new Object[w.length - 2];
                        for (int i = 0; i < args.length; i++) {
                            // Arguments are int, or long where the parameter is long. A void
                            // method replies "null".
                            args[i] = m.getParameterTypes()[i] == long.class ? (Object) Long.valueOf(w[i + 2]) : Integer.valueOf(w[i + 2]);
                        }
                        m.setAccessible(true);
                        return String.valueOf(m.invoke(owner, args));
                    }
                }
            }
            return "no method";
        }
        if (w[0].equals("wait")) {
            long end = System.currentTimeMillis() + Long.parseLong(w[3]);
            while (System.currentTimeMillis() < end) {
                // Compared as text, so the expected value must be written as String.valueOf prints
                // it, such as "true" or "42". Polled every 50 ms.
                if (String.valueOf(read(w[1])).equals(w[2])) {
                    return "ok";
                }
                Thread.sleep(50);
            }
            // The timeout reply carries the value last seen.
            return "timeout " + read(w[1]);
        }
        return "unknown";
    }

    /**
     * Up to 200 x 25 ms = 5 s; it returns quietly if the key never shows.
     */
    private static void settle(int heldKey) throws InterruptedException {
        for (int i = 0; i < 200 && Assets.heldKey != heldKey; i++) {
            Thread.sleep(25);
        }
    }

    private static Field field(Class c, String name) throws Exception {
        // The subclass is searched first, so a shadowing field wins. Object itself is never
        // searched.
        for (; c.getSuperclass() != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
            }
        }
        throw new NoSuchFieldException(name);
    }

    // Class.field, then .field and [index] steps, or a trailing .length of an array.
    private static Object read(String path) throws Exception {
        if (path.endsWith(".length")) {
            // Strips the 7 characters of ".length" and reads the array's length.
            return Integer.valueOf(Array.getLength(read(path.substring(0, path.length() - 7))));
        }
        String[] parts = path.split("\\.");
        Class c = Class.forName(parts[0]);
        Object value = null;
        for (int i = 1; i < parts.length; i++) {
            String name = parts[i];
            int b = name.indexOf('[');
            value = field(value != null ? value.getClass() : c, b > 0 ? name.substring(0, b) : name).get(value);
            // Several [i][j] steps in one part are applied in turn; a null array ends with null.
            for (; b > 0 && value != null; b = name.indexOf('[', b + 1)) {
                value = Array.get(value, Integer.parseInt(name.substring(b + 1, name.indexOf(']', b))));
            }
        }
        return value;
    }
}
