/*
 * Samples a square grid of modules from an image region bounded by any quadrilateral. init builds
 * a reference square whose module centres lie at odd coordinates, and destQuad receives the
 * region's corners in the image. sample then fits a projective map between the two quads with
 * computeMapping. For each module it takes barycentric weights in the reference triangle topLeft,
 * topRight, bottomLeft, maps them, and interpolates the image point in the matching destination
 * triangle. It then stores whether Ecc200Decoder.pixelAt reports 1 there.
 */
package org.zenrerel.imagerec;

final class SymbolSampler {

    /**
     * Computes the coefficients that map barycentric coordinates in the first
     * quad to those in the second. Returns 0 if either quad is degenerate.
     */
    private static int computeMapping(Quad source, Quad dest, PerspectiveMap perspectivemap) {
        // Each quad is described from its topLeft by the edges to topRight (vect0) and bottomLeft
        // (vect1) and the diagonal to bottomRight (vect2); a diagonal shorter than epsilon means a
        // collapsed quad.
        double epsilon = 1e-05,
               totLen10;
        Vec2 vect0 = new Vec2(),
             vect1 = new Vec2(),
             vect2 = new Vec2();
        vect0.x = source.topRight.x - source.topLeft.x;
        vect0.y = source.topRight.y - source.topLeft.y;
        vect1.x = source.bottomLeft.x - source.topLeft.x;
        vect1.y = source.bottomLeft.y - source.topLeft.y;
        vect2.x = source.bottomRight.x - source.topLeft.x;
        vect2.y = source.bottomRight.y - source.topLeft.y;
        if((totLen10 = Math.sqrt(vect2.x * vect2.x + vect2.y * vect2.y)) < epsilon) {
            return 0;
        }
        // Dividing by the diagonal length makes the dot products size-independent; the square from
        // init with side 2 becomes vect0 (0.707, 0), vect1 (0, 0.707), vect2 (0.707, 0.707).
        vect2.x /= totLen10;
        vect2.y /= totLen10;
        vect0.x /= totLen10;
        vect0.y /= totLen10;
        vect1.x /= totLen10;
        vect1.y /= totLen10;
        double dot00 = vect0.x * vect0.x + vect0.y * vect0.y,
               dot01 = vect0.x * vect1.x + vect0.y * vect1.y,
               dot11 = vect1.x * vect1.x + vect1.y * vect1.y,
               dot02 = vect0.x * vect2.x + vect0.y * vect2.y,
               dot12 = vect1.x * vect2.x + vect1.y * vect2.y;
        // By Cramer's rule vect2 = (srcU / srcDet) * vect0 + (srcV / srcDet) * vect1; for that
        // square dot00 = dot11 = dot02 = dot12 = 0.5 and dot01 = 0, so srcDet = srcU = srcV =
        // 0.25, giving bottomRight = vect0 + vect1.
        perspectivemap.srcDet = dot00 * dot11 - dot01 * dot01;
        perspectivemap.srcU = dot11 * dot02 - dot01 * dot12;
        perspectivemap.srcV = dot00 * dot12 - dot01 * dot02;
        // The same steps place the destination quad's bottomRight through dstU / dstDet and dstV /
        // dstDet.
        vect0.x = dest.topRight.x - dest.topLeft.x;
        vect0.y = dest.topRight.y - dest.topLeft.y;
        vect1.x = dest.bottomLeft.x - dest.topLeft.x;
        vect1.y = dest.bottomLeft.y - dest.topLeft.y;
        vect2.x = dest.bottomRight.x - dest.topLeft.x;
        vect2.y = dest.bottomRight.y - dest.topLeft.y;
        if((totLen10 = Math.sqrt(vect2.x * vect2.x + vect2.y * vect2.y)) < epsilon) {
            return 0;
        }
        vect2.x /= totLen10;
        vect2.y /= totLen10;
        vect0.x /= totLen10;
        vect0.y /= totLen10;
        vect1.x /= totLen10;
        vect1.y /= totLen10;
        dot00 = vect0.x * vect0.x + vect0.y * vect0.y;
        dot01 = vect0.x * vect1.x + vect0.y * vect1.y;
        dot11 = vect1.x * vect1.x + vect1.y * vect1.y;
        dot02 = vect0.x * vect2.x + vect0.y * vect2.y;
        dot12 = vect1.x * vect2.x + vect1.y * vect2.y;
        perspectivemap.dstDet = dot00 * dot11 - dot01 * dot01;
        perspectivemap.dstU = dot11 * dot02 - dot01 * dot12;
        perspectivemap.dstV = dot00 * dot12 - dot01 * dot02;
        // For two identical squares, with all six values 0.25, numU = numV = denomConst =
        // -0.015625 and denomU = denomV = 0, so barycentricFromMap leaves the weights unchanged.
        perspectivemap.numU = perspectivemap.dstU * perspectivemap.srcV * (perspectivemap.srcDet - perspectivemap.srcU - perspectivemap.srcV);
        perspectivemap.numV = perspectivemap.dstV * perspectivemap.srcU * (perspectivemap.srcDet - perspectivemap.srcU - perspectivemap.srcV);
        perspectivemap.denomConst = perspectivemap.srcU * perspectivemap.srcV * (perspectivemap.dstDet - perspectivemap.dstU - perspectivemap.dstV);
        perspectivemap.denomU = perspectivemap.srcV * (perspectivemap.srcDet * perspectivemap.dstU - perspectivemap.dstDet * perspectivemap.srcU + perspectivemap.dstV * perspectivemap.srcU - perspectivemap.dstU * perspectivemap.srcV);
        perspectivemap.denomV = perspectivemap.srcU * (perspectivemap.srcDet * perspectivemap.dstV - perspectivemap.dstDet * perspectivemap.srcV - perspectivemap.dstV * perspectivemap.srcU + perspectivemap.dstU * perspectivemap.srcV);
        return 1;
    }

