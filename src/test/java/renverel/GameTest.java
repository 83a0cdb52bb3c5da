/*
 * Drives the game's MIDlet end to end in a windowless MicroEmulator and checks each job as a
 * player would see it. Every test launches the MIDlet with an in-memory record store and presses
 * key codes straight into the GameScreen. It then either paints a frame and reads its pixels, or
 * reads fields of the game, its level manager, the HUD and the record stores. The pixel helpers
 * turn a frame into the widths of its lines of text, which are compared with font widths, or into
 * the 1-9 keys whose grid cells show a colour. The game runs on its own thread, so checks poll
 * through waitFor instead of asserting at once.
 */
package renverel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import pritavik.Game;

/**
 * One test for each job of the game, run on the real MIDlet in MicroEmulator without a window.
 * The screen is read as a player sees it: the placeholder art is flat colour, so text shows as bars.
 */
public class GameTest {
    // the colours of the placeholder images under src/main/resources/res
    static final int FONT = 0xf0f0f0, SELECTED = 0xf0c020, BAR = 0x60e060, CREDITS = 0x808080;
    static final int MEDPACK = 0xe0e0e0, ROBOT = 0xc03030, BOOSTER = 0x3050d0, BOMB = 0x404040, MISSILE = 0x30a0c0;
    /**
     * Every colour that marks a grid cell as taken; emptyKey looks for a cell showing none of
     * them.
     */
    static final int[] OCCUPANTS = { MEDPACK, ROBOT, 0xd07020, 0xa030a0, MISSILE, 0x30a040, BOMB, BOOSTER, 0x806020, 0xf0d020 };
    /**
     * Only the rendered widths of these labels are compared, so "sound on" must become "sound off"
     * once sound is switched off.
     */
    static final String[] MAIN_MENU = { "new game", "highscores", "sound on", "help", "exit" };

    /**
     * Set afresh by start before each test from the emulator's current MIDlet, its displayed
     * canvas and that canvas's game.
     */
    GameMIDlet midlet;
    GameScreen screen;
    Game game;

    /**
     * A condition polled by waitFor; an exception it throws fails the test.
     */
    interface Check {
        boolean ok() throws Exception;
    }

    /** Starts the MIDlet in the emulator, with a new record store, and waits for its screen. */
    static GameMIDlet launch() throws Exception {
        // The "--rms memory" option keeps record stores in memory rather than on disk, so the
        // tests' records don't outlive the run.
        Headless.main(new String[] { "--usesystemclassloader", "--rms", "memory", "renverel.GameMIDlet" });
        GameMIDlet midlet = (GameMIDlet) MIDletBridge.getCurrentMIDlet();
        // The display has no current screen until the MIDlet shows one, so casting before then
        // would fail.
        waitFor(() -> Display.getDisplay(midlet).getCurrent() != null);
        return midlet;
    }

    @Before
    public void start() throws Exception {
        midlet = launch();
        screen = (GameScreen) Display.getDisplay(midlet).getCurrent();
        game = screen.game;
    }

    @After
    public void stop() {
        // The exit test checks that leaving the game clears this flag by itself; here it is
        // cleared after every test.
        screen.running = false;
    }

