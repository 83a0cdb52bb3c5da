/*
 * Exploding projectile that, when hit while armed, costs one energy unit and five points, requests
 * a redraw, then applies damage through the base class.
 */
package pritavik;

import renverel.AnimatedSprite;

public final class Blast extends Projectile {
    public Blast(Game game, int slot, AnimatedSprite image, int range) {
        super(game, slot, image, true, range, 1);
    }
    public final boolean applyDamage(int newDamage) {
        if (!isArmed()) return false;
        game.screen.hud.loseEnergy();
        game.screen.hud.loseScore(5);
        game.screen.redraw = true;
        return super.applyDamage(newDamage);
    }
}
