import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Particle and sun effects of the game screen: setting up and updating falling
// particles, drawing them, and moving and drawing the sun sprite.
public final class GameScreen {

    // ========================================================================
    //  Fields
    // ========================================================================

    public static DCRappel callback;

    public Graphics graphics;
    public static int screenWidth, screenHeight;
    public int level   = 0;     // current level index

    public Image iconImage;

    // ── Data ────────────────────────────────
    public int[] pattern = new int[]{
        0, 0, 1, 2, 1, 0, 1, 2, 0, 1, 0
    };

    // ── State ───────────────────────────────
    public int trackPos, prevTrackPos;

    public Image arenaTile;


    public int tilesPerRow;

    // UI
    public Image bannerImage2;

    // ── Particles ───────────────────────────
    private int[][][] particles;
    private int[] cacheA, baseY, cacheC, cacheD, cacheE;
    private int layoutMode = 0;
    public boolean active2 = true;
    private int fallSpeed;
    private int rowHeightB, largeSize;

    // ── Sun ─────────────────────────────────
    public boolean visible;
    public int offsetX, offsetY, distance, sunFrame;
    public Image skyImage;
    public byte[] frameData2;

    // ========================================================================
    //  Particle system
    // ========================================================================

    private void initLayer(int layer, int startX, int top, int width, int height,
            int colour, int spacing) {
        cacheA[layer] = startX;
        baseY[layer]  = top;
        cacheC[layer] = width;
        cacheD[layer] = height;
        cacheE[layer] = colour;
        // The particle count is width / spacing, so a width smaller than spacing gives an empty
        // layer, and a spacing of 0 throws.
        particles[layer] = new int[width / spacing][3];

        for (int p = 0; p < particles[layer].length; p++) {
            particles[layer][p][0] = cacheA[layer]
                    + nextRandom(particles[layer].length * 3 >> 1) * spacing;
            particles[layer][p][1] = baseY[layer]
                    + nextRandom(cacheD[layer]);
            if (layoutMode == 1) {
                particles[layer][p][2] = nextRandom(8);
            } else {
                // The third slot is a lifetime; in the second mode the sum of two draws tends
                // toward the middle of 0..126.
                particles[layer][p][2] = nextRandom(64) + nextRandom(64);
            }
        }
    }

    private void stopParticles() {
        particles = null;
        active2  = false;
    }

    private void updateParticles() {
        // Once stopParticles has run, particles is null, and this flag is the only thing keeping
        // the loops below from dereferencing it.
        if (!active2) return;

        // Exactly two layers are walked, so the particle array and the per-layer caches must have
        // at least two entries.
        for (int layer = 0; layer < 2; layer++) {
            for (int p = 0; p < particles[layer].length; p++) {

                if (particles[layer][p][2] >= 0) {
                    // Active particle: move
                    if (layoutMode == 1) {
                        particles[layer][p][0] -= 3; // drift left
                    } else {
                        particles[layer][p][0] += nextRandom(1) - nextRandom(2);
                    }
                    particles[layer][p][1] += fallSpeed;
                }

                // Reset if outside the layer area or burned out
                if (particles[layer][p][0] < cacheA[layer]
                        || particles[layer][p][1] > baseY[layer] + cacheD[layer]
                        || particles[layer][p][2] == -8) {

                    particles[layer][p][0] = cacheA[layer]
                            + nextRandom(particles[layer].length * 3 >> 1)
                                * (cacheC[layer] / particles[layer].length);
                    particles[layer][p][1] = baseY[layer]
                            - nextRandom(20);
                    if (layoutMode == 1) {
                        particles[layer][p][2] = nextRandom(8);
                    } else {
                        particles[layer][p][2] = nextRandom(64) + nextRandom(64);
                    }
                } else if (particles[layer][p][2] >= 0) {
                    // Count down while inside the tile area
                    if (layer == 0) {
                        // Lifetime drops only while the particle is over the tile columns, each 16
                        // pixels wide.
                        if (particles[layer][p][0] < tilesPerRow * 16) {
                            particles[layer][p][2]--;
                        }
                    } else {
                        if (particles[layer][p][0] <= tilesPerRow * 16
                                && particles[layer][p][1] >= screenHeight >> 1) {
                            particles[layer][p][2]--;
                        }
                    }
                } else {
                    // Burning out
                    particles[layer][p][2]--;
                        // Burning particles shift by the track movement between frames, so they
                        // stay fixed to the scrolling ground.
                        particles[layer][p][1] -= trackPos - prevTrackPos;
                }
            }
        }
    }

