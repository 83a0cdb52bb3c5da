/*
 * Exploding projectile of kind 1 that awards its configured points when hit while armed; a reset
 * costs one energy unit.
 */
package pritavik;

import renverel.AnimatedSprite;

public final class Missile extends Projectile {
    private int points;



    public Missile(Game game, int slot, AnimatedSprite image, int damage, int range, int points) {
        super(game, slot, image, true, range, damage);
        this.points = points;
    }
    public final void reset() {
        game.screen.hud.loseEnergy();
    }
    public final boolean applyDamage(int newDamage) {
        if (!isArmed()) return false;
        game.screen.hud.addScore(points);
        // Each hit removes exactly one from the remaining damage, whatever newDamage the caller
        // passes.
        return super.applyDamage(1);
    }
    public final int getKind() { return 1; }
}
