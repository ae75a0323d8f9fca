/*
 * Runs one race screen. startRace loads the HUD, scenery, sky, track geometry, roadside tiles and
 * minimap, then places the racers on the grid. updateGame moves the racers, re-ranks them and
 * drives the on-screen hints. paintGame draws, in this order, the sky, the projected road, the
 * roadside objects, the cars, the rain, the minimap and the HUD. All state is static and shared.
 * drawHorizon fills projectedSegments and cameraY, and findRoadQuad reads them back, so
 * drawHorizon must run before drawEnvironment in each frame. Track points and segmentCount from
 * loadTrack feed the headings, the bend checks, the tile layout and the minimap.
 */
import javax.microedition.lcdui.Graphics;

public class RaceScene {
    /**
     * Subtracted from the road's centre line in drawHorizon, which shifts the whole projected road
     * sideways.
     */
    public static int horizonOffset;
    /**
     * Copied from Renderer.frameDelta at the start of each updateGame. It is passed to every
     * racer's update and counts down countdownTimer, messageTimer and finishTimer.
     */
    public static int frameTime;

    /**
     * Holds each segment's slope as a multiple of 15 between -60 and 60. Its length of 256 also
     * sizes trackPoints and tileData, so a track may have at most 256 segments.
     */
    public static byte[] heightTable = new byte[256];

    /**
     * Number of track points, and so of segments, in the loaded track. Most index arithmetic here
     * wraps modulo this value.
     */
    public static int segmentCount;
    public static int totalLaps;
    public static int racerCount;
    /**
     * startRace sets isQualifying when this is 1. A value of 2 hides the lap and position
     * counters, the pit hint and the opponents' minimap dots.
     */
    public static int raceState = 0;
    /**
     * startRace loads car sprites only while this is below 2. It also turns 1 into 2, so the car
     * sprites loaded for mode 1 are reused by later races.
     */
    public static int gameMode;

    /**
     * First rank that sortRacers gives to racers who have not finished; startRace resets it to 0.
     */
    public static int startPosition;
    public static int bonusPoints;
    public static boolean isQualifying = false;
    public static boolean cheatsEnabled = false;
    /**
     * Racer from the player's grid slot. startRace gives it role 1, so updateRacers feeds it
     * GameScreen.inputFlags.
     */
    public static Racer playerRacer;
    /**
     * Cleared by startRace. While it is set, its minimap dot gets its own colour and the generic
     * opponent dots skip it.
     */
    public static Racer rivalRacer;
    /**
     * Filled from Racer.racerPool by startRace and re-sorted by distance on every update, so a
     * slot index is a running position, not an identity.
     */
    public static Racer[] racers = new Racer[20];

    public static Sprite effectSprite;
    public static Sprite referenceSprite;
    public static Sprite timePanel;
    public static Sprite placeIcon;
    public static Sprite lapIcon;
    public static Sprite throttleGauge;
    public static Sprite gearIcon;
    public static Sprite fuelGauge;
    public static Sprite rpmGauge;
    public static Sprite hudPanel;
    public static Sprite startLights;
    public static Sprite pitSigns;
    public static Sprite messageSprite;
    /**
     * One sprite set per team, indexed by car number divided by 2. After loading, empty entries
     * point at the player's set so every car can be drawn.
     */
    public static Sprite[] carSprites = new Sprite[10];
    public static String statusMessage;
    /**
     * Countdown for the current hint. When it drops below zero, updatePhase clears racePhase.
     */
    private static int messageTimer;
    /**
     * Selects the centre-screen message: 0 none, 1 or 2 a bend warning (negative or positive
     * bendSide), 3 finished or crashed, 4 pit prompt.
     */
    private static int racePhase;
    /**
     * Value of playerRacer.distance after which the current bend warning ends.
     */
    private static int deadline;
    /**
     * Starts at 4200 in startRace. While it is positive, updatePhase does nothing else and drawHud
     * shows the start lights.
     */
    public static int countdownTimer;
    /**
     * Set to 3000 once the race is over. When it falls below zero, updateGame switches to screen
     * 77.
     */
    public static int finishTimer;
    public static boolean raceOver;
    /**
     * Random roadside choices; buildTiles packs two of them into each tile byte, one per nibble.
     */
    private static final byte[] tilePatterns = new byte[]{1, 2, 0};
    private static int mapWidth;
    private static int mapHeight;
    private static int trackFlags;
    private static int mapScale;
    public static int minimapWidth;
    public static int minimapHeight;
    public static Sprite minimap;
    /**
     * Map x and y of each track point. Consecutive points give segment headings and the minimap
     * outline.
     */
    private static short[][] trackPoints = new short[heightTable.length][2];
    /**
     * Horizontal scroll of the sky strip, kept within 0..239 by drawSky.
     */
    private static int skyOffset;
    /**
     * Reset to 0 by setSplitLayout and raised by drawHorizon to the largest row top it reaches;
     * drawSky paints only above it.
     */
    private static int horizonLine;
    public static boolean isRaining;
    public static int weatherType;
    public static int grassColor;
    public static int paletteIndex;
    public static int trackIndex = 0;
    public static int trackStyle = 4;
    public static int laneColor;
    public static int roadColor;
    private static Sprite skyBuffer;
    private static Sprite skyTiles;
    private static Sprite cloudSprite;
    /**
     * Number of rain streaks per frame; buildSky re-picks it between 10 and 15 at each race start.
     */
    private static int rainDrops = 7;
    // Two 4-bit roadside decoration types per entry, three entries per track segment
    private static byte[] tileData = new byte[heightTable.length * 3];
    /**
     * Pairs of (first frame, frame count) for each scenery type in treeSprites, read once from
     * /env.
     */
    private static int[] envSegments;
    /**
     * segmentCount times 3, because tileData holds three entries per segment.
     */
    private static int tileCount;
    private static Sprite treeSprites;
    /**
     * quadX to quadHeight are the rectangle that setupQuad computes for a caller that fills it
     * itself.
     */
    private static int quadX;
    private static int quadY;
    private static int quadWidth;
    private static int quadHeight;
    /**
     * Ten teams. The same index selects a row of driverNames and driverStats and an entry of
     * carSprites.
     */
    public static final String[] teamNames = new String[]{"FER", "BAR", "REN", "BMW", "MCL", "SAU", "RBL", "TOY", "JOR", "MIN"};
    public static final String[][] driverNames = new String[][]{{"L. SCHWARZ", "P. MEDEIROS"}, {"U. WARREN", "Y. YAMAMOTO"}, {"L. GARCIA", "K RUSSO"}, {"A. WILLIAMS", "K. GERHARD"}, {"H. ANDERSEN", "H. VERDUGO"}, {"R. DAVID", "Y. CHAVES"}, {"G. JOHNSON", "O. KRAMER"}, {"S. RICCI", "D. SCHWARZ"}, {"N. MOHNANI ", "C. PACHECO"}, {"H. VISSER ", "R. SMIT"}};
    /**
     * The first value of each row equals the row's index.
     */
    public static final byte[][] driverStats = new byte[][]{{0, 5, 4, 4, 4, 5, 5}, {1, 3, 4, 3, 4, 3, 4}, {2, 4, 4, 3, 5, 3, 4}, {3, 4, 4, 3, 3, 3, 4}, {4, 3, 3, 4, 4, 3, 5}, {5, 3, 3, 4, 3, 3, 4}, {6, 3, 4, 3, 3, 3, 3}, {7, 4, 3, 3, 3, 3, 3}, {8, 4, 4, 4, 2, 2, 2}, {9, 3, 3, 3, 3, 3, 1}};
    /**
     * Car numbers in grid order, filled by clearRacers, addRacer and setPlayerSlot; car / 2 picks
     * the team. Its size caps a race at 20 racers.
     */
    public static int[] gridOrder = new int[20];
    /**
     * Indexed by paletteIndex; startRace copies the chosen entry into laneColor, which colours
     * alternate kerb stripes.
     */
    private static final int[] paletteColors = new int[]{16711680, 4240448, 255};
    /**
     * Indexed by paletteIndex, like paletteColors; the chosen entry becomes roadColor.
     */
    private static final int[] roadColors = new int[]{5263440, 9474192, 7368816};
    /**
     * One row per trackIndex. startRace reads the first three values into weatherType, grassColor
     * and paletteIndex, and buildSky uses weatherType as a cloud frame index (0 to 2).
     */
    private static final int[][] weatherSettings = new int[][]{{0, 2129952, 2, 0}, {2, 2150432, 0, 0}, {0, 2129952, 1, 0}, {2, 2150432, 0, 0}, {0, 4235328, 0, 0}, {1, 4235328, 0, 0}, {2, 4235328, 0, 0}, {1, 4235328, 2, 0}, {2, 4235328, 0, 0}, {1, 2150432, 2, 0}, {0, 2129952, 2, 0}, {2, 2150432, 0, 0}, {0, 2129952, 0, 0}, {0, 4235328, 0, 0}, {2, 4235328, 1, 0}, {0, 2129952, 0, 0}, {1, 4235328, 2, 0}, {0, 2129952, 0, 0}, {1, 4235328, 0, 0}, {1, 2150432, 1, 0}};
    // One championship race per track.
    public static final int championshipRaces = weatherSettings.length;
    /**
     * Index into gridOrder set by setPlayerSlot. startRace resets it to -1, so setPlayerSlot must
     * be called again before the next startRace.
     */
    public static int playerSlot = -1;
    /**
     * Index of the rival's grid slot; it is read only when GameScreen.inputLocked is set and is
     * reset to -1 by startRace.
     */
    public static int rivalSlot = -1;
    /**
     * Perspective factors set by setSplitLayout; the split layout uses larger values, which gives
     * a wider and taller road.
     */
    private static long scaleX;
    private static long scaleY;
    /**
     * Lowest screen row that drawHorizon counts towards a road row's height; raised above 320 in
     * the split layout to leave room for the HUD panel.
     */
    private static int bottomLine;
    public static boolean isSplitLayout = false;
    // Screen extents of each projected road row: left x, right x, top y
    private static short[][] projectedSegments = new short[192][3];
    /**
     * Depth of the nearest road row in the last drawHorizon; findRoadQuad subtracts it to turn a
     * track distance into a row.
     */
    private static int cameraY;
    /**
     * Set by findRoadQuad to the screen x of the lateral position it was asked for.
     */
    public static int playerScreenX;
    /**
     * Set by findRoadQuad: 256 just behind the camera, falling to 0 at the far end of the visible
     * range. It picks scenery frames and shading.
     */
    public static int zoomFactor;