    static void waitFor(Check check) throws Exception {
        // Polls every 20 ms for up to 15 s; once the deadline passes, the next failed check ends
        // the test with "timed out".
        long end = System.currentTimeMillis() + 15000;
        while (!check.ok()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /**
     * keyPressed is called on the test thread, not through the emulator's event queue, and each
     * key is followed by 250 ms so the game thread can act on it before the next one.
     */
    void press(int... keys) throws Exception {
        for (int key : keys) {
            screen.keyPressed(key);
            Thread.sleep(250);
        }
    }

    /**
     * Paints the screen into an off-screen image the canvas's size and reads its pixels back;
     * painting can throw while the game thread changes a cell, so it is tried six times before the
     * error is passed on.
     */
    int[] frame() {
        int w = screen.getWidth(), h = screen.getHeight();
        int[] rgb = new int[w * h];
        for (int tries = 0;; tries++) {
            try {
                Image image = Image.createImage(w, h);
                screen.paint(image.getGraphics());
                image.getRGB(rgb, 0, w, 0, 0, w, h);
                break;
            } catch (RuntimeException e) { // the game's thread changed a cell while it was drawn
                if (tries == 5) throw e;
            }
        }
        // The alpha byte is masked off so pixels compare equal to the 0xRRGGBB constants.
        for (int i = 0; i < rgb.length; i++) rgb[i] &= 0xffffff;
        return rgb;
    }

    /** The widths of the lines of text on the screen, top to bottom. */
    List<Integer> lines() {
        // Counts the text-coloured pixels in each row and groups equal counts into runs; because
        // the placeholder glyphs are flat bars, a row of text counts as many pixels as the text is
        // wide. With a character height of 12, a 24-row run of 80 pixels adds 80 twice, and a run
        // shorter than 12 rows adds nothing.
        int w = screen.getWidth(), h = screen.getHeight(), line = screen.font.getCharHeight();
        int[] rgb = frame();
        List<Integer> lines = new ArrayList<Integer>();
        int last = 0, run = 0;
        // The extra row at y == h counts zero, which flushes the last run of text.
        for (int y = 0; y <= h; y++) {
            int n = 0;
            for (int x = 0; y < h && x < w; x++) {
                if (rgb[y * w + x] == FONT || rgb[y * w + x] == SELECTED) n++;
            }
            if (n == last) {
                run++;
                continue;
            }
            // Integer division: a 30-row run with 12-row lines adds two entries; runs of count
            // zero add none.
            for (int i = 0; last > 0 && i < run / line; i++) lines.add(last);
            last = n;
            run = 1;
        }
        return lines;
    }

    List<Integer> widths(String... texts) {
        List<Integer> widths = new ArrayList<Integer>();
        for (String text : texts) widths.add(screen.font.getTextWidth(text));
        return widths;
    }

    /**
     * Passes once the lines on screen have exactly these widths in this order; a different text of
     * the same width would also pass.
     */
    void see(String... texts) throws Exception {
        waitFor(() -> lines().equals(widths(texts)));
    }

    /** The keys 1-9 (as key codes) of the cells that show any of the colours. */
    Set<Integer> keysShowing(int... colours) {
        int w = screen.getWidth();
        int[] rgb = frame();
        Set<Integer> keys = new TreeSet<Integer>();
        // Starting at row 17 skips the top 17 rows of the screen.
        for (int i = 17 * w; i < rgb.length; i++) {
            for (int colour : colours) {
                if (rgb[i] == colour) {
                    int x = i % w, y = i / w;
                    // Maps a pixel to a cell of a 3x3 grid, with column bounds at x 64 and 112 and
                    // row bounds at y 84 and 137, giving key code 49 + 3 * row + column. For
                    // example, pixel (100, 150) lies in row 2, column 1, giving 56, the key '8'.
                    keys.add(49 + (y < 84 ? 0 : y < 137 ? 3 : 6) + (x < 64 ? 0 : x < 112 ? 1 : 2));
                }
            }
        }
        return keys;
    }

    /**
     * The TreeSet is ordered, so this returns the lowest key whose cell shows the colour.
     */
    int keyShowing(int colour) throws Exception {
        waitFor(() -> !keysShowing(colour).isEmpty());
        return keysShowing(colour).iterator().next();
    }

    /**
     * Returns the lowest key from 49 up whose cell shows none of the occupant colours.
     */
    int emptyKey() {
        Set<Integer> taken = keysShowing(OCCUPANTS);
        for (int key = 49;; key++) if (!taken.contains(key)) return key;
    }

    /** The energy bars in the HUD; they blink when low, so the most seen in half a second. */
    int energy() throws Exception {
        // Counts BAR pixels in four frames taken 120 ms apart and keeps the highest count, so a
        // blink that hides the bars doesn't lower the result.
        int most = 0;
        for (int i = 0; i < 4; i++) {
            int n = 0;
            for (int pixel : frame()) if (pixel == BAR) n++;
            // Each bar counts as 24 pixels: 216 bar pixels give 9 bars.
            most = Math.max(most, n / 24);
            Thread.sleep(120);
        }
        return most;
    }

    void menu() throws Exception {
        // Key 53 ('5') leaves the credits.
        press(53);
        see(MAIN_MENU);
    }

    static void storeLevel(String difficulty, int level) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Written as a 4-byte big-endian int, in a store named after the difficulty and created if
        // missing.
        new DataOutputStream(bytes).writeInt(level);
        RecordStore.openRecordStore(difficulty, true).addRecord(bytes.toByteArray(), 0, 4);
    }

    static DataInputStream record(String store, int id) throws Exception {
        // getRecord throws if the store has no record with this id.
        return new DataInputStream(new ByteArrayInputStream(RecordStore.openRecordStore(store, true).getRecord(id)));
    }

    /** From the main menu, "continue at level" at the difficulty, where that level is stored. */
    void continueAt(String difficulty, int level) throws Exception {
        // Stored first so the difficulty's menu offers "continue at level".
        storeLevel(difficulty, level);
        press(53);
        // One press of '8' moves down one entry for each place the difficulty sits below "easy".
        for (int i = Arrays.asList("easy", "medium", "hard").indexOf(difficulty); i > 0; i--) press(56);
        press(53);
        see("start new game", "continue at level " + level);
        // '8' moves to "continue at level", and '5' picks it.
        press(56, 53);
        waitFor(() -> game.phase == Game.STATE_ACTIVE && game.sprites.level == level);
        Thread.sleep(200); // its wave is built
    }

    @Test
    public void startShowsCreditsThenMainMenu() throws Exception {
        // The credits show no text, only the credits colour at pixel (88, 110).
        Thread.sleep(300);
        assertTrue(lines().isEmpty());
        assertEquals(CREDITS, frame()[110 * screen.getWidth() + 88]);
        menu();
    }

    @Test
    public void newGameAsksDifficultyAndOffersContinueFromLevelFive() throws Exception {
        storeLevel("medium", 5);
        menu();
        press(53);
        see("easy", "medium", "hard");
        // '8' then '5' picks medium, which has level 5 stored.
        press(56, 53);
        see("start new game", "continue at level 5");
        // Key -7 goes back from the difficulty menu to the main menu.
        press(-7);
        see(MAIN_MENU);
        // Easy has nothing stored, so picking it starts level 1 at once.
        press(53, 53);
        // Easy, the first entry, is difficulty 3; hard is 1.
        waitFor(() -> game.sprites.difficulty == 3);
        assertEquals(Game.STATE_ACTIVE, game.phase);
        assertEquals(1, game.sprites.level);
        assertEquals(9, game.sprites.pending.size());
    }

    @Test
    public void keysFireAtTheirCellsHitsScoreMissesCostEnergyAfterTheTutorial() throws Exception {
        menu();
        press(53, 53);
        waitFor(() -> keysShowing(MEDPACK).size() == 9);
        // The tutorial wave fills all nine cells with med packs; hitting key '3' clears that cell
        // and scores 5.
        press(51);
        waitFor(() -> !keysShowing(MEDPACK).contains(51));
        assertEquals(8, keysShowing(MEDPACK).size());
        assertEquals(5, screen.hud.score);
        assertEquals(1, energy());
        // Pressing the now empty cell during the tutorial costs neither score nor energy.
        press(51);
        Thread.sleep(300);
        assertEquals(5, screen.hud.score);
        assertEquals(1, energy());

        // Clearing the other eight med packs brings the score to 9 x 5 = 45.
        for (int key : keysShowing(MEDPACK)) press(key);
        waitFor(() -> game.phase == Game.STATE_ROUND_COMPLETE);
        press(53);
        int robot = keyShowing(ROBOT);
        // Energy is full, nine bars, once the tutorial ends.
        assertEquals(9, energy());
        press(robot);
        // A robot is worth 10: 45 + 10 = 55.
        waitFor(() -> screen.hud.score == 55);
        // After the tutorial, a miss costs one bar, leaving 8.
        press(emptyKey());
        assertEquals(8, energy());
    }

    @Test
    public void aClearedWaveCompletesTheRoundAndTheNextBegins() throws Exception {
        menu();
        // '8' twice picks hard, which has nothing stored, so the game starts at once.
        press(53, 56, 56, 53);
        waitFor(() -> keysShowing(MEDPACK).size() == 9);
        for (int key : keysShowing(MEDPACK)) press(key);
        waitFor(() -> game.phase == Game.STATE_ROUND_COMPLETE);
        // Completing round 1 stores 2 in record 1 of the "hard" store as the level to continue
        // from.
        assertEquals(2, record("hard", 1).readInt());
        press(53);
        waitFor(() -> game.phase == Game.STATE_ACTIVE);
        assertEquals(2, game.sprites.level);
        assertTrue(game.sprites.pending.size() >= 15);
        // Every tag of the level 2 wave is one of these two.
        assertTrue(Arrays.asList("r1-", "h").containsAll(game.sprites.pending));
    }

    @Test
    public void clearingRoundFifteenWinsTheBonus() throws Exception {
        menu();
        continueAt("easy", 10);
        game.sprites.level = 15; // within the round's opening banner, before anything moves
        // Emptying the wave completes round 15, which grants the bonus.
        game.sprites.pending.removeAllElements();
        // The same state the game-over test waits for before the name is typed.
        waitFor(() -> screen.highScores.state == 3);
        assertTrue(screen.hud.bonusActive);
        assertEquals(2500, screen.hud.score);
        // The next level, 16, is stored for easy.
        assertEquals(16, record("easy", 1).readInt());
    }

    @Test
    public void pickupsAndHazards() throws Exception {
        menu();
        continueAt("easy", 5);
        game.sprites.pending.removeAllElements(); // the wave, last out first: booster, bomb, med pack, missile
        game.sprites.pending.push("t");
        game.sprites.pending.push("h");
        game.sprites.pending.push("b");
        game.sprites.pending.push("p");
        int power = game.firePower;
        press(keyShowing(BOOSTER));
        // The booster raises fire power by one and scores 5.
        waitFor(() -> game.firePower == power + 1);
        assertEquals(5, screen.hud.score);

        int bomb = keyShowing(BOMB);
        assertEquals(9, energy());
        press(bomb);
        // A hit bomb takes the score from 5 to 0 and one energy bar, leaving 8.
        waitFor(() -> screen.hud.score == 0);
        assertEquals(8, energy());

        press(keyShowing(MEDPACK));
        // The med pack scores 5 and gives the bar back.
        waitFor(() -> screen.hud.score == 5);
        assertEquals(9, energy());

        int missile = keyShowing(MISSILE);
        press(missile);
        // The missile scores 10, 5 + 10 = 15, after which exactly one cell shows it, and not the
        // one pressed.
        waitFor(() -> screen.hud.score == 15);
        waitFor(() -> keysShowing(MISSILE).size() == 1 && !keysShowing(MISSILE).contains(missile));
    }

    @Test
    public void gameOverTakesANameForTheHighScores() throws Exception {
        menu();
        continueAt("easy", 5);
        game.sprites.pending.removeAllElements();
        game.sprites.pending.push("r1-");
        game.sprites.pending.push("r1-");
        press(keyShowing(ROBOT));
        waitFor(() -> screen.hud.score == 10);
        // Misses until energy runs out, giving up after 30 presses.
        for (int i = 0; i < 30 && game.phase != Game.STATE_GAME_OVER; i++) press(emptyKey());
        assertEquals(Game.STATE_GAME_OVER, game.phase);
        waitFor(() -> screen.highScores.state == 3);
        // '2' enters 'a', '3' enters 'd', and key -6 finishes the name.
        press(50, 51, -6);
        // The table's row is as wide as the texts "ad", "E" and "10" side by side.
        List<Integer> table = Arrays.asList(screen.font.getTextWidth("highscores"), screen.font.getTextWidth("ad" + "E" + "10"));
        waitFor(() -> lines().equals(table));
        DataInputStream first = record("scores", 1);
        assertEquals(10, first.readInt());
        // The stored name carries the difficulty digit, 3 for easy.
        assertEquals("ad3", first.readLine());

        press(53);
        see(MAIN_MENU);
        // A fresh HighScores must read the same table back from the store.
        screen.highScores = new HighScores(screen, 6);
        // '8' then '5' opens the highscores from the main menu.
        press(56, 53);
        waitFor(() -> lines().equals(table));
    }

    @Test
    public void highScoresFromTheMenu() throws Exception {
        menu();
        press(56, 53);
        see("no highscores");
        press(53);
        see(MAIN_MENU);
    }

    @Test
    public void soundSettingFlipsAndIsKept() throws Exception {
        menu();
        // The third entry flips the sound setting.
        press(56, 56, 53);
        see("new game", "highscores", "sound off", "help", "exit");
        // A new GameScreen reads the setting back, so it was saved.
        assertFalse(new GameScreen(midlet).soundOn);
        press(53);
        see(MAIN_MENU);
        assertTrue(new GameScreen(midlet).soundOn);
    }

    @Test
    public void helpPagesTurnWithEightAndTwo() throws Exception {
        menu();
        // '8' three times then '5' opens the help.
        press(56, 56, 56, 53);
        List<Integer> first = lines();
        assertEquals(10, first.size());
        press(56);
        List<Integer> second = lines();
        assertNotEquals(first, second);
        press(56);
        List<Integer> third = lines();
        assertNotEquals(second, third);
        press(56);
        // '8' on the last page stays there.
        assertEquals(third, lines());
        press(50);
        // '2' turns back one page.
        assertEquals(second, lines());
        press(53);
        see(MAIN_MENU);
    }

    @Test
    public void pauseMenuContinuesOrLeaves() throws Exception {
        menu();
        press(53, 53);
        waitFor(() -> keysShowing(MEDPACK).size() == 9);
        // Key -6 pauses the game and opens the pause menu.
        press(-6);
        see("continue", "sound on", "exit");
        assertEquals(Game.STATE_PAUSED, game.phase);
        press(53);
        waitFor(() -> game.phase == Game.STATE_ACTIVE);
        // Every cell holds a med pack, so key '1' scores 5.
        press(49);
        waitFor(() -> screen.hud.score == 5);
        // The pause menu's "exit" leads to the main menu and leaves the game paused.
        press(-6, 56, 56, 53);
        see(MAIN_MENU);
        assertEquals(Game.STATE_PAUSED, game.phase);

        continueAt("hard", 5); // a robot shows for 2.3 s
        game.sprites.pending.removeAllElements();
        game.sprites.pending.push("r1-");
        int robot = keyShowing(ROBOT);
        Thread.sleep(1500);
        press(-6, 53);
        long resumed = System.currentTimeMillis();
        waitFor(() -> !keysShowing(ROBOT).contains(robot));
        // About 1.5 s of its 2.3 s has passed before the pause, so roughly 0.8 s should remain
        // after resuming rather than a fresh 2.3 s.
        assertTrue("the robot kept only its remaining time", System.currentTimeMillis() - resumed < 2000);
    }

    @Test
    public void hostPauseAndStartCarryOnAndExitEndsTheMidlet() throws Exception {
        menu();
        press(53, 53);
        waitFor(() -> keysShowing(MEDPACK).size() == 9);
        MIDletAccess host = MIDletBridge.getMIDletAccess(midlet);
        // The host's pause and start, as the device would call them, leave the game running, as
        // the next hit shows.
        host.pauseApp();
        Thread.sleep(300);
        host.startApp();
        press(49);
        waitFor(() -> screen.hud.score == 5);

        press(-6, 56, 56, 53);
        see(MAIN_MENU);
        // '8' four times reaches "exit" on the main menu.
        press(56, 56, 56, 56, 53);
        // The emulator drops the MIDlet's context once the MIDlet is destroyed.
        waitFor(() -> MIDletBridge.getMIDletContext(midlet) == null);
        assertFalse(screen.running);
    }

    @Test
    public void continueAtLevelStartsThereWithFullEnergyAndRaisedFirePower() throws Exception {
        menu();
        continueAt("hard", 10);
        // Hard is difficulty 1.
        assertEquals(1, game.sprites.difficulty);
        assertEquals(9, energy());
        assertEquals(5, game.firePower);
    }
}
