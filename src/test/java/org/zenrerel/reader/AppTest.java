/*
 * Drives the MIDlet through its own screens on an emulated phone, with the Phone helper starting
 * it, pressing commands and waiting for each screen a step expects. Screens are reached by menu
 * index: 3 sends an SMS, 5 shows help, 6 about, 7 options. Options saved in one start are checked
 * after a restart, so the record stores carry state from one start to the next, and the options
 * test sets its choices again at its end. Outgoing web requests and SMS messages are read back
 * through Phone.nextRequest and the file named by the sms.outbox property.
 */
package org.zenrerel.reader;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The jobs of the app's own screens: start, help and about, options, send SMS, exit. */
public class AppTest {

    @Test
    public void startShowsTheViewfinderThenTheMenu() throws Exception {
        ZenrerelMIDlet midlet = Phone.start();
        assertTrue(Phone.commands(midlet.cameraCanvas).containsAll(Arrays.asList(midlet.menuCommand, midlet.captureCommand)));
        // Starting the app has already created these three record stores.
        assertTrue(Arrays.asList(RecordStore.listRecordStores()).containsAll(Arrays.asList("ID", "cameraType", "Saved Data")));
        Phone.press(midlet, midlet.menuCommand);
        // A phone with a camera shows eight menu entries, so index 8 exists only in the
        // camera-less start below.
        assertEquals(8, ((List) Phone.waitFor(midlet, List.class)).size());
        // a strings file whose read comes short: the reader gives 99 characters before the emoji
        StringResources split = StringResources.load("org/zenrerel/reader/short-read");
        assertEquals("kept", split.getString("last"));
        assertEquals(93 + 2, split.getString("first").length()); // 93 x, then the emoji's two chars

        // a phone without a camera starts on the menu, which says so; Viewfinder keeps to it
        midlet = Phone.start(false);
        assertEquals("No camera support", midlet.menu.getString(8));
        // Even with continuous scanning asked for, choosing the viewfinder leaves the menu on
        // screen when there is no camera.
        midlet.continuousScan = true;
        Phone.menu(midlet, 0);
        assertSame(midlet.menu, midlet.display.getCurrent());
    }

    @Test
    public void helpAndAboutShowTheirTextsAndVisitOpensTheHomePage() throws Exception {
        ZenrerelMIDlet midlet = Phone.start();
        Phone.menu(midlet, 5);
        assertTrue(Phone.text((Form) Phone.waitFor(midlet, Form.class)).startsWith("Point the camera"));
        Phone.menu(midlet, 6);
        assertTrue(Phone.text((Form) Phone.waitFor(midlet, Form.class)).startsWith("Barcode Reader 1.0"));
        Phone.press(midlet, midlet.visitCommand);
        String url = Phone.nextRequest();
        // The home page address carries the stored user id as sema_user_id and the brand as
        // sema_brand_id.
        assertTrue(url, url.matches("http://hub\\.vendor\\.example/\\?sema_user_id=" + Phone.USER_ID + "&sema_brand_id=zenrerel"));
    }

