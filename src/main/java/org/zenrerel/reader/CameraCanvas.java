package org.zenrerel.reader;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

import org.zenrerel.imagerec.Ecc200Decoder;
import org.zenrerel.util.SemaUtil;

/**
 * This class handles the camera viewfinder functionality.  The
 * viewfinder is implemented by the MMAPI <tt>Player</tt> and
 * <tt>VideoControl</tt> classes.
 *
 */
public class CameraCanvas extends Canvas
{

    /** Set when continuous scanning is cancelled. */
    private boolean cancelled;

    /** The actual result url; set after decoding attempt. */
    String url = null;

    /** The parent MIDlet. */
    ZenrerelMIDlet midlet;

    /** String resources. */
    StringResources strings;

    /** The captured camera snapshot. */
    Image snapshot = null;

    /** The player object used by the viewfinder. */
    Player player = null;

    /** The control object used by the viewfinder. */
    VideoControl videoControl = null;

    /** Whether to display instructions on two lines. */
    private boolean showInstructions = false;

    /**
     * captureLock serialises snapshots between the two scan threads. decodeLock makes the result
     * check and the decode atomic, so only one thread handles a result.
     */
    Object captureLock;
    Object decodeLock;

    /**
     * The continuous-scan workers; cancel() waits for both to finish.
     */
    Thread t1, t2;

    Runnable decodeTask;


    /**
     * Creates a <tt>CameraCanvas</tt> instance.
     *
     * @param midlet the <tt>ZenrerelMIDlet</tt> parent of this
     *        canvas.
     */
    CameraCanvas(ZenrerelMIDlet midlet)
    {
        this.midlet = midlet;
        strings = this.midlet.getResources();

        if (!midlet.continuousScan)
        {
            addCommand(midlet.menuCommand);
            addCommand(midlet.captureCommand);
        }
        else
        {
            addCommand(midlet.cancelCommand);
        }
        setCommandListener(midlet);

        initialiseViewfinder();

        captureLock = new Object();
        decodeLock = new Object();

        // Run by both continuous-scan threads at once. Each one loops until some thread has set
        // url, the scan is cancelled or the camera gives no picture.
        decodeTask = new Runnable()
        {

            public final void run()
            {
                while(url == null && !cancelled)
                {
                    Image image;
                    // The image is copied to a local while captureLock is held, because the other
                    // thread may replace snapshot once the lock is released.
                    synchronized(captureLock)
                    {
                        capture();
                        image = snapshot;
                    }
                    // capture() has already stopped the viewfinder and shown the main menu.
                    if(image == null)
                    {
                        return;
                    }
                    synchronized(decodeLock)
                    {
                        // This is checked again after taking decodeLock. The other thread may have
                        // found a result, or a cancel may have come, while this thread waited.
                        if(url != null || cancelled)
                        {
                            return;
                        }
                        String result = null;
                        try
                        {
                            result = CameraCanvas.decodeImage(image, "Data Matrix");
                        }
                        catch(Exception exception) { }
                        if(result != null)
                        {
                            stopViewfinder();
                            processResult(result);
                        }
                    }
                }
            }
        };
    }

    /**
     * Does nothing.
     */
    public void start() { }

