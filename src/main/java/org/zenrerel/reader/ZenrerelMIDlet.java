/*
 * Runs a camera barcode reader as a MIDlet. startApp starts a splash thread and an initialisation
 * thread, which hand off through the splashDone and ready flags before the viewfinder opens. A
 * decoded string reaches dispatchResult, which picks a result screen by its scheme header or by
 * guessing whether it is a web address, then records it in a history record store. That store
 * holds address/date record pairs, and historyIndex lists them newest first. The two commandAction
 * methods route soft-key and link selections to screen methods, which mostly build a new Form in
 * the shared currentForm field. Options, the user id and camera detection persist in their own
 * record stores, while SMS sending, update checks and registration run on threads of their own.
 */
package org.zenrerel.reader;

import java.io.IOException;
import java.util.Date;
import java.util.NoSuchElementException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.zenrerel.dmcodec.AugStream;
import org.zenrerel.dmcodec.ModuleMatrix;
import org.zenrerel.dmcodec.MsgStream;
import org.zenrerel.util.SemaBuffer;
import org.zenrerel.util.SemaUtil;

/**
 * Acts as the MIDlet, as the listener for both screen and item commands, and as the Runnable whose
 * run method does the start-up work on a background thread.
 */
public class ZenrerelMIDlet extends MIDlet implements CommandListener, Runnable, ItemCommandListener {
    /**
     * Loaded in run from the "strings" resource and null until then; screen labels and messages
     * come from it.
     */
    StringResources resources;
    /**
     * Holds history as pairs of records: an address record, the text "URL" plus the decoded URL,
     * and at the next record id a date record, "DAT" plus the capture time in milliseconds.
     */
    private RecordStore historyStore;
    /**
     * The commands are created in run once the strings are loaded. commandAction tells them apart
     * by identity, so commands with the same label, such as the several Back commands, can lead to
     * different screens.
     */
    Command cancelCommand;
    Command historyBackCommand;
    Command deleteCommand;
    Command detailsCommand;
    Command launchCommand;
    Command captureCommand;
    Command backCommand;
    Command selectCommand;
    Command exitCommand;
    Command menuCommand;
    Command returnCommand;
    Command retryCommand;

    Command callCommand;
    Command smsCommand;
    Command saveCommand;
    Command barcodeCommand;
    Command launchUrlCommand;

