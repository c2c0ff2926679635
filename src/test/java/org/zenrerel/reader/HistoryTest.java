/*
 * Works the history screen through saved scans: two entries are made, the phone is restarted, and
 * the list is read, inspected, trimmed and launched from. Each command that returns to history
 * shows a freshly built form, so the ChoiceGroup is fetched again after every return. The barcode
 * path paints an entry on a canvas and decodes that picture with the camera's own decoder, a round
 * trip from text to symbol and back.
 */
package org.zenrerel.reader;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** History: entries newest first, Details, Delete, Launch, and Barcode drawing the entry again. */
public class HistoryTest {

    /**
     * Opens menu entry 1 and returns the first item of the history form, the list of saved
     * entries.
     */
    private static ChoiceGroup history(ZenrerelMIDlet midlet) throws Exception {
        Phone.menu(midlet, 1);
        return (ChoiceGroup) ((Form) Phone.waitFor(midlet, Form.class)).get(0);
    }

    @Test
    public void historyListsDetailsDeletesAndLaunches() throws Exception {
        ZenrerelMIDlet midlet = Phone.start();
        ScanTest.scan(midlet, "txt");
        // OK on the text result and Cancel on the address both leave the scan in history, as the
        // list after the restart shows.
        Phone.press(midlet, midlet.okCommand);
        ScanTest.scan(midlet, "http");
        Phone.press(midlet, midlet.cancelCommand);

        midlet = Phone.start();
        ChoiceGroup entries = history(midlet);
        // The newest scan comes first, followed by two spaces and the time as hh:mm:ss.
        assertTrue(entries.getString(0), entries.getString(0).matches("http://example\\.com/a  \\d\\d:\\d\\d:\\d\\d"));
        assertTrue(entries.getString(1).startsWith("txt:hello "));
        entries.setSelectedIndex(1, true);
        Phone.press(midlet, midlet.detailsCommand);
        assertTrue(((Alert) Phone.waitFor(midlet, Alert.class)).getString().startsWith("Address: txt:hello\nDate: "));
        Phone.press(midlet, midlet.historyBackCommand);
        Phone.waitFor(midlet, Form.class);

        Phone.press(midlet, midlet.deleteCommand);
        // Delete names the first entry, so the selection made for Details is not kept when the
        // form is shown again.
        assertEquals("Delete this entry?\nhttp://example.com/a", ((Alert) Phone.waitFor(midlet, Alert.class)).getString());
        int count = entries.size();
        Phone.press(midlet, midlet.cancelDeleteCommand);
        // The form is rebuilt on return, so the earlier ChoiceGroup would not show the new count.
        entries = (ChoiceGroup) ((Form) Phone.waitFor(midlet, Form.class)).get(0);
        assertEquals(count, entries.size());
        Phone.press(midlet, midlet.deleteCommand);
        Phone.waitFor(midlet, Alert.class);
        Phone.press(midlet, midlet.confirmDeleteCommand);
        entries = (ChoiceGroup) ((Form) Phone.waitFor(midlet, Form.class)).get(0);
        assertEquals(count - 1, entries.size());
        assertTrue(entries.getString(0).startsWith("txt:hello "));

        Phone.press(midlet, midlet.launchCommand);
        // The launched text goes through the redirect with its colon encoded as %3A.
        assertTrue(Phone.nextRequest().startsWith("http://hub.vendor.example/sema/redir?sema_url=txt%3Ahello&sema_user_id="));
    }

    @Test
    public void barcodeDrawsTheEntryAsACodeThatReadsBack() throws Exception {
        // Long enough that the drawn symbol needs more than one data region.
        String url = "http://example.com/a/long/path/that/needs/more/than/one/data/region?q=1234567890"
            + "&and=some-more-text-to-fill-it-up";
        ZenrerelMIDlet midlet = Phone.start();
        midlet.cameraCanvas.url = url;
        // Puts the address into history directly, without a camera scan.
        midlet.dispatchResult(url);
        history(midlet);
        Phone.press(midlet, midlet.barcodeCommand);
        javax.microedition.lcdui.Canvas canvas = (javax.microedition.lcdui.Canvas) Phone.waitFor(midlet, javax.microedition.lcdui.Canvas.class);
        assertEquals(url, read(canvas));
        Phone.press(midlet, midlet.historyBackCommand);
        Phone.waitFor(midlet, Form.class);
    }

    /** Paints a canvas into an image and reads it as the camera path does. */
    static String read(javax.microedition.lcdui.Canvas canvas) throws Exception {
        // paint is protected, so it is called by reflection on an off-screen image the size of the
        // canvas.
        Image image = Image.createImage(canvas.getWidth(), canvas.getHeight());
        java.lang.reflect.Method paint = canvas.getClass().getDeclaredMethod("paint", javax.microedition.lcdui.Graphics.class);
        paint.setAccessible(true);
        paint.invoke(canvas, image.getGraphics());
        // decodeImage is the static decoder the camera path uses, asked here for the Data Matrix
        // format.
        java.lang.reflect.Method decode = CameraCanvas.class.getDeclaredMethod("decodeImage", Object.class, String.class);
        decode.setAccessible(true);
        return (String) decode.invoke(null, image, "Data Matrix");
    }
}
