/*
 * Plays a championship through the menus. A one-lap qualifying run sets the grid, and the race
 * awards GameScreen.pointValues by place into GameData.stats[20 + driver]. The standings pages
 * rank drivers and teams, allowing for ties. After the last track the championship ends and can no
 * longer be continued. Screen 70 is the race and 77 its results.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class ChampionshipTest {
    @BeforeClass
    public static void start() throws Exception {
        Game.start();
    }

    /**
     * Runs 71 ms frames until the results screen replaces the race, up to 5000 frames.
     */
    private static void finishRace() {
        for (int i = 0; i < 5000 && GameScreen.screenId == 70; i++)
            RaceTest.drive(0);
        assertEquals(77, GameScreen.screenId);
        Game.settle();
    }

    private static int points(int key) {
        return GameData.stats[20 + key];
    }

    @Test
    public void qualifyingSetsTheGridThenRacesScoreUntilTheFinalResult() {
        GameData.stats[4] = 0;
        GameData.stats[7] = 2;
        GameScreen.enterScreen(0);
        Game.choose(1);
        assertEquals(4, GameScreen.screenId);
        Game.press(Game.RIGHT);
        Game.choose(1);
        assertEquals(14, GameScreen.screenId);
        Game.press(Game.RIGHT);
        Game.choose(1);
        assertEquals(6, GameScreen.screenId);
        // Driver keys go two per team: key 3 is team 1's second driver.
        int player = GameData.stats[0x33];
        assertEquals("team 1, second driver", 3, player);
        Game.choose(0);
        assertEquals(11, GameScreen.screenId);
        Game.choose(0);
        assertEquals("qualifying lap", 1, RaceScene.raceState);
        assertEquals(1, RaceScene.totalLaps);
        finishRace();
        // Qualifying sets startSlot to the final rank; points are recorded before the race so only
        // its award is compared.
        int slot = RaceScene.playerRacer.startSlot;
        assertEquals(RaceScene.playerRacer.rank, slot);
        int[] before = new int[20];
        for (int key = 0; key < 20; key++)
            before[key] = points(key);
        Game.press(Game.SOFT_RIGHT);

        assertEquals("the race follows", 70, GameScreen.screenId);
        assertEquals(0, RaceScene.raceState);
        // Cars further along the track start ahead, so the count of them equals the grid slot.
        int ahead = 0;
        for (int i = 0; i < 20; i++)
            if (RaceScene.racers[i].distance > RaceScene.playerRacer.distance)
                ahead++;
        assertEquals("the player starts from the qualifying place", slot, ahead);
        finishRace();
        for (int i = 0; i < 20; i++) {
            Racer racer = RaceScene.racers[i];
            assertEquals("points go by place", i, racer.rank);
            // Places beyond 8 all get pointValues[8].
            assertEquals(before[racer.index] + GameScreen.pointValues[Math.min(i, 8)], points(racer.index));
        }
        // stats[9] holds the championship race number.
        assertEquals("the next race is counted", 2, GameData.stats[9]);
        Game.press(Game.SOFT_RIGHT);
        assertEquals(6, GameScreen.screenId);
        assertNotNull("championship cars are kept", RaceScene.carSprites[player / 2]);

        Game.choose(2);
        assertEquals("driver standings", 12, GameScreen.screenId);
        int rank = GameScreen.rankDrivers();
        int more = 0, same = 0;
        // With ties, the player's rank may fall anywhere among drivers on equal points.
        for (int key = 0; key < 20; key++) {
            if (points(key) > points(player))
                more++;
            else if (points(key) == points(player))
                same++;
        }
        assertTrue(rank >= more && rank < more + same);
        Game.press(Game.SOFT_RIGHT);
        Game.choose(1);
        assertEquals("team standings", 7, GameScreen.screenId);
        int team = player / 2, teamRank = GameScreen.rankTeams();
        more = same = 0;
        for (int other = 0; other < 10; other++) {
            if (GameScreen.teamPoints(other) > GameScreen.teamPoints(team))
                more++;
            else if (GameScreen.teamPoints(other) == GameScreen.teamPoints(team))
                same++;
        }
        assertTrue(teamRank >= more && teamRank < more + same);
        Game.press(Game.SOFT_RIGHT);

        // Jumping the race counter to the last race makes the next event the final track; after
        // its qualifying and race, stats[9] becomes 0x64 and screen 78 shows the outcome.
        GameData.stats[9] = RaceScene.championshipRaces;
        Game.choose(0);
        assertEquals("the last track", RaceScene.championshipRaces - 1, RaceScene.trackIndex);
        Game.choose(0);
        finishRace();
        Game.press(Game.SOFT_RIGHT);
        finishRace();
        Game.press(Game.SOFT_RIGHT);
        assertEquals("championship over", 78, GameScreen.screenId);
        assertEquals(0x64, GameData.stats[9]);
        assertEquals(GameScreen.rankDrivers(), GameScreen.playerRank);
        Game.press(Game.FIRE);
        assertEquals(0, GameScreen.screenId);
        // Back at the main menu, mode 3 is disabled once the championship is over.
        assertFalse("no championship to continue", GameScreen.canSelectMode(3));
    }
}