    /**
     * Loads each sprite only while its field is null, so repeated race starts keep the already
     * loaded frames.
     */
    private static final void loadEffects() {
        if (referenceSprite == null) {
            Renderer.openResource("/ref");
            referenceSprite = Sprite.allocate(9);

            for(int k = 0; k < 9; ++k) {
                Sprite.setFrame(referenceSprite, k, k, 0);
            }

            Renderer.closeResource();
        }

        if (effectSprite != null) {
            return;
        }

        Renderer.openResource("/fx");
        effectSprite = Sprite.load(0, 2, 1, 0);
        Renderer.closeResource();
    }

    /**
     * Rebuilds hudPanel at every race start because its frames come from an entry chosen by the
     * player's team (13 plus team). The other HUD sprites load only once, keyed on gearIcon being
     * null. playerSlot must be set beforehand, since gridOrder[-1] would throw. The resource is
     * closed on both branches.
     */
    private static final void loadHud() {
        Renderer.openResource("/hud");
        if (hudPanel != null) {
            hudPanel.dispose();
        }

        hudPanel = Sprite.allocate(3);
        Sprite.beginFrames(13 + gridOrder[playerSlot] / 2);
        Sprite.setFrame(hudPanel, 0, 5, 0);
        Sprite.setFrame(hudPanel, 2, 5, 8192);
        Sprite.setFrame(hudPanel, 1, 6, 0);
        Sprite.endFrames();
        if (gearIcon != null) {
            Renderer.closeResource();
        }

        else {
            timePanel = Sprite.load(0, 0);
            lapIcon = Sprite.load(1, 0);
            placeIcon = Sprite.load(10, 0);
            rpmGauge = Sprite.load(3, 5, 1, 0);
            fuelGauge = Sprite.load(2, 2, 1, 0);
            startLights = Sprite.load(7, 2, 1, 0);
            pitSigns = Sprite.load(8, 2, 1, 0);
            messageSprite = Sprite.load(9, 5, 1, 0);
            throttleGauge = Sprite.load(11, 1, 2, 0);
            gearIcon = Sprite.load(12, 0);
            Renderer.closeResource();
        }
    }

    /**
     * Writes the time as minutes:seconds:thousandths. For example, 83456 gives fraction 456,
     * seconds 23 and minutes 1, so "01:23:456". Minutes wrap at 60. With a null prefix the digits
     * are appended to whatever the formatter already holds.
     */
    public static final StringBuffer formatTime(TextFormatter formatter, String prefix, int millis) {
        int fraction = millis % 1000;
        int seconds = millis / 1000 % 60;
        int minutes = millis / 60000 % 60;
        if (prefix != null) {
            formatter.begin(prefix);
        }

        formatter.appendPadded(minutes, 2).append(':');
        formatter.appendPadded(seconds, 2).append(':');
        return formatter.appendPadded(fraction, 3);
    }

    /**
     * Adds up the heading changes across three segment pairs, starting three segments past the
     * given one. For segment 10 it compares 13 with 14, 14 with 15 and 15 with 16. Indices wrap
     * modulo segmentCount, and the sign of the sum follows wrappedDelta.
     */
    public static final int bendAhead(int segment) {
        int current = (segment + 3) % segmentCount;
        int total = 0;

        for(int step = 0; step < 3; ++step) {
            int next = (current + 1) % segmentCount;
            total += GameScreen.wrappedDelta(segmentHeading(current), segmentHeading(next));
            current = next;
        }

        return total;
    }

    /**
     * Looks at the player's track position and classes the bend sum: below -60 gives -1, above 60
     * gives 1, anything else gives 0. For example, -75 gives -1.
     */
    public static final int bendSide(int segment) {
        int curve = bendAhead(playerRacer.trackPos);
        if (curve < -60) {
            return -1;
        } else {
            return curve > 60 ? 1 : 0;
        }
    }

    /**
     * Called once per update after the racers move. While the start countdown runs it only counts
     * down. Afterwards, a finish or crash takes priority over the pit prompt, and bend warnings
     * only replace phases 0 to 2, so they never hide the end or pit messages.
     */
    private static final void updatePhase() {
        // All hints are switched off unless stats entry 3 is 0.
        boolean hintsEnabled = GameData.stats[3] == 0;
        if (countdownTimer > 0) {
            countdownTimer = Math.max(0, countdownTimer - frameTime);
            return;
        } else {
            if (playerRacer.finishRank >= 0 || playerRacer.crashed) {
                racePhase = 3;
                messageTimer = 2500;
                statusMessage = playerRacer.crashed ? GameData.texts[26] : GameData.texts[25];
                if (!raceOver) {
                    // While input is locked, the race only ends once the rival has also finished;
                    // after that, finishTimer counts down.
                    if (!GameScreen.inputLocked || rivalRacer.finishRank >= 0) {
                        raceOver = true;
                        finishTimer = 3000;
                    }
                } else {
                    finishTimer -= frameTime;
                }
            } else if (hintsEnabled && playerRacer.trackPos >= segmentCount - 13 && playerRacer.trackPos <= segmentCount - 3 && playerRacer.finishRank < 0 && playerRacer.pitState == 0 && !playerRacer.isPitting && raceState != 2 && !isQualifying) {
                racePhase = 4;
                messageTimer = 2500;
                // Confirming the prompt clears the held keys so the same press does not act again,
                // then starts the pit sequence.
                if (playerRacer.role == 1 && (GameScreen.inputFlags & 16) != 0) {
                    GameScreen.heldKeys = 0;
                    playerRacer.pitState = 1;
                }
            }
        }

        // Curve warnings: 1 for a left bend ahead, 2 for a right bend
        if (hintsEnabled && racePhase <= 2) {
            int side = bendSide(playerRacer.trackPos);
            if (side != 0) {
                int phase = side < 0 ? 1 : 2;
                if (phase != racePhase) {
                    // The warning lasts for a fixed stretch of distance from where it began, not
                    // for a fixed time.
                    deadline = playerRacer.distance + 2560000;
                    racePhase = phase;
                }
            }
        }

        // While a bend warning is active, the timer is held at 2500 so that only the distance
        // deadline ends it.
        if (racePhase == 1 || racePhase == 2) {
            if (playerRacer.distance > deadline) {
                racePhase = 0;
                messageTimer = 0;
            } else {
                messageTimer = 2500;
            }
        }

        // Every phase, including one just set above, ends after its timer runs out.
        if (racePhase != 0) {
            messageTimer -= frameTime;
            if (messageTimer < 0) {
                racePhase = 0;
                messageTimer = 0;
            }
        }

    }

