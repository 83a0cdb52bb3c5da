package pritavik;

import javax.microedition.lcdui.Graphics;

/**
 * Represents a single game cell on the playing grid.  Each cell holds
 * at most one occupant and is driven by a small internal state machine
 * that animates the occupant in and out of the cell.
 * <p>
 * State machine overview:
 * <pre>
 *   0 -- cell is empty
 *   1 -- occupant is rising into view
 *   2 -- occupant is fully visible and waits for its timer
 *   3 -- occupant is sinking out of view
 *   4 -- occupant is sliding to this cell from another position
 *   5 -- occupant has been knocked out and moves up out of the cell
 * </pre>
 * </p>
 *
 * @see Projectile
 * @see Game
 */
public final class Cell {

    /** Pixel size of a cell for each size index. */
    public static final int[] sizes = { 40, 40, 32 };

    /** Default cell pixel size, used for explosion sprite rendering. */
    public static final int defaultSize = sizes[1];

    /**
     * Owning game; hit and step reach the HUD, key queue, sprite factory and robot spawner through
     * it.
     */
    private Game game;
    /** Cell size in pixels. */
    private int size;
    /** Key code (49-57 for keys 1-9) that fires at this cell. */
    private int keyCode;
    /** Slot index handed to the occupants created for this cell. */
    private int slot;
    /** Pixel x position of the cell. */
    private int x;
    /** Pixel y position of the cell. */
    private int y;
    /** Index into {@link #sizes}; also selects the image variant. */
    private int kind;
    /**
     * Current occupant; null after reset, and states 1 to 5 use it without a null check.
     */
    private Projectile action;
    /**
     * Current state, using the numbering in the class comment; only 0 means the cell is free.
     */
    public int state = 0;
    /**
     * In state 2, the time the wait began; in state 4, the time of the last slide frame.
     */
    private long   stateStart;
    /** Pause-accumulated delta; 0 means not paused. */
    private long   pausedFor;
    /**
     * Set whenever the occupant moves; read and cleared by takeChanged.
     */
    private boolean changed;
    /** Vertical offset of the occupant in states 1, 3 and 5; 8.8 fixed-point y in state 4. */
    private int scaledY;
    /** Current interpolated x (8.8 fixed-point); used in state 4. */
    private int scaledX;
    /** Per-frame increment for x (state 4). */
    private int stepX;
    /** Per-frame increment for y (state 4). */
    private int stepY;
    /** Number of animation frames remaining in a slide. */
    private int framesLeft;

    /**
     * Constructs a new cell at the given position.
     *
     * @param game    parent game instance
     * @param slot    slot index
     * @param x       pixel x position
     * @param y       pixel y position
     * @param keyCode key code that fires at this cell
     * @param kind    size index; must be 0, 1 or 2
     */
    public Cell(Game game, int slot, int x, int y, int keyCode, int kind) {
        this.kind = kind;
        this.size = sizes[kind];
        this.keyCode = keyCode;
        this.game = game;
        this.slot = slot;
        this.x = x;
        this.y = y;
        this.pausedFor = 0;
        this.changed = true;
    }

    /**
     * While sliding, position comes from the 8.8 fixed-point interpolation instead of the cell's
     * own position.
     */
    public final int getX() {
        return state == 4 ? (scaledX >> 8) : x;
    }
    public final int getY() {
        return state == 4 ? (scaledY >> 8) : y;
    }
    public final int getSize() { return size; }
    /** 1-based label used for image file names. */
    public final String getLabel() { return "" + (kind + 1); }
    /**
     * Returns the flag and clears it, so only the first caller after a change sees true.
     */
    public final boolean takeChanged() { boolean c = changed; changed = false; return c; }
    public final int getSlot() { return slot; }

    /** True when this cell is unoccupied and available for placement. */
    public final boolean isIdle() { return state == 0; }

    /** Clears all occupant state and resets timing. */
    public final void reset() {
        state = 0;
        action = null;
        pausedFor = 0;
        stateStart = 0;
    }

