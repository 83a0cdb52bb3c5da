/*
 * Animates a shot that flies from the bottom centre of the screen to a chosen Cell and then calls
 * hit on it with the current power. launch is accepted only while idle (state 0); it stores the
 * target's centre and splits the path into five fixed-point steps. update runs each frame and
 * takes one step once more than 8 ms have passed, marking the area dirty so Game repaints it. On
 * the last step it hits the cell and returns to idle. setPower caps the strength at maxPower.
 */
package pritavik;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Homing {
    private Game game;
    /**
     * 0 idle, 1 in flight.
     */
    public int state;
    private int hitPower;
    private int maxPower;
    public javax.microedition.lcdui.Image image;
    private Image targetImage;
    private Cell robot;
    public int x;
    public int y;
    private int screenWidth;
    private int screenHeight;
    public int targetX;
    public int targetY;
    private int stepX;
    private int stepY;
    private int stepsLeft;
    private long lastStep;

    public Homing(Game game, Image newImage, int screenWidth,
                  int screenHeight) {
        this.game = game;
        image = newImage;
        targetImage = LevelManager.loadImage("target");
        hitPower = 1;
        maxPower = 3;
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        state = 0;
    }
    private int getWidth() {
        return image.getWidth();
    }
    private int getHeight() {
        return image.getHeight();
    }
    public final boolean isIdle() {
        if (state == 0) return true; else return false;
    }
    public final void launch(Cell potentialTarget, int targetX, int targetY,
                             int targetWidth) {
        if (state != 0) return;
        this.targetX = targetX + (targetWidth >> 1);
        // Both axes add half of targetWidth, so the aim point is the centre of a square with that
        // side.
        this.targetY = targetY + (targetWidth >> 1);
        robot = potentialTarget;
        // Subtraction binds tighter than the shift, giving (screenWidth - imageWidth) / 2, centred
        // horizontally.
        x = screenWidth - image.getWidth() >> 1;
        y = screenHeight;
        lastStep = System.currentTimeMillis();
        stepsLeft = 5;
        // Position and steps are kept in fixed point with 8 fractional bits.
        stepY = (((this.targetY << 8) - (y << 8)) /
                stepsLeft);
        stepX = (((this.targetX << 8) - (x << 8)) /
                stepsLeft);
        // Example: y 200 and targetY 50 give stepY (12800 - 51200) / 5 = -7680, so each step moves
        // 30 pixels up and five steps land on the target.
        x <<= 8;
        y <<= 8;
        state = 1;
    }
    private void advance() {
        x += stepX;
        y += stepY;
        // The dirty area starts one image size up and left and spans four sizes, covering both the
        // old and new positions.
        game.markDirty((x >> 8) - getWidth(), (y >> 8) - getHeight(),
                getWidth() << 2, getHeight() << 2);
        --stepsLeft;
    }
    public final void setPower(int newPower) {
        hitPower = newPower;
        if (hitPower >= maxPower) hitPower = maxPower;
    }
    public final void reset() {
        hitPower = 1;
        state = 0;
    }
    public final void update() {
        switch (state) {
            case 1:
                game.markDirty((x >> 8) - getWidth(), (y >> 8) - getHeight(),
                        getWidth() << 2, getHeight() << 2);
                if (System.currentTimeMillis() - lastStep > 8) {
                    advance();
                    lastStep = System.currentTimeMillis();
                }
                // Checked after advance, so the hit happens in the update that takes the fifth
                // step; the final mark clears the last drawn position.
                if (stepsLeft <= 0) {
                    robot.hit(hitPower);
                    state = 0;
                    game.markDirty((x >> 8) - getWidth(), (y >> 8) - getHeight(),
                            getWidth() << 2, getHeight() << 2);
                }
        }
    }
    public final void paint(Graphics g) {
        switch (state) {
            case 1:
                g.drawImage(image, x >> 8, y >> 8, Graphics.LEFT | Graphics.TOP);
                g.drawImage(targetImage, targetX - (targetImage.getWidth() >> 1),
                        targetY - (targetImage.getHeight() >> 1), Graphics.LEFT | Graphics.TOP);
        }
    }
}