    @Test
    public void optionsAreSavedAppliedAndKeptAcrossRestarts() throws Exception {
        ZenrerelMIDlet midlet = Phone.start();
        Phone.menu(midlet, 7);
        Form options = (Form) Phone.waitFor(midlet, Form.class);
        ChoiceGroup checks = (ChoiceGroup) options.get(0);
        // Both checks start selected; clearing them turns off capture help and, as used further
        // down, launch confirmation.
        assertTrue(checks.isSelected(0) && checks.isSelected(1));
        checks.setSelectedIndex(0, false);
        checks.setSelectedIndex(1, false);
        ((ChoiceGroup) options.get(1)).setSelectedIndex(2, true);
        Phone.press(midlet, midlet.saveCommand);
        Phone.waitFor(midlet, List.class);

        midlet = Phone.start();
        assertFalse(midlet.captureHelp);
        // Font choice 2 gives the large font size, read back here after a fresh start.
        assertEquals(Font.SIZE_LARGE, midlet.draw_font.getSize());
        Phone.menu(midlet, 7);
        options = (Form) Phone.waitFor(midlet, Form.class);
        checks = (ChoiceGroup) options.get(0);
        assertFalse(checks.isSelected(0) || checks.isSelected(1));
        assertEquals(2, ((ChoiceGroup) options.get(1)).getSelectedIndex());
        // with launch confirmation off, a scanned address is launched at once
        ScanTest.scan(midlet, "http");
        assertTrue(Phone.nextRequest().startsWith("http://hub.vendor.example/sema/redir?sema_url=http%3A%2F%2Fexample.com%2Fa&"));

        // Selects both checks again and font choice 0, so later starts see both checks on.
        midlet = Phone.start();
        Phone.menu(midlet, 7);
        options = (Form) Phone.waitFor(midlet, Form.class);
        checks = (ChoiceGroup) options.get(0);
        checks.setSelectedIndex(0, true);
        checks.setSelectedIndex(1, true);
        ((ChoiceGroup) options.get(1)).setSelectedIndex(0, true);
        Phone.press(midlet, midlet.saveCommand);
        // Saving applies capture help to the running MIDlet without a restart.
        assertTrue(midlet.captureHelp);
    }

    /**
     * The timeout bounds the named-pipe case below, where a write waits until a reader opens the
     * pipe.
     */
    @Test(timeout = 60000)
    public void sendSmsSendsTheMessageAndRefusesAnEmptyNumber() throws Exception {
        File outbox = File.createTempFile("outbox", ".txt");
        System.setProperty("sms.outbox", outbox.getPath());
        ZenrerelMIDlet midlet = Phone.start();
        Phone.menu(midlet, 3);
        Form form = (Form) Phone.waitFor(midlet, Form.class);
        ((TextField) form.get(1)).setString("5551234");
        ((TextField) form.get(2)).setString("hello there");
        Phone.press(midlet, midlet.sendSmsCommand);
        assertEquals("sms://5551234\thello there\n", Phone.outbox(outbox, 1));

        Phone.menu(midlet, 3);
        Phone.waitFor(midlet, Form.class);
        // The number field is left empty, so Send returns to the menu without writing a line.
        Phone.press(midlet, midlet.sendSmsCommand);
        Phone.waitFor(midlet, List.class);
        assertEquals(1, Files.readAllLines(outbox.toPath()).size());

        // an SMS centre that is slow to take the message leaves the phone usable meanwhile
        File slow = new File(outbox.getPath() + ".fifo");
        // Writing to a named pipe blocks until something opens it for reading, which models a slow
        // SMS centre.
        new ProcessBuilder("mkfifo", slow.getPath()).start().waitFor();
        System.setProperty("sms.outbox", slow.getPath());
        Phone.menu(midlet, 3);
        form = (Form) Phone.waitFor(midlet, Form.class);
        ((TextField) form.get(1)).setString("5551234");
        Phone.press(midlet, midlet.sendSmsCommand);
        // The menu comes back while the write is still blocked, so sending does not hold up the
        // screens; reading the pipe below lets the write finish.
        Phone.waitFor(midlet, List.class);
        // Only the number was set this time, so the form's default message is what goes out.
        assertEquals("sms://5551234\tTry this barcode reader on your phone.\n", new String(Files.readAllBytes(slow.toPath()), "UTF-8"));
        slow.delete();
    }

    @Test
    public void exitEndsTheMidlet() throws Exception {
        ZenrerelMIDlet midlet = Phone.start();
        Phone.menu(midlet, 1);
        Phone.press(midlet, midlet.exitCommand);
        // After Exit the emulator holds no context for the MIDlet, so it has been destroyed.
        assertNull(MIDletBridge.getMIDletContext(midlet));
    }
}
