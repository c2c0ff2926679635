/*
 * Four quadrilateral corners, allocated at construction so callers can assign coordinates
 * directly.
 */
package org.zenrerel.imagerec;

final class Quad {

    Vec2 topLeft,
         topRight,
         bottomRight,
         bottomLeft;

    Quad() {
        topLeft = new Vec2();
        topRight = new Vec2();
        bottomRight = new Vec2();
        bottomLeft = new Vec2();
    }
}
