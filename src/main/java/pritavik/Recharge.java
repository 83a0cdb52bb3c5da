/*
 * Kind-4 pickup whose every hit raises the game's fire power and awards five points, then
 * subtracts one from its damage.
 */
package pritavik;

import renverel.AnimatedSprite;

public final class Recharge extends Projectile {
    public Recharge(Game game, AnimatedSprite image, int range) {
        super(game, 0, image, false, range, 1);
    }
    public final int getKind() { return 4; }
    public final void reset() {}
    public final boolean applyDamage(int newDamage) {
        game.raiseFirePower();
        game.screen.hud.addScore(5);
        game.screen.playSound("powerup");
        return super.applyDamage(1);
    }
}
