package org.zenrerel.imagerec;

/**
 * Reads a size x size module grid. Points of an axis-aligned reference square are mapped onto
 * destQuad, which must be set before sample(), and init() must run first.
 */
final class SymbolSampler {

    /**
     * Computes the coefficients that map barycentric coordinates in the first
     * quad to those in the second. Returns 0 if either quad is degenerate.
     */
    private static int computeMapping(Quad quadiant, Quad quadiant1, PerspectiveMap perspectivemap) {
        double epsilon = 1e-05,
               totLen10;
        Vec2 vect0 = new Vec2(),
             vect1 = new Vec2(),
             vect2 = new Vec2();
        vect0.x = quadiant.topRight.x - quadiant.topLeft.x;
        vect0.y = quadiant.topRight.y - quadiant.topLeft.y;
        vect1.x = quadiant.bottomLeft.x - quadiant.topLeft.x;
        vect1.y = quadiant.bottomLeft.y - quadiant.topLeft.y;
        vect2.x = quadiant.bottomRight.x - quadiant.topLeft.x;
        vect2.y = quadiant.bottomRight.y - quadiant.topLeft.y;
        // Everything is scaled by the top-left to bottom-right diagonal, so the dot products do
        // not depend on the quad's size. A diagonal shorter than epsilon means a collapsed quad.
        if((totLen10 = Math.sqrt(vect2.x * vect2.x + vect2.y * vect2.y)) < epsilon) {
            return 0;
        }
        vect2.x /= totLen10;
        vect2.y /= totLen10;
        vect0.x /= totLen10;
        vect0.y /= totLen10;
        vect1.x /= totLen10;
        vect1.y /= totLen10;
        // These are the normal equations for writing the diagonal as a*topEdge + b*leftEdge.
        // srcU/srcDet and srcV/srcDet are a and b.
        double lEl00 = vect0.x * vect0.x + vect0.y * vect0.y,
               lEl01 = vect0.x * vect1.x + vect0.y * vect1.y,
               lEl11 = vect1.x * vect1.x + vect1.y * vect1.y,
               lEl02 = vect0.x * vect2.x + vect0.y * vect2.y,
               lEl12 = vect1.x * vect2.x + vect1.y * vect2.y;
        // srcDet is zero when the top and left edges are parallel.
        perspectivemap.srcDet = lEl00 * lEl11 - lEl01 * lEl01;
        perspectivemap.srcU = lEl11 * lEl02 - lEl01 * lEl12;
        perspectivemap.srcV = lEl00 * lEl12 - lEl01 * lEl02;
        vect0.x = quadiant1.topRight.x - quadiant1.topLeft.x;
        vect0.y = quadiant1.topRight.y - quadiant1.topLeft.y;
        vect1.x = quadiant1.bottomLeft.x - quadiant1.topLeft.x;
        vect1.y = quadiant1.bottomLeft.y - quadiant1.topLeft.y;
        vect2.x = quadiant1.bottomRight.x - quadiant1.topLeft.x;
        vect2.y = quadiant1.bottomRight.y - quadiant1.topLeft.y;
        if((totLen10 = Math.sqrt(vect2.x * vect2.x + vect2.y * vect2.y)) < epsilon) {
            return 0;
        }
        vect2.x /= totLen10;
        vect2.y /= totLen10;
        vect0.x /= totLen10;
        vect0.y /= totLen10;
        vect1.x /= totLen10;
        vect1.y /= totLen10;
        lEl00 = vect0.x * vect0.x + vect0.y * vect0.y;
        lEl01 = vect0.x * vect1.x + vect0.y * vect1.y;
        lEl11 = vect1.x * vect1.x + vect1.y * vect1.y;
        lEl02 = vect0.x * vect2.x + vect0.y * vect2.y;
        lEl12 = vect1.x * vect2.x + vect1.y * vect2.y;
        perspectivemap.dstDet = lEl00 * lEl11 - lEl01 * lEl01;
        perspectivemap.dstU = lEl11 * lEl02 - lEl01 * lEl12;
        perspectivemap.dstV = lEl00 * lEl12 - lEl01 * lEl02;
        // The coefficients of a rational map from the source weights (w1, w2) to the destination
        // weights. barycentricFromMap evaluates it.
        perspectivemap.numU = perspectivemap.dstU * perspectivemap.srcV * (perspectivemap.srcDet - perspectivemap.srcU - perspectivemap.srcV);
        perspectivemap.numV = perspectivemap.dstV * perspectivemap.srcU * (perspectivemap.srcDet - perspectivemap.srcU - perspectivemap.srcV);
        perspectivemap.denomConst = perspectivemap.srcU * perspectivemap.srcV * (perspectivemap.dstDet - perspectivemap.dstU - perspectivemap.dstV);
        perspectivemap.denomU = perspectivemap.srcV * (perspectivemap.srcDet * perspectivemap.dstU - perspectivemap.dstDet * perspectivemap.srcU + perspectivemap.dstV * perspectivemap.srcU - perspectivemap.dstU * perspectivemap.srcV);
        perspectivemap.denomV = perspectivemap.srcU * (perspectivemap.srcDet * perspectivemap.dstV - perspectivemap.dstDet * perspectivemap.srcV - perspectivemap.dstV * perspectivemap.srcU + perspectivemap.dstU * perspectivemap.srcV);
        return 1;
    }

