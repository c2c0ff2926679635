/*
 * Stand-in for the phone's SMS centre (WMA), under the class name that MicroEmulator's Connector
 * loads for "sms:" and ahead of microemu-jsr-120's empty placeholder on the classpath. Each message
 * sent is appended as one line, the address, a tab and the text, to the file named by the system
 * property sms.outbox (standard output when it is unset). Receiving is not offered.
 */
package org.microemu.cldc.sms;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Date;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements MessageConnection, ClosedConnection {

    private String address;

    /**
     * Opens "sms://" and a phone number: digits with an optional leading '+' and an optional
     * ":port". Any other address is refused with an IllegalArgumentException.
     */
    public javax.microedition.io.Connection open(String name) throws IOException {
        String number = name.startsWith("sms://") ? name.substring(6) : "";
        int colon = number.indexOf(':');
        String port = colon < 0 ? "0" : number.substring(colon + 1);
        number = colon < 0 ? number : number.substring(0, colon);
        if (!isDigits(number.startsWith("+") ? number.substring(1) : number) || !isDigits(port)) {
            throw new IllegalArgumentException("Not a phone number: " + name);
        }
        Connection connection = new Connection();
        connection.address = name;
        return connection;
    }

    private static boolean isDigits(String text) {
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) < '0' || text.charAt(i) > '9') {
                return false;
            }
        }
        return text.length() > 0;
    }

    public Message newMessage(String type) {
        return newMessage(type, address);
    }

    public Message newMessage(String type, String to) {
        if (!TEXT_MESSAGE.equals(type)) {
            throw new IllegalArgumentException("Only text messages are sent: " + type);
        }
        Text message = new Text();
        message.setAddress(to);
        return message;
    }

    public void send(Message message) throws IOException {
        String outbox = System.getProperty("sms.outbox");
        OutputStream out = outbox == null ? (OutputStream) System.out : new FileOutputStream(outbox, true);
        PrintStream print = new PrintStream(out, true, "UTF-8");
        print.println(message.getAddress() + "\t" + ((TextMessage) message).getPayloadText());
        if (outbox != null) {
            print.close();
        }
    }

    public int numberOfSegments(Message message) {
        return 1;
    }

    public Message receive() throws IOException {
        throw new IOException("Receiving is not offered");
    }

    public void setMessageListener(MessageListener listener) throws IOException {
        throw new IOException("Receiving is not offered");
    }

    public void close() {
    }

    private static final class Text implements TextMessage {
        private String address;
        private String text;

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public Date getTimestamp() {
            return null;
        }

        public String getPayloadText() {
            return text;
        }

        public void setPayloadText(String text) {
            this.text = text;
        }
    }
}
