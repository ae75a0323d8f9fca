/*
 * Simulates and draws one car on a track of RaceScene.segmentCount segments that repeats each lap.
 * setStart places the car, and update runs each frame with the elapsed ms. update takes control
 * bits from drive for role 0 and from inputBits otherwise (1 left, 2 right, 4 throttle, 8 brake,
 * 16 pit). From those bits it works out pit stops, speed, drift, fuel, laps and finishing order.
 * keepClear holds the car behind slower cars, and followRoad sets the heading and, for role 1, the
 * camera values.
 */
import javax.microedition.lcdui.Graphics;

public class Racer {
    // A segment is 2000 units long, kept in 1/256 units.
    private static final int SEGMENT = 512000;
    /**
     * fuelLeft >> 16 gives the 0..256 level held in fuel.
     */
    private static final int FULL_TANK = 256 << 16;
    private static final int PIT_SPEED = 800;
    private static final int PIT_SIDE = 220;
    private static final int PIT_STOP_TIME = 3000;
    /**
     * One car length, 200 units, in the 1/256 units of distanceAlongTrack.
     */
    private static final int CAR_LENGTH = 51200;
    private static final int CAR_WIDTH = 90;

    public static final Racer[] racerPool = new Racer[20];

    public int index;
    /**
     * 0 is driven by drive(); setGridSlot gives 2 to a human car; followRoad moves the camera only
     * for 1.
     */
    public int role;
    public int inputBits;
    public boolean showLabel;
    public int startSlot;
    /**
     * trackPos wraps to the lap, while trackOffset counts every segment driven, which gives the
     * laps.
     */
    public int trackPos;
    public int trackOffset;
    public int distance;
    public int heading;
    public int velocity;
    public int throttle;
    public int steer;
    public int steerInput;
    public int lap;
    public int lapTime;
    public int totalTime;
    public int time;
    public int finishRank = -1;
    public int rank;
    public int placeNumber;
    public int fuel;
    public boolean crashed;
    /**
     * 0 racing, 1 heading for the box, 2 refuelling, 3 leaving the pit lane.
     */
    public int pitState;
    public boolean isPitting;
    public int screenY;
    private int team;
    private int segmentPos;
    // Sideways position in 1/256 of a lateral unit.
    private int side;
    private int lateral;
    private int fuelLeft;
    private int pitTimer;
    private int lane;
    private int mood;
    private int moodTimer;
    private int dodge;
    private int dodgeTimer;
    private Sprite carSprite;

    static {
        for(int i = 0; i < racerPool.length; ++i) {
            racerPool[i] = new Racer();
        }
    }

    /**
     * ahead holds whole segments above its low byte, which is in 1/256 of a segment: 0x302 gives
     * trackOffset 3 and segmentPos 4000. side keeps lateral times 256.
     */
    public final void setStart(int ahead, int lateral) {
        trackOffset = ahead >> 8;
        segmentPos = (ahead & 255) * 2000;
        trackPos = trackOffset % RaceScene.segmentCount;
        distance = trackOffset * SEGMENT + segmentPos;
        side = lateral << 8;
        this.lateral = lateral;
        velocity = 0;
        throttle = 0;
        steer = 0;
        steerInput = 0;
        lap = 0;
        lapTime = 0;
        totalTime = 0;
        time = 0;
        fuelLeft = FULL_TANK;
        fuel = 256;
        finishRank = -1;
        crashed = false;
        pitState = 0;
        isPitting = false;
        pitTimer = 0;
        lane = (GameScreen.nextRandom16() & 127) - 64;
        mood = 0;
        moodTimer = 0;
        dodge = 0;
        dodgeTimer = 0;
        followRoad();
    }

    public final void setCarSprite(Sprite sprite) {
        carSprite = sprite;
    }

    public final void setGridSlot(int car, boolean human) {
        index = car;
        team = car / 2;
        role = human ? 2 : 0;
    }

    public final void setCarIndex(int team) {
        this.team = team;
    }

