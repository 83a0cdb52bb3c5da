/*
 * Base class for board items. It holds an animated sprite and a damage counter and runs a life
 * cycle: 1 armed, 2 exploding, 0 done. applyDamage lowers the counter, and at zero or below
 * detonate switches to the explosion animation or straight to done. update advances the sprite
 * every 350 ms or the explosion every 200 ms, and after reaching 0 it drops its references once.
 * Subclasses override getKind, reset and applyDamage to add scoring effects.
 */
package pritavik;

import renverel.AnimatedSprite;

import javax.microedition.lcdui.Graphics;

public class Projectile {
    private int state;
    protected Game game;
    private AnimatedSprite sprite;
    private AnimatedSprite explosion;
    private boolean explodes;
    private int range;
    private int damage;
    private long stateTime;
    /**
     * Board cell number; paint uses it only to choose the explosion offset.
     */
    private int slot;

    public Projectile(Game game, int slot, AnimatedSprite sprite,
                      boolean explodes, int range, int damage) {
        this.game = game;
        this.slot = slot;
        state = 1;
        this.sprite = sprite;
        this.explodes = explodes;
        this.range = range;
        this.damage = damage;
        stateTime = System.currentTimeMillis();
    }

    public final int getDamage() { return damage; }
    public final int getRange() { return range; }

    private void detonate() {
        // Kind 4 items return before any change, so they stay armed, keep their sprite and play no
        // sound.
        if (getKind() == 4) return;
        if (explodes) {
            explosion = LevelManager.createExplosion();
            state = 2;
        } else {
            state = 0;
        }
        sprite = null;
        game.screen.playSound("explosion");
    }

    public final boolean isDone() { if (state == 0) return true; else return false; }
    public final boolean isExploding() { if (state == 2) return true; else return false; }
    public final boolean isArmed() { if (state == 1) return true; else return false; }
    public final void update() {
        switch (state) {
            case 0:
                // References and counters are cleared only on the first pass after reaching 0;
                // later calls find both null and return at once.
                if ((sprite == null) && (explosion == null)) {
                    return;
                }
                sprite = null;
                damage = 0;
                range = 0;
                stateTime = 0;
                explosion = null;
                System.gc();
                return;
            case 1:
                if (System.currentTimeMillis() - stateTime > 350) {
                    sprite.nextFrame();
                    stateTime = System.currentTimeMillis();
                }
                return;
            case 2:
                // When hasMoreFrames reports none, the item becomes done in that same call with no
                // wait.
                if ((System.currentTimeMillis() - stateTime > 200) && explosion.hasMoreFrames()) {
                    explosion.nextFrame();
                    stateTime = System.currentTimeMillis();
                    return;
                } else {
                    if (!explosion.hasMoreFrames()) {
                        state = 0;
                    }
                }
        }
    }
    public final void paint(Graphics g) {
        switch (state) {
            case 1:
                sprite.paint(g);
                return;
            case 2:
                // Slots 7 to 9 shift the explosion 3 pixels right and down, 4 to 6 leave it in
                // place, and any other slot, 0 included, shifts it 3 left and up; each shift is
                // undone afterwards.
                if ((slot <= 9) && (slot >= 7)) {
                    g.translate(3, 3);
                    explosion.paint(g);
                    g.translate(-3, -3);
                } else if ((slot <= 6) && (slot >= 4)) {
                    explosion.paint(g);
                } else {
                    g.translate(-3, -3);
                    explosion.paint(g);
                    g.translate(3, 3);
                }
        }
    }
    /**
     * Size of whichever animation is current, 0 once done.
     */
    public final int getHeight() {
        int height = 0;
        switch (state) {
            case 1:
                height = sprite.getFrameHeight();
                break;
            case 2:
                height = explosion.getFrameHeight();
                break;
            default:
                break;
        }
        return height;
    }
    public final int getWidth() {
        int width = 0;
        switch (state) {
            case 1:
                width = sprite.getFrameWidth();
                break;
            case 2:
                width = explosion.getFrameWidth();
                break;
            default:
                break;
        }
        return width;
    }

    public void reset() {}
    public boolean applyDamage(int newDamage) {
        // Example: damage 1 hit by 1 leaves 0, so detonate runs and true is returned; damage 3 hit
        // once leaves 2 and returns false.
        if (state != 1) return false;
        damage -= newDamage;
        if (damage <= 0) {
            detonate();
            return true;
        } else {
            return false;
        }
    }
    public int getKind() { return 0; }
}