    /**
     * Starts a slide animation from the given position to this cell's
     * position (x, y).  The animation takes 25 frames total.
     *
     * @param action occupant to slide
     * @param fromX  source x coordinate (pixels)
     * @param fromY  source y coordinate (pixels)
     */
    public final void startSlide(Projectile action, int fromX, int fromY) {
        this.action = action;
        this.framesLeft = 25;

        // Positions are held in 8.8 fixed point. Sliding from x=0 to x=100 gives stepX = 25600/25
        // = 1024, which is 4 px per frame. Truncation error is dropped when state 2 switches back
        // to x and y.
        scaledY = fromY << 8;
        stepY = ((y << 8) - (fromY << 8)) / framesLeft;

        scaledX = fromX << 8;
        stepX = ((x << 8) - (fromX << 8)) / framesLeft;

        stateStart = System.currentTimeMillis();
        state = 4;
    }

    /**
     * Applies a hit to the occupant and changes state according to
     * the occupant's kind and the result of the hit.
     */
    public final void hit(int attackerPower) {
        // A hit on an empty cell costs energy. Sliding or knocked-out occupants ignore hits.
        switch (state) {
            case 0:
                game.screen.hud.loseEnergy();
                return;

            case 4:
            case 5:
                return;
        }

        // An exploding occupant is reset instead of taking damage.
        if (action.isExploding()) {
            action.reset();
            return;
        }

        // An armed kind-4 occupant is always knocked out, whatever applyDamage returns. Its lift
        // offset restarts at 0.
        if (action.getKind() == 4 && action.isArmed()) {
            action.applyDamage(attackerPower);
            state = 5;
            scaledY = 0;
            return;
        }

        // When applyDamage returns true, a kind-2 occupant is swapped for a replacement that is
        // shown at once with a fresh timer.
        if (action.applyDamage(attackerPower)) {
            if (action.getKind() == 2) {
                // Replace the occupant with a newly created one and show it.
                state = 2;
                action = game.sprites.createReplacement(this);
                pausedFor = 0;
                stateStart = System.currentTimeMillis();
            }
            // After a swap, this checks the replacement.
            if (action.isDone()) {
                reset();
            }
            return;
        }

        if (action.getKind() == 1 && !action.isExploding()) {
            game.spawnRobot(true, false, action.getDamage(), x, y);
            startSlide(action, x, y);
            reset();
        }
    }

    /**
     * Assigns an occupant to this cell and transitions to the given state.
     */
    public final void begin(Projectile action, int nextState) {
        // A null occupant is ignored and the cell keeps its previous state.
        if (action == null) return;
        this.action = action;
        // State 2 shows the occupant fully; other states start with it hidden.
        scaledY = nextState == 2 ? 0 : action.getHeight();
        state = nextState;
        // Only state 2 starts the timer here. State 1 starts it when the offset reaches 0.
        if (state == 2)
            stateStart = System.currentTimeMillis();
    }

    public final void pause() {
        // Stores the elapsed time; if nothing has elapsed, the stored 0 reads as "not paused".
        pausedFor = System.currentTimeMillis() - stateStart;
    }

    public final void resume() {
        // Moves the start back so elapsed time continues from where pause left it.
        stateStart = System.currentTimeMillis() - pausedFor;
        pausedFor = 0;
    }

