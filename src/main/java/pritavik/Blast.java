package pritavik;

import renverel.AnimatedSprite;

public final class Blast extends Projectile {
    private Game game2;

    public Blast(Game game, int newType, AnimatedSprite image, int imageWidth) {
        super(game, newType, image, true, imageWidth, 1);
        game2 = game;

    }
    public final boolean applyDamage(int newDamage) {
        if (!isArmed()) return false;
        game2.screen.hud.loseEnergy();
        game2.screen.hud.loseScore(5);
        game2.screen.redraw = true;
        return super.applyDamage(newDamage);
    }
}