    /**
     * Draws, in order: the timers, the lap and position counters, the optional split panel, the
     * throttle gauge, the speed box, the place number with the fuel gauge, and one centre overlay.
     * The start lights take precedence over pit signs, and pit signs over phase messages.
     * Coordinates assume a 240 by 320 screen.
     */
    private static final void drawHud(Graphics g) {
        timePanel.draw(g, 0, 0);
        // formatTime fills the shared digit font, which drawText then draws at the given spot.
        formatTime(GameScreen.digitFont, "", playerRacer.lapTime);
        GameScreen.digitFont.drawText(g, 2, 10, 0);
        formatTime(GameScreen.digitFont, "", playerRacer.totalTime);
        GameScreen.digitFont.drawText(g, 2, 31, 0);
        if (raceState != 2 && !isQualifying) {
            int left = 3;
            int rowY = 88;
            lapIcon.draw(g, 1, 76);
            // Shows the current lap, limited to totalLaps, so the counter never goes past the
            // total after the last lap.
            GameScreen.numberFont.begin("").append(Math.min(totalLaps, playerRacer.lap + 1));
            GameScreen.numberFont.drawText(g, left, rowY, 0);
            GameScreen.headingFont.begin("/").append(totalLaps);
            // The "/total" text starts where the number just drawn ends.
            GameScreen.headingFont.drawText(g, left + GameScreen.numberFont.measureWidth(), rowY, 0);
            left = 3;
            rowY = 55;
            placeIcon.draw(g, 1, 43);
            GameScreen.numberFont.begin("").append(playerRacer.rank + 1);
            GameScreen.numberFont.drawText(g, left, rowY, 0);
            GameScreen.headingFont.begin("/").append(racerCount);
            GameScreen.headingFont.drawText(g, left + GameScreen.numberFont.measureWidth(), rowY, 0);
        }

        if (isSplitLayout) {
            // The panel's x comes from playerRacer.screenY; frame 1 sits between frames 0 and 2,
            // with a filled area below it.
            int panelX = playerRacer.screenY;
            int panelY = 320 - hudPanel.frameHeight(0);
            hudPanel.drawFrame(g, 0, panelX, panelY);
            int partX = panelX + hudPanel.frameWidth(0);
            hudPanel.drawFrame(g, 1, partX, panelY);
            hudPanel.drawFrame(g, 2, partX + hudPanel.frameWidth(1), panelY);
            g.setColor(1905170);
            int fillY = panelY + hudPanel.frameHeight(1);
            g.fillRect(partX, fillY, hudPanel.frameWidth(1), 320 - fillY);
            // Gauge bars are offset vertically according to the steering amount
            int tilt = (rpmGauge.frameHeight(0) * playerRacer.steer << 8) / -1500;
            int barY = (fillY << 8) + tilt / 2;
            int tiltStep = tilt / 5;

            for(int bar = 0; bar < 5; ++bar) {
                rpmGauge.drawFrame(g, bar, partX, barY >> 8);
                barY -= tiltStep;
                partX += rpmGauge.frameWidth(bar);
            }
        }

        int gaugeWidth = throttleGauge.frameWidth(0);
        int gaugeHeight = throttleGauge.frameHeight(0);
        int gaugeX;
        int gaugeY;
        if (isSplitLayout) {
            gaugeX = 240 - gaugeWidth - 2 - gearIcon.getWidth() - 2;
            gaugeY = 69;
        } else {
            gaugeX = 3;
            gaugeY = 320 - gaugeHeight - 3;
        }

        gearIcon.draw(g, gaugeX, gaugeY - 1);
        gaugeX += 2 + gearIcon.getWidth();
        // Throttle runs up to 1600. With a gauge width of 50 and a throttle of 800, filled is 25,
        // so the left 25 pixels use frame 0 and the rest frame 1, each drawn under its own clip.
        int throttleScaled = playerRacer.throttle * gaugeWidth;
        int filled = throttleScaled / 1600;
        g.setClip(gaugeX, gaugeY, filled, gaugeHeight);
        throttleGauge.drawFrame(g, 0, gaugeX, gaugeY);
        g.setClip(gaugeX + filled, gaugeY, gaugeWidth - filled, gaugeHeight);
        throttleGauge.drawFrame(g, 1, gaugeX, gaugeY);
        // The clip is restored to the full screen before later drawing.
        g.setClip(0, 0, 240, 320);
        // Below a tenth of full throttle the gauge outline blinks.
        if (playerRacer.throttle < 1600 / 10 && Renderer.blinkOn) {
            g.setColor(255, 255, 255);
            g.drawRect(gaugeX, gaugeY, gaugeWidth, gaugeHeight);
        }

        // A box five spaces wide and two lines tall; the speed is velocity divided by 10.
        int boxWidth = GameScreen.menuFont.spaceWidth * 5;
        int boxHeight = GameScreen.menuFont.lineHeight * 2 + 2;
        int boxX = isSplitLayout ? 240 - boxWidth : 240 - boxWidth - 4;
        int boxY = 320 - boxHeight;
        g.setColor(0);
        g.fillRect(boxX, boxY, boxWidth, boxHeight);
        GameScreen.menuFont.begin("").append(playerRacer.velocity / 10).append("|KM/H");
        GameScreen.menuFont.drawText(g, boxX + 1, boxY + 1, 0);
        int fuelWidth = fuelGauge.frameWidth(0);
        int fuelHeight = fuelGauge.frameHeight(0);
        GameScreen.digitFont.begin("").append(playerRacer.placeNumber);
        int fuelX;
        int fuelY;
        if (isSplitLayout) {
            fuelX = 4 + fuelHeight;
            fuelY = 320 - fuelHeight - 2;
            g.setColor(0);
            g.fillRect(fuelX + 1, fuelY, fuelHeight, fuelHeight);
            GameScreen.digitFont.drawText(g, fuelX + 3 + 1, fuelY + 3, 0);
        } else {
            fuelX = 12 + gearIcon.getWidth() + throttleGauge.frameWidth(0);
            fuelY = 320 - fuelHeight - 2;
            // Fuel is in 256ths of the gauge width. For example, fuel 128 on a 40-pixel gauge
            // fills 20 pixels.
            int fuelFilled = playerRacer.fuel * fuelWidth >> 8;
            g.setClip(fuelX, fuelY, fuelFilled, fuelHeight);
            fuelGauge.drawFrame(g, 0, fuelX, fuelY);
            g.setClip(fuelX + fuelFilled, fuelY, fuelWidth - fuelFilled, fuelHeight);
            fuelGauge.drawFrame(g, 1, fuelX, fuelY);
            g.setClip(0, 0, 240, 320);
            g.setColor(0);
            g.fillRect(fuelX + fuelWidth + 1, fuelY, fuelHeight, fuelHeight);
            GameScreen.digitFont.drawText(g, fuelX + fuelWidth + 3 + 1, fuelY + 3, 0);
        }

        if (countdownTimer > 0) {
            // Lights turn on one per 600 of countdown. At 3000 left, (4200 - 3000 - 1) / 600 = 1
            // light. From 600 down, 3599 / 600 = 5 lights. Below 600 the result is 6, which turns
            // every light off for the start.
            int litCount = (4200 - countdownTimer - 1) / 600;
            int lightX = 80;
            int lightY = 160;

            for(int light = 0; light < 5; ++light) {
                int frame = litCount == 6 ? 0 : (light < litCount ? 1 : 0);
                startLights.drawFrame(g, frame, lightX, lightY);
                lightX += startLights.frameWidth(0);
            }
        } else if (playerRacer.pitState != 0) {
            // Only pit states 2 and 3 have a sign; any other non-zero state draws nothing here.
            switch(playerRacer.pitState) {
                case 2:
                    pitSigns.drawFrameAt(g, 0, 120, 160);
                    break;
                case 3:
                    pitSigns.drawFrameAt(g, 1, 120, 160);
                    break;
                default:
                    return;
            }
        } else if (racePhase != 0) {
            switch(racePhase) {
                case 1:
                    messageSprite.drawFrame(g, Renderer.blinkOn ? 0 : 1, 120, 160);
                    break;
                case 2:
                    messageSprite.drawFrame(g, Renderer.blinkOn ? 2 : 3, 120, 160);
                    break;
                case 3:
                    // A finish shows a blinking banner with statusMessage under it, while a crash
                    // shows two lines of text instead.
                    if (!playerRacer.crashed) {
                        if (Renderer.blinkOn) {
                            messageSprite.drawFrame(g, 4, 120, 160);
                        }

                        GameScreen.headingFont.drawString(g, statusMessage, 120, 160 + messageSprite.frameHeight(0) / 2 + 2, 1);
                    } else {
                        GameScreen.headingFont.drawString(g, GameData.texts[26], 120, 160, 1);
                        GameScreen.headingFont.drawString(g, GameData.texts[27], 120, 160 + GameScreen.headingFont.lineHeight, 1);
                    }
                    break;
                case 4:
                    // The pit prompt is hidden on blink frames, so it flashes. It shows the key
                    // name for stats entry 14.
                    if (Renderer.blinkOn) {
                        return;
                    }

                    GameScreen.headingFont.begin(GameData.texts[28]).append(GameScreen.keyName(GameData.stats[14]));
                    GameScreen.headingFont.drawText(g, 120, 160 - GameScreen.headingFont.lineHeight, 1);
                    GameScreen.headingFont.drawString(g, GameData.texts[29], 120, 160, 1);
            }
        }

    }

