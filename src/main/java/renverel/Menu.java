/*
 * Holds a vertical list of Message items drawn centred below the game logo, and runs the one the
 * player picks. update takes the oldest queued key from the canvas and either moves the selection,
 * wrapping at both ends, or marks the selection to run. The next update then calls that Message's
 * update. state links update and paint: 2 asks for a draw, paint turns it into 0 (waiting for
 * keys) as it draws, and 3 runs the selected item. When the canvas's previousScreen is not 5, an
 * animated ping-pong sprite is also drawn three times along the bottom.
 */
package renverel;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Menu {
    private GameScreen canvas;
    private int state;
    public AnimatedSprite arrowSprite;
    private long lastFrameTime;
    private Vector items;
    private BitmapFont bitmapFont;
    private int selected;
    private int menuX;
    private int menuY;
    public  int maxWidth;
    public  int totalHeight;

    public Menu(GameScreen canvas, BitmapFont bitmapFont) {
        this.canvas =canvas;
        this.bitmapFont = bitmapFont;
        totalHeight = 0;
        maxWidth = 0;
        menuY = 0;
        menuX = 0;
        if (canvas.previousScreen != 5) {
            // Created only when the screen being left is not the game (5); update and paint test
            // the same condition before they use it.
            arrowSprite = new AnimatedSprite(pritavik.LevelManager.loadImage("r3-3"), 32, 32, true);
            lastFrameTime = System.currentTimeMillis();
        }
        // Room for 5 items at first, growing by 2 at a time.
        items = new Vector(5, 2);
        selected = 0;
        state = 2;
    }

    public final void addItem(Message message) {
        items.addElement(message);
        items.trimToSize();
        layout();
    }

    private void layout() {
        int messageWidth;
        for (int i = 0; i < items.size(); i++) {
            // maxWidth only grows, so it holds the widest item text so far; the box size and the
            // left edge follow from it.
            if ((messageWidth = bitmapFont.getTextWidth(((Message)items.elementAt(i)).text)) > maxWidth) {
                maxWidth = messageWidth;
            }
        }
        totalHeight = items.size() * bitmapFont.getCharHeight();
        // Needs canvas.logoImage already loaded, because items start 5 px below the logo.
        menuY = canvas.logoImage.getHeight() + 5;
        menuX = (canvas.getWidth() >> 1) - (maxWidth >> 1);
    }

    private void handleKey(int n) {
        switch (n) {
            // Codes -6, -5, 8 and '5' (53) choose the selection; -1 or '2' move up; -2 or '8' move
            // down.
            case -6: case -5: case 8: case 53: {
                if (!items.isEmpty()) {
                    state = 3;
                }
                break;
            }
            case -1: case 50: {
                --selected;
                state = 2;
                break;
            }
            case -2: case 56: {
                ++selected;
                state = 2;
                break;
            }
        }
        // The selection wraps: with 3 items, moving up from 0 gives -1, which becomes 2.
        if (selected >= items.size()) {
            selected = 0;
        } else if (selected < 0) {
            selected = items.size() - 1;
        }
    }

    public final void update() {
        if (items.isEmpty()) {
            return;
        }
        // The arrow sprite advances one frame every 350 ms.
        if (canvas.previousScreen != 5&&System.currentTimeMillis() - lastFrameTime > 350L) {
            lastFrameTime = System.currentTimeMillis();
            arrowSprite.nextFrame();
        }
        switch (state) {
            case 0: {
                // Only state 0 reads keys, so a key that arrives while a draw is pending waits
                // until paint has drawn and set state 0.
                if (!canvas.keyQueue.isEmpty()) {
                    int intValue = ((Integer) canvas.keyQueue.firstElement()).intValue();
                    canvas.keyQueue.removeElementAt(0);
                    handleKey(intValue);
                    break;
                }
                break;
            }
            case 3: {
                // Runs the chosen item once; that item may build a new menu on the canvas, but
                // this menu still returns to state 2.
                if (!items.isEmpty()) {
                    ((Message)items.elementAt(selected)).update();
                }
                state = 2;
                break;
            }
        }
    }

    public final void paint(Graphics graphics) {
        if (items.isEmpty()) {
            return;
        }
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        final int clipWidth = graphics.getClipWidth();
        final int clipHeight = graphics.getClipHeight();
        switch (state) {
            case 2: {
                // A pending draw falls through to the normal draw and is cleared; in state 3
                // nothing is drawn.
                state = 0;
            }
            case 0: {
                graphics.setColor(0);
                // Black box with a 5 px margin around the items.
                graphics.fillRect(menuX - 5, menuY - 5, maxWidth + 10, totalHeight + 10);
                graphics.translate(0, menuY);
                for (int i = 0; i < items.size(); ++i) {
                    Message message = (Message)items.elementAt(i);
                    // Each line is centred on its own width. The x shift is undone for each line,
                    // while the y step of charHeight (none for the first line) builds up and is
                    // undone after the loop as (items-1)*charHeight.
                    graphics.translate((canvas.getWidth() >> 1) - (bitmapFont.getTextWidth(message.text) >> 1), (i == 0) ? 0 : bitmapFont.getCharHeight());
                    if (i != selected) {
                        bitmapFont.drawText(message.text, false, graphics);
                    } else {
                        bitmapFont.drawText(message.text, true, graphics);
                    }
                    graphics.translate(-((canvas.getWidth() >> 1) - (bitmapFont.getTextWidth(message.text) >> 1)), 0);
                }
                graphics.translate(0, -(items.size() * bitmapFont.getCharHeight() - bitmapFont.getCharHeight()));
                graphics.translate(0, -menuY);
                graphics.setClip(0, 0, clipWidth, clipHeight);
                if (canvas.previousScreen != 5) {
                    graphics.setColor(0);
                    // Clear a band one sprite high at the bottom, then paint the sprite three
                    // times, each clipped to one cell: at x W/8, centred, and at W - W/8 -
                    // frameWidth. With W 176 and 32 px cells that is x 22, 72 and 122. The closing
                    // translate returns the origin to where it started.
                    graphics.setClip(0, canvas.getHeight() - arrowSprite.getFrameHeight(), canvas.getWidth(), arrowSprite.getFrameHeight());
                    graphics.fillRect(0, canvas.getHeight() - arrowSprite.getFrameHeight(), canvas.getWidth(), arrowSprite.getFrameHeight());
                    graphics.translate(canvas.getWidth() >> 3, canvas.getHeight() - arrowSprite.getFrameHeight());
                    graphics.setClip(0, 0, arrowSprite.getFrameWidth(), arrowSprite.getFrameHeight());
                    arrowSprite.paint(graphics);
                    graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                    graphics.translate(-(canvas.getWidth() >> 3), 0);
                    graphics.translate((canvas.getWidth() >> 1) - (arrowSprite.getFrameWidth() >> 1), 0);
                    graphics.setClip(0, 0, arrowSprite.getFrameWidth(), arrowSprite.getFrameHeight());
                    arrowSprite.paint(graphics);
                    graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                    graphics.translate(-((canvas.getWidth() >> 1) - (arrowSprite.getFrameWidth() >> 1)), 0);
                    graphics.translate(canvas.getWidth() - ((canvas.getWidth() >> 3) + arrowSprite.getFrameWidth()), 0);
                    graphics.setClip(0, 0, arrowSprite.getFrameWidth(), arrowSprite.getFrameHeight());
                    arrowSprite.paint(graphics);
                    graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                    graphics.translate(-(canvas.getWidth() - ((canvas.getWidth() >> 3) + arrowSprite.getFrameWidth())), -(canvas.getHeight() - arrowSprite.getFrameHeight()));
                    break;
                }
                break;
            }
        }
    }
}
