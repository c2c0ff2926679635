package org.zenrerel.imagerec;

import org.zenrerel.dmcodec.SymbolDecoder;

/**
 * Finds a square ECC200 symbol anywhere in a grey picture, at any rotation and under moderate
 * perspective, and decodes it. The thresholded picture is static for SymbolSampler's pixelAt.
 */
public final class Ecc200Decoder {

    /** Bit 0: the symbol's colour (dark); bit 1: labelled; bit 2: part of a speck. */
    private static byte[] image;
    private static int width, height;

    /** How many of the largest dark components are tried. */
    private static final int CANDIDATES = 12;

    private short[] grey;
    private int greyWidth, greyHeight;
    private boolean inverted;
    private Runnable callback;
    private boolean located;

    public Ecc200Decoder() {
    }

    /** The grey picture row by row; inverted means the symbol is light on dark. */
    public void setParams(short[] grey, int width, int height, boolean inverted) {
        this.grey = grey;
        greyWidth = width;
        greyHeight = height;
        this.inverted = inverted;
    }

    /** Run once, when a symbol has first been located. */
    public void setDemoCallback(Runnable callback) {
        this.callback = callback;
    }

    /** Returns the text of the symbol found, or null. */
    public String decode() {
        int w = width = greyWidth, h = height = greyHeight;
        threshold();
        int[] pix = new int[w * h], from = new int[CANDIDATES], to = new int[CANDIDATES];
        for (int c = 0, count = label(pix, from, to); c < count; c++) {
            // A quad guessed from the component (maybe little more than the L) gives a region;
            // the dark pixels in it give the symbol, and the region follows it until it rests.
            double[] quad = null, region = widen(guess(outline(pix, from[c], to[c])));
            for (int pass = 0; region != null && pass < 8; pass++) {
                double[] q = locate(region);
                if (q == null) {
                    break;
                }
                double moved = quad == null ? 1 : 0;
                for (int s = 0; quad != null && s < 8; s++) {
                    moved = Math.max(moved, Math.abs(q[s] - quad[s]));
                }
                region = widen(quad = q);
                if (moved < 1) {
                    break;
                }
            }
            String text = quad == null ? null : read(quad);
            if (text != null) {
                return text;
            }
        }
        return null;
    }

    /** 1 where the picture is dark (light when inverted), else 0; 0 outside the picture. */
    static int pixelAt(int x, int y) {
        if (x < 0 || y < 0 || x >= width || y >= height) {
            return 0;
        }
        return image[y * width + x] & 1;
    }

