package dalbelio.SilentStorm;

import org.microemu.app.Headless;

/** Starts GameMIDlet once per test JVM in the headless emulator, as the README starts it. */
final class Emulator {
    private static boolean started;

    static synchronized void start() {
        if (!started) {
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", GameMIDlet.class.getName()});
            started = true;
        }
    }
}