    public final int cameraOffset() {
        return segmentPos / 2000;
    }

    public final int currentSegment() {
        return trackPos;
    }

    public final int distanceAlongTrack() {
        // Addition binds before the shift, so this is (trackPos * 2000 + whole units) << 8, within
        // one lap.
        return trackPos * 2000 + (segmentPos >> 8) << 8;
    }

    public final boolean isVisible() {
        return RaceScene.findRoadQuad(distanceAlongTrack(), lateral) != null;
    }

    /**
     * stats[1] of 5 gives 2900, or 2610 in rain.
     */
    private static final int topSpeed(byte[] stats) {
        int top = 2300 + stats[1] * 120;
        return RaceScene.isRaining ? top * 9 / 10 : top;
    }

    // Fuel used over the given distance; a full tank lasts about four laps, longer with economy.
    private static final int fuelFor(long moved, byte[] stats) {
        // Economy stats[5] of 3 makes a tank last exactly four laps; long arithmetic keeps moved *
        // FULL_TANK from overflowing.
        long tank = (long)RaceScene.segmentCount * SEGMENT * 4 * (27 + stats[5]) / 30;
        return (int)(moved * FULL_TANK / tank);
    }

    public final void update(int ms) {
        startSlot = rank;
        placeNumber = rank + 1;
        // During the lights the car only keeps its heading and camera in step.
        if (RaceScene.countdownTimer > 0) {
            followRoad();
            return;
        }

        byte[] stats = RaceScene.driverStats[team];
        int segments = RaceScene.segmentCount;
        // A pit request counts only here, once per stop, and never after the finish.
        boolean inPitLane = trackPos >= segments - 13 && trackPos <= segments - 3;
        int bits = role == 0 ? drive(stats, ms) : inputBits;
        if ((bits & 16) != 0 && inPitLane && pitState == 0 && finishRank < 0) {
            pitState = 1;
        }

        int top = topSpeed(stats);
        boolean pitLane = pitState == 1 && inPitLane || pitState == 3;
        if (pitLane) {
            // The pit lane is on the right, driven at pit speed.
            top = PIT_SPEED;
            bits = 4;
            // Each team has its box along the lane.
            if (pitState == 1 && trackPos >= segments - 12 + team) {
                velocity = 0;
                throttle = 0;
                isPitting = true;
                pitState = 2;
                pitTimer = PIT_STOP_TIME;
            }
        }

        if (pitState == 2) {
            bits = 0;
            velocity = 0;
            // The integer refuel rate can fall short, so the end of the stop sets a full tank.
            fuelLeft = Math.min(FULL_TANK, fuelLeft + FULL_TANK / PIT_STOP_TIME * ms);
            pitTimer -= ms;
            if (pitTimer <= 0) {
                fuelLeft = FULL_TANK;
                pitState = 3;
            }
        } else if (pitState == 3 && !inPitLane) {
            pitState = 0;
            isPitting = false;
        }

        if (crashed) {
            bits = 0;
        } else if (finishRank >= 0) {
            // After the line the car cruises on.
            top = 1000;
            bits = bits & 3 | 4;
        }

        if ((bits & 4) != 0) {
            throttle = Math.min(1600, throttle + ms * (4 + stats[2]) / 12);
        } else {
            throttle = Math.max(0, throttle - ms * 2);
        }

        // A throttle of 800 of 1600 with top 2900 asks for 1450; above the wanted speed the car
        // slows by ms/4, or by ms when crashed.
        int wanted = top * throttle / 1600;
        if (velocity < wanted) {
            velocity = Math.min(wanted, velocity + ms * (3 + stats[2]) / 20);
        } else {
            velocity = Math.max(wanted, velocity - (crashed ? ms : ms / 4));
        }

        if ((bits & 8) != 0) {
            velocity = Math.max(0, velocity - ms * (2 + stats[4]) / 4);
        }

        // Off the road the car slows hard.
        if ((lateral > 256 || lateral < -256) && velocity > 700) {
            velocity = Math.max(700, velocity - ms * 3);
        }

        // Pit lane steering aims for lateral PIT_SIDE; computer cars set steer in drive; human
        // steering ramps to ±1500.
        if (pitLane || role == 0) {
            if (pitLane) {
                steer = GameScreen.clamp((PIT_SIDE - lateral) * 24, -1500, 1500);
            }
            steerInput = GameScreen.signum(steer);
        } else {
            steerInput = (bits & 1) != 0 ? -1 : ((bits & 2) != 0 ? 1 : 0);
            int want = steerInput * 1500;
            int rate = ms * (4 + stats[3]);
            steer = steer < want ? Math.min(want, steer + rate) : Math.max(want, steer - rate);
        }

        // Grip is 3 in rain and 4 when dry; it scales steering down and the outward push, times 8
        // - grip, up.
        int grip = RaceScene.isRaining ? 3 : 4;
        // Slow cars steer with more lock.
        side += (steer * (velocity + Math.min(velocity, 800)) >> 8) * ms * (2 + stats[3]) * grip >> 12;
        // The bend ahead pushes the car outwards, more in the rain.
        side -= RaceScene.bendAhead(trackPos) * (velocity >> 6) * ms * (8 - grip) / 250;
        side = GameScreen.clamp(side, -400 << 8, 400 << 8);
        lateral = side >> 8;

        keepClear();

        // Velocity 2900 over 71 ms moves 2900 * 71 * 80 >> 8 = 64343, about an eighth of SEGMENT;
        // the loop handles crossing several segments at once.
        int moved = velocity * ms * 80 >> 8;
        segmentPos += moved;
        while (segmentPos >= SEGMENT) {
            segmentPos -= SEGMENT;
            ++trackOffset;
            trackPos = (trackPos + 1) % segments;
        }

        if (finishRank < 0) {
            distance = trackOffset * SEGMENT + segmentPos;
        }

        // Time and fuel stop after the finish or a crash, and an empty tank makes the car crashed.
        // A lap is counted when trackOffset passes the next multiple of segments.
        if (finishRank < 0 && !crashed) {
            lapTime += ms;
            totalTime += ms;
            fuelLeft -= fuelFor(moved, stats);
            if (fuelLeft <= 0) {
                fuelLeft = 0;
                crashed = true;
            }

            if (trackOffset / segments > lap) {
                lap = trackOffset / segments;
                if (time == 0 || lapTime < time) {
                    time = lapTime;
                }

                lapTime = 0;
                if (lap >= RaceScene.totalLaps) {
                    finishRank = RaceScene.startPosition++;
                    // Every finisher counts as standing on the line, so the order stays as they crossed it.
                    distance = lap * segments * SEGMENT;
                }
            }
        }

        fuel = fuelLeft >> 16;
        followRoad();
    }