    /**
     * Steps the occupant's animation forward one frame and handles the
     * state transitions.
     */
    public final void step() {
        switch (state) {
            case 1:  // rising into view
                if (action.isDone()) { reset(); }
                else {
                    scaledY -= 8;
                    action.update();
                    if (scaledY <= 0) {
                        state = 2;
                        stateStart = System.currentTimeMillis();
                    }
                    changed = true;
                }
                break;

            case 2:  // fully shown; waits for the occupant's timer
                if (action.isDone()) { reset(); break; }
                action.update();
                long elapsed = System.currentTimeMillis() - stateStart;
                // The first step after a pause resumes the timer and skips the expiry check for
                // that frame.
                if (elapsed <= action.getRange() || pausedFor != 0) {
                    if (pausedFor != 0) resume();
                    break;
                }
                changed = true;
                // The timer restarts, so a kind-3 occupant spawns again only after another full
                // range.
                stateStart = System.currentTimeMillis();
                // A kind-3 occupant spawns another robot while it has charges left.
                if (action.getKind() != 3 || action.isExploding()) {
                    state = 3;
                } else {
                    // Assumes every kind-3 occupant is a Splitter. With 3 charges it spawns at 2
                    // and 1, then sinks on the third expiry.
                    int shotsLeft = ((Splitter) action).useCharge();
                    if (shotsLeft > 0) {
                        game.spawnRobot(false, true, shotsLeft, x, y);
                    } else {
                        state = 3;
                    }
                }
                break;

            case 3:  // sinking out of view
                if (action.isDone()) { reset(); break; }
                action.update();
                scaledY += 8;
                // When the occupant has fully sunk, clear the cell.
                if (scaledY >= action.getHeight()) {
                    // Gunner.reset costs energy, so a robot that sinks out unharmed penalises the
                    // player.
                    if (!action.isDone() && !action.isExploding()) {
                        action.reset();
                    }
                    reset();
                }
                changed = true;
                break;

            case 4:  // sliding toward this cell
                long t = System.currentTimeMillis();
                // Each slide frame needs more than 10 ms, so the 25 frames take more than 250 ms.
                if (t - stateStart <= 10) break;
                stateStart = System.currentTimeMillis();
                action.update();
                scaledX += stepX;
                scaledY += stepY;
                framesLeft--;
                // State 2 reads scaledY as a vertical offset, so it must be zeroed here.
                if (framesLeft == 0) { scaledY = 0; state = 2; }
                changed = true;
                break;
            case 5:  // knocked out
                // Paint uses half this offset, so the occupant lifts 1.5 px per step.
                scaledY += 3;
                action.update();
                if (scaledY >= action.getHeight()) { reset(); }
                changed = true;
                break;
        }

        // Fire a shot at this cell when its key is next in line.
        if (!game.screen.keyQueue.empty()) {
            // The queue holds Integer key codes. Only the head is compared, and it fires
            // regardless of this cell's state.
            int pending = ((Integer) game.screen.keyQueue.firstElement()).intValue();
            if (pending == keyCode) {
                game.screen.keyQueue.removeElementAt(0);
                game.findActiveTarget().launch(this, x, y, size);
            }
        }
    }

    /**
     * Renders the occupant onto the given graphics context.  Renders
     * nothing in state 0.
     */
    public final void paint(javax.microedition.lcdui.Graphics graph) {
        // The clip is later restored at origin 0,0 with these saved sizes.
        int origW = graph.getClipWidth(), origH = graph.getClipHeight();
        switch (state) {
            case 1:
                // Clipping to the occupant's box hides the part pushed below by scaledY.
                graph.setClip(x, y, action.getWidth(), action.getHeight());
                graph.translate(x, y);
                graph.translate(0, scaledY);
                action.paint(graph);
                graph.translate(0, -scaledY);
                graph.translate(-x, -y);
                graph.setClip(0, 0, origW, origH);
                break;
            case 2:
                graph.setClip(x, y, action.getWidth(), action.getHeight());
                graph.translate(x, y);
                action.paint(graph);
                graph.translate(-x, -y);
                graph.setClip(0, 0, origW, origH);
                break;
            case 3:
                graph.setClip(x, y, action.getWidth(), action.getHeight());
                graph.translate(x, y);
                graph.translate(0, scaledY);
                action.paint(graph);
                graph.translate(0, -scaledY);
                graph.translate(-x, -y);
                graph.setClip(0, 0, origW, origH);
                break;
            case 5:
                graph.setClip(x, y, action.getWidth(), action.getHeight());
                // Knocked-out occupants move upward by half the offset.
                graph.translate(x, y - (scaledY >> 1));
                action.paint(graph);
                graph.translate(-x, -(y - (scaledY >> 1)));
                graph.setClip(0, 0, origW, origH);
                break;
            case 4:
                // Sliding draws without a clip at the interpolated position.
                graph.translate(scaledX >> 8, scaledY >> 8);
                action.paint(graph);
                graph.translate(-(scaledX >> 8), -(scaledY >> 8));
                break;
        }
    }
}
