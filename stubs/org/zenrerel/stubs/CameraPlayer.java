/*
 * Stand-in for the phone's camera (a device). Its snapshot is the image file named by the system
 * property camera.image, read afresh on each call; the viewfinder itself shows nothing.
 */
package org.zenrerel.stubs;

import java.io.FileInputStream;
import java.io.IOException;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;
import javax.microedition.media.control.VideoControl;

import org.microemu.midp.media.BasicPlayer;

public final class CameraPlayer extends BasicPlayer implements VideoControl {

    public Control getControl(String type) {
        return "VideoControl".equals(type) || "javax.microedition.media.control.VideoControl".equals(type) ? this : null;
    }

    public Control[] getControls() {
        return new Control[] { this };
    }

    public String getContentType() {
        return "video/raw";
    }

    public void close() {
    }

    public Object initDisplayMode(int mode, Object arg) {
        return null;
    }

    public void setDisplayLocation(int x, int y) {
    }

    public void setDisplaySize(int width, int height) {
    }

    public void setVisible(boolean visible) {
    }

    /**
     * The imageType argument is ignored and the file's bytes come back in their own format,
     * whereas MMAPI's getSnapshot encodes the picture as imageType asks.
     */
    public byte[] getSnapshot(String imageType) throws MediaException {
        String name = System.getProperty("camera.image");
        if (name == null) {
            throw new MediaException("camera.image is not set");
        }
        try (FileInputStream in = new FileInputStream(name)) {
            return in.readAllBytes();
        } catch (IOException e) {
            throw new MediaException("Cannot read " + name + ": " + e);
        }
    }
}
