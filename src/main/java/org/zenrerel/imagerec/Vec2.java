package org.zenrerel.imagerec;

final class Vec2 {

    /**
     * A mutable two-dimensional point or offset with double coordinates.
     */
    double x, y;
}
