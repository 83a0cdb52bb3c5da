/*
 * Non-exploding projectile of kind 2 that awards five points when hit while armed, then applies
 * damage through the base class.
 */
package pritavik;

import renverel.AnimatedSprite;

public final class Bomb extends Projectile {

    public Bomb(Game game, AnimatedSprite image, int range) {
        super(game, 0, image, false, range, 1);
    }
    public final int getKind() { return 2; }
    public final boolean applyDamage(int newDamage) {
        if (!isArmed()) return false;
        game.screen.hud.addScore(5);
        return super.applyDamage(newDamage);
    }
}