    // The computer's driving: the inside of bends at a speed from the team's ratings.
    private final int drive(byte[] stats, int ms) {
        // mood is redrawn every 3000 ms, and a dodge ends when its timer runs out.
        int curve = RaceScene.bendAhead(trackPos);
        moodTimer -= ms;
        if (moodTimer <= 0) {
            moodTimer = 3000;
            mood = GameScreen.nextRandom16() % 161 - 80;
        }

        if (dodgeTimer > 0) {
            dodgeTimer -= ms;
        } else {
            dodge = 0;
        }

        // The target line is three times the bend plus lane and 110 per dodge, within ±200; steer
        // follows the gap plus a bend term that shrinks with stats[3].
        int target = GameScreen.clamp(curve * 3 + lane + dodge * 110, -200, 200);
        steer = GameScreen.clamp((target - lateral) * 24 + curve * 60 / (2 + stats[3]), -1500, 1500);
        // stats[6] of 0 gives 90% of top speed, less a bend penalty, plus mood; between limit and
        // limit + 150 the car neither accelerates nor brakes.
        int limit = topSpeed(stats) * (90 + 2 * stats[6]) / 100 - Math.abs(curve) * (16 - 2 * stats[3]) + mood;
        int bits = 0;
        if (velocity < limit) {
            bits |= 4;
        } else if (velocity > limit + 150) {
            bits |= 8;
        }

        int segments = RaceScene.segmentCount;
        // Checked once per lap where the pit lane opens; the second test keeps the car out while
        // two more laps of fuel remain.
        if (trackPos == segments - 13 && pitState == 0) {
            // Pits when the fuel will not last the rest of the race, at the last stop it can reach.
            long left = (long)(RaceScene.totalLaps * segments - trackOffset) * SEGMENT - segmentPos;
            if (fuelFor(left, stats) > fuelLeft && fuelFor(2L * segments * SEGMENT, stats) > fuelLeft) {
                bits |= 16;
            }
        }

        return bits;
    }