    /**
     * The /maps resource begins with trackStyle, then one entry per track at index track + 1. Each
     * entry holds the point count, the map size, flags, and for each point x and y (cut to short)
     * plus a slope byte. segmentCount must not exceed the 256 slots of heightTable.
     */
    public static final void loadTrack(int track) {
        Renderer.openResource("/maps");
        trackStyle = Renderer.readInt();
        Renderer.seekToEntry(track + 1);
        segmentCount = Renderer.readInt();
        mapWidth = Renderer.readInt();
        mapHeight = Renderer.readInt();
        trackFlags = Renderer.readInt();

        for(int point = 0; point < segmentCount; ++point) {
            trackPoints[point][0] = (short)Renderer.readInt();
            trackPoints[point][1] = (short)Renderer.readInt();
            // Slope is quantised to steps of 15, limited to four steps either way
            byte slope = (byte)((byte)Renderer.readUnsignedByte() / 15);
            if (slope > 4) {
                slope = 4;
            } else if (slope < -4) {
                slope = -4;
            }

            heightTable[point] = (byte)(slope * 15);
        }

        Renderer.closeResource();
    }

    /**
     * Fills three entries per segment in order: grid markers, then a single entry of 9, then
     * random scenery with bend runs, then fixed entries near the lap end, then random scenery up
     * to tileCount. Each byte holds the left side's type in its low nibble and the right side's in
     * its high nibble.
     */
    private static final boolean buildTiles() {
        int gridEnd = 18;
        int index = 0;

        // Eighteen entries (six segments) alternate 80 and 5, which puts type 5 on one side and
        // then the other. drawEnvironment turns type 5 into 3 once the countdown ends.
        while (index < gridEnd) {
            tileData[index++] = 80;
            tileData[index++] = 5;
        }

        tileData[index++] = 9;
        int raceEnd = (segmentCount - 13) * 3;
        tileCount = segmentCount * 3;

        while (index < raceEnd) {
            // index / 3 is the segment this entry belongs to.
            int curve = bendAhead(index / 3);
            if (curve > 60 || curve < -60) {
                // Mark sharp bends with a run of direction tiles
                int arrowTile = curve > 60 ? 70 : 68;
                tileData[index++] = (byte)(tilePatterns[GameScreen.nextRandom16() % tilePatterns.length] | tilePatterns[GameScreen.nextRandom16() % tilePatterns.length] << 4);
                tileData[index++] = (byte)(tilePatterns[GameScreen.nextRandom16() % tilePatterns.length] | tilePatterns[GameScreen.nextRandom16() % tilePatterns.length] << 4);

                // The run covers up to eleven entries but stops at the end of the racing part.
                int arrowEnd = Math.min(index + 2 + 9, raceEnd);
                while (index < arrowEnd) {
                    tileData[index++] = (byte)arrowTile;
                }
            }

            // roll takes the values 33 to 36 four times in 64, so about 6% of entries place type
            // 10 on the left side.
            int roll = GameScreen.nextRandom16() & 63;
            if (roll > 32 && roll < 37) {
                tileData[index++] = 10;
            } else {
                tileData[index++] = (byte)(tilePatterns[GameScreen.nextRandom16() % tilePatterns.length] | tilePatterns[GameScreen.nextRandom16() % tilePatterns.length] << 4);
            }
        }

        // The last stretch, from segmentCount - 13 up to segmentCount - 2, repeats a fixed pair of
        // entries.
        int finishEnd = (segmentCount - 3 + 1) * 3;
        while (index < finishEnd) {
            tileData[index++] = -125;
            tileData[index++] = 3;
        }

        while(index < tileCount) {
            tileData[index] = (byte)(tilePatterns[GameScreen.nextRandom16() % tilePatterns.length] | tilePatterns[GameScreen.nextRandom16() % tilePatterns.length] << 4);
            ++index;
        }

        return true;
    }

    /**
     * Scales the map so that its height becomes 64 pixels, caps the width at 149, and adds a
     * 4-pixel margin to both. It then draws the closed outline into a 3-colour image: point
     * segmentCount wraps to point 0, which closes the loop.
     */
    public static final void buildMinimap() {
        int maxWidth = 149;
        // mapHeight must be nonzero. Scale is 1/256 fixed point: a map height of 128 gives
        // 128, half size.
        mapScale = 16384 / mapHeight;
        // Operator precedence gives (mapWidth * mapScale) >> 8, the scaled width in pixels.
        minimapWidth = Math.min(maxWidth, mapWidth * mapScale >> 8) + 4;
        minimapHeight = 68;
        if (minimap != null) {
            minimap.dispose();
        }

        Renderer.startImage(minimapWidth, minimapHeight, 3, true);
        Renderer.setPaletteEntry(0, 16711935);
        Renderer.setPaletteEntry(1, 0);
        Renderer.setPaletteEntry(2, 16777215);
        Renderer.fill(0);
        int prevX = trackPoints[0][0] * mapScale >> 8;
        int prevY = trackPoints[0][1] * mapScale >> 8;

        // Each edge is drawn twice: a shadow offset by one pixel, then the line itself
        for(int point = 1; point <= segmentCount; ++point) {
            int nextX = trackPoints[point % segmentCount][0] * mapScale >> 8;
            int nextY = trackPoints[point % segmentCount][1] * mapScale >> 8;
            Renderer.drawEdge(prevX + 1, prevY + 1, nextX + 1, nextY + 1, 1);
            Renderer.drawEdge(prevX, prevY, nextX, nextY, 2);
            prevX = nextX;
            prevY = nextY;
        }

        minimap = Sprite.createFromStream();
    }

    /**
     * A 4 by 4 square centred near the segment's scaled map point, shifted to the minimap's screen
     * x.
     */
    private static final void drawMinimapDot(Graphics g, int segment) {
        g.fillRect(240 - minimapWidth - 1 + (trackPoints[segment][0] * mapScale >> 8) - 2, (trackPoints[segment][1] * mapScale >> 8) - 1 - 1, 4, 4);
    }