    /**
     *Paint; used to draw instruction text.
     *@param g standard graphics context
     */
    public void paint(Graphics g)
    {
        // With captureHelp off nothing is drawn, and initialiseViewfinder gives the video the full
        // height.
        if(!midlet.captureHelp)
        {
            return;
        }
        Font font = midlet.draw_font;
        g.setFont(font);
        int screenWidth = getWidth();
        String instructions[] = new String[3];
        instructions[0] = strings.getString("VIEWFINDER_INSTRUCTIONS");
        instructions[1] = strings.getString("INSTRUCTIONS_LINE_1");
        instructions[2] = strings.getString("INSTRUCTIONS_LINE_2");
        int height = font.getHeight();
        // showInstructions is set in showViewfinder when the single-line text is wider than the
        // screen. The help is then drawn on two lines instead.
        if(!showInstructions)
        {
            // Centres the text horizontally. Example: a 176-pixel screen and a 100-pixel string
            // start at x = 38.
            int left = (screenWidth - font.stringWidth(instructions[0])) / 2;
            int top = getHeight() - height;
            g.setColor(0xffffff);
            g.fillRect(0, top, screenWidth, top + height);
            g.setColor(0);
            g.drawString(instructions[0], left, top, Graphics.TOP | Graphics.LEFT);
            return;
        }
        int left1 = (screenWidth - font.stringWidth(instructions[1])) / 2;
        int left2 = (screenWidth - font.stringWidth(instructions[2])) / 2;
        int top2 = getHeight() - height * 2;
        g.setColor(0xffffff);
        g.fillRect(0, top2, screenWidth, top2 + height * 2);
        g.setColor(0);
        g.drawString(instructions[1], left1, top2, Graphics.TOP | Graphics.LEFT);
        g.drawString(instructions[2], left2, top2 + height, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Used for key events.
     * @param keyCode event value
     */
    public void keyPressed(int keyCode)
    {
        if(getGameAction(keyCode) == Canvas.FIRE)
        {
            midlet.startCapture();
        }
    }

    /**
     * Create a viewfinder.
     */
    public void initialiseViewfinder()
    {
        try
        {
            // The player locator comes from record 2 of cameraStore, decoded with the platform's
            // default charset.
            player = Manager.createPlayer(new String(midlet.cameraStore.getRecord(2)));
            player.realize();
            videoControl = (VideoControl) player.getControl("VideoControl");
            videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, this);
            try
            {
                // The video height leaves room for the instruction band drawn by paint(): two font
                // lines, one, or none. Example: a 208-pixel canvas with a 16-pixel font and two
                // lines gives 176.
                videoControl.setDisplaySize(getWidth(), getHeight() -(midlet.captureHelp ? showInstructions ? 2 * midlet.draw_font.getHeight() : midlet.draw_font.getHeight() : 0));
                videoControl.setDisplayLocation(0, 0);
            }
            catch(MediaException mediaexception)
            {
            }
            return;
        }
        catch(Exception exception)
        {
            // A half-built player is closed and dropped, so showViewfinder builds a new one.
            if(player != null)
            {
                player.close();
            }
            player = null;
            videoControl = null;
            return;
        }
    }

    /**
     * Uses the videoControl object to bring the viewfinder
     * onscreen.  The commands for the current scan mode are
     * also set.
     */
    public void showViewfinder()
    {
        if(midlet.continuousScan)
        {
            addCommand(midlet.cancelCommand);
            removeCommand(midlet.captureCommand);
            removeCommand(midlet.menuCommand);
        }
        else
        {
            addCommand(midlet.captureCommand);
            addCommand(midlet.menuCommand);
            removeCommand(midlet.cancelCommand);
        }
        try
        {
            // A new player is built when none exists or the settings changed, and any old player
            // is closed first.
            if(player == null || midlet.settingsChanged)
            {
                if(player != null)
                {
                    player.close();
                }
                player = null;
                videoControl = null;
                // This must be set before initialiseViewfinder(), because the display height
                // depends on it.
                showInstructions = midlet.draw_font.stringWidth(strings.getString("VIEWFINDER_INSTRUCTIONS")) > getWidth();
                initialiseViewfinder();
                // Cleared only after the rebuild, so the new settings have been applied.
                midlet.settingsChanged = false;
            }
            videoControl.setVisible(true);
            player.start();
            return;
        }
        catch(Exception exception)
        {
            return;
        }
    }

    public void stopViewfinder()
    {
        // Nothing is stopped if the viewfinder was never set up.
        if(videoControl == null)
        {
            return;
        }
        try
        {
            videoControl.setVisible(false);
            player.stop();
            return;
        }
        catch(Exception exception)
        {
            return;
        }
    }

    public void cancel()
    {
        // Set before joining, so both workers leave their loops at their next check.
        cancelled = true;
        removeCommand(midlet.cancelCommand);
        addCommand(midlet.waitCommand);

        try
        {
            // Blocks the caller until each worker finishes its current capture and decode, while
            // the wait command is shown. An interrupt ends the wait early.
            if(t1 != null && t1.isAlive())
            {
                t1.join();
            }
            if(t2 != null && t2.isAlive())
            {
                t2.join();
            }
        }
        catch(InterruptedException interruptedexception) { }

        removeCommand(midlet.waitCommand);
    }

    /**
     * Starts capturing a zenrerel.<br><br>

     * If we are in continuous operation, we start two threads
     * that will each call the <tt>decodeTask.run()</tt> issuing
     * <tt>capture()</tt> followed by a decode.  All capture
     * attempts are sequenced by first synchronizing on
     * <tt>captureLock</tt> then on <tt>decodeLock</tt>.<br><br>

     * The first of the two waiting threads to decode a
     * zenrerel will call <tt>processResult()</tt>.  The lock
     * on <tt>decodeLock</tt> ensures that the second thread then
     * sees the result and returns.
     */

    public void startZenrerelCapture()
    {
        removeCommand(midlet.captureCommand);
        removeCommand(midlet.menuCommand);

        // Cleared before the workers start, so their loops run again after an earlier result or
        // cancel, and a cancel that comes before a worker runs still stops it.
        url = null;
        cancelled = false;

        if(midlet.continuousScan)
        {
            addCommand(midlet.cancelCommand);
            t1 = new Thread(decodeTask, "1");
            t1.start();
            t2 = new Thread(decodeTask, "2");
            t2.start();
        }
        else
        {
            capture();
            // capture() has already stopped the viewfinder and shown the main menu.
            if(snapshot == null)
            {
                return;
            }

            stopViewfinder();
            midlet.showDecoding();
            decodeInBackground();
        }
    }

    /**
     * Takes a snapshot from the viewfinder. If the configured
     * encoding fails with a <tt>MediaException</tt>, a 240x320
     * snapshot is tried instead. If no image is obtained, the
     * viewfinder is stopped and the main menu is activated.
     */
    public void capture()
    {
        byte data[] = null;
        try
        {
            // Only a MediaException triggers the fixed 240x320 retry. A SecurityException leaves
            // data null and returns to the main menu.
            data = videoControl.getSnapshot(midlet.cameraEncoding);
        }
        catch(SecurityException securityexception)
        {
        }
        catch(MediaException mediaexception)
        {
            try
            {
                data = videoControl.getSnapshot("width=240&height=320");
            }
            catch(Exception exception)
            {
            }
        }
        if(data != null)
        {
            snapshot = Image.createImage(data, 0, data.length);
        }
        else
        {
            snapshot = null;
            stopViewfinder();
            midlet.showMainMenu();
        }
    }

    private void processResult(String result)
    {
        url = result;
        // A null result shows the failure screen. In continuous mode only non-null results reach
        // this method.
        if(url == null)
        {
            midlet.showDecodeFailure();
            return;
        }
        else
        {
            convertUrl();
            midlet.dispatchResult(url);
            return;
        }
    }

    public String getURL()
    {
        return url;
    }

    private void convertUrl()
    {
        url = SemaUtil.autoConvertToURL(url);
    }

    /**
     * Decode a captured image.
     *
     * @param theCapture  the image data to be decoded; an
     *                    <tt>Image</tt>
     * @param contentType the standard string identifying the
     *                    type of (zenrerel) data
     * @return the embedded content of the decoded Zenrerel, or
     *         <tt>null</tt> if decoding failed
     */
    private static String decodeImage(Object theCapture, String contentType)
        throws IOException
    {
        // A null image or another content type throws before the try block, so it is not turned
        // into a null result.
        if(theCapture == null)
        {
            throw new NullPointerException();
        }
        if(!contentType.equals("Data Matrix"))
        {
            throw new IllegalArgumentException("27");
        }
        Image image = (Image) theCapture;
        String s;
        try
        {
            int width, height, minSide, step, scaledWidth, scaledHeight, pixelCount, scaledCount;
            int pixels[];
            short gray[];
            width = image.getWidth();
            height = image.getHeight();
            minSide = width > height ? height : width;
            // step is minSide / 240 rounded to the nearest whole number, and at least 1. Example:
            // a 480x640 image gives step 2 and 240x320 samples, while minSide 300 gives step 1.
            if((step = (minSide + 120) / 240) < 1)
            {
                step = 1;
            }
            // Ceiling division keeps pixel 0 and every step-th pixel after it. Example: width 641
            // with step 2 gives 321.
            scaledHeight = (height - 1) / step + 1;
            scaledWidth = (width - 1) / step + 1;
            pixelCount = width * height;
            scaledCount = scaledWidth * scaledHeight;
            pixels = new int[pixelCount];
            gray = new short[scaledCount];
            image.getRGB(pixels, 0, width, 0, 0, width, height);
            // The green channel is used as the grey value.
            if(step == 1)
            {
                for(int p = 0; p < pixelCount; p++)
                {
                    gray[p] = (short)(pixels[p] >>> 8 & 0xff);
                }
            }
            else
            {
                // Keep every step-th pixel of every step-th row.
                int rowStride = step * width;
                int rowStart = 0;
                int outStart = 0;
                // Each pass moves step source rows and one output row, so exactly scaledHeight
                // rows are filled.
                while(rowStart < pixelCount)
                {
                    int rowEnd = rowStart + width;
                    int from = rowStart;
                    int to = outStart;
                    while(from < rowEnd)
                    {
                        gray[to] = (short)(pixels[from] >>> 8 & 0xff);
                        from += step;
                        to++;
                    }
                    rowStart += rowStride;
                    outStart += scaledWidth;
                }
            }
            Ecc200Decoder decoder = new Ecc200Decoder();
            decoder.setParams(gray, scaledWidth, scaledHeight, false);
            decoder.setDemoCallback(new DemoOut());
            if((s = decoder.decode()) == null)
            {
                // A null decode is turned into an exception so it joins the catch below. Every
                // failure inside the try returns null.
                throw new RuntimeException("28");
            }
        }
        catch(Exception exception)
        {
            s = null;
        }
        return s;
    }

    /**
     * Run processing in background.
     */
    private void decodeInBackground()
    {
        midlet.viewState = 3;

        new Thread(new Runnable()
        {

            public final void run()
            {
                String result = null;
                try
                {
                    result = decodeImage(snapshot, "Data Matrix");
                }
                catch(Exception exception) { }

                // Runs on the background thread, including the failure screen for a null result.
                processResult(result);
            }

        }
        ).start();
    }

    static final class DemoOut implements Runnable
    {
        public final void run() { }
    }


}
