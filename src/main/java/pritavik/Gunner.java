package pritavik;

import renverel.AnimatedSprite;

/**
 * Robot enemy that gives points when destroyed and costs energy when it gets away.
 *
 * @see Projectile
 */
public final class Gunner extends Projectile {

    private int points;

    public Gunner(Game game, int slot, AnimatedSprite animation, int damage, int range, int points) {
        super(game, slot, animation, true, range, damage);
        this.points = points;
    }

    /**
     * Costs the player energy. Cell calls this when the occupant sinks out unharmed or is hit
     * while exploding.
     */
    public final void reset() {
        game.screen.hud.loseEnergy();
    }

    /**
     * An unarmed robot takes no damage and gives no points.
     */
    public final boolean applyDamage(int amount) {
        if (!isArmed()) return false;
        game.screen.hud.addScore(points);
        return super.applyDamage(amount);
    }
}
