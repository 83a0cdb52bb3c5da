package pritavik;

import renverel.AnimatedSprite;

/**
 * Robot enemy that plays a sound effect when it takes damage.
 *
 * @see Projectile
 */
public final class Gunner extends Projectile {

    private int damage2;

    public Gunner(Game game, int slot, AnimatedSprite animation, int kind, int range, int soundEffect) {
        super(game, slot, animation, true, range, kind);
        this.damage2 = soundEffect;
    }

    public final void reset() {
        game.screen.hud.loseEnergy();
    }

    public final boolean applyDamage(int amount) {
        if (!isArmed()) return false;
        game.screen.hud.addScore(damage2);
        return super.applyDamage(amount);
    }
}
