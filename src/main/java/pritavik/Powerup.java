/*
 * Non-exploding kind-4 pickup: every hit, armed or not, grants energy, five points and a sound
 * before base damage handling.
 */
package pritavik;

import renverel.AnimatedSprite;

public final class Powerup extends Projectile {
     public Powerup(Game game, AnimatedSprite image, int range) {
        super(game, 0, image, false, range, 1);
    }
    public final int getKind() { return 4; }
    public final boolean applyDamage(int newDamage) {
        game.screen.hud.addEnergy();
        game.screen.hud.addScore(5);
        game.screen.playSound("powerup");
        return super.applyDamage(newDamage);
    }
}