    /**
     * Each output weight is the input weight times its numerator coefficient over a denominator
     * shared by both, and w0 is then set so the three weights sum to 1.
     */
    private static Bary2 barycentricFromMap(PerspectiveMap perspectivemap, Bary2 bary2, Bary2 bary1) {
        double denom = perspectivemap.denomConst + bary2.w1 * perspectivemap.denomU + bary2.w2 * perspectivemap.denomV;
        bary1.w1 = (bary2.w1 * perspectivemap.numU) / denom;
        bary1.w2 = (bary2.w2 * perspectivemap.numV) / denom;
        bary1.w0 = 1.0D - bary1.w1 - bary1.w2;
        return bary1;
    }

    /**
     * Weights are ratios of signed sub-triangle areas to the whole; for corners (0,0), (2,0),
     * (0,2) and point (1,1), area is 4 and the weights come out 0, 0.5, 0.5.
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

    private static Vec2 interpolatePoint(Bary2 bary2, Vec2 vect, Vec2 vect1, Vec2 vect2) {
        // A new Vec2 is returned on every call, so callers may keep it.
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
        // For size 10, baseSize is 21 and the square spans 0 to 20, so the odd coordinates 1 to 19
        // give 10 module centres per axis.
        modules = size;
        baseSize = size * 2 + 1;
        bits = new boolean[modules][modules];
        Quad square = new Quad();
        square.topLeft.x = 0.0D;
        square.topLeft.y = 0.0D;
        square.topRight.x = baseSize - 1;
        square.topRight.y = 0.0D;
        square.bottomLeft.x = 0.0D;
        square.bottomLeft.y = baseSize - 1;
        square.bottomRight.x = baseSize - 1;
        square.bottomRight.y = baseSize - 1;
        originalQuad = square;
    }

    final void sample() {
        PerspectiveMap perspectivemap = new PerspectiveMap();
        // init leaves destQuad unset, so it must hold the region's image corners before sample
        // runs.
        computeMapping(originalQuad, destQuad, perspectivemap);
        Vec2 vect = new Vec2();
        Bary2 bary2 = new Bary2();
        Bary2 bary1 = new Bary2();
        for(int i = 1; i < baseSize; i += 2) {
            for(int j = 1; j < baseSize; j += 2) {
                vect.x = i;
                vect.y = j;
                // Only three reference corners give the weights; the fourth acts through the
                // perspective map.
                barycentricOfPoint(vect, bary2, originalQuad.topLeft, originalQuad.topRight, originalQuad.bottomLeft);
                barycentricFromMap(perspectivemap, bary2, bary1);
                Vec2 vect2 = interpolatePoint(bary1, destQuad.topLeft, destQuad.topRight, destQuad.bottomLeft);
                // Adding 0.5 before the int cast, which truncates toward zero, rounds non-negative
                // coordinates to the nearest pixel.
                int pixel = Ecc200Decoder.pixelAt((int)(vect2.x + 0.5D), (int)(vect2.y + 0.5D));
                // i >> 1 turns odd coordinate 2k + 1 into index k.
                bits[i >> 1][j >> 1] = pixel == 1;
            }
        }
    }

    Quad originalQuad;
    Quad destQuad;
    int baseSize;
    int modules;
    /**
     * Indexed [x][y] by module.
     */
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

        /**
         * Weights of topLeft, topRight and bottomLeft, in that order.
         */
        double w0,
               w1,
               w2;

    }
}
