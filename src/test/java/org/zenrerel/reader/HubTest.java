/*
 * Exercises Register and Update against a local HubServer that the app's HTTP requests reach
 * through the JVM proxy settings. Register is checked from the line the server prints to standard
 * output for the form it receives, and Update from the text the app puts on its form once the
 * check ends. The version the server reports decides which answer appears, and a stopped server
 * gives the error answer.
 */
package org.zenrerel.reader;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.Test;
import org.zenrerel.stubs.HubServer;

/** Register and Update against the hub server stand-in, reached as the JVM's HTTP proxy. */
public class HubTest {

    /**
     * Port 0 lets the server take a free port, which then becomes the proxy port.
     */
    private static HubServer hub(String latest) throws Exception {
        HubServer hub = new HubServer(0, latest);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(hub.port()));
        return hub;
    }

    @Test
    public void registerSendsTheFormToTheHub() throws Exception {
        HubServer hub = hub("1.0");
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // The server prints what it receives, so standard output is captured; the finally block
        // restores it and stops the server.
        System.setOut(new PrintStream(printed, true));
        try {
            ZenrerelMIDlet midlet = Phone.start();
            Phone.menu(midlet, 2);
            Form form = (Form) Phone.waitFor(midlet, Form.class);
            String[] values = { "Ann Lee", "Norway", "ann@example.com", "a & b" };
            for (int i = 0; i < 4; i++) {
                ((TextField) form.get(i + 1)).setString(values[i]);
            }
            Phone.press(midlet, midlet.registerCommand);
            Phone.waitFor(midlet, javax.microedition.lcdui.Alert.class);
            // The printed line may come after the Alert, so this polls up to 100 times, 50 ms
            // apart.
            for (int i = 0; i < 100 && printed.toString().indexOf("register\t") < 0; i++) {
                Thread.sleep(50);
            }
        } finally {
            System.setOut(out);
            hub.stop();
        }
        String line = printed.toString().substring(printed.toString().indexOf("register\t"));
        // The user id is "random/" plus 24 more characters, and the IMEI is sent as "unknown".
        assertTrue(line, line.matches("register\tsema_user_id=random/\\S{24}\tsema_soft=zenrerel-reader"
            + "\tsema_soft_version=1\\.0\tsema_imei=unknown\tsema_name=Ann Lee\tsema_country=Norway"
            + "\tsema_email=ann@example\\.com\tsema_note=a & b\\s*"));
    }

    @Test
    public void updateTellsNewerCurrentOrError() throws Exception {
        HubServer hub = hub("1.2");
        ZenrerelMIDlet midlet = Phone.start();
        // The server reports 1.2, newer than the app's 1.0.
        assertEquals("A newer version is available. Download it now?", update(midlet));
        Phone.press(midlet, midlet.declineUpdateCommand);
        Phone.waitFor(midlet, List.class);
        update(midlet);
        Phone.press(midlet, midlet.confirmUpdateCommand);
        // Accepting opens the download address for the version the server reported.
        assertTrue(Phone.nextRequest().startsWith("http://hub.vendor.example/sema/download/1.2?sema_user_id="));
        hub.stop();

        hub = hub("1.0");
        midlet = Phone.start();
        assertEquals("This is the current version.", update(midlet));
        hub.stop();
        // With the server stopped, the same check ends in the error text.
        assertEquals("The update server could not be reached.", update(midlet));
    }

    /** Menu, Update, and the text of the answer once the gauge has gone. */
    private static String update(ZenrerelMIDlet midlet) throws Exception {
        Phone.menu(midlet, 4);
        Form form = (Form) Phone.waitFor(midlet, Form.class);
        // A gauge shows while the check runs; this polls up to 200 times, 50 ms apart, until the
        // first item is a StringItem or the form is empty.
        for (int i = 0; i < 200 && form.size() > 0 && !(form.get(0) instanceof javax.microedition.lcdui.StringItem); i++) {
            Thread.sleep(50);
        }
        return Phone.text(form);
    }
}
