/*
 * Stand-in for MMAPI's Manager, ahead of MicroEmulator's on the classpath (MicroEmulator has no
 * video capture, and its createPlayer(String) returns null). A "capture://" locator gives the
 * stand-in camera, org.zenrerel.stubs.CameraPlayer; any other locator is refused.
 */
package javax.microedition.media;

import org.zenrerel.stubs.CameraPlayer;

public final class Manager {

    private Manager() {
    }

    public static Player createPlayer(String locator) throws MediaException {
        if (locator == null || !locator.startsWith("capture://")) {
            throw new MediaException("No player for " + locator);
        }
        return new CameraPlayer();
    }
}
