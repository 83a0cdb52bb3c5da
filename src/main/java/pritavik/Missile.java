package pritavik;

import renverel.AnimatedSprite;

public final class Missile extends Projectile {
    private int power;



    public Missile(Game game, int newType, AnimatedSprite image, int newDamage, int imageWidth, int comboPower) {
        super(game, newType, image, true, imageWidth, newDamage);
        power = comboPower;
    }
    public final void reset() {
        game.screen.hud.loseEnergy();
    }
    public final boolean applyDamage(int newDamage) {
        if (!isArmed()) return false;
        game.screen.hud.addScore(power);
        return super.applyDamage(1);
    }
    public final int getKind() { return 1; }
}