    private void drawParticles2() {
        if (!active2) return;
        graphics.setClip(0, 0, screenWidth, screenHeight);

        for (int layer = 0; layer < 2; layer++) {
            for (int p = 0; p < particles[layer].length; p++) {
                if (particles[layer][p][2] < 0) {
                    // Burning out: dim spark
                    graphics.setColor(0x333333);
                    graphics.fillRect(
                            particles[layer][p][0],
                            particles[layer][p][1], 1, 1);

                    if (layoutMode == 1) {
                        graphics.setColor(0xFFFFFF);
                        switch (particles[layer][p][2]) {
                            case -4:
                                graphics.fillRect(particles[layer][p][0] + 2,
                                                  particles[layer][p][1] + 2, 1, 1);
                                graphics.fillRect(particles[layer][p][0] - 2,
                                                  particles[layer][p][1] - 2, 1, 1);
                                break;
                            case -3:
                                graphics.fillRect(particles[layer][p][0] + 3,
                                                  particles[layer][p][1], 1, 1);
                                graphics.fillRect(particles[layer][p][0],
                                                  particles[layer][p][1] - 3, 1, 1);
                                break;
                            case -2:
                                graphics.fillRect(particles[layer][p][0] + 2,
                                                  particles[layer][p][1] - 2, 1, 1);
                                break;
                            default:
                                graphics.setColor(cacheE[layer]
                                        - Math.min(-particles[layer][p][2], 4) * 0x333333);
                                graphics.fillRect(particles[layer][p][0] + 2,
                                                  particles[layer][p][1] + 2, 1, 1);
                                graphics.fillRect(particles[layer][p][0] - 2,
                                                  particles[layer][p][1] - 2, 1, 1);
                                break;
                        }
                    }
                } else {
                    // Active particle
                    graphics.setColor(cacheE[layer]);
                    int rowHeight = rowHeightB;
                    if (layer == 1) {
                        // In layer 1, particles with a lifetime under 5 are drawn at the small
                        // size and the rest at largeSize.
                        rowHeight = particles[layer][p][2] < 5
                                ? rowHeightB : largeSize;
                    }
                    int size = rowHeight + nextRandom(rowHeight >> 1);
                    if (layoutMode == 1) {
                        graphics.drawLine(
                                particles[layer][p][0],
                                particles[layer][p][1],
                                particles[layer][p][0] - size / -3,
                                particles[layer][p][1] - size);
                    } else {
                        graphics.fillRect(
                                particles[layer][p][0],
                                particles[layer][p][1], size, size);
                    }
                }
            }
        }
    }

    // ========================================================================
    //  Sun
    // ========================================================================

    private void initSun() {
        visible = (pattern[level] == 0);
        offsetX = 0;
        offsetY = 0;
        distance = 0;
        sunFrame = -1;
        if (skyImage == null) {
            // The sky assets load only once and are kept across level restarts until releaseSun
            // clears them.
            skyImage = Assets.getImage(196612);
            frameData2 = Assets.loadData(196611);
        }
    }

    private void releaseSun() {
        skyImage   = null;
        frameData2 = null;
    }

