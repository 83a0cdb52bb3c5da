/*
 * Keeps the score and the energy bars (0 to 9) and draws the status bar: an indicator with one bar
 * image per unit of energy, the fire power at the centre and the score right-aligned. At 1 or 2
 * bars a timer makes the bars blink every 350 ms. Falling to 0 ends the game, and loseEnergy does
 * nothing on level 1.
 */
package renverel;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Hud
{
    private GameScreen screen;
    private int energyBars;
    public int score;
    private Image indicatorImage;
    private Image barImage;
    private Image targetImage;
    /**
     * 0 means no blinking; otherwise it holds the time of the last blink toggle.
     */
    private long blinkTimer;
    private boolean blinkOn;
    public boolean bonusActive;
    
    public Hud(GameScreen gameScreen) {
        screen = gameScreen;
        energyBars = 9;
        score = 200;
        blinkTimer = 0L;
        blinkOn = true;
        bonusActive = false;
        indicatorImage = pritavik.LevelManager.loadImage("indicator");
        barImage = pritavik.LevelManager.loadImage("l");
        targetImage = pritavik.LevelManager.loadImage("target");
    }
    
    public final void addScore(int amount) {
        score += amount;
    }
    
    public final void loseScore(int amount) {
        score -= amount;
        if (score <= 0) {
            score = 0;
        }
    }
    
    public final void addEnergy() {
        ++energyBars;
        // Capped at 9. At 2 bars or fewer the blink timer restarts; above that, blinking stops
        // with the bars shown.
        if (energyBars >= 9) {
            energyBars = 9;
        } else if (energyBars <= 2) {
            blinkTimer = System.currentTimeMillis();
        } else {
            blinkTimer = 0L;
            blinkOn = true;
        }
    }
    
    public final void loseEnergy() {
        
        if (screen.game.sprites.level != 1) {
            
            --energyBars;
            if (energyBars <= 2 && energyBars > 0) {
                blinkTimer = System.currentTimeMillis();
            } else if (energyBars <= 0) {
                energyBars = 0;
                screen.game.gameOver();
            } else {
                blinkTimer = 0L;
                blinkOn = true;
            }
        }
    }
    
    public final void reset() {
            score = 0;
            energyBars = 0;
            bonusActive = false;
        
    }
    
    public final synchronized void drawHud(Graphics g) {
        g.drawImage(indicatorImage, 5, 2, 20);
        // Drawing drives the blink, toggling visibility once every 350 ms while blinkTimer is set.
        if (blinkTimer != 0L && System.currentTimeMillis() - blinkTimer > 350L) {
            blinkOn = !blinkOn;
            blinkTimer = System.currentTimeMillis();
        }
        if (blinkOn) {
            g.translate(24, 5);
            for (int i = 0; i < energyBars; ++i) {
                // Bar i is drawn at x 24+4i, y 5 from the incoming origin.
                g.translate(i * 4, 0);
                g.drawImage(barImage, 0, 0, 20);
                g.translate(-(i * 4), 0);
            }
            g.translate(-24, -5);
        }
        g.drawImage(targetImage, (screen.getWidth() >> 1) - 20, 2, 20);
        g.translate(screen.getWidth() >> 1, 3);
        screen.font.drawText( "" + screen.game.firePower,false, g );
        g.translate(-(screen.getWidth() >> 1), 0);
        // Right-aligns the score 10 px from the right edge; the last translate undoes every shift
        // above, leaving the origin as it was.
        g.translate(screen.getWidth() - screen.font.getTextWidth("" + score) - 10, 0);
        screen.font.drawText("" + score, false, g);
        g.translate(-(screen.getWidth() - screen.font.getTextWidth("" + score) - 10), -3);
    }
}
