package org.zenrerel.reader;

import static org.junit.Assert.*;

import java.io.File;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Scanning a code with the camera stand-in, and acting on each kind of result. */
public class ScanTest {

    /** Points the camera at a test picture, presses Capture and returns the screen that follows the gauge. */
    static Form scan(ZenrerelMIDlet midlet, String code) throws Exception {
        System.setProperty("camera.image", new File("src/test/resources/codes/" + code + ".png").getPath());
        Phone.startViewfinder(midlet);
        Phone.press(midlet, midlet.captureCommand);
        // The first Form after Capture may still be the gauge titled "Decoding".
        Form form = (Form) Phone.waitFor(midlet, Form.class);
        // Rechecks every 50 ms, up to 400 times (about 20 s). Here waitFor returns at once, since
        // "before" is still the viewfinder, so each round just re-reads the current Form. If
        // decoding never ends, the Decoding form itself is returned and the caller's assertion
        // fails.
        for (int i = 0; i < 400 && "Decoding".equals(form.getTitle()); i++) {
            Thread.sleep(50);
            form = (Form) Phone.waitFor(midlet, Form.class);
        }
        return form;
    }

    /** Waits up to 2 s for the result to be saved at the top of History. */
    static void assertTop(ZenrerelMIDlet midlet, String entry) throws InterruptedException {
        // Polls 40 times at 50 ms; the assertEquals below then reports the mismatch if the entry
        // never arrived.
        for (int i = 0; i < 40 && !entry.equals(midlet.getHistoryItem(0)[0]); i++) {
            Thread.sleep(50);
        }
        assertEquals(entry, midlet.getHistoryItem(0)[0]);
    }

    @Test
    public void aScannedAddressIsShownAndLaunchedThroughTheRedirect() throws Exception {
        ZenrerelMIDlet midlet = Phone.start();
        assertEquals("Web address:\nhttp://example.com/a\n", Phone.text(scan(midlet, "http")));
        // The launch goes through the vendor redirect: the scanned URL is percent-encoded into
        // sema_url, followed by the user id and the brand.
        Phone.press(midlet, midlet.launchUrlCommand);
        String url = Phone.nextRequest();
        assertTrue(url, url.matches("http://hub\\.vendor\\.example/sema/redir\\?sema_url=http%3A%2F%2Fexample\\.com%2Fa"
            + "&sema_user_id=" + Phone.USER_ID + "&sema_brand_id=zenrerel"));
    }

    @Test(timeout = 60000)
    public void continuousScanShowsTheFirstResultAndCancelStopsTheWorkers() throws Exception {
        ZenrerelMIDlet midlet = Phone.start();
        midlet.continuousScan = true; // saved in the options, as OP_DEF_CONT_SCAN=0 has it at the next start
        // Menu item 7 leads to a Form whose Save stores the flag, so the restart below begins with
        // scanning already running and no Capture press.
        Phone.menu(midlet, 7);
        Phone.waitFor(midlet, Form.class);
        Phone.press(midlet, midlet.saveCommand);
        // Set before the restart so the workers' first frames hold no code.
        System.setProperty("camera.image", "src/test/resources/codes/none.png");
        midlet = Phone.start();
        try {
            Thread.sleep(300);
            assertTrue(midlet.cameraCanvas.t1.isAlive() && midlet.cameraCanvas.t2.isAlive());
            assertEquals("the workers start once the viewfinder is up", 2, midlet.viewState);
            // The workers' next snapshot reads txt.png, so its result comes up without any press.
            System.setProperty("camera.image", "src/test/resources/codes/txt.png");
            assertEquals("Text:\nhello\n", Phone.text((Form) Phone.waitFor(midlet, Form.class)));
            Phone.press(midlet, midlet.okCommand);
            Phone.waitFor(midlet, List.class);

            System.setProperty("camera.image", "src/test/resources/codes/none.png");
            Phone.menu(midlet, 0);
            Phone.waitFor(midlet, CameraCanvas.class);
            Phone.press(midlet, midlet.cancelCommand); // at once, before the workers may have begun
            // Checked with no wait after Cancel, so the workers must already be stopped or never
            // started.
            assertFalse(midlet.cameraCanvas.t1.isAlive() || midlet.cameraCanvas.t2.isAlive());
            Phone.waitFor(midlet, List.class);

            // a camera that gives no picture ends the workers, on the main menu
            System.setProperty("camera.image", "src/test/resources/codes/missing.png");
            Phone.menu(midlet, 0);
            for (int i = 0; i < 40 && (midlet.cameraCanvas.t1.isAlive() || midlet.cameraCanvas.t2.isAlive()); i++) {
                Thread.sleep(50);
            }
            assertFalse(midlet.cameraCanvas.t1.isAlive() || midlet.cameraCanvas.t2.isAlive());
            assertSame(midlet.menu, midlet.display.getCurrent());
        } finally {
            // Stops any workers and drops the saved options, since the record stores are kept for
            // later tests.
            midlet.cameraCanvas.cancel();
            RecordStore.deleteRecordStore("Options");
        }
    }