    private static Bary2 barycentricFromMap(PerspectiveMap perspectivemap, Bary2 bary2, Bary2 bary1) {
        // The incoming w0 is ignored. w1 and w2 go through the map, and w0 is rebuilt so the three
        // weights sum to 1. A zero denominator yields infinite or NaN weights.
        double denom = perspectivemap.denomConst + bary2.w1 * perspectivemap.denomU + bary2.w2 * perspectivemap.denomV;
        bary1.w1 = (bary2.w1 * perspectivemap.numU) / denom;
        bary1.w2 = (bary2.w2 * perspectivemap.numV) / denom;
        bary1.w0 = 1.0D - bary1.w1 - bary1.w2;
        return bary1;
    }

    /**
     * Weights relative to triangle vect1, vect2, vect3, each a signed sub-area over the whole
     * area. Example: the triangle (0,0),(10,0),(0,10) and point (5,5) give area 100 and weights
     * (0, 0.5, 0.5). Points outside the triangle get negative weights.
     */
    private static Bary2 barycentricOfPoint(Vec2 vect, Bary2 bary2, Vec2 vect1, Vec2 vect2, Vec2 vect3) {
        double px = vect.x,
               py = vect.y;
        double area = (vect2.x - vect1.x) * (vect3.y - vect1.y) - (vect3.x - vect1.x) * (vect2.y - vect1.y),
               cross = (vect2.x - px) * (vect3.y - py) - (vect3.x - px) * (vect2.y - py),
               w0 = cross / area;
        cross = (vect3.x - px) * (vect1.y - py) - (vect1.x - px) * (vect3.y - py);
        double w1 = cross / area;
        cross = (vect1.x - px) * (vect2.y - py) - (vect2.x - px) * (vect1.y - py);
        double w2 = cross / area;
        bary2.w0 = w0;
        bary2.w1 = w1;
        bary2.w2 = w2;
        return bary2;
    }

    /**
     * Returns a new Vec2 on each call.
     */
    private static Vec2 interpolatePoint(Bary2 bary2, Vec2 vect, Vec2 vect1, Vec2 vect2) {
        Vec2 vect3 = new Vec2();
        double x = bary2.w0 * vect.x + bary2.w1 * vect1.x + bary2.w2 * vect2.x;
        double y = bary2.w0 * vect.y + bary2.w1 * vect1.y + bary2.w2 * vect2.y;
        vect3.x = x;
        vect3.y = y;
        return vect3;
    }

    /**
     * Prepares a size x size grid of modules, sampled at the odd coordinates
     * of a reference square that is (2 * size + 1) wide.
     */
    final void init(int size) {
        bulkPixels = size;
        // Corners sit at 0 and baseSize - 1, so module centres land on odd coordinates. Example:
        // size 3 gives baseSize 7, corners at 0 and 6, and samples at 1, 3 and 5.
        baseSize = size * 2 + 1;
        bits = new boolean[bulkPixels][bulkPixels];
        Quad quadiant = new Quad();
        quadiant.topLeft.x = 0.0D;
        quadiant.topLeft.y = 0.0D;
        quadiant.topRight.x = baseSize - 1;
        quadiant.topRight.y = 0.0D;
        quadiant.bottomLeft.x = 0.0D;
        quadiant.bottomLeft.y = baseSize - 1;
        quadiant.bottomRight.x = baseSize - 1;
        quadiant.bottomRight.y = baseSize - 1;
        originalQuad = quadiant;
    }

    final void sample() {
        PerspectiveMap perspectivemap = new PerspectiveMap();
        // A 0 result is not checked, and it leaves the map's coefficients at zero.
        computeMapping(originalQuad, destQuad, perspectivemap);
        Vec2 vect = new Vec2();
        Bary2 bary2 = new Bary2();
        Bary2 bary1 = new Bary2();
        for(int i = 1; i < baseSize; i += 2) {
            for(int j = 1; j < baseSize; j += 2) {
                vect.x = i;
                vect.y = j;
                barycentricOfPoint(vect, bary2, originalQuad.topLeft, originalQuad.topRight, originalQuad.bottomLeft);
                barycentricFromMap(perspectivemap, bary2, bary1);
                Vec2 vect2 = interpolatePoint(bary1, destQuad.topLeft, destQuad.topRight, destQuad.bottomLeft);
                // Adding 0.5 before the int cast rounds non-negative coordinates to the nearest
                // pixel. Only a pixel value of 1 counts as set.
                int pixel = Ecc200Decoder.pixelAt((int)(vect2.x + 0.5D), (int)(vect2.y + 0.5D));
                // i runs along x, so bits is indexed [column][row].
                bits[i >> 1][j >> 1] = pixel == 1;
            }
        }
    }

    Quad originalQuad;
    Quad destQuad;
    int baseSize;
    int bulkPixels;
    boolean bits[][];

    final class PerspectiveMap {

        double srcDet,
               dstDet,
               dstU,
               dstV,
               srcU,
               srcV,
               numU,
               numV,
               denomConst,
               denomU,
               denomV;

    }

    final class Bary2 {

        double w0,
               w1,
               w2;

    }
}