    public static final void drawMinimapMarker(Graphics g, int x, int y) {
        // Draws the cursor sprite at the scaled position of track point 6, offset by x and y.
        GameScreen.cursorSprite.draw(g, x + (trackPoints[6][0] * mapScale >> 8), y + (trackPoints[6][1] * mapScale >> 8));
    }

    /**
     * Draws the other racers first, then the rival, then the player, so the player's dot is always
     * on top.
     */
    private static final void drawTrackOverview(Graphics g) {
        int mapX = 240 - minimapWidth - 1;
        int mapY = 1;
        g.setClip(mapX, mapY, minimapWidth, minimapHeight);
        minimap.draw(g, mapX, mapY);
        g.setClip(0, 0, 240, 320);
        drawMinimapMarker(g, 240 - minimapWidth - 3, -2);
        if (!isQualifying && raceState != 2) {
            g.setColor(16711680);

            for(int slot = 0; slot < racerCount; ++slot) {
                Racer racer = racers[slot];
                if (racer != playerRacer && racer != rivalRacer) {
                    drawMinimapDot(g, racer.trackPos);
                }
            }
        }

        if (rivalRacer != null) {
            g.setColor(255);
            drawMinimapDot(g, rivalRacer.trackPos);
        }

        g.setColor(16777215);
        drawMinimapDot(g, playerRacer.trackPos);
    }

    /**
     * Redraws the sky strip at every race start, because the tile depends on isRaining and the
     * cloud frame on weatherType. The strip sprites and the buffer are created only once. Tiles
     * repeat across the 240-pixel width, and the cloud frame sits on the strip's bottom edge.
     */
    private static final void buildSky() {
        rainDrops = GameScreen.randomRangeInclusive(10, 15);
        if (skyTiles == null) {
            skyTiles = Sprite.allocate(2);
            cloudSprite = Sprite.allocate(3);
            Renderer.openResource("/sky");
            Sprite.setFrame(skyTiles, 0, 1, 0);
            Sprite.beginFrames(0);
            Sprite.setFrame(skyTiles, 1, 1, 0);
            Sprite.endFrames();
            Sprite.setFrame(cloudSprite, 0, 2, 0);
            Sprite.setFrame(cloudSprite, 1, 3, 0);
            Sprite.setFrame(cloudSprite, 2, 4, 0);
            Renderer.closeResource();
        }

        if (skyBuffer == null) {
            skyBuffer = Sprite.createBlank(240, skyTiles.frameHeight(0));
        }

        Graphics skyGraphics = skyBuffer.getGraphics();
        int tile = isRaining ? 1 : 0;

        for(int x = 0; x < 240; x += skyTiles.frameWidth(tile)) {
            skyTiles.drawFrame(skyGraphics, tile, x, 0);
        }

        cloudSprite.drawFrame(skyGraphics, weatherType, 0, skyTiles.frameHeight(tile) - cloudSprite.frameHeight(weatherType));
    }

    /**
     * The sky scrolls 2 pixels per frame in the direction of the player's steering, and only while
     * moving. Raining frames can instead flash white above the horizon, on every 16th frame with a
     * one-in-nine chance.
     */
    private static final void drawSky(Graphics g) {
        if (isRaining && (Renderer.frameNum & 15) == 0 && GameScreen.randomRangeInclusive(0, 8) == 0) {
            // Occasional lightning flash
            g.setClip(0, 0, 240, 320);
            g.setColor(-1);
            g.fillRect(0, 0, 240, horizonLine);
        } else {
            skyOffset += (playerRacer.velocity == 0 ? 0 : GameScreen.signum(playerRacer.steerInput) * 2);
            if (skyOffset < 0) {
                skyOffset = 239;
            } else if (skyOffset >= 240) {
                skyOffset = 0;
            }

            // Puts the bottom of the sky strip on the horizon line.
            int skyY = horizonLine - skyBuffer.getHeight();

            for(; skyOffset < 0; skyOffset += 240) {
            }

            // The strip is drawn twice to hide the seam. With skyOffset 40, screen x 0 to 199
            // shows strip columns 40 to 239, and x 200 to 239 shows columns 0 to 39.
            int splitX = 240 - skyOffset;
            g.setClip(0, 0, splitX, horizonLine);
            skyBuffer.draw(g, -skyOffset, skyY);
            if (skyOffset != 0) {
                g.setClip(splitX, 0, skyOffset, horizonLine);
                skyBuffer.draw(g, splitX, skyY);
                g.setClip(0, 0, 240, 320);
            }

        }
    }

    /**
     * Reads the scenery group count, then each group's frame count. It stores each group's first
     * frame and count, then loads all frames into one sprite from entries 1 onward. For example,
     * counts 3 and 4 give pairs (0,3) and (3,4) and 7 frames.
     */
    private static final void loadEnvironment() {
        if (envSegments != null) {
            return;
        }

        Renderer.openResource("/env");
        Renderer.seekToEntry(0);
        int totalFrames = 0;
        int groupCount = Renderer.readInt();
        envSegments = new int[groupCount * 2];

        int index;
        for(index = 0; index < groupCount; ++index) {
            int frames = Renderer.readInt();
            envSegments[2 * index + 0] = totalFrames;
            envSegments[2 * index + 1] = frames;
            totalFrames += frames;
        }

        treeSprites = Sprite.allocate(totalFrames);

        for(index = 0; index < totalFrames; ++index) {
            Sprite.setFrame(treeSprites, index, index + 1, 0);
        }

        Renderer.closeResource();
    }

    /**
     * All four values are in 256ths of the row's road width, on both axes, so shapes keep their
     * proportions as they shrink with distance. With a road from x 50 to 150, left 266 gives x
     * 153. A negative height such as -256 fills the 100 pixels above the row top.
     */
    private static final void fillQuad(Graphics g, int left, int top, int width, int height, short[] quad) {
        int spanX = quad[1] - quad[0];
        int spanY = spanX;
        int x = quad[0] + (spanX * left >> 8);
        int w = spanX * width >> 8;
        int y = quad[2] + (spanY * top >> 8);
        int h = spanY * height >> 8;
        if (h < 0) {
            g.fillRect(x, y + h, w, -h);
        } else {
            g.fillRect(x, y, w, h);
        }

    }

    /**
     * Same mapping as fillQuad, but the result goes into the quad fields for the caller to fill.
     */
    private static final void setupQuad(int left, int top, int width, int height, short[] quad) {
        int spanX = quad[1] - quad[0];
        int spanY = spanX;
        quadX = quad[0] + (spanX * left >> 8);
        quadWidth = spanX * width >> 8;
        quadY = quad[2] + (spanY * top >> 8);
        int h = spanY * height >> 8;
        if (h < 0) {
            quadY += h;
            quadHeight = -h;
        } else {
            quadHeight = h;
        }

    }

    /**
     * Types start at 1, while groups start at 0. For a group of 4 frames, zoomFactor 256 picks
     * frame 0 and zoomFactor 64 picks (192 * 4) >> 8 = 3, clamped to the last frame.
     */
    private static final int envSegmentX(int type) {
        --type;
        int frames = envSegments[2 * type + 1];
        // Pick a smaller frame the further away the object is
        int offset = (256 - zoomFactor) * frames >> 8;
        if (offset < 0) {
            offset = 0;
        } else if (offset >= frames) {
            offset = frames - 1;
        }

        return envSegments[2 * type] + offset;
    }