    @Test
    public void noCodeShowsTheFailureScreenWithRetryAndCancel() throws Exception {
        ZenrerelMIDlet midlet = Phone.start();
        assertTrue(Phone.text(scan(midlet, "none")).startsWith("No code was found."));
        Phone.press(midlet, midlet.retryCommand);
        Phone.waitFor(midlet, CameraCanvas.class);
        // A second failure after Retry; Cancel from there returns to the main menu List.
        scan(midlet, "none");
        Phone.press(midlet, midlet.cancelCommand);
        Phone.waitFor(midlet, List.class);
    }

    @Test
    public void aResultScreenIsShownOnlyOnceItsFieldAndCommandsAreIn() throws Exception {
        ZenrerelMIDlet midlet = Phone.start();
        java.util.Vector notes = Phone.noteHandovers(midlet);
        scan(midlet, "sms");
        // The SMS result Form must already hold two items and two commands when handed over;
        // adding them after showing would leave smaller counts in the note.
        assertEquals("Result, 2, 2", notes.lastElement());
    }

    @Test
    public void eachKindOfResultGetsItsScreenAndGoesToTheTopOfHistory() throws Exception {
        File outbox = File.createTempFile("outbox", ".txt");
        System.setProperty("sms.outbox", outbox.getPath());
        ZenrerelMIDlet midlet = Phone.start();

        assertEquals("Phone number:\n5551234\n", Phone.text(scan(midlet, "tel")));
        assertTop(midlet, "tel:5551234");
        Phone.press(midlet, midlet.callCommand);
        assertEquals("tel:5551234", Phone.nextRequest());

        midlet = Phone.start();
        Form form = scan(midlet, "sms");
        assertEquals("Send an SMS to:\n+15551234\n", Phone.text(form));
        ((TextField) form.get(1)).setString("hi");
        Phone.press(midlet, midlet.smsCommand);
        scan(midlet, "num");
        Phone.press(midlet, midlet.cancelCommand);
        form = scan(midlet, "num"); // a second result screen gets its own links
        assertEquals("Phone number:\n5551234\nCall this number\nSend an SMS to this number\n", Phone.text(form));
        // Choosing the SMS link puts a message field at index 1 of the same form, so 5551234 gets
        // the second message.
        midlet.commandAction(midlet.selectCommand, midlet.smsItem);
        ((TextField) form.get(1)).setString("yo");
        Phone.press(midlet, midlet.smsCommand);
        // Waits for two full lines: "a\nb\n" splits into three parts, more than 2.
        assertEquals("sms://+15551234\thi\nsms://5551234\tyo\n", Phone.outbox(outbox, 2));
        assertTop(midlet, "num:5551234");
        // A tel link is handed over as is, without the redirect that web addresses get.
        midlet.commandAction(midlet.selectCommand, midlet.telItem);
        assertEquals("tel:5551234", Phone.nextRequest());

        midlet = Phone.start();
        assertEquals("Text:\nhello\n", Phone.text(scan(midlet, "txt")));
        Phone.press(midlet, midlet.okCommand);
        assertEquals("Web address:\nhttps://example.com/b\n", Phone.text(scan(midlet, "https")));
        Phone.press(midlet, midlet.cancelCommand);
        assertEquals("Web address:\nhttp://www.example.com/a\n", Phone.text(scan(midlet, "host")));
        Phone.press(midlet, midlet.cancelCommand);
        assertEquals("Text:\nplain words\n", Phone.text(scan(midlet, "words")));
        Phone.press(midlet, midlet.okCommand);
        form = scan(midlet, "fb");
        assertEquals("Facebook Profile", form.getTitle());
        assertTop(midlet, "fb:alex");
        // The cancelled web results came before "plain words", so it sits second, under the
        // Facebook entry.
        assertEquals("plain words", midlet.getHistoryItem(1)[0]);
        midlet.commandAction(midlet.selectCommand, midlet.browserItem);
        assertTrue(Phone.nextRequest().startsWith("http://hub.vendor.example/sema/redir?sema_url=fb%3Aalex&"));

        midlet = Phone.start();
        System.setProperty("camera.image", "src/test/resources/codes/lxlp.png");
        Phone.press(midlet, midlet.captureCommand);
        for (int i = 0; i < 200 && midlet.cameraCanvas.getURL() == null; i++) {
            Thread.sleep(50);
        }
        // Capture is pressed on the viewfinder directly; getURL is polled up to 10 s.
        assertEquals("lxlp:x", midlet.cameraCanvas.getURL());
        Thread.sleep(500);
        // After 500 ms more, History's top is still the earlier fb entry, so this result is not
        // saved.
        assertEquals("fb:alex", midlet.getHistoryItem(0)[0]);
    }
}
