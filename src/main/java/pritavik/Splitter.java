package pritavik;

import renverel.AnimatedSprite;

/**
 * Robot enemy that carries a number of charges; while charges remain,
 * its cell spawns another robot each time its timer runs out.
 *
 * @see Gunner
 */
public final class Splitter extends Projectile {

    private int damage3;
    private int charges;

    public Splitter(Game game, int slot, AnimatedSprite animation, int kind, int range, int soundEffect, int stormCount) {
        super(game, slot, animation, true, range, kind);
        this.damage3 = soundEffect;
        this.charges = stormCount;
    }

    public final boolean applyDamage(int amount) {
        if (!isArmed()) return false;
        game.screen.hud.addScore(damage3);
        return super.applyDamage(amount);
    }

    /**
     * Uses up one charge and returns the number of charges remaining.
     */
    public final int detonate() {
        charges--;
        return charges;
    }

    public final int getKind() { return 3; }
}