    Command registerCommand;
    Command sendSmsCommand;
    Command visitCommand;
    Command waitCommand;
    Command okCommand;
    Command confirmDeleteCommand;
    Command cancelDeleteCommand;
    Command confirmUpdateCommand;
    Command declineUpdateCommand;
    /**
     * Order matters: the index of each entry is its case number in the List.SELECT_COMMAND switch
     * of commandAction.
     */
    String[] menuItems;
    Display display;
    CameraCanvas cameraCanvas;
    List menu;
    /**
     * Static and rebuilt by showHistory; the history commands read its selected index, so they act
     * on the list last built there.
     */
    private static ChoiceGroup historyList;
    /**
     * The form most screen methods build and show; showMainMenu sets it to null, which saveOptions
     * checks. Handlers such as sendSmsFromForm, sendComposedSms and submitRegistration read its
     * items by position.
     */
    private static Form currentForm = null;
    private static final String OPTION_NAME = "Options";
    /**
     * Replaced in run and in saveOptions so that it follows fontSize.
     */
    public Font draw_font = Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD,Font.SIZE_SMALL);
    /**
     * Holds VIEWFINDER_STOPPED, VIEWFINDER_SHOWN or CAPTURING; set when the menu is first built
     * and by startViewfinder, stopViewfinder and startCapture.
     */
    int viewState;
    /**
     * Result of detectCamera; decides in run whether a camera canvas is created or a no-support
     * line is added to the menu.
     */
    int cameraSupport;
    /**
     * The snapshot encoding token chosen by probeCamera, or null when none fits; it follows a '?'
     * in the capture locator.
     */
    String cameraEncoding;
    /**
     * Caches camera detection across starts: record 1 holds "true" or "false", record 2 the
     * capture locator.
     */
    RecordStore cameraStore;
    private static final String CAMERA_NAME = "cameraType";

    private static final int NO_CAMERA        = 0;
    private static final int NO_CAMERA_SUPPORT = 1;
    private static final int CAMERA           = 2;

    private static final String ID_NAME = "ID";
    private static final String HISTORY_NAME = "Saved Data";
    /**
     * Length of the three-letter headers "URL" and "DAT"; substring(HISTORY_INFO_LENGTH) strips
     * them.
     */
    private static final int HISTORY_INFO_LENGTH = 3;
    private static final String HISTORY_ADDRESS_HEADER = "URL";
    private static final String HISTORY_DATE_HEADER = "DAT";
    /**
     * Slots of the array getHistoryItem returns; HISTORY_ITEM_COUNT is that array's length.
     */
    private static final int    HISTORY_ADDRESS = 0;
    private static final int    HISTORY_DATE = 1;
    private static final int    HISTORY_ITEM_COUNT = 2;
    /**
     * Record ids of the address records, newest first; position ii here is position ii in the
     * history list, and each read takes the date record at that id plus one.
     */
    private Vector historyIndex;
    /**
     * Set at the end of run; the SplashScreen thread spins until it is true before opening the
     * viewfinder.
     */
    private boolean ready;
    /**
     * Set by SplashCanvas.paint; run spins until it is true, so the splash is drawn before the
     * slower start-up work.
     */
    private boolean splashDone;
    /**
     * From option byte 1, where 0 means on; when true, capture starts right after the viewfinder
     * opens and returnFromCapture cancels a running capture.
     */
    boolean continuousScan = false;
    boolean captureHelp;
    /**
     * Starts true; each saveOptions sets it to whether capture help or the font size changed in
     * that save.
     */
    boolean settingsChanged = true;
    /**
     * True when option byte 0 is 0, which is when the first options check box is ticked;
     * showUrlResult opens a URL by itself only while this is false.
     */
    private boolean autoLaunch;
    private static final int VIEWFINDER_STOPPED = 0;
    private static final int VIEWFINDER_SHOWN = 1;
    private static final int CAPTURING = 2;
    /**
     * One of the Font size values 0, 8 or 16; encodeOptions maps it back to option bytes 3 and 4
     * by dividing by 8.
     */
    int fontSize = 0;
    /**
     * Prefix of the user id when the resources supply USER_MOBILE_USER_ID.
     */
    private static final String USER_AVALANCHE = "hub";
    private static final String USER_IMEI_ID = "imei"; // Id taken from the IMEI.
    private static final String USER_AUTO_ID = "random"; // We just made a 128-bit random id.
    /**
     * Of the form prefix, '/', value; read from or written to the ID store in run, and sent
     * URL-encoded with launched URLs and the registration.
     */
    private String userId;
    /**
     * The Location header of a redirect answer to the update check; confirmUpdateCommand opens it.
     */
    private String updateUrl;
    /**
     * From the USER_PHONE_NUMBER resource, or null; appendUserInfo adds it only when present.
     */
    private String phoneNumber;
    Command sendCommand;
    /**
     * Link items of the result screens; commandAction(Command, Item) tells them apart by identity,
     * and each is replaced whenever its screen is rebuilt.
     */
    StringItem telItem;
    StringItem smsItem;
    StringItem addFriendItem;
    StringItem sendItem;
    StringItem browserItem;
    public StringResources getResources() {
		return resources;
	}
	/**
	 * Does nothing; setup happens in startApp and in run.
	 */
	public ZenrerelMIDlet() {}

    /**
     * Initialises the app on its own thread once the splash has painted: loads strings, builds
     * commands and the menu, loads or creates the user id, reads options and the history index,
     * and probes the camera, then sets ready.
     */
    public void run() {
        // Busy-waits, yielding the processor, until SplashCanvas.paint has run.
        while(!splashDone) {
            try {
                Thread.yield();
            } catch (Exception e) {}
        }
        // Without the strings no screen can be labelled, so a load failure shows an alert for five
        // seconds and ends the MIDlet.
        try {
            resources = StringResources.load("strings");
        } catch (Exception e) {
            showAlert("Error:", "Exception: The jar is corrupt - " + e.toString(), AlertType.ERROR);
            try { Thread.sleep(5000); } catch (Exception e1) {}
            destroyApp(true);
            notifyDestroyed();
            return;
        }
        cancelCommand = new Command(resources.getString("B_CANCEL"), Command.CANCEL, 0);
        historyBackCommand = new Command(resources.getString("B_BACK"), Command.BACK, 0);
        detailsCommand = new Command(resources.getString("B_DETAILS"), Command.SCREEN, 3);
        launchCommand = new Command(resources.getString("B_LAUNCH"), Command.OK, 0);
        captureCommand = new Command(resources.getString("B_CAPTURE"), Command.SCREEN, 9);
        backCommand = new Command(resources.getString("B_BACK"), Command.BACK, 0);
        menuCommand = new Command(resources.getString("B_MENU"), Command.BACK, 0);
        exitCommand = new Command(resources.getString("B_EXIT"), Command.EXIT, 0);
        saveCommand = new Command(resources.getString("B_SAVE"), Command.BACK, 1);
        registerCommand = new Command(resources.getString("B_REG"), Command.OK, 0);
        waitCommand = new Command(resources.getString("B_WAIT"), Command.OK, 0);
        okCommand = new Command(resources.getString("B_OK"), Command.OK, 0);
        visitCommand = new Command(resources.getString("B_VISIT"), Command.OK, 0);
        barcodeCommand = new Command(resources.getString("B_BARCODE"), Command.SCREEN, 5);
        deleteCommand = new Command(resources.getString("B_DELETE"), Command.SCREEN, 4);
        confirmDeleteCommand = new Command(resources.getString("B_YES"), Command.OK, 10);
        cancelDeleteCommand = new Command(resources.getString("B_NO"), Command.STOP, 0);
        sendCommand = new Command(resources.getString("B_SEND"), Command.OK, 9);
        sendSmsCommand = new Command(resources.getString("B_SMS"), Command.OK, 0);
        confirmUpdateCommand = new Command(resources.getString("B_YES"), Command.OK, 10);
        declineUpdateCommand = new Command(resources.getString("B_NO"), Command.BACK, 0);
        launchUrlCommand = new Command(resources.getString("B_LAUNCH"), Command.OK, 9);
        callCommand = new Command(resources.getString("B_CALL"), Command.OK, 9);
        smsCommand = new Command(resources.getString("B_SMS"), Command.SCREEN, 8);
        selectCommand = new Command(resources.getString("B_SELECT"), Command.OK, 0);
        returnCommand = new Command(resources.getString("B_BACK"), Command.BACK, 0);
        retryCommand = new Command(resources.getString("B_RETRY"), Command.SCREEN, 0);
     	menuItems = new String[] {resources.getString("MENU_VIEWFINDER"),
      			resources.getString("MENU_HISTORY"),
      			resources.getString("MENU_REGISTER"),
       			resources.getString("MENU_SEND"),
       			resources.getString("MENU_UPDATE"),
      			resources.getString("MENU_HELP"),
       			resources.getString("MENU_ABOUT"),
       			resources.getString("MENU_OPTIONS")};
        // Built only when absent, so a later run leaves the existing menu in place.
        if (this.menu == null) {
            this.menu = new List(resources.getString("MAIN_MENU_TITLE"), Choice.IMPLICIT, this.menuItems, null);
            this.menu.addCommand(this.exitCommand);
            this.menu.setCommandListener(this);
            viewState = VIEWFINDER_STOPPED;
        }

        // get the userid, or create one if needed
        try {
            // The ID store is expected to hold exactly one record; any other count makes a new id
            // and adds it.
            RecordStore idStore = RecordStore.openRecordStore(ID_NAME, true);
            if (idStore.getNumRecords() != 1) {
                String id_str;
                // The id comes, in order of preference, from the USER_MOBILE_USER_ID resource, the
                // IMEI, or 16 random bytes in base64, with prefixes hub, imei and random.
                if ((id_str = resources.getString("USER_MOBILE_USER_ID")) != null) {
                    userId = USER_AVALANCHE + "/" + id_str;
                } else {
                    if ((id_str = getImei()).equals("unknown")) {
                        Random ranGen = new Random();
                        byte[] randomArray = new byte[16];
                        // Keeps the low eight bits of each nextInt, filling all 16 bytes, 128
                        // bits, from the end.
                        for (int j = randomArray.length - 1; j >= 0; j--) {
                            randomArray[j] = (byte)(ranGen.nextInt() & 0xff);
                        }
                        userId = USER_AUTO_ID + "/" + SemaUtil.base64Encode(randomArray);
                    } else {
                        userId = USER_IMEI_ID + "/" + id_str;
                    }
                }
                idStore.addRecord(userId.getBytes(), 0, userId.length());
            } else {
                // Later starts reuse the stored id, so a random id is made once and then kept.
                userId = new String(idStore.getRecord(1));
            }
        } catch (Exception e) {
        }

        // get the phone number
        try {
            phoneNumber = resources.getString("USER_PHONE_NUMBER");
        } catch (Exception e) {
            phoneNumber = null;
        }

        // pull out the options, or create them as needed
        byte[] options = null;
        // Record 1 of the Options store holds five bytes: 0 launch, 1 continuous scan, 2 capture
        // help, 3 and 4 font size; for the first three, 0 means on.
        try {
            RecordStore optionsStore = RecordStore.openRecordStore(OPTION_NAME, false);
            options = optionsStore.getRecord(1);
            // A record of another length is treated like a missing store and the defaults below
            // are used instead.
            if (options.length != 5) {
                throw new RecordStoreException("1");
            }
            optionsStore.closeRecordStore();
        } catch (RecordStoreException e) {
            // Defaults come from the OP_DEF_* resources; an absent resource gives launch 0,
            // continuous scan 1, meaning off, and capture help 0. These bytes live only in memory
            // until the next saveOptions writes them.
            options = new byte[5];
            String def_str;
            options[0] = ((def_str = resources.getString("OP_DEF_LAUNCH")) != null) ? ((byte)Integer.parseInt(def_str)) : 0;
            options[1] = ((def_str = resources.getString("OP_DEF_CONT_SCAN")) != null) ? ((byte)Integer.parseInt(def_str)) : 1;
            options[2] = ((def_str = resources.getString("OP_DEF_CAP_HELP")) != null) ? ((byte)Integer.parseInt(def_str)) : 0;
            if ((def_str = resources.getString("OP_DEF_FONT_SIZE")) != null) {
                // OP_DEF_FONT_SIZE 0, 1 and 2 mean small, medium and large, stored as bytes (0,1),
                // (0,0) and (1,1); any other number leaves both bytes 0, which is medium.
                switch (Integer.parseInt(def_str)) {
                    case 0:
                        options[3] = 0;
                        options[4] = 1;
                    break;
                    case 1:
                        options[3] = 0;
                        options[4] = 0;
                    break;
                    case 2:
                        options[3] = 1;
                        options[4] = 1;
                    break;
                }
            } else {
                options[3] = 0;
                options[4] = 1;
            }
        }
        // A byte value of 0 switches the setting on.
        autoLaunch = options[0] == 0;
        continuousScan = options[1] == 0;
        captureHelp = options[2] == 0;
        // Eight times the sum of bytes 3 and 4: (0,0) gives 0, Font.SIZE_MEDIUM; (0,1) gives 8,
        // SIZE_SMALL; (1,1) gives 16, SIZE_LARGE.
        this.fontSize = 8 * (options[3] + options[4]);
        draw_font = Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD,fontSize);

        //initialise the history record store
        try {
            // Rebuilds historyIndex from the store without relying on enumeration order: each
            // address record is inserted before the first entry with an earlier date.
            historyStore = RecordStore.openRecordStore(HISTORY_NAME, true);
            RecordEnumeration re = historyStore.enumerateRecords(null, null, false);
            historyIndex = new Vector();
            int historyID;
            while (re.hasNextElement()) {
                historyID = re.nextRecordId();
                // Only address records start an entry; their date records are reached through id
                // plus one.
                if (HISTORY_ADDRESS_HEADER.equals(new String(historyStore.getRecord(historyID)).substring(0, HISTORY_INFO_LENGTH))) {
                    long historyDate = Long.parseLong(new String(historyStore.getRecord(historyID + 1)).substring(HISTORY_INFO_LENGTH));
                    int ii = 0;
                    // Insertion sort, newest first: dates 100, 300, 200 arriving in that order
                    // give [100], then [300, 100], then [300, 200, 100]. An equal date goes after
                    // the existing one because the test is strictly greater.
                    while (true) {
                        if (ii >= this.historyIndex.size()) {
                            this.historyIndex.addElement(new Integer(historyID));
                            break;
                        } else if (historyDate > Long.parseLong(new String(historyStore.getRecord(
                                                                              (1 +
                                                                               Integer.parseInt(this.historyIndex.elementAt(
                                                                                   ii).toString()))))
                                                                      .substring(HISTORY_INFO_LENGTH))) {
                            this.historyIndex.insertElementAt(new Integer(historyID), ii);
                            break;
                        } else {
                            ii += 1;
                        }
                    }
                }
            }
        } catch (Exception e) {
            // After a failure historyIndex holds the entries read so far, or is null when opening
            // or enumerating the store failed.
            showAlert(resources.getString("ERROR_TITLE"),
                      resources.getString("ERROR_NO_RECORD") + " - " + e.toString(),
                      AlertType.ERROR);
        }
        cameraSupport = detectCamera();

        // Without a camera an extra menu line carries the no-support message; its index, 8,
        // matches no case in commandAction, so selecting it does nothing.
        if (cameraSupport == NO_CAMERA) {
            menu.append(resources.getString("NO_SUPPORT_MESSAGE"), null);
        } else if (cameraSupport == NO_CAMERA_SUPPORT) {
            menu.append("5", null);
        } else {
            if (cameraSupport == NO_CAMERA_SUPPORT) {
                menu.append("6", null);
            }
            // Only with a camera is cameraCanvas created; startViewfinder and startCapture check
            // it for null.
            createCameraCanvas();
        }
        // Releases the SplashScreen thread, which then opens the viewfinder.
        ready = true;
    }

    /**
     * On the first call, creates the display and starts the splash and initialisation threads. On
     * a resume after pauseApp, it shows the main menu unless viewState is 3.
     */
    public void startApp() {
        if (display != null) {
            if (viewState != 3) {
                showMainMenu();
            }
            return;
        }
        display = Display.getDisplay(this);
        // The splash thread paints first and run waits for it; the two threads meet again through
        // the ready flag.
        new Thread(new SplashScreen()).start();
        new Thread(this).start();
    }

    /**
     * Turns probeCamera's answer into CAMERA or NO_CAMERA.
     */
    final int detectCamera() {
        if (probeCamera()) {
            return CAMERA;
        } else {
            return NO_CAMERA;
        }
    }

    /**
     * Decides camera support once and caches it in the cameraType store; later starts only read
     * the cache. Any exception returns false, including a missing video.snapshot.encodings
     * property, where indexOf fails before anything is stored, so detection repeats on the next
     * start.
     */
    private boolean probeCamera() {
        try {
            cameraStore = RecordStore.openRecordStore(CAMERA_NAME, true);
            if (cameraStore.getNumRecords() == 0) {
                String encodings = System.getProperty("video.snapshot.encodings");
                // Support is "true" when the snapshot encodings property is present and non-empty.
                byte[] cameraSupport = String.valueOf((encodings != null) && (encodings.length() > 0)).getBytes();

                // Picks the space-separated token containing width=240. For
                // "encoding=jpeg&width=160 encoding=jpeg&width=240", start is just past the space
                // before the second token and end runs to the string's end.
                int place = encodings.indexOf("width=240");
                if (place == -1) {
                    cameraEncoding = null;
                } else {
                    int start = encodings.lastIndexOf(' ', place) + 1;
                    int end = encodings.indexOf(' ', start);

                    if (end == -1) {
                        end = encodings.length();
                    }
                    cameraEncoding = encodings.substring(start, end);
                }
                String cameraString = "capture://image";
                if (cameraEncoding != null) {
                    cameraString = cameraString + "?" + cameraEncoding;
                }
                // The image locator is kept only if a player can be created for it; otherwise the
                // video locator with the same encoding is stored.
                try {
                    Manager.createPlayer(cameraString);
                } catch (Exception e) {
                    cameraString = "capture://video";
                    if (cameraEncoding != null) {
                        cameraString = cameraString + "?" + cameraEncoding;
                    }
                }
                byte[] cameraString_bytes = cameraString.getBytes();
                // Record 1 is added before record 2, so in a new store they get ids 1 and 2, which
                // the else branch and the return read back.
                cameraStore.addRecord(cameraSupport, 0, cameraSupport.length);
                cameraStore.addRecord(cameraString_bytes, 0, cameraString_bytes.length);
            } else {
                // Recovers the encoding as the text after '?' in the stored locator, or null when
                // there is no '?'.
                cameraEncoding = new String(cameraStore.getRecord(2));
                if (cameraEncoding.indexOf('?') < 0) {
                    cameraEncoding = null;
                } else {
                    cameraEncoding = cameraEncoding.substring(cameraEncoding.indexOf('?') + 1);
                }
            }
            return new String(cameraStore.getRecord(1)).equals("true");
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Handles the select command on the link items of result screens, choosing by which item fired
     * rather than by the command.
     */
    public void commandAction (Command c, Item i) {
    // The tel link turns a num: result into a tel: request by replacing its first four characters.
    if (i == telItem) {
        // forward to url handler
        platformRequestUrl("tel:" + cameraCanvas.getURL().substring(4));

    	}  else if (i == smsItem) {
            // The sms link turns the current number form into an SMS form.
            showSmsForm();
        } else if (i == sendItem) {
            showMessageBox();
        } else if (i == browserItem) {
        		// Opens the decoded URL wrapped by buildRedirectUrl; launchUrl then appends user
        		// info to the outer URL.
        		launchUrl(buildRedirectUrl(cameraCanvas.getURL()));
        } else if (i == addFriendItem) {
            showFriendSent();
        }
    }
    /**
     * Shows the FRIEND_SENT notice with no timeout; its return command brings back currentForm.
     */
    private void showFriendSent() {
        Alert a = new Alert(null, resources.getString("FRIEND_SENT"), null, AlertType.INFO);
    	a.setTimeout(Alert.FOREVER);
    	a.addCommand(returnCommand);
            display.setCurrent(a);
            a.setCommandListener(this);
    }
    /**
     * Opens a text box of up to 200 characters; in commandAction both its send and its return
     * command only bring back currentForm.
     */
    private void showMessageBox() {
        TextBox msg = new TextBox(resources.getString("FRIEND_MSGTXT"), "", 200, TextField.ANY);
    	msg.addCommand(sendCommand);
            msg.addCommand(returnCommand);
            display.setCurrent(msg);
            msg.setCommandListener(this);
    }

    /**
     * Expects the number result form: item 0 the caption, 1 the tel link, 2 the sms link. Deleting
     * 2 before 1 keeps index 1 valid, and the appended field becomes item 1, which sendSmsFromForm
     * reads.
     */
    private void showSmsForm() {
    	currentForm.delete(2);
    	currentForm.delete(1);
        currentForm.addCommand(smsCommand);
        currentForm.append(new TextField(resources.getString("FRIEND_SMS_TITLE"), "", 135, TextField.ANY));
        display.setCurrent(currentForm);
    }
    /**
     * Dispatches screen commands by identity. An unmatched command of type EXIT ends the MIDlet,
     * and other unmatched commands are ignored.
     */
    public void commandAction(Command cmd, Displayable d) {
        if ((cmd == returnCommand) ||
                (cmd == sendCommand)) {
            // Return and send, from the message box or the friend notice, both go back to the
            // saved form.
            this.display.setCurrent(this.currentForm);
        } else if (cmd == this.retryCommand) {
            startViewfinder();
        } else if ((cmd == this.cancelDeleteCommand) ||
                   (cmd == this.historyBackCommand)) {  //From a sub-page
            // of history show history
            showHistory();
        } else if (cmd == deleteCommand) {
            confirmDeleteHistory();
        } else if (cmd == detailsCommand) {
            showHistoryDetails(historyList.getSelectedIndex());
        } else if (cmd == barcodeCommand) {
            // Shows the selected history URL as a barcode; the barcode canvas's Back command leads
            // back to the history.
            showBarcode(getHistoryItem(historyList.getSelectedIndex())[HISTORY_ADDRESS]);
        } else if (cmd == confirmDeleteCommand) {
            // Deletes the selected entry, then rebuilds the history so the list matches
            // historyIndex again.
            deleteHistoryEntry(historyList.getSelectedIndex());
            showHistory();
        } else if (cmd == launchCommand) {
            launchUrl(buildRedirectUrl(getHistoryItem(historyList.getSelectedIndex())[HISTORY_ADDRESS]));
        } else if ((cmd == backCommand) || (cmd == cancelCommand) ||
                   (cmd == declineUpdateCommand) || (cmd == menuCommand) || (cmd == okCommand)) {
            // These leave result, capture, update and info screens: returnFromCapture stops any
            // running viewfinder and shows the menu.
            returnFromCapture();
        } else if (cmd == captureCommand) {
            startCapture();
        } else if (cmd == launchUrlCommand) {
            launchUrl(buildRedirectUrl(cameraCanvas.getURL()));
        } else if (cmd == smsCommand) {
            sendSmsFromForm();
        } else if (cmd == callCommand) {
            platformRequestUrl(cameraCanvas.getURL());
        } else if (cmd == registerCommand) {
            submitRegistration();
        } else if (cmd == sendSmsCommand) {
            sendComposedSms();
        } else if (cmd == visitCommand) {
            openHomePage();
        } else if (cmd == saveCommand) {
            saveOptions();
        } else if (cmd == confirmUpdateCommand) {
            launchUrl(updateUrl);
        } else if (cmd == waitCommand) {
            // Ignore.
            return;
        } else if (cmd == List.SELECT_COMMAND) { //We're in the menu
            // Case numbers follow menuItems; case 0 also starts capture at once when continuous
            // scanning is on.
            switch (menu.getSelectedIndex()) {
            case 0:
                startViewfinder();
                if (continuousScan) {
                    startCapture();
                }
                break;
            case 1:
                showHistory();
                break;
            case 2:
                showRegisterForm();
                break;
            case 3:
                showSmsComposer();
                break;
            case 4:
                checkForUpdate();
                break;
            case 5:
                showHelp();
                break;
            case 6:
                showAbout();
                break;
            case 7:
                showOptions();
                break;
            default:
                break;
            }
        } else if (cmd.getCommandType() == Command.EXIT) {
            // destroyApp closes the record stores before notifyDestroyed ends the MIDlet.
            destroyApp(true);
            notifyDestroyed();
        }
    }


    /**
     * Does nothing; startApp handles the resume.
     */
    public void pauseApp() {
    }


    /**
     * Closes each record store of the suite. A store stays open while any open call is unmatched,
     * so each one is opened once more and then closed until closing throws; all errors are
     * swallowed.
     */
    protected void destroyApp(boolean unconditional) {
        try {
            String[] recordstores = RecordStore.listRecordStores();
            if (recordstores != null) {

                for (int ii = 0; ii < recordstores.length; ii++) {
                    RecordStore recordstore = RecordStore.openRecordStore(recordstores[ii], false);
                    try {
                        // closeRecordStore throws once the store is fully closed, which ends this
                        // loop. For example, a store opened twice before plus once here throws on
                        // the fourth close.
                        while (true) {
                            recordstore.closeRecordStore();
                        }   // stay in loop till exception
                    } catch (Exception e) {
                        continue;
                    }
                }
            }
        } catch (Exception e) {

        }
    }

    /**
     * Builds the options form from the current settings through encodeOptions: two check boxes and
     * a font size popup. Continuous scanning has no control here and keeps its value.
     */
    final void showOptions() {
        byte[] options = encodeOptions();
        // Maps check box ii to option byte optionIndex[ii]: box 0 to byte 0 and box 1 to byte 2.
        int[] optionIndex = new int[] { 0, 2 };
        currentForm = new Form(resources.getString("OP"));
        ChoiceGroup cg =
            new ChoiceGroup(null, Choice.MULTIPLE,
                            new String[] { resources.getString("OP_CONF_LAUNCH"), resources.getString("OP_CAP_HELP") },
                            null);

        for (int ii = 0; ii < cg.size(); ii++) {
            cg.setSelectedIndex(ii, (options[optionIndex[ii]] == 0));
        }
        currentForm.append(cg);
        cg =
            new ChoiceGroup(resources.getString("OP_FONT_SIZES"), Choice.POPUP, new String[] { "Small", "Medium", "Large"},
                            null);
        int fontLevel = options[3] + options[4];
        // Turns the byte sum into a popup index: sum 0, medium, gives |0 - 1| = 1; sum 1, small,
        // gives 0; sum 2, large, stays 2, matching Small, Medium, Large.
        cg.setSelectedIndex(((fontLevel < 2) ? Math.abs(fontLevel - 1) : fontLevel), true);
        currentForm.append(cg);
        currentForm.addCommand(saveCommand);
        currentForm.setCommandListener(this);
        display.setCurrent(currentForm);
    }

    /**
     * Inverse of the decoding in run. Flags become 0 for on and 1 for off; fontSize / 8 gives 0
     * for medium, 1 for small and 2 for large, written as (0,0), (0,1) and (1,1). Any other size
     * leaves both bytes 0.
     */
    final byte[] encodeOptions() {
        byte[] options = new byte[5];
        options[0] = autoLaunch ? (byte)0 : (byte)1;
        options[1] = continuousScan ? (byte)0 : (byte)1;
        options[2] = captureHelp ? (byte)0 : (byte)1;
        switch (fontSize / 8) {
        case 0: {
            options[3] = 0;
            options[4] = 0;
            break;
        }
        case 1: {
            options[3] = 0;
            options[4] = 1;
            break;
        }
        case 2: {
            options[3] = 1;
            options[4] = 1;
            break;
        }
        default:
            break;
        }
        return options;
    }
    /**
     * Reads the options form, applies the settings, writes the five bytes to record 1 of the
     * Options store and returns to the menu. Store errors are ignored, so the settings still apply
     * for this session.
     */
    private void saveOptions() {
        boolean oldCaptureHelp;
        // currentForm is null once the menu is shown, so a save that arrives after that does
        // nothing.
        if (currentForm == null)
            return;

        oldCaptureHelp = captureHelp;

        // Relies on the layout from showOptions: item 0 the check boxes, item 1 the font popup.
        ChoiceGroup cg = (ChoiceGroup)currentForm.get(0);
        autoLaunch = cg.isSelected(0);
        captureHelp = cg.isSelected(1);
        int oldFontSize = fontSize;
        cg = (ChoiceGroup)currentForm.get(1);
        // Popup index 0, 1 or 2 selects small, medium or large, which are the font values 8, 0 and
        // 16.
        switch (cg.getSelectedIndex()) {
        case 0: {
            fontSize = Font.SIZE_SMALL;
            break;
        }
        case 1: {
            fontSize = Font.SIZE_MEDIUM;
            break;
        }
        case 2: {
            fontSize = Font.SIZE_LARGE;
            break;
        }
        default:
            break;
        }
        draw_font = Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD,fontSize);
        byte[] options = encodeOptions();
        settingsChanged = (oldCaptureHelp != captureHelp) || (oldFontSize != fontSize);

        try {
            RecordStore optionsStore = RecordStore.openRecordStore(OPTION_NAME, true);
            // A next record id above 1 means a record was added before, so record 1 is
            // overwritten; in a new store the first add creates record 1.
            if (optionsStore.getNextRecordID() > 1) {
                optionsStore.setRecord(1, options, 0, options.length);
            } else {
                optionsStore.addRecord(options, 0, options.length);
            }
            optionsStore.closeRecordStore();
        } catch (RecordStoreException e) {

        }
        showMainMenu();
    }

    /**
     * Records the canvas's current URL with the current time as two new records and puts the
     * address id at the front of historyIndex. An existing entry with the same URL is deleted
     * first, so a repeated scan moves to the top instead of appearing twice.
     */
    private void saveToHistory() {
        try {
            int oldIndex;
            if ((oldIndex = findHistoryIndex(cameraCanvas.getURL())) != -1) {
                deleteHistoryEntry(oldIndex);

            }
            byte[] entry;
            byte[] date;
            entry = (new StringBuffer()
                     .append(HISTORY_ADDRESS_HEADER)
                     .append(cameraCanvas.getURL())).toString().getBytes();
            date = (new StringBuffer()
                    .append(HISTORY_DATE_HEADER)
                    .append(Long.toString((new Date()).getTime()))).toString()
                .getBytes();
            // Compares the space the store reports with the size of both records before adding
            // either.
            if (historyStore.getSizeAvailable() < entry.length + date.length) {
                throw new OutOfMemoryError("8");
            }
            // The next record id is read before adding, so it is the id the address record gets;
            // the date record follows at that id plus one.
            historyIndex.insertElementAt(new Integer(historyStore.getNextRecordID()), 0);
            historyStore.addRecord(entry, 0, entry.length);
            historyStore.addRecord(date, 0, date.length);
        } catch (Exception e) {
            showAlert(resources.getString("ERROR_TITLE"),
                      resources.getString("ERROR_CANT_SAVE") + " - " + e.toString(),
                      AlertType.ERROR);
        }
    }

    /**
     * Builds the history screen; the launch, delete, details and barcode commands are added only
     * when there are entries, since they act on historyList.
     */
    final void showHistory() {
        currentForm = new Form(resources.getString("HIST"));

        String[] historyEntries = getHistoryEntries();
        if (historyEntries == null) {
            currentForm.append(resources.getString("HIST_NO_DATA"));
        } else {
            historyList =
                new ChoiceGroup(resources.getString("HIST_ENTRIES"), Choice.EXCLUSIVE, historyEntries, null);
            currentForm.addCommand(launchCommand);
            currentForm.addCommand(deleteCommand);
            currentForm.addCommand(detailsCommand);
            currentForm.addCommand(barcodeCommand);
            currentForm.append(historyList);
        }
        currentForm.addCommand(backCommand);
        currentForm.setCommandListener(this);

        display.setCurrent(currentForm);
    }

    /**
     * Builds one label per historyIndex entry: the URL without its header, a space, and
     * formatDate's text. Returns null for an empty store or on any failure, which showHistory
     * shows as no data.
     */
    final String[] getHistoryEntries() {
        try {
            if (historyStore.getNumRecords() == 0) {
                return null;
            }

            String[] historyEntries = new String[historyIndex.size()];
            int ii = 0;
            while (ii < historyEntries.length) {
                historyEntries[ii] = new StringBuffer()
                    .append(new String(historyStore.getRecord(
                                           Integer.parseInt(historyIndex.elementAt(ii).toString()))).substring(HISTORY_INFO_LENGTH))
                    .append(' ').append(formatDate(ii)).toString();
                ii += 1;
            }
            return historyEntries;
        } catch (Exception e) {
            return null;

        }
    }
    /**
     * Formats the date of a history entry relative to now by cutting fixed positions from
     * Date.toString, whose layout is weekday, month, day, time, zone and year. Today gives the
     * time, recent days this month a relative phrase, other days this year month and day, and
     * other years year-month-day.
     */
    private String formatDate(int entry)
    throws NumberFormatException,
        RecordStoreNotOpenException, InvalidRecordIDException, RecordStoreException {
        byte[] dateHeader =
            historyStore.getRecord(1 + Integer.parseInt(historyIndex.elementAt(entry).toString()));
        Date date =
            new Date(Long.parseLong(new String(dateHeader).substring(HISTORY_INFO_LENGTH)));
        String dateString = date.toString();
        String currentDateString = (new Date()).toString();

        // The same month and day, characters 4 to 9, and the same last five characters, a space
        // and the year, mean today; characters 10 to 18 are a space and hh:mm:ss.
        if (dateString.substring(4, 10).equals(currentDateString.substring(4, 10))
                && dateString.substring(dateString.length() - 5)
                .equals(currentDateString.substring(currentDateString.length() - 5))) {
            // The date is today so just return the time.
            return dateString.substring(10, 19);
        }
        if (dateString.substring(dateString.length() - 5)
                .equals(currentDateString.substring(currentDateString.length() -
                                                    5))) {
            // Same year.
            int day = Integer.parseInt(dateString.substring(8, 9)) * 10 +
                        Integer.parseInt(dateString.substring(9, 10));
            int today = Integer.parseInt(currentDateString.substring(8, 9)) *
                        10 + Integer.parseInt(currentDateString.substring(9, 10));

            // Day numbers come from the two day digits, so "0" and "9" give 9. With today 12 and
            // day 10, daysAgo is 2 and the result is "2 " followed by DATE_2_TO_4_DAYS_AGO.
            int daysAgo = today - day;
            // Relative phrases apply only within the same month, up to three days back, and only
            // when today is after the third.
            if ((today > 3) && (daysAgo < 4) &&
                dateString.substring(4, 7).equals(currentDateString.substring(4, 7))) {
                if (daysAgo == 1) {
                    return resources.getString("DATE_YESTERDAY");
                } else if (daysAgo < 5) {
                    return (daysAgo + " "
                            + resources.getString("DATE_2_TO_4_DAYS_AGO"));
                } else {
                    return (daysAgo + " "
                            + resources.getString("DATE_5_OR_MORE_DAYS_AGO"));
                }
            } else if (!dateString.substring(4, 7)
                       .equals(currentDateString.substring(4, 7))) {
                String[] monthNames =
                    { resources.getString("MONTH1"),
                      resources.getString("MONTH2"), resources.getString("MONTH3"),
                      resources.getString("MONTH4"), resources.getString("MONTH5"),
                      resources.getString("MONTH6"), resources.getString("MONTH7"),
                      resources.getString("MONTH8"), resources.getString("MONTH9"),
                      resources.getString("MONTH10"),
                      resources.getString("MONTH11"),
                      resources.getString("MONTH12") };

            }
            // Other dates in the current year show as month and day, characters 4 to 9.
            return dateString.substring(4, 10);
        } else {
            // Other years show as the last five characters, a space and the year, then month and
            // day, joined by '-'.
            return (dateString.substring(dateString.length() - 5) + '-' +
                    dateString.substring(4, 7) + '-' + dateString.substring(8, 10));
        }
    }

    /**
     * Returns the address and the date text, milliseconds as a decimal string, of the entry at a
     * list position, headers stripped. Returns null for a position outside historyIndex or on a
     * store failure.
     */
    final String[] getHistoryItem(int entry) {
        String[] historyItem = new String[HISTORY_ITEM_COUNT];
        try {
            if ((entry < 0) || (entry >= historyIndex.size())) {
                throw new NoSuchElementException("11");

            }
            int ii = Integer.parseInt(historyIndex.elementAt(entry).toString());
            historyItem[HISTORY_ADDRESS] =
                new String(historyStore.getRecord(ii)).substring(
                    HISTORY_INFO_LENGTH);
            historyItem[HISTORY_DATE] =
                new String(historyStore.getRecord(++ii)).substring(
                    HISTORY_INFO_LENGTH);

            return historyItem;
        } catch (Exception e) {
            return null;

        }
    }

    /**
     * Returns the list position, not the record id, of the first entry whose address equals url,
     * or -1; store errors also give -1.
     */
    final int findHistoryIndex(String url) {
        try {
            for (int ii = 0; ii < historyIndex.size(); ii++) {
                int jj = Integer.parseInt(historyIndex.elementAt(ii).toString());
                String compareUrl =
                    new String(historyStore.getRecord(jj)).substring(HISTORY_INFO_LENGTH);
                if (compareUrl.equals(url)) {

                    return ii;
                }
            }
        } catch (Exception e) {

        }
        return -1;
    }

    /**
     * Asks for confirmation, naming the selected URL; yes leads to deleteHistoryEntry, and no
     * leads back to the history.
     */
    private void confirmDeleteHistory() {
        Alert a =
            new Alert(resources.getString("HIST_DEL"),
                      resources.getString("HIST_CONF_DEL") +
                      getHistoryItem(historyList.getSelectedIndex())[HISTORY_ADDRESS],
                      null, AlertType.CONFIRMATION);
        a.setTimeout(Alert.FOREVER);
        a.addCommand(confirmDeleteCommand);
        a.addCommand(cancelDeleteCommand);
        a.setCommandListener(this);
        display.setCurrent(a);
    }

    /**
     * Deletes the address record, the date record at the next id, and then the index slot, so
     * later positions shift down by one. Out-of-range positions and store errors are ignored.
     */
    final void deleteHistoryEntry(int deleteEntry) {
        try {
            if ((deleteEntry < 0) || (deleteEntry >= historyIndex.size())) {
                throw new NoSuchElementException("13");

            }
            int ii = Integer.parseInt(historyIndex.elementAt(deleteEntry).toString());
            historyStore.deleteRecord(ii);
            historyStore.deleteRecord(++ii);
            historyIndex.removeElementAt(deleteEntry);
        } catch (Exception e) {}
    }

    /**
     * Shows the full URL and the capture time as a Date in an alert with no timeout; nothing
     * happens when the entry cannot be read.
     */
    final void showHistoryDetails(int entry) {
        String[] historyItem = getHistoryItem(entry);
        if (historyItem == null) {
            return;
        }

        Alert a =
            new Alert(resources.getString("HIST_DET"),
                      resources.getString("HIST_ADDR") + " " +
                      historyItem[HISTORY_ADDRESS] +
                      resources.getString("HIST_DATE") + " " +
                      new Date(Long.parseLong(historyItem[HISTORY_DATE])), null,
                      AlertType.INFO);
        a.setTimeout(Alert.FOREVER);
        a.addCommand(historyBackCommand);

        display.setCurrent(a);
    }

    /**
     * Shows an indefinite progress gauge while a capture is decoded; the form has no commands.
     */
    final void showDecoding() {
        currentForm = new Form(resources.getString("DEC"));
        currentForm.setCommandListener(this);
        currentForm.append(new Gauge(resources.getString("DEC_CAPTION"), false, Gauge.INDEFINITE, Gauge.CONTINUOUS_RUNNING));

        display.setCurrent(currentForm);
    }

    /**
     * Routes a decoded string to a result screen by its scheme header, then records the canvas URL
     * in the history; lxlp: codes return early and are not saved.
     */
    final void dispatchResult(String address) {
        String header;
        int headerEnd =  address.indexOf(":");
        if ((headerEnd >= 0) && (headerEnd <= 6)) {
            header = address.substring(0, headerEnd + 1);
        } else {
            header = "";
        }

        boolean lxlp = false;
        String content;
        if (header.equals("lxlp:")) {
            lxlp = true;
            content = null;
        } else {
            content = address;
        }
        if (lxlp) {
            // lxlp codes are not handled and not saved to the history.
            return;
        }
        // Content containing the lowercase word tested here also leads to the profile screen, with
        // or without the fb: header.
        if (header.equals("fb:") || content.indexOf("facebook") >= 0) {
			showFacebookProfile();
		} else if (header.equals("sms:")) {
            showSmsResult(content);
        } else if (header.equals("tel:")) {
            showTelResult(content);
        } else if (header.equals("num:")) {
            showNumberResult(content);
        } else if ((header.equals("ftp:")) || (header.equals("http:")) ||
                   (header.equals("https:")) ||
                   (header.equals("mailto:")) || (header.equals("rtsp:")) ||
                   (header.equals("shttp:")) ||
                   (header.equals("sftp:")) ||
                   (header.equals("tftp:"))) {
            showUrlResult(content);
        } else if (header.equals("txt:")) {
            showTextResult(content);
        } else if (!header.equals("")) {
            // Any other short header is treated as a URL scheme.
            showUrlResult(content);
        } else {
            // No header: guess whether the content is a web address.
            int index = content.indexOf('/');
            // The host part ends at the first '/' or, failing that, at the first backslash.
            if (index < 0) {
                index = content.indexOf('\\');
            }
            String host = (index < 0) ? content : content.substring(0, index);
            boolean urlFound = true;
            int dot;
            // A web address needs a last dot followed by 2 to 4 letters, the length minus the dot
            // index being 3 to 5. Before the dot it may have only letters, digits and . - : ; @ =
            // ? % &. So "1.5" fails, since 3 - 1 = 2, while an 11-character host with its last dot
            // at index 7 passes with a 3-letter ending.
            if (((dot = host.lastIndexOf('.')) < 0) ||
                    (host.length() - dot < 3) ||
                    (host.length() - dot > 5)) {
                urlFound = false;
            } else {
                for (int ii = dot + 1; ii < host.length(); ii++) {
                    if (!((host.charAt(ii) >= 'A') && (host.charAt(ii) <= 'Z')) &&
                            !((host.charAt(ii) >= 'a') && (host.charAt(ii) <= 'z'))) {
                        urlFound = false;
                    }
                }
                for (int ii = 0; ii < dot; ii++) {
                    if (!((host.charAt(ii) >= 'A') && (host.charAt(ii) <= 'Z')) &&
                            !((host.charAt(ii) >= 'a') &&
                              (host.charAt(ii) <= 'z')) &&
                            !((host.charAt(ii) >= '0') &&
                              (host.charAt(ii) <= '9')) &&
                            (host.charAt(ii) != '.') &&
                            (host.charAt(ii) != '-') && (host.charAt(ii) != ':') &&
                            (host.charAt(ii) != ';') && (host.charAt(ii) != '@') &&
                            (host.charAt(ii) != '=') && (host.charAt(ii) != '?') &&
                            (host.charAt(ii) != '%') && (host.charAt(ii) != '&'))
                        urlFound = false;

                }
            }
            if (urlFound) {
                showUrlResult("http://" + content);
            } else {
                showTextResult("txt:" + content);
            }
        }
        // Reached on each path except lxlp:; it stores cameraCanvas.getURL() rather than the
        // address argument.
        saveToHistory();
    }
	/**
	 * Starts a fresh result form with this MIDlet as listener; callers fill it and show it.
	 */
	private void showForm(String title) {
		currentForm = new Form(title);
		currentForm.setCommandListener(this);
	}

	/**
	 * Puts a link item on its own line of currentForm with the select command, so choosing it
	 * reaches commandAction(Command, Item).
	 */
	private void addLinkItem(StringItem item) {
		item.setText(item.getText() + "\n");
		currentForm.append(item);
		item.addCommand(selectCommand);
		item.setItemCommandListener(this);
	}

	/**
	 * Shows a profile screen with /favicon.gif when that image loads, a fixed name, and three link
	 * items handled in commandAction(Command, Item).
	 */
	private void showFacebookProfile() {
		String name = "Alex Sample";
		showForm("Facebook Profile");
		try {
			currentForm.append(new ImageItem(null, Image.createImage("/favicon.gif"), Item.LAYOUT_CENTER, null));
		} catch (Exception e) {
		}
		currentForm.append(name + "\n");
		// An item belongs to one form at a time, so each result screen gets its own links.
		addFriendItem = new StringItem(null, "Friend Request");
		sendItem = new StringItem(null, "Send Message");
		browserItem = new StringItem(null, "View in Browser");
		addLinkItem(addFriendItem);
		addLinkItem(sendItem);
		addLinkItem(browserItem);
		currentForm.addCommand(backCommand);
		display.setCurrent(currentForm);
	}

	private void showSmsResult(String addressSms) {
		showForm( resources.getString("DEC_RESULT"));
		currentForm.append( resources.getString("DEC_SMS_CAPTION") + "\n" + addressSms.substring(6) + "\n");
		currentForm.append(new TextField(resources.getString("DEC_SMS_TITLE"), "", 135, TextField.ANY));
		currentForm.addCommand(smsCommand);
		currentForm.addCommand(cancelCommand);
		display.setCurrent(currentForm);
	}

	private void sendSmsFromForm() {
		String message = ((TextField)currentForm.get(1)).getString();
		String address = cameraCanvas.getURL();
		if (address.indexOf("num:") >= 0) {
			address = "sms://" + address.substring(4);
		}
		sendSmsInBackground(address, message);
		returnFromCapture();
	}

    /**
     * Shows the number after tel:; callCommand passes the whole tel: URL to platformRequest.
     */
    private void showTelResult(String addressTel) {
        showForm(resources.getString("DEC_RESULT"));
        currentForm.append(resources.getString("DEC_TEL_CAPTION") + "\n" + addressTel.substring(4) + "\n" );
        currentForm.addCommand(callCommand);
        currentForm.addCommand(cancelCommand);
        display.setCurrent(currentForm);
    }

    /**
     * Offers call and SMS links for a num: result; the item order of caption, tel link and sms
     * link is what showSmsForm expects.
     */
    private void showNumberResult(String addressNumber) {
        showForm(resources.getString("DEC_RESULT"));
        currentForm.append(resources.getString("DEC_TEL_CAPTION") + "\n" + addressNumber.substring(4) + "\n");
        telItem = new StringItem(null, resources.getString("DEC_TEL_MSG"));
        smsItem = new StringItem(null, resources.getString("DEC_SMS_MSG"));
        addLinkItem(telItem);
        addLinkItem(smsItem);
        currentForm.addCommand(cancelCommand);
        display.setCurrent(currentForm);
    }

    /**
     * Shows the text after its four-character txt: prefix.
     */
    private void showTextResult(String addressText) {
        showForm(resources.getString("DEC_RESULT"));
        currentForm.append(resources.getString("DEC_TXT_CAPTION") + "\n" + addressText.substring(4) + "\n");
        currentForm.addCommand(okCommand);
        display.setCurrent(currentForm);
    }

    /**
     * Shows the URL with launch and cancel. When autoLaunch is false, the redirect URL is opened
     * at once, and if the platform accepts it, platformRequestUrl closes the MIDlet.
     */
    private void showUrlResult(String addressUrl) {
        showForm(resources.getString("DEC_RESULT"));
        currentForm.append(resources.getString("DEC_URL_CAPTION") + "\n" + addressUrl + "\n");
        currentForm.addCommand(launchUrlCommand);
        currentForm.addCommand(cancelCommand);
        display.setCurrent(currentForm);
        if (!autoLaunch) {
            launchUrl(buildRedirectUrl(addressUrl));
        }
    }

    /**
     * Wraps url as the sema_url parameter of the REDIR_URL resource. A URL containing one partner
     * domain first gets an id query, and hub find URLs also carry user info inside the wrapped
     * URL.
     */
    private String buildRedirectUrl(String url) {
        if (url.indexOf("partner.example") >= 0) {
            url += "?id=PARTNER_ID";
        }
        if (!isHubFindUrl(url)) {
            return SemaUtil.addParameterToURL(resources.getString("REDIR_URL"), "sema_url", url);
        } else {
            return SemaUtil.addParameterToURL(resources.getString("REDIR_URL"), "sema_url", appendUserInfo(url));
        }
    }

    /**
     * True only for the hub's find path with an s parameter, over http or https.
     */
    private static boolean isHubFindUrl(String url) {
        String findPath = "hub.vendor.example/sema/find?s=";
        return url.startsWith("http://" + findPath) || url.startsWith("https://" + findPath);
    }

    /**
     * Appends sema_user_id, sema_brand_id and, when known, sema_ph_num. It joins with '&' when url
     * already has a '?' and with '?' otherwise; only the user id is URL-encoded.
     */
    final String appendUserInfo(String url) {
        StringBuffer modifiedUrl = new StringBuffer();
        if (url.indexOf('?') >= 0) {
            modifiedUrl.append(url).append("&sema_user_id=").append(urlEncode(userId));
        } else {
            modifiedUrl.append(url).append("?sema_user_id=")
                .append(urlEncode(userId));
        }
        modifiedUrl.append("&sema_brand_id=").append(resources.getString("BRAND"));
        if (phoneNumber != null) {
            modifiedUrl.append("&sema_ph_num=")
                .append(phoneNumber);
        }

        return modifiedUrl.toString();
    }

    /**
     * Adds user info to the outer URL before handing it to the platform, so a redirect URL carries
     * it even when the wrapped URL does not.
     */
    final void launchUrl(String url) {
        platformRequestUrl(appendUserInfo(url));
    }

    /**
     * Asks the platform to open url and, when that raises no exception, closes and exits the
     * MIDlet whatever platformRequest returns. A SecurityException leaves the app as it is, and an
     * unsupported scheme shows a two-second error alert.
     */
    private void platformRequestUrl(String url) {
        boolean exit = false;
        try { // Try to start it if it is supported
            platformRequest(url);
            exit = true;
        } catch (SecurityException e) { // MIDlet doesn't have permissions
        } catch (ConnectionNotFoundException e) {
            Alert a = new Alert(resources.getString("ERR"), resources.getString("ERR_SUPPORT"), null, AlertType.ERROR);
            a.setTimeout(2000);
            display.setCurrent(a);
        } catch (Exception e) {}
        if (exit) {
            destroyApp(true);
            notifyDestroyed();
        }
    }

    /**
     * Offers cancel, which returns to the menu, and retry, which reopens the viewfinder.
     */
    final void showDecodeFailure() {
        currentForm = new Form(resources.getString("DEC_RESULT"));
        currentForm.setCommandListener(this);
        display.setCurrent(currentForm);
        currentForm.addCommand(cancelCommand);
        currentForm.addCommand(retryCommand);
        currentForm.append(resources.getString("DEC_RESULT_FAIL"));
    }

    /**
     * Stops a shown or capturing viewfinder, cancelling the capture first when continuous scanning
     * is on, then shows the menu.
     */
    final void returnFromCapture() {
        if ((viewState == CAPTURING) || (viewState == VIEWFINDER_SHOWN)) {
            if (continuousScan) {
                cameraCanvas.cancel();
            }
            stopViewfinder();
        }
        showMainMenu();
    }
    /**
     * Clearing currentForm marks that no form screen is active; saveOptions relies on this.
     */
    final void showMainMenu() {
        display.setCurrent(menu);
        currentForm = null;
    }

    final void showAbout() {
        StringBuffer aboutText = new StringBuffer();
        currentForm = new Form(resources.getString("ABOUT_TITLE"));
        currentForm.addCommand(backCommand);
        currentForm.addCommand(visitCommand);
        aboutText.append(resources.getString("SOFTWARE_NAME")).append(" ")
            .append(resources.getString("SOFTWARE_VERSION")).append("\n")
            .append(resources.getString("SOFTWARE_COPYRIGHT")).append("\n")
            .append(resources.getString("SOFTWARE_TRADEMARK")).append("\n")
            .append(resources.getString("ABOUT_MESSAGE")).append("\n");
        currentForm.append(aboutText.toString());
        display.setCurrent(currentForm);
        currentForm.setCommandListener(this);
    }

    final void openHomePage() {
        launchUrl(resources.getString("HOME_URL"));
    }

    /**
     * Shows the help text with only a Back command.
     */
    final void showHelp() {
        currentForm = new Form(resources.getString("HELP"));
        currentForm.addCommand(backCommand);
        currentForm.append(resources.getString("HELP_MESSAGE"));
        display.setCurrent(currentForm);
        currentForm.setCommandListener(this);
    }

    /**
     * Builds the SMS form: item 0 the caption, 1 a number field of up to 20 characters, 2 a
     * message of up to 150 characters, which are the positions sendComposedSms reads.
     */
    final void showSmsComposer() {
        currentForm = new Form(resources.getString("SMS"));
        currentForm.addCommand(backCommand);
        currentForm.addCommand(sendSmsCommand);
        currentForm.append(resources.getString("SMS_CAPTION"));
        currentForm.append(new TextField(resources.getString("SMS_NUM"), "", 20, TextField.PHONENUMBER));
        currentForm.append(new TextField(resources.getString("SMS_MSG"), resources.getString("SMS_MSG_CONT"), 150, TextField.ANY));
        display.setCurrent(currentForm);
        currentForm.setCommandListener(this);
    }

    final void sendComposedSms() {
        sendSmsInBackground("sms://" + ((TextField)currentForm.get(1)).getString(),
                ((TextField)currentForm.get(2)).getString());
        showMainMenu();
    }

    /** Sends on a thread of its own: opening the connection may block or ask the user's permission. */
    private void sendSmsInBackground(final String address, final String body) {
        new Thread(new Runnable() {
                       public final void run() {
                           sendSms(address, body);
                       }
                   }).start();
    }

    /**
     * Opens a write-only message connection to address, sends body as one text message, and closes
     * any opened connection in finally. A malformed address raises IllegalArgumentException and
     * shows a two-second alert.
     */
    final void sendSms(String address, String body) {
        MessageConnection messageConnection = null;
        TextMessage textMessage;
        try {
            messageConnection = (MessageConnection)Connector.open(address, Connector.WRITE);

            textMessage = (TextMessage)messageConnection.newMessage(MessageConnection.TEXT_MESSAGE);
            textMessage.setPayloadText(body);
            messageConnection.send(textMessage);
        } catch (IOException e) {
            // ToDo: alert the user of failure.
        } catch (IllegalArgumentException e) {
            Alert a = new Alert(resources.getString("SMS_BAD_NUM"),
                                resources.getString("SMS_BAD_NUM_MSG"), null,
                                AlertType.ERROR);
            a.setTimeout(2000);
            display.setCurrent(a);
        } catch (SecurityException e) {
            // ToDo: alert the user of failure.
        } finally {
            if (messageConnection != null) {
                try {
                    messageConnection.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Shows a waiting form, then on a new thread requests UPDATE_URL with the URL-encoded version
     * appended, reading only the status code and the Location header. Any failure other than a
     * SecurityException leaves the status at 0, which showUpdateResult reports as an error.
     */
    final void checkForUpdate() {
        updateUrl = null; // HTTP redirect URL.
        currentForm =
                new Form(resources.getString("UPD"));
        currentForm.append(new Gauge(resources.getString("UPD_MSG"), false, Gauge.INDEFINITE, Gauge.CONTINUOUS_RUNNING));
        display.setCurrent(currentForm);
        currentForm.addCommand(backCommand);

        new Thread(new Runnable() {
                       public final void run() {
                           HttpConnection connection = null;

                           int responseCode = 0;
                           String redirectUrl = null;
                           try {
                               connection =
                                   (HttpConnection)Connector.open(resources
                                                                  .getString("UPDATE_URL") +
                                                                  urlEncode(resources
                                                                      .getString("SOFTWARE_VERSION")));
                               responseCode = connection.getResponseCode();
                               redirectUrl =
                                       connection.getHeaderField("Location");
                           } catch (SecurityException e) {
                               // A refused network permission returns straight to the menu without
                               // a result.
                               display.setCurrent(menu);
                               return;
                           } catch (Exception e) {} finally {
                               if (connection != null) {
                                   try {
                                       connection.close();
                                   } catch (IOException e) {

                                   }
                               }
                           }
                           // Runs after finally has closed the connection, still on the background
                           // thread.
                           showUpdateResult(responseCode, redirectUrl);
                       }
                   }).start();
    }

    /**
     * Replaces the waiting form's content by status: 200 means up to date; 302 with a Location
     * means an update, kept in updateUrl for confirmUpdateCommand; anything else is an error.
     * Removing backCommand first leaves the update case with only yes and no.
     */
    final void showUpdateResult(final int responseCode,
                                final String redirectUrl) {
        currentForm.deleteAll();
        currentForm.removeCommand(backCommand);

        if (responseCode == HttpConnection.HTTP_OK) {
            currentForm.append(resources.getString("UPD_CURRENT"));
            currentForm.addCommand(backCommand);
        } else if ((responseCode == HttpConnection.HTTP_MOVED_TEMP) &&
                   (redirectUrl != null)) {
            currentForm.append(resources.getString("UPD_AVAIL"));
            currentForm.addCommand(confirmUpdateCommand);
            currentForm.addCommand(declineUpdateCommand);
            updateUrl = redirectUrl;
        } else {
            currentForm.append(resources.getString("UPD_ERR"));
            currentForm.addCommand(backCommand);
        }
        display.setCurrent(currentForm);
        currentForm.setCommandListener(this);
    }

    /**
     * Item 0 is the reason text, followed by name, country, email (prefilled with @) and note
     * fields, the last four items submitRegistration reads by counting back from the end.
     */
    final void showRegisterForm() {
        currentForm = new Form(resources.getString("REG"));
        currentForm.addCommand(backCommand);
        currentForm.addCommand(registerCommand);
        currentForm.append(resources.getString("REG_REASON"));
        currentForm.append(new TextField(resources.getString("REG_NAME"), "", 50, TextField.ANY));
        currentForm.append(new TextField(resources.getString("REG_COUNTRY"), "", 50, TextField.ANY));
        currentForm.append(new TextField(resources.getString("REG_EMAIL"), "@", 50, TextField.ANY));
        currentForm.append(new TextField(resources.getString("REG_NOTE"), "", 100, TextField.ANY));
        display.setCurrent(currentForm);
        currentForm.setCommandListener(this);
    }

    /**
     * On a new thread, builds a query from the user id, software id and version, IMEI and the four
     * form fields, each URL-encoded, appends it to REG_URL and sends it. The reply body is
     * ignored; once a status arrives, a one-second thank-you alert follows the main menu.
     */
    final void submitRegistration() {
        new Thread(new Runnable() {
                       public final void run() {
                           String[] options =
                               new String[] { "sema_user_id=" + urlEncode(userId),
                                              "sema_soft=" +
                                              urlEncode(resources
                                                  .getString("SOFTWARE_ID")),
                                              "sema_soft_version=" +
                                              urlEncode(resources
                                                  .getString("SOFTWARE_VERSION")),
                                              "sema_imei=" +
                                              urlEncode(getImei()),
                                              "sema_name=" +
                                              urlEncode(((TextField)currentForm
                                                  .get(currentForm
                                                      .size() -
                                                       4)).getString()),
                                              "sema_country=" +
                                              urlEncode(((TextField)currentForm
                                                  .get(currentForm
                                                      .size() -
                                                       3)).getString()),
                                              "sema_email=" +
                                              urlEncode(((TextField)currentForm
                                                  .get(currentForm
                                                      .size() -
                                                       2)).getString()),
                                              "sema_note=" +
                                              urlEncode(((TextField)currentForm
                                                  .get(currentForm
                                                      .size() -
                                                       1)).getString()) };
                           String opts = "";
                           // Each pair ends with '&', so the query carries a trailing '&'.
                           for (int ii = 0; ii < options.length; ii++) {
                               opts += options[ii] + "&";
                           }
                           opts = resources.getString("REG_URL") + opts;
                           HttpConnection connection = null;
                           try {
                               connection =
                                       (HttpConnection)Connector.open(opts);
                               // Reading the status code is what sends the request; its value is
                               // not checked.
                               connection.getResponseCode();
                               Alert a =
                                   new Alert(resources.getString("REG"),
                                             resources.getString("REG_THX"),
                                             null, AlertType.INFO);
                               a.setTimeout(1000);
                               showMainMenu();
                               display.setCurrent(a);
                           } catch (SecurityException e) {
                               showMainMenu();
                           } catch (Exception e) {} finally {
                               if (connection != null) {
                                   try {
                                       connection.close();
                                   } catch (IOException e) {

                                   }
                               }
                           }
                       }
                   }).start();
    }
    /**
     * Returns the first non-null value among a list of system properties, tried in order, or
     * "unknown", which run tests for.
     */
    private String getImei() {
        String[] imeiConstants =
            { "IMEI", "phone.imei", "com.nokia.IMEI", "com.siemens.IMEI",
              "com.sonyericsson.imei" };
        for (int ii = 0; ii < imeiConstants.length; ii++) {
            try {
                String imei;
                if ((imei = System.getProperty(imeiConstants[ii])) != null) {
                    return imei;
                }
            } catch (Exception e) {}
        }
        return "unknown";
    }
    /**
     * Percent-encodes the UTF-8 bytes of text, keeping only ASCII letters and digits. A space,
     * byte 32, becomes %20, a byte of 10 is padded to %0a, and the bytes C3 A9 become %c3%a9 in
     * lowercase hex. Null gives null, as does an encoding failure.
     */
    private String urlEncode(String text) {
        if (text == null) {
            return text;
        }
        try {
            byte[] bytes = text.getBytes("UTF-8");
            StringBuffer encodedText = new StringBuffer(1024);
            for (int ii = 0; ii < bytes.length; ii++) {
                int c;
                if (((c = bytes[ii] & 0xff) >= '0') && (c <= '9') ||
                        (c >= 'A') && (c <= 'Z') || (c >= 'a') && (c <= 'z')) {
                    encodedText.append((char) c);
                } else if (c > 15) {
                    // Values from 16 up already have two hex digits, so no padding is needed.
                    encodedText.append("%" + Integer.toHexString(c));
                } else {
                    encodedText.append("%0" + Integer.toHexString(c));
                }
            }
            return encodedText.toString();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Made only when a camera was detected; the canvas gets this MIDlet as its owner.
     */
    final void createCameraCanvas() {
        cameraCanvas = new CameraCanvas(this);
    }

    /**
     * Shows the camera canvas and starts its viewfinder, unless the viewfinder is already shown,
     * in which case the canvas is only made current again.
     */
    final void startViewfinder() {
        if(cameraCanvas == null) {
            // No camera: the main menu, which says so, is shown instead.
            showMainMenu();
            return;
        }

        if (viewState == VIEWFINDER_SHOWN) {
            display.setCurrent(cameraCanvas);
            return;
        }

        display.setCurrent(cameraCanvas);
        cameraCanvas.showViewfinder();
        viewState = VIEWFINDER_SHOWN;
    }

    /**
     * Stops the canvas's viewfinder and records the stopped state.
     */
    final void stopViewfinder() {
        cameraCanvas.stopViewfinder();
        viewState = VIEWFINDER_STOPPED;
    }

    /**
     * Marks the state as capturing before the canvas starts the capture; without a camera nothing
     * happens.
     */
    final void startCapture() {
        if(cameraCanvas == null)
            return;
        viewState = CAPTURING;
        cameraCanvas.startZenrerelCapture();
    }

    /**
     * Shows an alert that stays until the user dismisses it.
     */
    private void showAlert(String title, String message, AlertType alertType) {
        Alert a = new Alert(title, message, null, alertType);
        a.setTimeout(Alert.FOREVER);
        display.setCurrent(a);
    }

    /**
     * Displays a new barcode canvas for url.
     */
    final void showBarcode(String url) {
        BarcodeCanvas bc = new BarcodeCanvas(url);
        display.setCurrent(bc);
    }

    /**
     * Draws /logo.png centred, or a text title when the image is missing, and signals splashDone
     * from paint.
     */
    private final class SplashCanvas extends Canvas {
        private Image splashLogo;
        SplashCanvas() {
            try {
                splashLogo = Image.createImage("/logo.png");
            } catch (IOException e) {
                //  An exception means there is no png file, the paint method will handle that.
            }
        }

        protected final void paint(Graphics g) {
            if (splashLogo != null) {
                g.drawImage(splashLogo, getWidth() / 2, getHeight() / 2,
                            Graphics.HCENTER | Graphics.VCENTER);
            } else {
                Font logoFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
            	g.drawString("Barcode Reader",
                             (getWidth() - logoFont.stringWidth("Barcode Reader")) / 2, getHeight() / 2,
                             Graphics.BOTTOM | Graphics.LEFT);
            }
            // Set in paint, so run proceeds only after the splash has been drawn at least once.
            splashDone = true;
        }
    }

    /**
     * Shows the splash, forces an immediate paint so splashDone gets set, waits for run to finish,
     * then opens the viewfinder.
     */
    private final class SplashScreen implements Runnable {
        private SplashCanvas splashCanvas;

        public final void run() {
            splashCanvas = new SplashCanvas();
            display.setCurrent(splashCanvas);
            splashCanvas.repaint();
            // serviceRepaints blocks until the pending paint has run, so run's wait on splashDone
            // ends promptly.
            splashCanvas.serviceRepaints();
            while (!ready) {
                try {
                    Thread.yield();
                } catch (Exception e) {}
            }
            // Runs only after ready is set, when cameraCanvas has either been created or left
            // null.
            startViewfinder();
            // Continuous scanning starts once the viewfinder's player is built, as from the menu.
            if (continuousScan) {
                startCapture();
            }
        }
    }

    /**
     * Draws a URL as a square module matrix built through MsgStream, AugStream and ModuleMatrix,
     * centred on a white screen with at least 20 pixels spare across its shorter side.
     */
    private final class BarcodeCanvas extends Canvas {
        private SemaBuffer barcode;
        private int size;
        private int cellSize;
        private int width;
        private int height;

        BarcodeCanvas(String url) {
            // Its Back command is handled in commandAction, which rebuilds the history.
            addCommand(historyBackCommand);
            setCommandListener(ZenrerelMIDlet.this);
            AugStream codewords = new AugStream(new MsgStream(url).messageBuffer());
            codewords.augment();
            barcode = new ModuleMatrix(codewords.augmentedBuffer()).decoratedMatrix();
            // SemaUtil.sqrt of the buffer length is used as both the row and the column count of
            // the square drawn.
            size = SemaUtil.sqrt(barcode.length());
            // The screen size is read once here, and paint uses these stored values.
            height = getHeight();
            width = getWidth();
            // Cells are whole pixels: on a 176 by 208 screen with 21 modules, (176 - 20) / 21 = 7,
            // giving a square of 147 pixels.
            cellSize = (((height < width) ? height : width) - 20) / size;
        }

        protected final void paint(Graphics g) {
            // Centres the square: with a side of 147 on 176 by 208, x starts at 14 and y at 30.
            int side = cellSize * size;
            int y = (height - side) / 2;
            g.setColor(0xffffff);
            g.fillRect(0, 0, width, height);
            for (int row = 0; row < size; row++) {
                int x = (width - side) / 2;
                for (int col = 0; col < size; col++) {
                    // The buffer is read column by column, at index col * size + row; zero draws
                    // white and anything else black.
                    if (barcode.getChar(col * size + row) == 0) {
                        g.setColor(0xffffff);
                    } else {
                        g.setColor(0x000000);
                    }
                    g.fillRect(x, y, cellSize, cellSize);
                    x += cellSize;
                }
                y += cellSize;
            }
        }
    }
}
