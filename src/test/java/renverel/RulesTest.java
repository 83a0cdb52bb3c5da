/*
 * Checks the rules under the game's jobs on a second GameScreen whose thread is never started, so
 * each test steps it by hand. Keys are pushed onto that screen's key queue, and the high-score or
 * text-input code is called to consume them. The level manager is set up and read directly. Stored
 * scores and levels are read through GameTest's record helpers.
 */
package renverel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

import javax.microedition.lcdui.Display;

import org.junit.Before;
import org.junit.Test;

import pritavik.LevelManager;

/** The rules the jobs rest on: the high-score table, multi-tap input, waves and difficulty. */
public class RulesTest {
    GameScreen shown;
    GameScreen quiet; // a second screen whose thread never starts: the test drives it

    @Before
    public void start() throws Exception {
        GameMIDlet midlet = GameTest.launch();
        shown = (GameScreen) Display.getDisplay(midlet).getCurrent();
        // The launched screen's flag is cleared; the tests drive only quiet.
        shown.running = false;
        quiet = new GameScreen(midlet);
    }

    /** Ends a game with the score at the difficulty and enters the letter of the key as the name. */
    void enter(int score, int key, int difficulty) {
        // Sets the final score and difficulty and puts the high-score code back to state 0, ready
        // to take a name.
        quiet.hud.score = score;
        quiet.game.sprites.difficulty = (byte) difficulty;
        quiet.highScores.state = 0;
        quiet.keyQueue.push(new Integer(key));
        quiet.keyQueue.push(new Integer(-6));
        // Up to 20 steps until state 2; the queue is then emptied so nothing is left over for the
        // next entry.
        for (int i = 0; i < 20 && quiet.highScores.state != 2; i++) quiet.highScores.update();
        quiet.keyQueue.removeAllElements();
    }

    void type(TextInput input, int... keys) {
        for (int key : keys) {
            // Each key is pushed alone and the queue drained before the next, so keys never share
            // the queue.
            quiet.keyQueue.push(new Integer(key));
            while (!quiet.keyQueue.empty()) input.processQueuedKey();
        }
    }

    @Test
    public void highScoresKeepTheirOrderInTheStore() throws Exception {
        // A name is the key's first letter plus the difficulty digit: key 50 at difficulty 3 gives
        // "a3".
        enter(30, 50, 3);
        enter(50, 51, 2);
        enter(40, 52, 1);
        enter(10, 53, 3);
        enter(20, 54, 3);
        enter(60, 55, 3);
        enter(5, 56, 3); // below a full table
        enter(40, 57, 2); // a tie goes below the score already there
        // Six rows remain: 5 is refused by the full table, and the tied 40 goes in below the first
        // 40, pushing 10 out.
        int[] scores = { 60, 50, 40, 40, 30, 20 };
        String[] names = { "p3", "d2", "g1", "w2", "a3", "m3" };
        for (int i = 0; i < scores.length; i++) {
            DataInputStream record = GameTest.record("scores", i + 1);
            assertEquals(scores[i], record.readInt());
            assertEquals(names[i], record.readLine());
        }
    }

    @Test
    public void multiTapCyclesCommitsAndDeletes() throws Exception {
        TextInput input = new TextInput(quiet, quiet.font, 7);
        input.reset();
        // Key -6 with no text entered doesn't finish the input.
        type(input, -6);
        assertFalse(input.finished);
        // Four presses of '2' cycle a, b, c and back to a.
        type(input, 50, 50, 50, 50);
        assertEquals("a", input.text);
        type(input, 51);
        assertEquals("ad", input.text);
        type(input, -7);
        assertEquals("ad", input.text);
        Thread.sleep(2300);
        assertEquals("ad ", input.text);
        type(input, -7);
        assertEquals("a ", input.text);
        // Two presses of '9' give its second letter, x, in place of the trailing space.
        type(input, 57, 57);
        assertEquals("ax", input.text);
        type(input, -6);
        assertTrue(input.finished);
    }

    @Test
    public void aLevelBuildsItsWave() {
        LevelManager levels = quiet.game.sprites;
        levels.difficulty = 3;
        levels.setLevel(1);
        // At level 1 on easy the wave is nine "h" tags.
        assertEquals(Collections.nCopies(9, "h"), new ArrayList<Object>(levels.pending));
        levels.setLevel(14);
        Map<Object, Integer> counts = new TreeMap<Object, Integer>();
        for (Object tag : levels.pending) counts.merge(tag, 1, Integer::sum);
        // The TreeMap orders the tags, so the text is fixed: seven tags eight times each and two
        // "t", 58 in all.
        assertEquals("{b=8, h=8, r1-=8, r2-=8, r3-=8, r8-=8, s=8, t=2}", counts.toString());
    }

    @Test
    public void difficultyScalesTheTimingsAndTheBestLevel() throws Exception {
        LevelManager levels = quiet.game.sprites;
        long[] delays = { 0, 1610, 1680, 2520 };
        int[] best = { 0, 12, 7, 4 };
        // Index 0 is unused; difficulty 1 is hard.
        String[] stores = { "", "hard", "medium", "easy" };
        for (int difficulty = 1; difficulty <= 3; difficulty++) {
            levels.difficulty = (byte) difficulty;
            levels.setLevel(2);
            levels.setLevel(2);
            assertEquals(delays[difficulty], levels.spawnDelay);
            assertEquals(3, levels.shotLimit);
            GameTest.storeLevel(stores[difficulty], best[difficulty]);
        }
        // Each offered level here is the stored best rounded down to a multiple of five: 12 gives
        // 10, 7 gives 5 and 4 gives 0.
        int[] offered = { 0, 10, 5, 0 };
        for (int difficulty = 1; difficulty <= 3; difficulty++) {
            levels.difficulty = (byte) difficulty;
            assertEquals(offered[difficulty], levels.readContinueLevel());
        }
    }
}