    /**
     * Marks dark pixels: sharpened, 8% and a noise margin below the mean of a box an eighth of
     * the picture wide, or below half the mean of a 4 times wider box (large dark areas).
     * Pixels unlike their four neighbours are then flipped as noise.
     */
    private void threshold() {
        int w = width, h = height, w1 = w + 1;
        int[] sum = new int[w1 * (h + 1)], steps = new int[256];
        for (int y = 0; y < h; y++) {
            for (int x = 0, run = 0; x < w; x++) {
                int v = value(y * w + x);
                run += v;
                sum[(y + 1) * w1 + x + 1] = sum[y * w1 + x + 1] + run;
                if (x > 0) {
                    steps[Math.abs(v - value(y * w + x - 1))]++;
                }
            }
        }
        int median = 0;
        for (int seen = 0; seen * 2 < (w - 1) * h; median++) {
            seen += steps[median];
        }
        int margin = 4 + 2 * median, r = Math.max(w, h) / 8 + 1;
        image = new byte[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int v = value(y * w + x), t = v + 3 * (v - mean(sum, x, y, 1)) / 2;
                if (100 * (t + margin) < 92 * mean(sum, x, y, r) || v < 128 && 2 * v < mean(sum, x, y, 4 * r)) {
                    image[y * w + x] = 1;
                }
            }
        }
        for (int i = w; i < w * (h - 1); i++) {
            int v = image[i] & 1;
            if ((image[i - 1] & 1) != v && (image[i + 1] & 1) != v && (image[i - w] & 1) != v
                    && (image[i + w] & 1) != v) {
                image[i] |= 2;
            }
        }
        for (int i = 0; i < w * h; i++) {
            image[i] = (byte) ((image[i] ^ image[i] >> 1) & 1);
        }
    }

    private int value(int i) {
        return inverted ? 255 - grey[i] : grey[i];
    }

    /** Mean of the box of radius r around (x, y). */
    private static int mean(int[] sum, int x, int y, int r) {
        int w1 = width + 1;
        int x0 = Math.max(0, x - r), x1 = Math.min(width, x + r + 1);
        int y0 = Math.max(0, y - r), y1 = Math.min(height, y + r + 1);
        return (sum[y1 * w1 + x1] - sum[y0 * w1 + x1] - sum[y1 * w1 + x0] + sum[y0 * w1 + x0])
                / ((x1 - x0) * (y1 - y0));
    }

    /**
     * Labels 8-connected dark components into pix; returns how many of the largest are kept,
     * largest first, in pix[from[k]] to pix[to[k] - 1]. Specks are kept out of outlines.
     */
    private static int label(int[] pix, int[] from, int[] to) {
        int w = width, h = height, count = 0, top = 0;
        byte[] img = image;
        for (int i = 0; i < w * h; i++) {
            if (img[i] != 1) {
                continue;
            }
            int start = top, head = top;
            img[i] = 3;
            pix[top++] = i;
            while (head < top) {
                int p = pix[head++], x = p % w, y = p / w;
                for (int ny = Math.max(0, y - 1); ny <= Math.min(h - 1, y + 1); ny++) {
                    for (int nx = Math.max(0, x - 1); nx <= Math.min(w - 1, x + 1); nx++) {
                        if (img[ny * w + nx] == 1) {
                            img[ny * w + nx] = 3;
                            pix[top++] = ny * w + nx;
                        }
                    }
                }
            }
            int size = top - start;
            for (int k = start; size <= 2 && k < top; k++) {
                img[pix[k]] = 7;
            }
            if (size < 30 || count == CANDIDATES && size <= to[count - 1] - from[count - 1]) {
                top = start;
                continue;
            }
            int k = count < CANDIDATES ? count++ : count - 1;
            for (; k > 0 && to[k - 1] - from[k - 1] < size; k--) {
                from[k] = from[k - 1];
                to[k] = to[k - 1];
            }
            from[k] = start;
            to[k] = top;
        }
        return count;
    }

    /** Row spans {lo, hi} for n rows, all empty. */
    private static int[][] spans(int n) {
        int[][] span = new int[2][n];
        for (int r = 0; r < n; r++) {
            span[0][r] = width;
            span[1][r] = -1;
        }
        return span;
    }

    /** The convex hull of the component pix[from] to pix[to - 1]. */
    private static double[][] outline(int[] pix, int from, int to) {
        int w = width, y0 = height, y1 = 0;
        for (int k = from; k < to; k++) {
            y0 = Math.min(y0, pix[k] / w);
            y1 = Math.max(y1, pix[k] / w);
        }
        int[][] span = spans(y1 - y0 + 1);
        for (int k = from; k < to; k++) {
            int r = pix[k] / w - y0;
            span[0][r] = Math.min(span[0][r], pix[k] % w);
            span[1][r] = Math.max(span[1][r], pix[k] % w);
        }
        return hull(span[0], span[1], y0);
    }

    /**
     * Convex hull {xs, ys}, clockwise on screen, of the pixel squares lo[r] to hi[r] on rows
     * y0 + r (none if hi < 0); pixel centres are whole numbers. Null if degenerate.
     */
    private static double[][] hull(int[] lo, int[] hi, int y0) {
        int rows = lo.length, n = 0;
        int[] px = new int[2 * rows + 2], py = new int[2 * rows + 2];
        // The outermost corners on each grid line, sorted by y, then x.
        for (int r = 0; r <= rows; r++) {
            int a = width, b = -1;
            for (int s = Math.max(0, r - 1); s <= Math.min(rows - 1, r); s++) {
                if (hi[s] >= 0) {
                    a = Math.min(a, lo[s]);
                    b = Math.max(b, hi[s]);
                }
            }
            if (b >= 0) {
                px[n] = a;
                py[n++] = y0 + r;
                px[n] = b + 1;
                py[n++] = y0 + r;
            }
        }
        // Monotone chain.
        int[] hv = new int[2 * n];
        int k = 0;
        for (int i = 0; i < n; i++) {
            while (k >= 2 && turn(px, py, hv[k - 2], hv[k - 1], i) <= 0) {
                k--;
            }
            hv[k++] = i;
        }
        for (int i = n - 2, t = k + 1; i >= 0; i--) {
            while (k >= t && turn(px, py, hv[k - 2], hv[k - 1], i) <= 0) {
                k--;
            }
            hv[k++] = i;
        }
        if (--k < 3) {
            return null;
        }
        double[][] hull = new double[2][k];
        boolean flip = turn(px, py, hv[0], hv[1], hv[2]) < 0;
        for (int i = 0; i < k; i++) {
            int v = hv[flip ? k - 1 - i : i];
            hull[0][i] = px[v] - 0.5;
            hull[1][i] = py[v] - 0.5;
        }
        return hull;
    }

    private static int turn(int[] px, int[] py, int o, int a, int b) {
        return (px[a] - px[o]) * (py[b] - py[o]) - (py[a] - py[o]) * (px[b] - px[o]);
    }

    /**
     * Corner guesses on a hull: the farthest pair c[0], c[2], and on each side the vertex
     * farthest from it, c[1] and c[3], at distances c[4] and c[5]; c[6] is its length.
     */
    private static double[] corners(double[][] hull) {
        double[] hx = hull[0], hy = hull[1], c = new double[7];
        int k = hx.length;
        for (int i = 0; i < k; i++) {
            for (int j = i + 1; j < k; j++) {
                double d = dist(hx[i], hy[i], hx[j], hy[j]);
                if (d > c[6]) {
                    c[6] = d;
                    c[0] = i;
                    c[2] = j;
                }
            }
        }
        for (int s = 0; s < 4; s += 2) {
            int a = (int) c[s], b = (int) c[2 - s];
            c[s + 1] = a;
            for (int i = (a + 1) % k; i != b; i = (i + 1) % k) {
                double d = ((hx[i] - hx[a]) * (hy[b] - hy[a]) - (hy[i] - hy[a]) * (hx[b] - hx[a])) / c[6];
                if (d > c[4 + s / 2]) {
                    c[4 + s / 2] = d;
                    c[s + 1] = i;
                }
            }
        }
        return c;
    }

    /** A first quad from a hull, its weaker side completed to a parallelogram; null if flat. */
    private static double[] guess(double[][] hull) {
        if (hull == null) {
            return null;
        }
        double[] c = corners(hull), q = new double[8];
        if (Math.max(c[4], c[5]) < c[6] * 0.3) {
            return null;
        }
        for (int s = 0; s < 4; s++) {
            q[2 * s] = hull[0][(int) c[s]];
            q[2 * s + 1] = hull[1][(int) c[s]];
        }
        int weak = c[4] < c[5] ? 1 : 3;
        q[2 * weak] = q[0] + q[4] - q[8 - 2 * weak];
        q[2 * weak + 1] = q[1] + q[5] - q[9 - 2 * weak];
        return q;
    }

    /** The quad q widened by a tenth and two pixels. */
    private static double[] widen(double[] q) {
        if (q == null) {
            return null;
        }
        double[] r = new double[8];
        double mx = (q[0] + q[2] + q[4] + q[6]) / 4, my = (q[1] + q[3] + q[5] + q[7]) / 4;
        for (int s = 0; s < 8; s += 2) {
            double d = dist(mx, my, q[s], q[s + 1]);
            r[s] = mx + (q[s] - mx) * (1.1 + 2 / d);
            r[s + 1] = my + (q[s + 1] - my) * (1.1 + 2 / d);
        }
        return r;
    }

    /**
     * The symbol's outer corners x0, y0 to x3, y3 (clockwise) in a region, or null: lines fitted
     * to the sides of the dark pixels' hull between corner guesses (the top-right corner is
     * bevelled), moved in to the pixels' middle, refined, meet there.
     */
    private static double[] locate(double[] region) {
        int w = width, x0 = w, x1 = 0, y0 = height, y1 = 0;
        for (int s = 0; s < 8; s += 2) {
            x0 = Math.min(x0, Math.max(0, (int) region[s]));
            x1 = Math.max(x1, Math.min(w - 1, (int) region[s] + 1));
            y0 = Math.min(y0, Math.max(0, (int) region[s + 1]));
            y1 = Math.max(y1, Math.min(height - 1, (int) region[s + 1] + 1));
        }
        if (y1 < y0) {
            return null;
        }
        int[][] span = spans(y1 - y0 + 1);
        for (int y = y0; y <= y1; y++) {
            // Where the row crosses the region's sides.
            double a = w, b = -1;
            for (int s = 0; s < 8; s += 2) {
                double ya = region[s + 1], yb = region[(s + 3) % 8];
                if ((y - ya) * (y - yb) <= 0 && ya != yb) {
                    double x = region[s] + (y - ya) * (region[(s + 2) % 8] - region[s]) / (yb - ya);
                    a = Math.min(a, x);
                    b = Math.max(b, x);
                }
            }
            for (int x = Math.max(x0, (int) Math.ceil(a)); x <= Math.min(x1, b); x++) {
                if ((image[y * w + x] & 5) == 1) {
                    span[0][y - y0] = Math.min(span[0][y - y0], x);
                    span[1][y - y0] = Math.max(span[1][y - y0], x);
                }
            }
        }
        double[][] hull = hull(span[0], span[1], y0);
        double[] c = hull == null ? null : corners(hull);
        if (c == null || Math.min(c[4], c[5]) < c[6] * 0.2) {
            return null;
        }
        double[][] lines = new double[4][];
        for (int s = 0; s < 4; s++) {
            double[] l = lines[s] = fit(hull, (int) c[s], (int) c[(s + 1) % 4]);
            if (l == null) {
                return null;
            }
            double in = 0.5 * (Math.abs(l[2]) + Math.abs(l[3]));
            l[0] -= in * l[3];
            l[1] += in * l[2];
        }
        double[] q = meet(lines);
        for (int s = 0; q != null && s < 4; s++) {
            if (dist(q[2 * s], q[2 * s + 1], hull[0][(int) c[s]], hull[1][(int) c[s]]) > c[6] * 0.2) {
                return null;
            }
        }
        for (int s = 0; q != null && s < 4; s++) {
            lines[s] = edge(lines[s], q, s);
        }
        return q == null ? null : meet(lines);
    }

    /** The line (point, unit direction) fitted to the middle 70% of the hull from a to b. */
    private static double[] fit(double[][] hull, int a, int b) {
        double[] hx = hull[0], hy = hull[1], acc = new double[6];
        int k = hx.length;
        double total = 0, arc = 0;
        for (int i = a; i != b; i = (i + 1) % k) {
            total += dist(hx[i], hy[i], hx[(i + 1) % k], hy[(i + 1) % k]);
        }
        for (int i = a; i != b; i = (i + 1) % k) {
            int j = (i + 1) % k;
            double len = dist(hx[i], hy[i], hx[j], hy[j]);
            for (int s = 0, steps = (int) len + 1; s < steps; s++) {
                double at = arc + len * s / steps;
                if (at >= total * 0.15 && at <= total * 0.85) {
                    add(acc, hx[i] + (hx[j] - hx[i]) * s / steps, hy[i] + (hy[j] - hy[i]) * s / steps);
                }
            }
            arc += len;
        }
        return axis(acc, hx[b] - hx[a], hy[b] - hy[a]);
    }

    /** Corners where consecutive lines meet, or null if two are near parallel. */
    private static double[] meet(double[][] lines) {
        double[] q = new double[8];
        for (int s = 0; s < 4; s++) {
            double[] a = lines[(s + 3) % 4], b = lines[s];
            double det = a[2] * b[3] - a[3] * b[2];
            if (Math.abs(det) < 0.2) {
                return null;
            }
            double t = ((b[0] - a[0]) * b[3] - (b[1] - a[1]) * b[2]) / det;
            q[2 * s] = a[0] + t * a[2];
            q[2 * s + 1] = a[1] + t * a[3];
        }
        return q;
    }

    /**
     * Refines line l of side s of q: every half pixel along the side, the first dark point on a
     * short scan inwards across l is an edge point (none near l at light timing modules).
     */
    private static double[] edge(double[] l, double[] q, int s) {
        double ax = q[2 * s], ay = q[2 * s + 1];
        double len = dist(ax, ay, q[(2 * s + 2) % 8], q[(2 * s + 3) % 8]);
        for (double near = 1; near > 0.5; near -= 0.4) {
            double dx = l[2], dy = l[3];
            double[] acc = new double[6];
            for (double t = len * 0.1; t < len * 0.9; t += 0.5) {
                // From the point on l, along the inward normal (-dy, dx).
                double off = (ax + dx * t - l[0]) * -dy + (ay + dy * t - l[1]) * dx;
                double bx = ax + dx * t + off * dy, by = ay + dy * t - off * dx;
                for (double u = -2.5; u <= near; u += 0.25) {
                    if (pixelAt((int) (bx - dy * u + 0.5), (int) (by + dx * u + 0.5)) == 1) {
                        if (u > -2.5 && u >= -near) {
                            add(acc, bx - dy * (u - 0.125), by + dx * (u - 0.125));
                        }
                        break;
                    }
                }
            }
            double[] m = axis(acc, dx, dy);
            if (m == null || acc[0] < len * 0.3) {
                break;
            }
            l = m;
        }
        return l;
    }

    private static void add(double[] acc, double x, double y) {
        acc[0]++;
        acc[1] += x;
        acc[2] += y;
        acc[3] += x * x;
        acc[4] += x * y;
        acc[5] += y * y;
    }

    /** The line along the main axis of the summed points, directed like (dx, dy). */
    private static double[] axis(double[] acc, double dx, double dy) {
        double n = acc[0];
        if (n < 3) {
            return null;
        }
        double mx = acc[1] / n, my = acc[2] / n;
        double cxx = acc[3] / n - mx * mx, cxy = acc[4] / n - mx * my, cyy = acc[5] / n - my * my;
        double l = (cxx + cyy) / 2 + Math.sqrt((cxx - cyy) * (cxx - cyy) / 4 + cxy * cxy);
        double ex = cxy, ey = l - cxx;
        if (Math.abs(l - cyy) > Math.abs(ey)) {
            ex = l - cyy;
            ey = cxy;
        }
        double d = Math.sqrt(ex * ex + ey * ey);
        if (d == 0) {
            return null;
        }
        if (ex * dx + ey * dy < 0) {
            d = -d;
        }
        return new double[] {mx, my, ex / d, ey / d};
    }

    private static double dist(double ax, double ay, double bx, double by) {
        return Math.sqrt((bx - ax) * (bx - ax) + (by - ay) * (by - ay));
    }

    /**
     * Samples the quad at each size (modules of 1.6 pixels or more) and decodes it, turned to
     * put the L along the left and bottom, at the size and rotation that best show the finder.
     */
    private String read(double[] q) {
        SymbolSampler sampler = new SymbolSampler();
        double side = 0, best = 0.8;
        for (int s = 0; s < 8; s += 2) {
            side = Math.max(side, dist(q[s], q[s + 1], q[(s + 2) % 8], q[(s + 3) % 8]));
        }
        int size = 0, rot = 0;
        for (int n = 8, last = 0; n <= Math.min(side, width + height) / 1.6; n += 2) {
            int s = SymbolDecoder.nearestSquareSize(n);
            if (s > last) {
                last = s;
                sampler.destQuad = quad(q, 0);
                sampler.init(s);
                sampler.sample();
                for (int r = 0; r < 4; r++) {
                    double f = finder(sampler.bits, s, r);
                    if (f > best) {
                        best = f;
                        size = s;
                        rot = r;
                    }
                }
            }
        }
        if (size == 0) {
            return null;
        }
        if (!located && callback != null) {
            callback.run();
        }
        located = true;
        sampler.destQuad = quad(q, rot);
        sampler.init(size);
        sampler.sample();
        return SymbolDecoder.decode(sampler.bits);
    }

    /** The quad q with its corner r as top-left. */
    private static Quad quad(double[] q, int r) {
        Quad quad = new Quad();
        Vec2[] v = {quad.topLeft, quad.topRight, quad.bottomRight, quad.bottomLeft};
        for (int s = 0; s < 4; s++) {
            v[s].x = q[2 * ((s + r) % 4)];
            v[s].y = q[2 * ((s + r) % 4) + 1];
        }
        return quad;
    }

    /**
     * How well a grid sampled with corner r as top-left shows the finder: the lesser share of
     * right modules in the solid sides (left, bottom) and the alternating ones (top, right).
     */
    private static double finder(boolean[][] bits, int n, int r) {
        int solid = 0, timing = 0;
        for (int i = 0; i < n; i++) {
            solid += (module(bits, n, r, 0, i) ? 1 : 0) + (module(bits, n, r, i, n - 1) ? 1 : 0);
            timing += (module(bits, n, r, i, 0) == (i % 2 == 0) ? 1 : 0)
                    + (module(bits, n, r, n - 1, i) == (i % 2 == 1) ? 1 : 0);
        }
        return Math.min(solid, timing) / (2.0 * n);
    }

    /** Module (column c, row y) of a grid sampled with corner r as top-left. */
    private static boolean module(boolean[][] bits, int n, int r, int c, int y) {
        for (; r > 0; r--) {
            int t = c;
            c = n - 1 - y;
            y = t;
        }
        return bits[c][y];
    }
}