    /**
     * Covers the nine tile entries ahead of the player. Each entry spans 666 distance units, about
     * a third of a 2000-unit segment. Entries are drawn from the farthest to the nearest so that
     * closer objects cover farther ones. Entries with no projected row are skipped.
     */
    private static final void drawEnvironment(Graphics g) {
        g.setClip(0, 0, 240, 320);
        // Distance is stored times 256, so it is shifted down before dividing by the entry length;
        // 9 is added to start at the far end.
        int farTile = (playerRacer.distanceAlongTrack() >> 8) / 666 + 9;
        int tile = farTile % tileCount;
        int remaining = 9;

        // Draw from the farthest tile towards the player
        while(true) {
            int count = remaining--;
            if (count <= 0) {
                return;
            }

            int tileDistance = 666 * tile << 8;
            short[] quad = findRoadQuad(tileDistance, 0);
            if (quad != null) {
                for(int side = 0; side < 2; ++side) {
                    // The left side uses the low nibble and the right side the high nibble;
                    // masking with 15 removes the sign bits that the byte brings in.
                    int type = tileData[tile];
                    if (side != 0) {
                        type >>= 4;
                    }

                    type &= 15;
                    if (type >= 1) {
                        if (type == 5 && countdownTimer == 0) {
                            type = 3;
                        }

                        // Types 8 to 11 add filled shapes, but only once zoomFactor is below 230.
                        // Their shade follows zoomFactor, and types 10 and 11 use double
                        // intensity, which setShadeColor limits to 255.
                        if (type >= 8 && zoomFactor < 230) {
                            g.setClip(0, 0, 240, 320);
                            int shade = GameScreen.clamp(zoomFactor - 1, 0, 255);
                            if (type == 8) {
                                g.setColor(0);
                                fillQuad(g, 240, -240, 90, 235, quad);
                                fillQuad(g, 150, -260, 120, 70, quad);
                                setShadeColor(g, 8421504, shade);
                                fillQuad(g, 266, 0, 190, -256, quad);
                                fillQuad(g, 138, -310, 318, 70, quad);
                            } else if (type == 9) {
                                setShadeColor(g, 8421504, shade);
                                fillQuad(g, -200, 0, 25, -300, quad);
                                fillQuad(g, 430, 0, 25, -300, quad);
                                g.setColor(0);
                                fillQuad(g, -200, -300, 640, 100, quad);
                            } else if (type == 10) {
                                shade += shade;
                                setShadeColor(g, 9474192, shade);
                                fillQuad(g, -25, 0, 15, -140, quad);
                                fillQuad(g, 266, 0, 15, -140, quad);
                                setShadeColor(g, 16777215, shade);
                                fillQuad(g, -50, 0, 30, -200, quad);
                                fillQuad(g, 276, 0, 30, -200, quad);
                                setupQuad(-50, -200, 356, 80, quad);
                                g.fillRect(quadX, quadY, quadWidth, quadHeight);
                            } else if (type == 11) {
                                setShadeColor(g, 16777215, shade + shade);
                                fillQuad(g, 300, 0, 10, -130, quad);
                                fillQuad(g, 520, 0, 10, -130, quad);
                                setupQuad(266, -200, 290, 80, quad);
                                g.fillRect(quadX, quadY, quadWidth, quadHeight);
                            }
                        }

                        // After its shapes, type 8 also draws the type 7 sprite.
                        if (type == 8) {
                            type = 7;
                        }

                        if (type > 0 && type < 8) {
                            int frame = envSegmentX(type);
                            int x;
                            // Type 7 sits on the road edge itself; the other types are moved
                            // outward by one frame width.
                            if (type == 7) {
                                x = side == 0 ? quad[0] : quad[1];
                            } else {
                                x = side == 0 ? quad[0] - treeSprites.frameWidth(frame) : quad[1] + treeSprites.frameWidth(frame);
                            }

                            treeSprites.drawFrameAt(g, frame, x, quad[2]);
                        }
                    }
                }
            }

            // Steps one entry nearer, wrapping below zero.
            tile = (tile - 1 + tileCount) % tileCount;
        }
    }

    public static final void clearRacers() {
        racerCount = 0;
    }

    /**
     * No bounds check is made: more than 20 calls would overflow gridOrder.
     */
    public static final void addRacer(int car) {
        gridOrder[racerCount++] = car;
    }

    public static final void setPlayerSlot(int car) {
        playerSlot = racerCount;
        gridOrder[racerCount++] = car;
    }

    /**
     * Loads everything a race needs, then resets the race state. Track data must be loaded before
     * buildTiles and buildMinimap, and loadHud needs playerSlot. Car sprites load only in game
     * modes 0 and 1: the player's team first, the rival's when input is locked, then the others
     * until ten sets are loaded. Racers start 64 units apart in alternating lanes; qualifying puts
     * everyone at the origin.
     */
    public static final void startRace() {
        Sprite.beginProgress(160);
        Sprite.clearStamp();
        Sprite.trimPool(gameMode == 0 ? 0 : 2);
        Sprite.setStamp(0);
        loadHud();
        loadEnvironment();
        loadEffects();
        buildSky();
        Sprite.setStamp(1);
        loadTrack(trackIndex);
        buildTiles();
        isQualifying = raceState == 1;
        Sprite.setStamp(0);
        buildMinimap();
        Sprite.setStamp(1);
        int loaded = 0;
        int gridSpacing = 512 / (racerCount + 1);
        // Copies the pool's references, so the racers here are the pool's objects.
        System.arraycopy(Racer.racerPool, 0, racers, 0, racers.length);
        if (gameMode < 2) {
            if (gameMode == 1) {
                Sprite.setStamp(2);
            }

            int carIndex = gridOrder[playerSlot] / 2;
            if (carSprites[carIndex] == null) {
                Renderer.openResource("/carO");
                Sprite.beginFrames(carIndex);
                Sprite carSprite;
                carSprites[carIndex] = carSprite = Sprite.allocate(10);

                int frame;
                for(frame = 0; frame < 10; ++frame) {
                    Sprite.setFrame(carSprite, frame, 10 + frame, 0);
                }

                Sprite.endFrames();
                ++loaded;
                if (GameScreen.inputLocked) {
                    carIndex = gridOrder[rivalSlot] / 2;
                    Sprite.beginFrames(carIndex);
                    carSprites[carIndex] = carSprite = Sprite.allocate(10);

                    for(frame = 0; frame < 10; ++frame) {
                        Sprite.setFrame(carSprite, frame, 10 + frame, 0);
                    }

                    Sprite.endFrames();
                    ++loaded;
                }

                // Load the remaining cars until ten sprite sets are in memory
                for(int slot = 0; slot < racerCount; ++slot) {
                    if (loaded < 10) {
                        carIndex = gridOrder[slot] / 2;
                        if (carSprites[carIndex] == null) {
                            Sprite.beginFrames(carIndex);
                            carSprites[carIndex] = carSprite = Sprite.allocate(10);

                            for(frame = 0; frame < 10; ++frame) {
                                Sprite.setFrame(carSprite, frame, 10 + frame, 0);
                            }

                            Sprite.endFrames();
                            ++loaded;
                        }
                    }
                }

                // Every team still without a sprite set shares the player's set.
                Renderer.closeResource();
                Sprite fallback = carSprites[gridOrder[playerSlot] / 2];

                for(int index = 0; index < carSprites.length; ++index) {
                    if (carSprites[index] == null) {
                        carSprites[index] = fallback;
                    }
                }
            }
        }

        int slot = 0;

        // rowsBehind counts down, so slot 0 starts furthest ahead. With four racers, slots 0 to 3
        // start at 256, 192, 128 and 64, with lateral offsets of -128, 128, -128 and 128.
        for(int rowsBehind = racerCount - 1; slot < racerCount; --rowsBehind) {
            int car = gridOrder[slot];
            Racer racer = racers[slot];
            if (isQualifying) {
                racer.setStart(0, 0);
            } else {
                racer.setStart(64 * (rowsBehind + 1), (slot & 1) == 0 ? -128 : 128);
            }

            Sprite sprite = carSprites[car / 2];
            racer.setCarSprite(sprite);
            racer.setGridSlot(car, slot == playerSlot || slot == rivalSlot);
            ++slot;
        }

        playerRacer = racers[playerSlot];
        playerRacer.setCarIndex(gridOrder[playerSlot] / 2);
        playerRacer.role = 1;
        rivalRacer = null;
        // Both slots are consumed here, so the grid must be rebuilt before the next startRace.
        playerSlot = -1;
        rivalSlot = -1;
        raceOver = false;
        countdownTimer = 4200;
        finishTimer = 0;
        messageTimer = 0;
        racePhase = 0;
        bonusPoints = 0;
        startPosition = 0;
        // trackIndex must be below 20, the number of rows in weatherSettings.
        weatherType = weatherSettings[trackIndex][0];
        grassColor = weatherSettings[trackIndex][1];
        paletteIndex = weatherSettings[trackIndex][2];
        laneColor = paletteColors[paletteIndex];
        roadColor = roadColors[paletteIndex];
        refreshLayout();
        if (gameMode == 1) {
            gameMode = 2;
        }

        Sprite.clearStamp();
        Sprite.endProgress();
    }

