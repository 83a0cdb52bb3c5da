package pritavik;

import renverel.AnimatedSprite;

/**
 * Robot enemy that carries a number of charges; while charges remain,
 * its cell spawns another robot each time its timer runs out.
 *
 * @see Gunner
 */
public final class Splitter extends Projectile {

    private int points;
    /**
     * Charges left; Cell spawns a robot on each timer expiry while useCharge stays above zero.
     */
    private int charges;

    public Splitter(Game game, int slot, AnimatedSprite animation, int damage, int range, int points, int charges) {
        super(game, slot, animation, true, range, damage);
        this.points = points;
        this.charges = charges;
    }

    public final boolean applyDamage(int amount) {
        if (!isArmed()) return false;
        game.screen.hud.addScore(points);
        return super.applyDamage(amount);
    }

    /**
     * Uses up one charge and returns the number of charges remaining.
     */
    public final int useCharge() {
        // Has no lower bound. Cell stops calling once the result drops to 0 and the occupant
        // sinks. Three charges yield 2, 1, 0.
        charges--;
        return charges;
    }

    /**
     * Cell checks for kind 3 before casting the occupant to Splitter.
     */
    public final int getKind() { return 3; }
}
