/*
 * Sets up the game level by level and builds the enemy objects that cells show. setLevel fills
 * per-type counts and base timings for levels 1 to 15. buildWave then scales the timings by
 * difficulty and pushes one tag per enemy onto the pending stack in random order. createEnemy pops
 * a tag and turns it into a projectile whose image name is the tag plus the cell's 1-based label;
 * createReplacement and createEnemyAt build enemies without touching the stack. The best level
 * reached is kept per difficulty in a record store whose record 1 holds one int, and difficulty
 * must be set before setLevel because buildWave reads it then.
 */
package pritavik;

import renverel.AnimatedSprite;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Stack;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Manages level progression, wave composition, difficulty scaling,
 * and sprite/image resources for the game.
 * <p>
 * Level parameters (enemy mix, spawn delay, range) are set by
 * {@link #setLevel} for 15 levels.  {@link #buildWave} scales the
 * timings by difficulty and fills a queue in random order for
 * {@link #createEnemy} to pop from the top.
 * </p>
 *
 * @see Game
 */
public final class LevelManager {

    /** Image loaded from m.png. */
    public Image backgroundImage;
    /** Image loaded from bullet.png. */
    public Image bulletImage;

    /** Parent game instance. */
    private Game game;

    /** Queue of pending enemy descriptors (shuffled, popped from top). */
    public Stack pending;

    // --- Enemy type distribution per wave ---
    private int countR1, countR2, countR3;   // r1  / r2  / r3 counts
    private int countS;                       // s   swappers
    private int countR8;                      // r8  splitters
    private int countT;                       // t   movers
    private int countB;                       // b   bombs
    private int countH;                       // h   med packs
    private int countP;                       // p   boosters

    /** Per-level title text. */
    public String message;
    /** Difficulty tier: 1=hard, 2=medium, 3=easy. */
    public byte difficulty;
    /**
     * Set per level by setLevel; unlike the timings, buildWave does not scale it by difficulty.
     */
    public int shotLimit;
    /**
     * Base value set per level, then multiplied by the difficulty factor in buildWave; level 2 on
     * medium gives 1400 * 180 / 150 = 1680.
     */
    public long spawnDelay;
    /** Current level number. */
    public int level;
    /** How long, in ms, every created enemy stays shown. */
    private int enemySpeed;

    /**
     * Starts at level 2 with an empty pending stack; no wave exists until setLevel or nextLevel
     * runs.
     */
    public LevelManager(Game game) {
        this.game = game;
        pending = new Stack();
        level = 2;
    }

    /**
     * Both shared images load eagerly, so a missing resource surfaces here as the RuntimeException
     * from loadImage.
     */
    public final void loadImages() {
        backgroundImage = loadImage("m");
        bulletImage = loadImage("bullet");
    }

    /**
     * Returns the level the player may continue from on the current difficulty. The stored best
     * level snaps down to 10 or 5, and anything lower, an unknown difficulty, an empty store or
     * any exception gives 0. For example, a stored 7 returns 5 and a stored 12 returns 10.
     */
    public final int readContinueLevel() {
        try {
            RecordStore rs;
            switch (difficulty) {
                case 1: rs = RecordStore.openRecordStore("hard", true);   break;
                case 2: rs = RecordStore.openRecordStore("medium", true); break;
                case 3: rs = RecordStore.openRecordStore("easy", true);   break;
                default: return 0;
            }
            // Record IDs start at 1, so a next ID other than 1 means record 1 has already been
            // written by saveBestLevel.
            if (rs.getNextRecordID() != 1) {
                byte[] data = rs.getRecord(1);
                ByteArrayInputStream bais = new ByteArrayInputStream(data);
                DataInputStream dis = new DataInputStream(bais);
                int score = dis.readInt();
                bais.close(); dis.close(); rs.closeRecordStore();
                if (score >= 10) return 10;
                if (score >= 5) return 5;
            }
            rs.closeRecordStore();
        } catch (Exception e) { }
        return 0;
    }

    /**
     * Keeps the highest level reached per difficulty. The store is created on first use and record
     * 1 is added once. After that it is overwritten only when the new level is greater, so
     * replaying an earlier level never lowers it, and failures are ignored.
     */
    private void saveBestLevel() {
        try {
            RecordStore rs;
            switch (difficulty) {
                case 1: rs = RecordStore.openRecordStore("hard", true);   break;
                case 2: rs = RecordStore.openRecordStore("medium", true); break;
                case 3: rs = RecordStore.openRecordStore("easy", true);   break;
                default: return;
            }
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeInt(level);
            byte[] data = baos.toByteArray();
            if (rs.getNextRecordID() == 1) {
                rs.addRecord(data, 0, data.length);
            } else {
                byte[] stored = rs.getRecord(1);
                ByteArrayInputStream bais = new ByteArrayInputStream(stored);
                DataInputStream dis = new DataInputStream(bais);
                if (dis.readInt() < level) {
                    rs.setRecord(1, data, 0, data.length);
                }
                bais.close(); dis.close();
            }
            rs.closeRecordStore();
        } catch (Exception e) { }
    }

    /** Advances to the next level and plays the "nextlevel" effect.
        After level 15 the game ends. */
    public final void nextLevel() {
        // The increment comes before both the end check and the save, so the value stored is the
        // level being entered; clearing level 15 stores 16.
        level++;
        game.screen.playSound("nextlevel");
        // Level 16 skips setLevel, so no new wave is built; the end screen is shown instead, with
        // a 2500-point bonus.
        if (level == 16) {
            // Player cleared all 15 levels.
            game.screen.hud.bonusActive = true;
            game.screen.hud.addScore(2500);
            game.screen.setScreen(6);
        } else {
            setLevel(level);
        }
        saveBestLevel();
    }

    /** Sets difficulty parameters for the given level and builds a fresh wave. */
    public final void setLevel(int n) {
        // Each branch resets every count and the base enemySpeed, so repeated calls do not
        // compound the scaling that buildWave applies. A value outside 1 to 15 only updates level
        // and leaves the previous counts, timings and pending stack unchanged.
        level = n;
        // Level 1 fills the wave with nine h tags and no robots of any kind.
        if (n == 1) {
            message = "Pick your health!";
            shotLimit   = 9;
            spawnDelay  = 50;
            enemySpeed  = 80000000;
            countR1 = countR2 = countR3 = 0;
            countS  = countR8 = countT = countB = 0;
            countH  = 9; countP = 0;
            buildWave();

        } else if (n == 2) {
            message = "Get some action!";
            shotLimit   = 3;
            spawnDelay  = 1400;
            enemySpeed  = 3500;
            countR1 = 15; countR2 = 0; countR3 = 0;
            countS  = countR8 = countT = 0; countB = 0;
            countH  = 1; countP = 0;
            buildWave();

        } else if (n == 3) {
            message = "A little faster...";
            shotLimit   = 3;
            spawnDelay  = 1000;
            enemySpeed  = 2000;
            countR1 = 20; countR2 = 0; countR3 = 0;
            countS  = countR8 = countT = 0; countB = 0;
            countH  = 2; countP = 1;
            buildWave();

        } else if (n == 4) {
            message = "Even stronger!";
            shotLimit   = 3;
            spawnDelay  = 900;
            enemySpeed  = 2500;
            countR1 = 5;  countR2 = 5;  countR3 = 0;
            countS  = countR8 = countT = 0; countB = 0;
            countH  = 3; countP = 0;
            buildWave();

        } else if (n == 5) {
            message = "Bombs are not good...";
            shotLimit   = 4;
            spawnDelay  = 1000;
            enemySpeed  = 2000;
            countR1 = 12; countR2 = 8; countR3 = 0;
            countS  = 0;  countR8 = 0; countT = 0; countB = 8;
            countH  = 3; countP = 0;
            buildWave();

        } else if (n == 6) {
            message = "Oh boy, swappers!";
            shotLimit   = 3;
            spawnDelay  = 1500;
            enemySpeed  = 2000;
            countR1 = 5;  countR2 = 10; countR3 = 0;
            countS  = 10; countR8 = 0; countT = 0; countB = 2;
            countH  = 1; countP = 1;
            buildWave();

        } else if (n == 7) {
            message = "Getting really strong";
            shotLimit   = 2;
            spawnDelay  = 500;
            enemySpeed  = 3000;
            countR1 = 5;  countR2 = 5;  countR3 = 15;
            countS  = 0;  countR8 = 0; countT = 0; countB = 2;
            countH  = 5; countP = 0;
            buildWave();

        } else if (n == 8) {
            message = "They are cloning!";
            shotLimit   = 3;
            spawnDelay  = 1200;
            enemySpeed  = 1600;
            countR1 = 4;  countR2 = 4;  countR3 = 4;
            countS  = 0;  countR8 = 20; countT = 0; countB = 0;
            countH  = 6; countP = 1;
            buildWave();

        } else if (n == 9) {
            message = "Where are they going?";
            shotLimit   = 2;
            spawnDelay  = 800;
            enemySpeed  = 2000;
            countR1 = 0;  countR2 = 0;  countR3 = 0;
            countS  = 0;  countR8 = 0;  countT = 20; countB = 0;
            countH  = 6; countP = 0;
            buildWave();

        } else if (n == 10) {
            message = "Hyper! Hyper!!";
            shotLimit   = 2;
            spawnDelay  = 1000;
            enemySpeed  = 800;
            countR1 = 25; countR2 = 25; countR3 = 0;
            countS  = 0;  countR8 = 0;  countT = 0; countB = 2;
            countH  = 8; countP = 1;
            buildWave();

        } else if (n == 11) {
            message = "No more bombs...";
            shotLimit   = 4;
            spawnDelay  = 1000;
            enemySpeed  = 1000;
            countR1 = 0;  countR2 = 0;  countR3 = 0;
            countS  = 25; countR8 = 0;  countT = 0; countB = 25;
            countH  = 3; countP = 0;
            buildWave();

        } else if (n == 12) {
            message = "They are moving fast.";
            shotLimit   = 3;
            spawnDelay  = 1200;
            enemySpeed  = 1600;
            countR1 = 0;  countR2 = 0;  countR3 = 0;
            countS  = 0;  countR8 = 0;  countT = 20; countB = 5;
            countH  = 8; countP = 1;
            buildWave();

        } else if (n == 13) {
            message = "How fast can you be?";
            shotLimit   = 3;
            spawnDelay  = 800;
            enemySpeed  = 900;
            countR1 = 30; countR2 = 0;  countR3 = 0;
            countS  = 0;  countR8 = 0;  countT = 0; countB = 0;
            countH  = 8; countP = 0;
            buildWave();

        } else if (n == 14) {
            message = " All together...";
            shotLimit   = 5;
            spawnDelay  = 800;
            enemySpeed  = 1800;
            countR1 = 8;  countR2 = 8;  countR3 = 8;
            countS  = 8;  countR8 = 8;  countT = 2;  countB = 8;
            countH  = 8; countP = 0;
            buildWave();

        } else if (n == 15) {
            message = "The finishing touch!";
            shotLimit   = 6;
            spawnDelay  = 500;
            enemySpeed  = 1000;
            countR1 = 0;  countR2 = 0;  countR3 = 25;
            countS  = 0;  countR8 = 0;  countT = 0; countB = 10;
            countH  = 0; countP = 1;
            buildWave();
        }
    }

    /**
     * Called once at the end of each setLevel branch, after the counts and base timings are in
     * place.
     */
    private void buildWave() {
        // Difficulty scaling: lower tiers get longer timings
        if (difficulty == 1) {          // hard
            // The long casts keep the product from overflowing int for large bases such as level
            // 1's. For level 2's base of 3500, the result is 4025 on hard (x1.15), 4200 on medium
            // (x1.2) and 6300 on easy (x1.8); any other difficulty leaves it unscaled.
            enemySpeed = (int) ((long) enemySpeed * 115 / 100);
            spawnDelay = spawnDelay * 115 / 100;
        } else if (difficulty == 2) {   // medium
            enemySpeed = (int) ((long) enemySpeed * 180 / 150);
            spawnDelay = spawnDelay * 180 / 150;
        } else if (difficulty == 3) {   // easy
            enemySpeed = (int) ((long) enemySpeed * 180 / 100);
            spawnDelay = spawnDelay * 180 / 100;
        }

        Random rng = new Random();
        // A fresh stack replaces any tags left over from the previous wave.
        pending = new Stack();

        // Each pass either pushes one tag and decrements its count, or pushes nothing and rolls
        // again. The loop runs until every count reaches zero.
        while (countR1 + countR2 + countR3 + countH + countP
                + countB + countS + countT + countR8 > 0) {
            // Math.abs of the remainder lies in 0 to 99, so after the increment the roll is 1 to
            // 100.
            int roll = Math.abs(rng.nextInt() % 100);
            roll++;

            // The roll goes to the first type, in this order, whose threshold is at least the roll
            // and whose count is still positive, so an exhausted type passes its rolls on to later
            // ones. Roll 25 with no bombs left skips r1 and r2 (thresholds too low) and b (empty),
            // then pushes r3- if any remain. On level 1, where only h remains, rolls 86 to 100
            // push nothing.
            if (roll <= 10 && countR1 > 0)      { pending.push("r1-");  countR1--; }
            else if (roll <= 20 && countR2 > 0)  { pending.push("r2-");  countR2--; }
            else if (roll <= 30 && countB > 0)   { pending.push("b");    countB--; }
            else if (roll <= 40 && countR3 > 0)  { pending.push("r3-");  countR3--; }
            else if (roll <= 50 && countS > 0)  { pending.push("s");    countS--; }
            else if (roll <= 60 && countT > 0)  { pending.push("t");    countT--; }
            else if (roll <= 70 && countR8 > 0) { pending.push("r8-"); countR8--; }
            else if (roll <= 85 && countH > 0)  { pending.push("h");    countH--; }
            else if (roll <= 100 && countP > 0) { pending.push("p");    countP--; }
        }
    }

    /**
     * True once createEnemy has popped every tag of the wave.
     */
    public final boolean isWaveEmpty() { return pending.empty(); }

    /** Creates the next enemy projectile from the pending queue. */
    public final Projectile createEnemy(Cell cell) {
        // Image names are the tag plus the cell's label, so an r1- robot in a cell of size index 1
        // loads /res/r1-2.png.
        int slot = cell.getSlot();
        Projectile e = null;
        int side = cell.getSize();
        String label = cell.getLabel();

        // An empty stack still yields a Blast, so running out of tags does not leave the cell
        // without an enemy.
        if (pending.empty()) {
            // Default fallback: blast
            AnimatedSprite anim = new AnimatedSprite(loadImage("b" + label));
            e = new Blast(game, slot, anim, enemySpeed);
        } else {
            // Pop takes the most recently pushed tag; buildWave has already randomised the order.
            String tag = (String) pending.pop();

            // The three robot tags differ in damage and points: r1- gives 1 and 10, r2- gives 2
            // and 15, r3- gives 3 and 25. All of them take the scaled enemySpeed as their range.
            if (tag.equals("r1-")) {
                AnimatedSprite a = new AnimatedSprite(loadImage(tag + label), side, side, false);
                e = new Gunner(game, slot, a, 1, enemySpeed, 10);

            } else if (tag.equals("r2-")) {
                AnimatedSprite a = new AnimatedSprite(loadImage(tag + label), side, side, false);
                e = new Gunner(game, slot, a, 2, enemySpeed, 15);

            } else if (tag.equals("r3-")) {
                AnimatedSprite a = new AnimatedSprite(loadImage(tag + label), side, side, true);
                e = new Gunner(game, slot, a, 3, enemySpeed, 25);

            } else if (tag.equals("s")) {
                AnimatedSprite a = new AnimatedSprite(loadImage(tag + label));
                e = new Bomb(game, a, enemySpeed);

            } else if (tag.equals("h")) {
                AnimatedSprite a = new AnimatedSprite(loadImage(tag + label));
                e = new Powerup(game, a, enemySpeed);

            } else if (tag.equals("b")) {
                AnimatedSprite a = new AnimatedSprite(loadImage(tag + label));
                e = new Blast(game, slot, a, enemySpeed);

            } else if (tag.equals("p")) {
                AnimatedSprite a = new AnimatedSprite(loadImage(tag + label));
                e = new Recharge(game, a, enemySpeed);

            } else if (tag.equals("t")) {
                AnimatedSprite a = new AnimatedSprite(loadImage(tag + label), side, side, false);
                e = new Missile(game, slot, a, 3, enemySpeed, 10);

            } else if (tag.equals("r8-")) {
                // Splitters from the wave start with 3 charges, damage 1 and 15 points.
                AnimatedSprite a = new AnimatedSprite(loadImage(tag + label), side, side, false);
                e = new Splitter(game, slot, a, 1, enemySpeed, 15, 3);
            }
        }
        return e;
    }

    /** Creates a replacement enemy: a Gunner or a Blast, chosen at random. */
    public final Projectile createReplacement(Cell cell) {
        int slot = cell.getSlot();
        Random rng = new Random();
        // The value runs from 1 to 10. Values 1 to 4 give a 10-point Gunner (a 4 in 10 chance),
        // and 5 to 10 give a Blast.
        int value = Math.abs(rng.nextInt() % 10) + 1;
        Projectile e = null;

        String label = cell.getLabel();
        int side = cell.getSize();

        if (value < 5) {
            AnimatedSprite a = new AnimatedSprite(loadImage("r1-" + label), side, side, false);
            e = new Gunner(game, slot, a, 1, enemySpeed, 10);
        } else {
            AnimatedSprite a = new AnimatedSprite(loadImage("b" + label));
            e = new Blast(game, slot, a, enemySpeed);
        }
        return e;
    }

    /** Creates a projectile at the given cell without using the pending queue. */
    public final Projectile createEnemyAt(Cell cell, int strength, boolean cloned) {
        // strength means different things per branch: the Splitter's charge count when cloned,
        // otherwise the Missile's damage.
        int slot = cell.getSlot();
        int side = cell.getSize();
        String label = cell.getLabel();
        Projectile e = null;
        if (cloned) {
            AnimatedSprite a = new AnimatedSprite(loadImage("r8-" + label), side, side, false);
            // A cloned splitter gets twice the current enemySpeed as its range, so 4200 becomes
            // 8400.
            e = new Splitter(game, slot, a, 1, enemySpeed << 1, 15, strength);
        } else {
            AnimatedSprite a = new AnimatedSprite(loadImage("t" + label), side, side, false);
            e = new Missile(game, slot, a, strength, enemySpeed, 10);
        }
        return e;
    }

    /**
     * Explosion frames always use Cell.defaultSize, 40 pixels, regardless of the cell's own size.
     */
    public static AnimatedSprite createExplosion() {
        return new AnimatedSprite(loadImage("expl2"), Cell.defaultSize, Cell.defaultSize, false);
    }

    /**
     * Images are looked up under /res/ with a .png suffix. An IOException becomes an unchecked
     * RuntimeException naming the file, so callers need no try block.
     */
    public static Image loadImage(String name) {
        try {
            return Image.createImage("/res/" + name + ".png");
        } catch (IOException e) {
            throw new RuntimeException("Unable to load image getImage(" + name + ".png)");
        }
    }
}