    // A car that reaches one just ahead of it, side by side, takes its speed or moves aside.
    private final void keepClear() {
        for(int slot = 0; slot < RaceScene.racerCount; ++slot) {
            Racer other = RaceScene.racers[slot];
            if (other != this && !other.isPitting && velocity > other.velocity && Math.abs(other.lateral - lateral) < CAR_WIDTH) {
                int gap = RaceScene.signedTrackDistance(distanceAlongTrack(), other.distanceAlongTrack());
                // Only a faster car closes in; with a positive gap under one car length it takes
                // the other's speed, and a computer car dodges away for 1500 ms.
                if (gap > 0 && gap < CAR_LENGTH) {
                    velocity = other.velocity;
                    if (role == 0) {
                        dodge = other.lateral > lateral ? -1 : 1;
                        dodgeTimer = 1500;
                    }
                }
            }
        }
    }

    private final void followRoad() {
        int from = RaceScene.segmentHeading(trackPos);
        int turn = GameScreen.wrappedDelta(from, RaceScene.segmentHeading(trackPos + 1));
        // Blends this segment's heading into the next one's by cameraOffset, wrapped to 0..4095:
        // from 10, turn 2 and offset 128 give 160 + (2 * 128 >> 4) = 176.
        heading = (from << 4) + (turn * cameraOffset() >> 4) & 4095;
        if (role == 1) {
            RaceScene.horizonOffset = lateral * 250;
            if (RaceScene.hudPanel != null) {
                // Centres two frame-0 widths and one frame-1 width in 240 pixels, moved up to 10
                // pixels by steer.
                int width = 2 * RaceScene.hudPanel.frameWidth(0) + RaceScene.hudPanel.frameWidth(1);
                screenY = (240 - width) / 2 - steer / 150;
            }
        }
    }

    public final void drawOpponent(Graphics g) {
        short[] quad = RaceScene.findRoadQuad(distanceAlongTrack(), lateral);
        if (quad == null) {
            return;
        }

        // zoomFactor 128 gives frame 1280 >> 8 = 5; anchor 0x21 is HCENTER | BOTTOM, placing the
        // label above the car.
        int frame = GameScreen.clamp((256 - RaceScene.zoomFactor) * 10 >> 8, 0, 9);
        int x = RaceScene.playerScreenX;
        carSprite.drawFrameAt(g, frame, x, quad[2]);
        if (showLabel) {
            GameScreen.menuFont.drawString(g, RaceScene.driverNames[index >> 1][index & 1], x, quad[2] - carSprite.frameHeight(frame) - 1, 0x21);
        }
    }

    public final void drawPlayer(Graphics g) {
        if (RaceScene.isSplitLayout) {
            return;
        }

        if (RaceScene.isRaining && velocity > 0) {
            RaceScene.effectSprite.drawFrameAt(g, Renderer.blinkOn ? 0 : 1, 120, 318);
        }

        // Frame 4 is straight ahead; steer of -1500 or 1500 gives frame 0 or 8.
        RaceScene.referenceSprite.drawFrameAt(g, 4 + steer * 4 / 1500, 120, 314);
    }
}