    /**
     * An exchange sort puts the racer with the greatest distance first. Racers who have finished
     * keep their finishRank. The others are numbered from startPosition in sorted order, and once
     * raceOver is set that number also becomes their finishRank.
     */
    private static final void sortRacers() {
        for(int first = 0; first < racerCount - 1; ++first) {
            for(int second = first + 1; second < racerCount; ++second) {
                Racer leader = racers[first];
                Racer other = racers[second];
                if (leader.distance < other.distance) {
                    racers[first] = other;
                    racers[second] = leader;
                }
            }
        }

        int nextRank = startPosition;
        if (raceOver) {
            // Once the race is over, ranks are frozen
            for(int slot = 0; slot < racerCount; ++slot) {
                Racer racer = racers[slot];
                if (racer.finishRank < 0) {
                    racer.rank = nextRank++;
                    racer.finishRank = racer.rank;
                } else {
                    racer.rank = racer.finishRank;
                }
            }
        } else {
            for(int slot = 0; slot < racerCount; ++slot) {
                Racer racer = racers[slot];
                if (racer.finishRank < 0) {
                    racer.rank = nextRank++;
                } else {
                    racer.rank = racer.finishRank;
                }
            }
        }

    }

    /**
     * Each racer receives input from its role: 1 gets inputFlags, 2 gets pendingAction, anything
     * else gets none. Sorting after all updates lets the ranks reflect this frame.
     */
    private static final void updateRacers() {
        for(int slot = 0; slot < racerCount; ++slot) {
            Racer racer = racers[slot];
            if (racer.role == 1) {
                racer.inputBits = GameScreen.inputFlags;
            } else if (racer.role == 2) {
                racer.inputBits = GameScreen.pendingAction;
            } else {
                racer.inputBits = 0;
            }

            racer.update(frameTime);
        }

        sortRacers();
    }

    /**
     * Labels go to at most ten visible opponents, counted from the back of the field forward.
     * Drawing then runs from the leader backward, so the cars further back are drawn last, over
     * those ahead. In qualifying only the player's car is drawn.
     */
    private static final void drawRacers(Graphics g) {
        int labelsLeft = 10;
        Racer racer;
        if (!isQualifying) {
            int slot = racerCount;

            while(true) {
                int count = slot--;
                if (count <= 0) {
                    break;
                }

                racer = racers[slot];
                if (racer != playerRacer) {
                    if (racer.isVisible()) {
                        racer.showLabel = labelsLeft > 0;
                        --labelsLeft;
                    } else {
                        racer.showLabel = false;
                    }
                }
            }
        }

        for(int slot = 0; slot < racerCount; ++slot) {
            racer = racers[slot];
            if (racer == playerRacer) {
                racer.drawPlayer(g);
            } else if (!isQualifying) {
                racer.drawOpponent(g);
            }
        }

    }

    /**
     * Skipped while a stage change is pending. The racers and phase update first, then the debug
     * keys, the layout, and the exit check.
     */
    public static final void updateGame() {
        if (GameScreen.nextStage != 0) {
            return;
        }
        frameTime = Renderer.frameDelta;
        updateRacers();
        updatePhase();
        if (cheatsEnabled) {
            if ((GameScreen.heldKeys & 131072) != 0) {
                GameScreen.keyEvent = 0;
                GameScreen.heldKeys = 0;
                raceOver = true;
                GameScreen.goToScreen(77);
            }

            // Moves the player, and the rival when input is locked, a third of a lap forward,
            // wrapping the position.
            if ((GameScreen.heldKeys & 65536) != 0) {
                GameScreen.keyEvent = 0;
                GameScreen.heldKeys = 0;
                int jump = segmentCount / 3;
                playerRacer.trackOffset += jump;
                playerRacer.trackPos += jump;
                playerRacer.trackPos %= segmentCount;
                if (GameScreen.inputLocked) {
                    rivalRacer.trackOffset += jump;
                    rivalRacer.trackPos += jump;
                    rivalRacer.trackPos %= segmentCount;
                }
            }
        }

        // Picks up a layout setting changed elsewhere, unless a pit stop is under way.
        if (playerRacer.pitState == 0 && GameData.stats[53] == 1 != isSplitLayout) {
            refreshLayout();
        } else if ((GameScreen.heldKeys & 1048576) != 0) {
            GameData.stats[53] ^= 1;
            refreshLayout();
            GameScreen.heldKeys = 0;
        }

        // The screen changes only after the finish delay runs out and no transition is already
        // running.
        if (finishTimer < 0 && !GameScreen.isTransitioning()) {
            GameScreen.goToScreen(77);
        }

    }

    /**
     * The order matters: drawHorizon must run before drawEnvironment because it fills the rows
     * that findRoadQuad reads. The minimap and HUD are drawn last so they sit on top.
     */
    public static final void paintGame(Graphics g) {
        if (GameScreen.nextStage != 0) {
            return;
        }
        drawSky(g);
        drawHorizon(g);
        drawEnvironment(g);
        drawRacers(g);
        if (isRaining) {
            g.setColor(-1);

            for(int drop = 0; drop < rainDrops; ++drop) {
                int dropX = GameScreen.randomRangeInclusive(0, 240);
                int dropY = GameScreen.randomRangeInclusive(0, 320);
                // Each streak is drawn 3 pixels left and 6 pixels down from a random point.
                g.drawLine(dropX, dropY, dropX - 3, dropY + 6);
            }
        }

        drawTrackOverview(g);
        drawHud(g);
    }

    /**
     * Sets the projection factors and bottom row for the chosen layout. It also resets horizonLine
     * so that drawHorizon rebuilds it on the next frame.
     */
    public static final void setSplitLayout(boolean split) {
        isSplitLayout = split;
        if (isSplitLayout) {
            bottomLine = 320 - (hudPanel != null ? hudPanel.frameHeight(0) / 2 : 0);
            scaleX = 168000L;
            scaleY = 51200L;
        } else {
            bottomLine = 320;
            scaleX = 122880L;
            scaleY = 40960L;
        }

        horizonLine = 0;
    }

    public static final void refreshLayout() {
        setSplitLayout(GameData.stats[53] == 1);
    }

    /**
     * The multiply is done in long, because scaleX times a world x near 128000 would overflow an
     * int. Non-split at depth 0, x 0 maps to 120, while x 64000 maps to (120000 + 30720) >> 8 =
     * 588.
     */
    public static final int projectDistance(int x, int depth) {
        // Perspective divide: x scales by scaleX over depth plus 65536, then shifts right by
        // 8; the 30720 term centres the result near screen x 120.
        return (int)(scaleX * x / (1 + depth + 65536) + 30720L >> 8);
    }

    /**
     * Depth 0 maps to row 320. As depth grows, the row approaches (81920 - scaleY) >> 8, which is
     * 160 non-split and 120 split. Depth 65536 non-split gives about (81920 - 20480) >> 8 = 240.
     */
    public static final int projectHeight(int depth) {
        return (int)(-scaleY * depth / (1 + depth + 65536)) + 81920 >> 8;
    }

    // Quadratic curve through three control points, t in 1/256 steps
    private static final int interpolate(int start, int control, int end, int t) {
        // The weights are (1 - t)², 2t(1 - t) and t². Shifting by 7 instead of 8 supplies the
        // factor 2. At t = 128 the weights are 64, 128 and 64, giving (start + 2 * control + end)
        // / 4.
        long tSquared = t * t >> 8;
        long inverse = 256 - t;
        return (int)(start * (inverse * inverse >> 8) + control * (t * inverse >> 7) + end * tSquared >> 8);
    }

    /**
     * Scales each channel by intensity / 256 and caps it at 255, since callers pass intensities
     * above 256. For example, 128 halves each channel.
     */
    private static final void setShadeColor(Graphics g, int color, int intensity) {
        int blue = color & 255;
        int green = color >> 8 & 255;
        int red = (color >> 16 & 255) * intensity >> 8;
        int shadedGreen = green * intensity >> 8;
        int shadedBlue = blue * intensity >> 8;
        if (red > 255) {
            red = 255;
        }

        if (shadedGreen > 255) {
            shadedGreen = 255;
        }

        if (shadedBlue > 255) {
            shadedBlue = 255;
        }

        g.setColor(red, shadedGreen, shadedBlue);
    }