    private void updateSun() {
        if (trackPos > 352 + screenHeight) {
            visible = false;
        } else if (pattern[level] == 0) {
            visible = true;
        }
        if (!visible) return;

        // The sun sits at x = 144 and y = 352 - trackPos, so these offsets run from the screen
        // centre to the sun, and distance becomes that vector's length.
        offsetX = (screenWidth >> 1) - 144;
        offsetY = trackPos + (screenHeight >> 1) - 352;

        // Integer square root via Newton's method (10 iterations)
        int i = offsetX * offsetX + offsetY * offsetY;
        distance = 2;
        for (int k = 0; k < 10; k++) {
            // Ten Newton steps from 2 converge for the squared lengths a screen can give; if i is
            // 0, distance falls to 0, which the normalize step below skips.
            distance = (distance >> 1) + i / (distance << 1);
        }

        // Distance determines flare frame
        if (distance <= screenHeight >> 1) {
            sunFrame = 0;
        } else if (distance > (screenHeight << 1) / 3 + 64) {
            sunFrame = -1; // no flare
        } else if (distance > (screenHeight << 1) / 3 + 48) {
            sunFrame = 8;
        } else if (distance > (screenHeight << 1) / 3 + 32) {
            sunFrame = 7;
        } else if (distance > (screenHeight << 1) / 3 + 16) {
            sunFrame = 6;
        }

        // Fixed-point normalize direction vector (10 bit precision)
        if (distance != 0) {
            // After this, offsetX and offsetY hold the unit direction scaled by 1024, e.g. a
            // vector of (300, 400) with distance 500 becomes (614, 819).
            offsetX = (offsetX << 10) / distance;
            offsetY = (offsetY << 10) / distance;
        }
    }

    private void drawSun() {
        if (!visible) return;
        // Multiplying the 1024-scaled unit vector back by distance gives the offset scaled by
        // 1024, and the >> 10 below returns it to pixels.
        int dx = offsetX * distance;
        int dy = offsetY * distance;
        // This must match the 352 used in updateSun, or the flares point away from the drawn sun.
        int spriteY = 352 - trackPos;

        graphics.setClip(0, 0, screenWidth, screenHeight);

        // Sun body
        drawSprite(skyImage,
                144 - (glyphWidth(frameData2, 1) >> 1),
                spriteY - (glyphHeight(frameData2, 1) >> 1),
                1, frameData2);

        // Sun flare
        if (sunFrame > -1) {
            drawSprite(skyImage,
                    144 + (dx >> 10) - 32,
                    spriteY + (dy >> 10) - 32,
                    sunFrame, frameData2);
        }

        // Flare sprites along the direction vector
        for (int k = 0; k < distances.length; k++) {
            // Each entry of distances divides the offset, so larger entries place their sprite
            // nearer the sun along the same line; the 32 centres a sprite that is 64 pixels wide.
            int ox = (dx / distances[k] >> 10) - 32;
            int oy = (dy / distances[k] >> 10) - 32;
            drawSprite(skyImage, 144 + ox, spriteY + oy,
                    cosineTable[k], frameData2);
        }
    }

    // ========================================================================
    //  Helpers
    // ========================================================================

    /**
     * Back and forth oscillation
     */
    private static boolean oscillate(int[] state, boolean reset) {
        if (state == null) return false;
        if (state[0] < state[1]) {
            if (state[4] > 0) {
                state[4]--;
                return false;
            }
            state[3] += state[2];
            // state[3] swings from 0 down to -(state[1] - state[0]) and back, pausing 25 calls at
            // each end through the counter in state[4].
            if (state[3] == 0) {
                state[2] = -1;
                state[4] = 25;
            } else if (state[3] < -(state[1] - state[0])) {
                state[2] = 1;
                state[4] = 25;
            }
            return true;
        } else {
            // When state[0] is not below state[1], the position resets to half their difference,
            // or to 0 without reset, and the swing stops.
            state[3] = reset ? state[0] - state[1] >> 1 : 0;
            return false;
        }
    }


    public static final int[] distances;
    public static final int[] cosineTable;
}
