/*
 * Drives single races and a practice lap through the menus, each frame 71 ms long. drive holds the
 * player near the middle of the road, and a race ends on results screen 77. The tests check lap
 * counting, finishing order and times, pausing, fuel and the pit stop, and a one-car practice lap.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class RaceTest {
    @BeforeClass
    public static void start() throws Exception {
        Game.start();
    }

    /** Single race through the menus: team, track, then RACE (or PRACTICE). */
    static void startRace(int laps, int item) {
        // Laps option 0 gives two laps and 2 gives five; the menu steps pick team 2 and track 1,
        // then item 0 races and item 1 practises.
        GameData.stats[4] = laps;
        GameData.stats[7] = 2;
        GameData.stats[5] = 1;
        GameData.stats[6] = 0;
        GameScreen.enterScreen(0);
        Game.choose(0);
        Game.choose(0);
        Game.press(Game.RIGHT);
        Game.choose(1);
        assertEquals(8, GameScreen.screenId);
        Game.press(Game.RIGHT);
        Game.settle();
        assertEquals(1, RaceScene.trackIndex);
        Game.choose(1);
        Game.choose(item);
        assertEquals(70, GameScreen.screenId);
    }

    /** A race frame with the player kept near the middle of the road. */
    static void drive(int extraKeys) {
        // horizonOffset is lateral * 250 for the camera car, so this reads the player's lateral
        // back; outside ±20 it steers toward the middle.
        int lateral = RaceScene.horizonOffset / 250;
        GameScreen.heldKeys = (lateral > 20 ? Game.LEFT : lateral < -20 ? Game.RIGHT : 0) | extraKeys;
        Game.frame();
    }

    @Test
    public void aSingleRaceStartsMovesCountsLapsAndFinishesInOrderWithTimes() {
        startRace(0, 0);
        assertEquals(20, RaceScene.racerCount);
        assertEquals(2, RaceScene.totalLaps);
        assertEquals("the player drives the team picked", 2, RaceScene.playerRacer.index / 2);
        assertTrue(RaceScene.countdownTimer > 0);
        // Racer.update only follows the road while countdownTimer is above 0, so the speed stays
        // 0.
        while (RaceScene.countdownTimer > 0) {
            drive(0);
            assertEquals("no move before the lights", 0, RaceScene.playerRacer.velocity);
        }
        int lapsSeen = 0;
        for (int i = 0; i < 5000 && GameScreen.screenId == 70; i++) {
            drive(0);
            lapsSeen = Math.max(lapsSeen, RaceScene.playerRacer.lap);
        }
        assertEquals("results", 77, GameScreen.screenId);
        assertEquals(2, lapsSeen);
        boolean[] places = new boolean[20];
        // Results are sorted by rank; finishRank must cover 0..19 once each, and a later car has
        // less distance or finished later.
        for (int i = 0; i < 20; i++) {
            Racer racer = RaceScene.racers[i];
            assertEquals("sorted by place", i, racer.rank);
            places[racer.finishRank] = true;
            assertTrue("every driver has a time", racer.time > 0);
            if (i > 0)
                assertTrue(RaceScene.racers[i - 1].distance >= racer.distance || racer.finishRank > RaceScene.racers[i - 1].finishRank);
        }
        for (int i = 0; i < 20; i++)
            assertTrue(places[i]);
        Game.settle();
        Game.press(Game.SOFT_RIGHT);
        assertEquals("back to the track page", 8, GameScreen.screenId);
        // Leaving a single race releases its car sprites.
        assertNull("single race cars are released", RaceScene.carSprites[2]);
    }

    @Test
    public void pauseHoldsTheRaceAndContinueResumesIt() {
        startRace(1, 0);
        for (int i = 0; i < 120; i++)
            drive(0);
        Racer player = RaceScene.playerRacer;
        // The left soft key opens pause screen 10, where frames leave distance unchanged; item 0
        // resumes.
        Game.press(Game.SOFT_LEFT);
        assertEquals(10, GameScreen.screenId);
        int distance = player.distance;
        for (int i = 0; i < 30; i++)
            Game.frame();
        assertEquals(distance, player.distance);
        Game.choose(0);
        assertEquals(70, GameScreen.screenId);
        drive(0);
        assertTrue(player.distance > distance);

        // Pause item 2 and a FIRE to confirm quit to the single race page.
        Game.press(Game.SOFT_LEFT);
        Game.choose(2);
        Game.press(Game.FIRE);
        assertEquals("QUIT RACE leads back to the single race page", 1, GameScreen.screenId);
    }

    @Test
    public void withoutAStopTheFuelRunsOutAndAStopInThePitLaneRefuels() {
        startRace(2, 0);
        Racer player = RaceScene.playerRacer;
        // Without a stop, the tank, which lasts about four laps, runs dry in a five-lap race and
        // the car retires.
        for (int i = 0; i < 12000 && GameScreen.screenId == 70; i++)
            drive(0);
        assertTrue("out of fuel", player.crashed);
        assertEquals(0, player.fuel);
        assertTrue("before the end of five laps", player.lap < 5);
        assertEquals("the race ended for the player", 77, GameScreen.screenId);
        assertEquals("a retired car has no time", 0, player.time);

        startRace(2, 0);
        player = RaceScene.playerRacer;
        int pitKey = GameData.stats[14];
        int lowest = 256;
        boolean stopped = false;
        int refilled = 0;
        // The pit key is held only on lap 1 from segments - 12, inside the pit lane, so the car
        // stops at its box once; refilled captures the fuel as it leaves.
        for (int i = 0; i < 3000 && player.lap < 2; i++) {
            boolean pitLane = player.trackPos >= RaceScene.segmentCount - 12;
            drive(player.lap == 1 && pitLane ? pitKey : 0);
            lowest = Math.min(lowest, player.fuel);
            if (player.pitState == 2) {
                stopped = true;
                assertTrue(player.isPitting);
                assertEquals(0, player.velocity);
            }
            if (player.pitState == 3 && refilled == 0)
                refilled = player.fuel;
        }
        assertTrue("stopped at the box", stopped);
        assertTrue("the tank was low", lowest < 150);
        assertEquals("refilled", 256, refilled);
        assertEquals(0, player.pitState);
        assertFalse(player.isPitting);
    }

    @Test
    public void practiceIsOneLapAlone() {
        // Practice has one racer and raceState 2; the best lap must match the last lapTime seen
        // before finishing, within one 71 ms frame.
        startRace(1, 1);
        assertEquals(1, RaceScene.racerCount);
        assertEquals(2, RaceScene.raceState);
        assertEquals("the team picked", 2, RaceScene.playerRacer.index / 2);
        Racer player = RaceScene.playerRacer;
        int driven = 0;
        for (int i = 0; i < 3000 && GameScreen.screenId == 70; i++) {
            if (player.finishRank < 0)
                driven = player.lapTime;
            drive(0);
        }
        assertEquals(77, GameScreen.screenId);
        assertTrue("a lap was driven", driven > 10000);
        assertEquals("the best lap is the lap driven", driven, player.time, 71);
    }
}
