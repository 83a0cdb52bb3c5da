/*
 * Draws one cell of a sprite sheet, or the whole image when the sprite has a single frame, and
 * steps through the cells by a frame sequence. The sheet constructor splits the image into a grid
 * of cells numbered row by row and builds the sequence 0 to frameCount-1. nextFrame advances
 * through that sequence and reverses it at the end when pingPong is set. setFrame turns the
 * sequence entry into sourceX and sourceY, which paint uses to shift the image under a clip.
 */
package renverel;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AnimatedSprite {
    private Image image;
    private int frameWidth=0;
    private int frameHeight=0;
    private int drawX=0;
    private int drawY=0;
    private int frame;
    private int frameCount;
    private int columns;
    private int rows;
    private int sourceX;
    private int sourceY;
    private int[] frameSequence;
    /**
     * Marks a sprite made from one plain image; for such a sprite nextFrame returns at once and
     * hasMoreFrames answers true.
     */
    public static int NO_FRAME = -1;
    private boolean pingPong;

    /**
     * Whole-image sprite: one frame the size of the image and no frame sequence, so paint takes
     * its plain drawImage branch.
     */
    public AnimatedSprite(Image image ) {
        this.image =image;
        frameWidth = image.getWidth();
        frameHeight = image.getHeight();
        frame = NO_FRAME;
        frameCount = 1;

    }

    public AnimatedSprite(Image image, int frameWidth, int frameHeight, boolean pingPong) {
        this.image =image;
        this.frameWidth =frameWidth;
        this.frameHeight =frameHeight;
        this.pingPong = pingPong;
        // Partial cells at the right or bottom edge are dropped by the integer division; a 100x64
        // sheet with 32x32 cells gives 3 columns, 2 rows and 6 frames.
        columns = image.getWidth()/this.frameWidth;
        rows = image.getHeight()/this.frameHeight;
        frameCount = columns * rows;
        sourceX = sourceY =0;
        frame=0;
        buildDefaultSequence();
    }

    public final void paint( Graphics graphics ) {
        if(frameCount > 1) {
            int clipX = graphics.getClipX();
            int clipY = graphics.getClipY();
            int clipWidth = graphics.getClipWidth();
            int clipHeight = graphics.getClipHeight();
            // Clip to the cell's rectangle, then shift the whole sheet up and left by the cell
            // offset so the chosen cell lands at drawX, drawY; the translate and clip are undone
            // so the caller's Graphics state is unchanged. Anchor 20 is TOP|LEFT.
            graphics.clipRect(drawX, drawY, frameWidth, frameHeight);
            graphics.translate(-sourceX, -sourceY);
            graphics.drawImage(image, drawX, drawY, 20);
            graphics.translate(sourceX, sourceY);
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        } else {
            graphics.drawImage(image, drawX, drawY, 20);
        }

    }

    private void setFrame(int frame) throws IndexOutOfBoundsException {
        if(frameCount > 1 &&(frame < 0 || frame > frameSequence.length)) {
            throw new IndexOutOfBoundsException("Sprite#setFrame(" + frame + "), given index is out of bounds!");
        }
        int rawFrame;
        // The sequence index is stored in frame, while the sheet cell number is read from that
        // index.
        rawFrame = frameSequence[this.frame = frame];
        if(frameCount > 1) {
            // With 3 columns and 32x32 cells, cell 4 is column 1, row 1, giving sourceX 32 and
            // sourceY 32.
            sourceX = (rawFrame % columns) * frameWidth;
            sourceY = (rawFrame / columns) * frameHeight;
        }
    }

    public final void nextFrame() {
        if(frame == NO_FRAME ) {
            return;
        }
        // At the last entry of a ping-pong sequence the sequence is reversed and restarted at
        // index 0, so the modulo step below shows its second entry: [0,1,2] at index 2 becomes
        // [2,1,0] and shows cell 1.
        if(pingPong && !hasMoreFrames()) {
            int[] frames;
            int i = (frames = new int[frameSequence.length]).length;

            for(int newIndex = 0; newIndex < i; newIndex++) {
                int oldIndex = i - 1 - newIndex; // invert index since we invert the array sequence
                frames[newIndex] = frameSequence[oldIndex];
            }

            setSequence(frames);
        }
        setFrame((frame + 1) % frameSequence.length);
    }

    private void setSequence( int[] is ) {
        frame = 0;
        if(is != null) {
            frameSequence = new int[is.length];
            System.arraycopy(is, 0, frameSequence, 0, is.length);
        } else {
            buildDefaultSequence();
        }
    }

    private void buildDefaultSequence() {

        //not animated
        frameSequence = null;

        if(frameCount > 1) {
            frameSequence = new int[frameCount];

            for(int i = frameCount - 1; i >= 0; i--) {
                frameSequence[i] = i;
            }
        }
    }

    public final boolean hasMoreFrames() {
        if(frame == NO_FRAME) {
            return true;
        }
        // False only while the current index is the last entry of the sequence.
        if(frame + 1 != frameSequence.length) {
            return true;
        }
        return false;
    }

    public final int getFrameWidth() {
        return frameWidth;
    }

    public final int getFrameHeight() {
        return frameHeight;
    }
}
