/*
 * Runs a round-based game on a nine-cell board of Cell objects, with up to three Homing shots, a
 * LevelManager that supplies enemies and level settings, and a dirty rectangle that limits
 * repainting. setupBoard must run before beginRound, which resets the board, HUD and key queue and
 * enters the active phase. update is called per frame. It waits 4 s after each round starts, then
 * spawns enemies at the level's delay, steps cells and shots, and switches to round-complete once
 * the wave is empty and no cell is busy. paint draws according to the phase and gathers the next
 * frame's dirty area, and raiseFirePower adds shots and power in steps.
 */
package pritavik;

import renverel.GameScreen;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class Game implements Runnable {
    /**
     * Holds one of the STATE_ constants; update and paint both switch on it.
     */
    public int phase;

    public static final int STATE_PAUSED = 0;
    public static final int STATE_ACTIVE = 1;
    public static final int STATE_ROUND_COMPLETE = 2;
    public static final int STATE_GAME_OVER = 3;
    private static final int MAX_TARGETS = 3;
    public GameScreen screen;
    /**
     * Time of the last phase change, which drives the 4 s banners; update sets it to 0 when the
     * active intro ends, and paint then sees a huge elapsed time and skips the banner.
     */
    public long stateTime;


    /**
     * Time of the latest spawn attempt, compared against the level's spawnDelay.
     */
    private long lastSpawn;
    private Random random;

    /**
     * Nine board cells, indexes 0 to 8, created in setupBoard.
     */
    private Cell[] robots;
    /**
     * Slot 0 is filled by setupBoard; slots 1 and 2 stay null until ensureTargets fills them, and
     * beginRound nulls them again.
     */
    private Homing[] targets;
    /**
     * Upgrade level from 1 to 5; raiseFirePower stops at 5.
     */
    public int firePower;
    /**
     * Hit power handed to every shot by updateTargets.
     */
    private int tier;
    public LevelManager sprites;
    /**
     * True asks paint for an unclipped background redraw; paint clears it at the end unless the
     * round banner returns early.
     */
    public boolean dirty;
    /**
     * Together with the next three fields, the area to repaint next frame; a width or height of 0
     * means empty.
     */
    private int dirtyX;
    private int dirtyY;
    private int dirtyWidth;
    private int dirtyHeight;
    /**
     * Built with this Game as its Runnable, so starting it runs run.
     */
    public Thread thread = null;

    /**
     * Starts paused with no board; robots and targets stay null until setupBoard runs.
     */
    public Game(GameScreen screen) {
        this.screen = screen;
        thread = new Thread(this);
        stateTime = 0;
        sprites = new LevelManager(this);
        random = new Random();
        dirty = true;
        phase = STATE_PAUSED;
    }
    /**
     * Images load first because the first Homing reads sprites.bulletImage; the cells form three
     * rows of three, whose last argument is 2, 1 and 0 from top to bottom.
     */
    public final void setupBoard() {
        robots = new Cell[9];
        sprites.loadImages();
        robots[0] = new Cell(this, 1, 30, 44, 49, 2);
        robots[1] = new Cell(this, 2, 72, 44, 50, 2);
        robots[2] = new Cell(this, 3, 116, 44, 51, 2);
        robots[3] = new Cell(this, 4, 21, 89, 52, 1);
        robots[4] = new Cell(this, 5, 68, 89, 53, 1);
        robots[5] = new Cell(this, 6, 118, 89, 54, 1);
        robots[6] = new Cell(this, 7, 14, 145, 55, 0);
        robots[7] = new Cell(this, 8, 68, 145, 56, 0);
        robots[8] = new Cell(this, 9, 124, 145, 57, 0);
        targets = new Homing[MAX_TARGETS];
        targets[0] = new Homing(this, sprites.bulletImage, screen.getWidth(), screen.getHeight());
        firePower = 1;
        tier = 1;
    }

    public final void beginRound(byte difficulty) {
        sprites.difficulty = difficulty;
        sprites.setLevel(1);
        for (int i = 8; i >= 0; --i) {
            robots[i].reset();
        }
        // Starts the 4 s round banner; update does nothing on the board until it has passed.
        stateTime = System.currentTimeMillis();
        screen.hud.reset();
        targets[0].reset();
        targets[1] = targets[2] = null;
        firePower = 1;
        tier = 1;
        phase = STATE_ACTIVE;
        dirty = true;
        screen.keyQueue.removeAllElements();
        System.gc();
    }
    public final void gameOver() {
        stateTime = System.currentTimeMillis();
        phase = STATE_GAME_OVER;
        screen.playSound("gameover");
    }

    public final void update() {
        int i;
        switch (phase) {
            case STATE_ACTIVE:
                // For 4 s after stateTime nothing spawns, moves or updates.
                if (System.currentTimeMillis() - stateTime < 4000) {
                    return;
                }
                // Runs once when the intro ends: zeroing stateTime ends the banner, starts spawn
                // timing and drops keys pressed while it showed.
                if (stateTime != 0) {
                    stateTime = 0;
                    lastSpawn = System.currentTimeMillis();
                    screen.keyQueue.removeAllElements();
                }
                // The round ends when LevelManager has nothing left to send and every cell is
                // idle; nextLevel runs here, so the round-complete screen shows level minus one.
                if (sprites.isWaveEmpty() && (countMoving() == 0)) {
                    screen.keyQueue.removeAllElements();
                    stateTime = System.currentTimeMillis();
                    phase = STATE_ROUND_COMPLETE;
                    sprites.nextLevel();
                }
                if (!sprites.isWaveEmpty() &&
                        (System.currentTimeMillis() - lastSpawn > sprites.spawnDelay)) {
                    lastSpawn = System.currentTimeMillis();
                    if (countMoving() <= sprites.shotLimit) {
                        spawnRobots(false, 0);
                    }
                }
                for (i = 8; i >= 0; --i) {
                    Cell robot;
                    (robot = robots[i]).step();
                }
                for (i = 0; i < MAX_TARGETS; ++i) {
                    if (targets[i] != null) targets[i].update();
                }
                break;
            case STATE_ROUND_COMPLETE:
                // Any key or 4 s ends the banner; stateTime is reset so the next round's banner
                // also shows for 4 s.
                if (!screen.keyQueue.empty() || (System.currentTimeMillis() - stateTime > 4000)) {
                    screen.keyQueue.removeAllElements();
                    stateTime = System.currentTimeMillis();
                    dirty = true;
                    phase = STATE_ACTIVE;
                }
                break;
            case STATE_GAME_OVER:
                // After 4 s all cells are paused and the screen switches to 6; this case falls
                // through to the break below.
                if (System.currentTimeMillis() - stateTime >= 4000) {
                    pause();
                    screen.setScreen(6);
                }
            case STATE_PAUSED:
            default:
                break;
        }
    }

    // Grows the dirty rectangle (with an 8 pixel margin) to cover the given area.
    public final synchronized void markDirty(int x, int y, int newWidth, int newHeight) {
        x -= 8;
        y -= 8;
        newWidth += 16;
        newHeight += 16;
        // An empty rectangle is replaced outright; otherwise each edge only moves outward, so the
        // area grows until paint zeroes it.
        if ((dirtyWidth == 0) ||
                (dirtyHeight == 0)) {
            dirtyX = x;
            dirtyY = y;
            dirtyWidth = newWidth;
            dirtyHeight = newHeight;
        } else {
            if (y < dirtyY) {
                dirtyHeight += dirtyY - y;
                dirtyY = y;
            } else {
                if (y + newHeight > dirtyY + dirtyHeight) {
                    // Example: dirtyY 10 and dirtyHeight 40 give a bottom of 50; a new y of 30
                    // with newHeight 36 has a bottom of 66, so the height becomes 40 + (30 - 50) +
                    // 36 = 56 and the bottom 66.
                    dirtyHeight += (y - (dirtyY + dirtyHeight)) + newHeight;
                }
            }
            if (x < dirtyX) {
                dirtyWidth += dirtyX - x;
                dirtyX = x;
            } else {
                if (x + newWidth > dirtyX + dirtyWidth) {
                    dirtyWidth += (x - (dirtyX + dirtyWidth)) + newWidth;
                }
            }
        }
    }

    private synchronized void markRobotsDirty() {
        Cell robot;
        for (int i = 0; i < 9; ++i) {
            // takeChanged is called first, so it runs for every cell, busy or not; the marked area
            // is the cell's size wide and twice as tall, starting one size above its y.
            if ((robot = robots[i]).takeChanged() || !robot.isIdle()) {
                markDirty(robot.getX(), robot.getY() - robot.getSize(),
                        robot.getSize(), robot.getSize() << 1);
            }
        }
    }

    public final void paint(Graphics g) {
        int i;

        switch (phase) {
            case STATE_ACTIVE:
                Cell robot;
                int clipX;
                int clipY;
                int clipWidth;
                int clipHeight;
                clipX = g.getClipX(); clipY = g.getClipY();
                clipWidth = g.getClipWidth();
                clipHeight = g.getClipHeight();
                // Unless a full redraw is pending, the background is redrawn only inside the area
                // collected since the last paint, which erases old sprites there.
                if (!dirty) {
                    g.setClip(dirtyX, dirtyY,
                            dirtyWidth, dirtyHeight);
                }
                g.drawImage(sprites.backgroundImage, 0, 0, Graphics.LEFT | Graphics.TOP);
                g.setClip(clipX, clipY, clipWidth, clipHeight);
                // The rectangle is emptied and at once refilled with busy cells, so the next paint
                // clears where they stand now.
                dirtyHeight = dirtyWidth = dirtyY = dirtyX = 0;
                markRobotsDirty();
                // The top 17 pixel strip is redrawn every frame and the HUD drawn over it.
                g.setClip(0, 0, screen.getWidth(), 17);
                g.drawImage(sprites.backgroundImage, 0, 0, Graphics.LEFT | Graphics.TOP);
                screen.hud.drawHud(g);
                g.setClip(clipX, clipY, clipWidth, clipHeight);

                // While the banner shows, the method returns before drawing cells or shots and
                // before clearing dirty, so full redraws continue for the whole banner.
                if (System.currentTimeMillis() - stateTime < 4000) {
                    g.setColor(0xf0f0ca);
                    // The box is three text lines tall, centred in the area below the 16 pixel top
                    // strip, with a light outline drawn one pixel outside the dark fill.
                    g.drawRect(0, ((screen.getHeight() - 16) >> 1) - ((screen.font.getCharHeight() * 3) >> 1) + 15, screen.getWidth(), ((screen.font.getCharHeight() * 3) + 1));
                    g.setColor(0x1f5a5a);
                    g.fillRect(0, ((screen.getHeight() - 16) >> 1) - ((screen.font.getCharHeight() * 3) >> 1) + 16, screen.getWidth(), (screen.font.getCharHeight() * 3));
                    String roundStr = "Round " + sprites.level;
                    // drawText takes no coordinates, so text is placed by moving the origin; each
                    // translate is relative to the last.
                    g.translate(((screen.getWidth()) >> 1) - (screen.font.getTextWidth(roundStr) >> 1), (((screen.getHeight() - 16) >> 1) - ((screen.font.getCharHeight() * 3) >> 1)) + 16);
                    screen.font.drawText(roundStr, false, g);
                    g.translate((screen.font.getTextWidth(roundStr) >> 1), screen.font.getCharHeight());
                    // From level 2 on, the middle line shows how many enemies are pending; level 1
                    // leaves it blank.
                    if (sprites.level != 1) {
                        g.translate(-(screen.font.getTextWidth(sprites.pending.size() + " Robots to bash") >> 1), 0);
                        screen.font.drawText(sprites.pending.size() + " Robots to bash", false, g);
                        g.translate(screen.font.getTextWidth(sprites.pending.size() + " Robots to bash") >> 1, screen.font.getCharHeight());
                    } else {
                        g.translate(0, screen.font.getCharHeight());
                    }
                    g.translate(-(screen.font.getTextWidth(sprites.message) >> 1), 0);
                    screen.font.drawText(sprites.message, true, g);
                    g.translate(-(((screen.getWidth()) >> 1) - (screen.font.getTextWidth(sprites.message) >> 1)), -(screen.getHeight() >> 1));
                    return;
                } else {
                    // Cells paint from 8 down to 0 and shots after them, so shots appear above
                    // cells.
                    for (i = 8; i >= 0; --i) {
                        if (!(robot = robots[i]).isIdle()) robot.paint(g);
                    }
                    for (i = 0; i < MAX_TARGETS; ++i) {
                        if (targets[i] != null) targets[i].paint(g);
                    }
                }
                break;
            case STATE_ROUND_COMPLETE:
                // Redraws the whole background each frame; finishing level 1 (level now 2) is
                // shown as Tutorial, any other as its round number.
                g.drawImage(sprites.backgroundImage, 0, 0, Graphics.LEFT | Graphics.TOP);
                screen.hud.drawHud(g);
                g.setColor(0xf0f0ca);
                g.drawRect(0, ((screen.getHeight() - 16) >> 1) - ((screen.font.getCharHeight() * 3) >> 1) + 15, screen.getWidth(), ((screen.font.getCharHeight() * 3) + 1));
                g.setColor(0x1f5a5a);
                g.fillRect(0, ((screen.getHeight() - 16) >> 1) - ((screen.font.getCharHeight() * 3) >> 1) + 16, screen.getWidth(), (screen.font.getCharHeight() * 3));
                String roundStr;
                if (sprites.level - 1 == 1) {
                    roundStr = "Tutorial";
                } else {
                    roundStr = "Round " + (sprites.level - 1);
                }
                g.translate(((screen.getWidth()) >> 1) - (screen.font.getTextWidth(roundStr) >> 1), (((screen.getHeight() - 16) >> 1) - screen.font.getCharHeight()) + 16);
                screen.font.drawText(roundStr, false, g);
                g.translate(-(((screen.getWidth()) >> 1) - (screen.font.getTextWidth(roundStr) >> 1)), screen.font.getCharHeight());
                g.translate(((screen.getWidth()) >> 1) - (screen.font.getTextWidth("Completed") >> 1), 0);
                screen.font.drawText("Completed", false, g);
                g.translate(-(((screen.getWidth()) >> 1) - (screen.font.getTextWidth("Completed") >> 1)), -(screen.getHeight() >> 1));
                g.translate(0, screen.getHeight() - (screen.font.getCharHeight() + 16));
                break;
            case STATE_GAME_OVER:
                // Draws only a one-line box at mid-height over what is already on screen.
                g.setColor(0xf0f0ca);
                g.drawRect(0, (screen.getHeight() >> 1) - 1, screen.getWidth(), (screen.font.getCharHeight() + 1));
                g.setColor(0x1f5a5a);
                g.fillRect(0, (screen.getHeight() >> 1), screen.getWidth(), screen.font.getCharHeight());
                g.translate(((screen.getWidth()) >> 1) - (screen.font.getTextWidth("Game Over") >> 1), screen.getHeight() >> 1);
                screen.font.drawText("Game Over", false, g);
                g.translate(-(((screen.getWidth()) >> 1) - (screen.font.getTextWidth("Game Over") >> 1)), -(screen.getHeight() >> 1));
                break;
            case STATE_PAUSED:
            default:
        }
        // Reached in every phase except an active round whose banner is still showing.
        dirty = false;
    }

    private void spawnRobots(boolean moved, int strength) {
        spawnRobot(moved, false, strength, 0, 0);
    }
    public final void spawnRobot(boolean moved, boolean cloned, int strength,
                                 int x, int y) {
        int i, r;
        Cell target;
        // Up to 20 random tries to find an idle cell.
        for (i=0; i<20; i++) {
            // nextInt can be negative, so the remainder lies in -8..8 and abs maps it to 0..8; if
            // all 20 tries land on busy cells, nothing spawns.
            r = Math.abs(random.nextInt() % 9);
            if ((target = robots[r]).isIdle()) {
                // Setting i to 20 ends the loop after the first idle cell is filled.
                i = 20;
                // Moved or cloned enemies are built with the given strength and slide in from x,
                // y; otherwise a new enemy starts in place.
                if (moved || cloned) {
                    target.startSlide(sprites.createEnemyAt(target, strength, cloned), x, y);
                } else {
                    target.begin(sprites.createEnemy(target), 1);
                }
            }
        }
    }
    /**
     * Counts non-idle cells, from 0 to 9.
     */
    private int countMoving() {
        int count = 0;
        for (int i = 8; i >= 0; --i) if (!robots[i].isIdle()) ++count;

        return count;
    }

    /**
     * Fills only the first null slot, so each call adds at most one shot and does nothing once all
     * three exist.
     */
    private void ensureTargets() {
        for (int i = 0; i < MAX_TARGETS; ++i) {
            if (targets[i] == null) {
                targets[i] = new Homing(this, sprites.bulletImage, screen.getWidth(), screen.getHeight());
                i = MAX_TARGETS;
            }
        }
    }
    /**
     * Returns the first idle shot; if all are busy it returns slot 0, whose launch ignores
     * requests while it is in flight.
     */
    public final Homing findActiveTarget() {
        Homing activeTarget = null;
        for (int i = 0; i < MAX_TARGETS; ++i) {
            if (targets[i] != null && targets[i].isIdle()) {
                activeTarget = targets[i];
                i = MAX_TARGETS;
            }
        }
        if (activeTarget == null) {
            activeTarget = targets[0];
        }
        return activeTarget;
    }
    private void updateTargets() {
        for (int i = 0; i < MAX_TARGETS; ++i) {
            if (targets[i] != null) {
                targets[i].setPower(tier);
            }
        }
    }

    /**
     * Trace from 1: going to 2 adds a second shot, to 3 raises tier to 2, to 4 adds a third shot,
     * to 5 raises tier to 3; further calls do nothing.
     */
    public final void raiseFirePower() {
        if (firePower == 5) return;
        switch(firePower) {
            case 1:
                ensureTargets();
                updateTargets();
                break;
            case 2:
                ++tier;
                updateTargets();
                break;
            case 3:
                ensureTargets();
                updateTargets();
                break;
            case 4:
                ++tier;
                updateTargets();
                break;
        }
        ++firePower;
    }
    /**
     * Resumes every cell before re-entering the active phase; pause below does the reverse.
     */
    public final void resume() {
        for (int i = 8; i >= 0; --i) robots[i].resume();
        phase = STATE_ACTIVE;
    }
    public final void pause() {
        for (int i = 8; i >= 0; --i) robots[i].pause();
        phase = STATE_PAUSED;
    }

    /**
     * The thread's only work is asking the midlet to destroy the app unconditionally.
     */
    public final void run() {
        screen.midlet.destroyApp(true);
    }
}
