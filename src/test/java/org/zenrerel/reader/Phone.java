package org.zenrerel.reader;

import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;
import org.microemu.device.ui.EventDispatcher;

/**
 * Test harness: runs ZenrerelMIDlet inside MicroEmulator, headless and in-process (memory RMS),
 * and lets a test act as the phone's user. Later starts run the MIDlet again on the same
 * emulator, so the record stores are kept as a phone keeps them across restarts.
 */
final class Phone {

    /** The URLs that the MIDlet handed to the device with platformRequest. */
    static final Vector requests = new Vector();

    private static boolean booted;

    /** The screen shown when the user last acted; waitFor looks for another one. */
    private static Displayable before;

    private Phone() {
    }

    /** The user id as the app puts it in a URL: "random/" and 16 bytes in Base64, percent-encoded. */
    static final String USER_ID = "random%2f([A-Za-z0-9]|%2b|%2f){22}%3d%3d";

    /** Starts (or starts again) the MIDlet and waits for its viewfinder. */
    static ZenrerelMIDlet start() throws Exception {
        return start(true);
    }

    /**
     * Starts the MIDlet on a phone with a camera, and waits for its viewfinder, or on one that
     * has none (a camera found earlier is forgotten), and waits for its menu.
     */
    static synchronized ZenrerelMIDlet start(boolean camera) throws Exception {
        System.setProperty("java.awt.headless", "true");
        if (camera) {
            System.setProperty("video.snapshot.encodings", "encoding=png&width=240&height=320");
        } else {
            System.clearProperty("video.snapshot.encodings");
        }
        if (!booted) {
            Message.addListener((level, title, text, error) -> {
                String prefix = "following URL: ";
                if (text != null && text.indexOf(prefix) >= 0) {
                    requests.addElement(text.substring(text.indexOf(prefix) + prefix.length()));
                }
            });
            Headless.main(new String[] { "--appclassloader", "system", ZenrerelMIDlet.class.getName() });
            booted = true;
        } else {
            if (MIDletBridge.getCurrentMIDlet() instanceof ZenrerelMIDlet) {
                ZenrerelMIDlet running = (ZenrerelMIDlet) MIDletBridge.getCurrentMIDlet();
                running.destroyApp(true);
                running.notifyDestroyed();
            }
            if (!camera) {
                javax.microedition.rms.RecordStore.deleteRecordStore("cameraType");
            }
            Field instance = Common.class.getDeclaredField("instance");
            instance.setAccessible(true);
            ((Common) instance.get(null)).initMIDlet(true);
        }
        ZenrerelMIDlet midlet = (ZenrerelMIDlet) MIDletBridge.getCurrentMIDlet();
        before = null;
        waitFor(midlet, camera ? CameraCanvas.class : List.class);
        return midlet;
    }

    /**
     * Waits up to 20 s until the display shows a screen of the given class, other than the one
     * shown when the user last acted, and returns it.
     */
    static Displayable waitFor(ZenrerelMIDlet midlet, Class type) throws InterruptedException {
        for (int i = 0; i < 400; i++) {
            Displayable current = midlet.display == null ? null : midlet.display.getCurrent();
            if (type.isInstance(current) && current != before) {
                return current;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no " + type.getSimpleName() + " on the screen, but "
            + (midlet.display == null ? null : midlet.display.getCurrent()));
    }

    /**
     * Makes the display note each form as it is handed over to be shown: "title, items, commands"
     * as they stand at that moment, which is when the host's window takes them in.
     */
    static Vector noteHandovers(ZenrerelMIDlet midlet) throws Exception {
        final Vector notes = new Vector();
        Field field = Display.class.getDeclaredField("eventDispatcher");
        field.setAccessible(true);
        final EventDispatcher host = (EventDispatcher) field.get(midlet.display);
        field.set(midlet.display, new EventDispatcher() {
            public void put(EventDispatcher.Event event) {
                try {
                    if (event instanceof EventDispatcher.ShowNotifyEvent) {
                        Field runnable = EventDispatcher.ShowNotifyEvent.class.getDeclaredField("runnable");
                        runnable.setAccessible(true);
                        Object show = runnable.get(event);
                        Field next = show.getClass().getDeclaredField("val$nextDisplayable");
                        next.setAccessible(true);
                        Object screen = next.get(show);
                        if (screen instanceof Form) {
                            Form form = (Form) screen;
                            notes.addElement(form.getTitle() + ", " + form.size() + ", " + commands(form).size());
                        }
                    }
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
                host.put(event);
            }

            public void put(Runnable runnable) {
                host.put(runnable);
            }

            public void serviceRepaints() {
                host.serviceRepaints();
            }
        });
        return notes;
    }

    /** Presses a command on the current screen, as the screen's listener receives it. */
    static void press(ZenrerelMIDlet midlet, Command command) {
        before = midlet.display.getCurrent();
        midlet.commandAction(command, midlet.display.getCurrent());
    }

    /** The commands that a screen shows. */
    static Vector commands(Displayable screen) throws Exception {
        java.lang.reflect.Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        return (Vector) commands.invoke(screen);
    }

    /** Goes from wherever the app is to the viewfinder, through the main menu. */
    static void startViewfinder(ZenrerelMIDlet midlet) throws Exception {
        if (!(midlet.display.getCurrent() instanceof CameraCanvas)) {
            menu(midlet, 0);
            waitFor(midlet, CameraCanvas.class);
        }
    }

    /** Picks an item of the main menu. */
    static void menu(ZenrerelMIDlet midlet, int index) throws InterruptedException {
        before = midlet.display.getCurrent();
        midlet.showMainMenu();
        if (before != midlet.menu) {
            waitFor(midlet, List.class);
        }
        before = midlet.menu;
        midlet.menu.setSelectedIndex(index, true);
        midlet.commandAction(List.SELECT_COMMAND, midlet.menu);
    }

    /** The text of a form's string items, put together. */
    static String text(Form form) {
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < form.size(); i++) {
            Item item = form.get(i);
            if (item instanceof StringItem) {
                text.append(((StringItem) item).getText());
            }
        }
        return text.toString();
    }

    /** Waits up to 5 s for the SMS outbox file to hold the given number of lines, and returns it. */
    static String outbox(java.io.File file, int lines) throws Exception {
        String text = "";
        for (int i = 0; i < 100; i++) {
            text = new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8");
            if (text.split("\n", -1).length > lines) {
                break;
            }
            Thread.sleep(50);
        }
        return text;
    }

    /** Waits up to 10 s for the next URL handed to the device. */
    static String nextRequest() throws InterruptedException {
        for (int i = 0; i < 200 && requests.isEmpty(); i++) {
            Thread.sleep(50);
        }
        if (requests.isEmpty()) {
            throw new AssertionError("no URL was handed to the device");
        }
        String url = (String) requests.elementAt(0);
        requests.removeElementAt(0);
        return url;
    }
}