    /**
     * Both positions and the result are in distance times 256, on a lap of segmentCount * 2000
     * units. For example, on a lap of 1000, going from 900 to 100 gives 200 forward rather than
     * 800 back.
     */
    public static final int signedTrackDistance(int from, int to) {
        int gap = from > to ? from - to : to - from;
        int lapLength = segmentCount * 2000 << 8;
        // Take the shorter way round the lap
        if (gap <= lapLength >> 1) {
            return to > from ? gap : -gap;
        } else {
            gap = lapLength - gap;
            return to > from ? -gap : gap;
        }
    }

    /**
     * Projects three segments ahead as 3 times 64 rows. Each row is 8000 deep, so 64 rows make
     * 512000 = 2000 * 256, one segment. The road centre bends by each segment's heading difference
     * from the player, and a quadratic curve joins the segments. Every row is stored for
     * findRoadQuad, and rows that rise on screen are drawn as grass, road and kerbs.
     */
    private static final void drawHorizon(Graphics g) {
        int sections = 3;
        int rowTop = 0;
        int centerX = -64000;
        int rowDepth = 8000;
        // Starting behind zero puts the camera at the player's offset within the current segment.
        int depth = -(playerRacer.cameraOffset() * 2000);
        int roadLeft = 0;
        int roadRight = 0;
        cameraY = depth;
        g.setClip(0, 0, 240, 320);
        int brightness = 0;
        int segment = playerRacer.currentSegment();
        // Each curve is the heading difference times 500 * 256 / 40, a sideways shift in world
        // units.
        int prevCurve = (GameScreen.wrappedDelta(playerRacer.heading >> 4, segmentHeading(segment - 1)) * 500 << 8) / 40;
        int curve = (GameScreen.wrappedDelta(playerRacer.heading >> 4, segmentHeading(segment + 0)) * 500 << 8) / 40;
        int nextCurve = (GameScreen.wrappedDelta(playerRacer.heading >> 4, segmentHeading(segment + 1)) * 500 << 8) / 40;
        centerX += -(playerRacer.cameraOffset() * curve >> 8);
        centerX -= horizonOffset;
        int prevCenter = centerX - prevCurve;
        int nextCenter = centerX + curve;

        // Each section covers one track segment in 64 rows, from near to far
        for(int section = 0; section < sections; ++section) {
            int lastRow = projectHeight(depth);

            for(int row = 0; row < 64; ++row) {
                int roadX;
                if (row < 32) {
                    // The first half of a section continues the curve from the previous segment's
                    // midpoint, with t from 128 to 252; the second half starts the next curve,
                    // with t from 0 to 124.
                    roadX = interpolate(prevCenter + prevCurve / 2, centerX, centerX + curve / 2, 128 + (row << 2));
                } else {
                    roadX = interpolate(centerX + curve / 2, nextCenter, nextCenter + nextCurve / 2, row - 32 << 2);
                }

                // The road is 128000 units wide; with centerX starting at -64000, it is centred on
                // world x 0.
                int roadEdge = roadX + 128000;
                roadLeft = projectDistance(roadX, depth);
                roadRight = projectDistance(roadEdge, depth);
                rowTop = projectHeight(depth + rowDepth);
                short[] quad = projectedSegments[(section << 6) + row];
                // Rows whose edges cross, or that do not fit in a short, are marked invalid with
                // left x -32768.
                if (roadLeft <= roadRight && roadLeft >= -32768 && roadRight <= 32767) {
                    quad[0] = (short)roadLeft;
                    quad[1] = (short)roadRight;
                    quad[2] = (short)rowTop;
                } else {
                    quad[1] = 32767;
                    quad[0] = -32768;
                }

                // Only rows whose top is not below the previous row's top are drawn.
                if (roadLeft <= roadRight && rowTop <= lastRow) {
                    // Brightness grows with depth: 160 at depth 0 and 220 at ten rows;
                    // setShadeColor limits each channel to 255.
                    brightness = (depth / rowDepth * 3 + 80) * 2;
                    if (brightness < 0) {
                        brightness = 0;
                    }

                    // stripe is 0 to 3 across the 64 rows, so kerb colours change every 16 rows.
                    int stripe = row * 4 >> 6;
                    int kerbColor = stripe == 0 || stripe == 2 ? laneColor : 16777215;
                    int clipTop = Math.max(0, rowTop);
                    int clipBottom = Math.min(bottomLine, lastRow);
                    int roadWidth = roadRight - roadLeft;
                    int rowHeight = clipBottom - clipTop;
                    if (rowHeight > 0) {
                        // Each kerb is a sixteenth of the road width, drawn on both edges over the
                        // road fill.
                        int kerbWidth = roadWidth >> 4;
                        setShadeColor(g, grassColor, brightness);
                        if (roadLeft > 0) {
                            g.fillRect(0, rowTop, roadLeft, rowHeight);
                        }

                        if (roadRight < 240) {
                            g.fillRect(roadRight, rowTop, 240 - roadRight, rowHeight);
                        }

                        setShadeColor(g, roadColor, brightness);
                        g.fillRect(roadLeft + kerbWidth, rowTop, roadWidth - (kerbWidth << 1), rowHeight);
                        setShadeColor(g, kerbColor, brightness);
                        g.fillRect(roadLeft, rowTop, kerbWidth, rowHeight);
                        g.fillRect(roadLeft + roadWidth - kerbWidth, rowTop, kerbWidth, rowHeight);
                    }
                }

                lastRow = rowTop;
                depth += rowDepth;
            }

            // Shifts the curve window forward one segment and fetches the heading beyond the new
            // segment.
            ++segment;
            segment %= segmentCount;
            prevCenter = centerX;
            centerX = nextCenter;
            nextCenter += nextCurve;
            prevCurve = curve;
            curve = nextCurve;
            nextCurve = (GameScreen.wrappedDelta(playerRacer.heading >> 4, segmentHeading(segment + 1)) * 500 << 8) / 40;
        }

        horizonLine = Math.max(horizonLine, rowTop);
    }

    /**
     * Wraps only one lap either way, so the input must lie between -segmentCount and 2 *
     * segmentCount - 1. The point differences are scaled by 16 before taking the angle.
     */
    public static final int segmentHeading(int segment) {
        if (segment < 0) {
            segment += segmentCount;
        } else if (segment >= segmentCount) {
            segment -= segmentCount;
        }

        int next = (segment + 1) % segmentCount;
        return GameScreen.angleOf(trackPoints[next][0] - trackPoints[segment][0] << 4, trackPoints[next][1] - trackPoints[segment][1] << 4);
    }

    /**
     * Maps a track distance to its projected road row. The visible window runs from 51 units
     * behind to 819 ahead, in units of 2000; each row spans 4 of them, so the row is rowOffset /
     * 4. zoomFactor is set before the row search, even when null is returned.
     */
    public static final short[] findRoadQuad(int trackDistance, int lateral) {
        int relative = signedTrackDistance(playerRacer.distanceAlongTrack(), trackDistance);
        int rowOffset = (relative - cameraY) / 2000;
        int tileDistance = relative / 2000;
        if (tileDistance <= 819 && tileDistance >= -51) {
            // For example, 384 units ahead gives 256 - (435 * 256) / 870 = 128.
            zoomFactor = 256 - (tileDistance + 51 << 8) / 870;

            // Skip rows that were not projected on screen
            int row;
            for(row = GameScreen.clamp(rowOffset << 6 >> 8, 0, 191); row < 192 && projectedSegments[row][0] == -32768; ++row) {
            }

            if (row >= 192) {
                return null;
            } else {
                short[] quad = projectedSegments[row];
                // A lateral of -256 maps to the left edge and 256 to the right. For example, a
                // quad from 100 to 200 with lateral 128 gives 100 + (100 * 384 >> 9) = 175.
                playerScreenX = quad[0] + ((quad[1] - quad[0]) * (lateral + 256) >> 9);
                return quad;
            }
        } else {
            return null;
        }
    }
}
