/*
 * Runs the game's canvas. A background thread repeatedly updates the current screen, repaints it
 * and sleeps for 10 ms. paint draws either into an off-screen buffer or straight to the display.
 * currentScreen selects the mode (1 credits splash, 2 pause menu, 3 main menu, 4 start or
 * difficulty submenu, 5 game, 6 high scores, 7 help). setScreen records previousScreen, loads
 * images or builds a Menu whose items call back into setScreen or the Game, and then releases what
 * the old screen held. Key presses queue in keyQueue for the current screen, and the sound setting
 * lives in a one-record store.
 */
package renverel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Stack;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import pritavik.Game;

public final class GameScreen extends BlankCanvas implements Runnable {
    private int helpPage;
    private int currentScreen;
    /**
     * Read by Menu's constructor to decide whether to create its arrow sprite, and by clearScreen
     * to know what to release.
     */
    public int previousScreen;
    /**
     * Volatile so the loop in run sees stopThread's write made on another thread.
     */
    volatile boolean running;
    boolean stopped=false;
    public GameMIDlet midlet;
    private volatile Thread thread=null;
    /**
     * Only created when the platform does not double-buffer the canvas.
     */
    private Image buffer;
    private Image creditsImage;
    public Image logoImage;
    /**
     * Start time in milliseconds of the splash or the high-score display.
     */
    public long lastTime;
    public boolean redraw;
    private SoundPlayer menuSound;
    private SoundPlayer explosionSound=null;
    private SoundPlayer powerupSound=null;
    private SoundPlayer nextLevelSound=null;
    private SoundPlayer gameOverSound=null;
    private SoundPlayer welcomeSound=null;
    public boolean soundOn;
    public BitmapFont font;
    private Menu menu;
    /**
     * Keys are pushed on top; some screens read the oldest key with firstElement, others the
     * newest with peek.
     */
    public Stack keyQueue;
    public Game game;
    public HighScores highScores;
    public Hud hud;

    public GameScreen(GameMIDlet gameMIDlet) {
        helpPage = 0;
        currentScreen = 0;
        previousScreen = 0;
        midlet = gameMIDlet;
        font = new BitmapFont("font", "selected_font", "/res/font.txt");
        try {
            RecordStore open;
            // A store whose next record id is still 1 holds no record yet, so sound defaults to
            // on; otherwise record 1 holds the setting as one boolean.
            if ((open = RecordStore.openRecordStore("settings", true)).getNextRecordID() == 1) {
                soundOn = true;
            } else {
                byte[] record = open.getRecord(1);
                final ByteArrayInputStream byteArrayInputStream;
                final DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream = new ByteArrayInputStream(record));
                soundOn = dataInputStream.readBoolean();
                byteArrayInputStream.close();
                dataInputStream.close();
            }
            open.closeRecordStore();
        }
        catch (Exception ex) {
            // Any failure opening or reading the store leaves sound off.
            soundOn = false;
        }
        keyQueue = new Stack();
        // Not started here; startThread creates and starts a fresh Thread each time, since a Java
        // thread can only be started once.
        thread = new Thread(this);
        if (!isDoubleBuffered()) {
            buffer = Image.createImage(getWidth(), getHeight());
        }
        lastTime = System.currentTimeMillis();
        hud=new Hud(this);
        highScores= new HighScores(this,6);
        game= new Game(this);
        game.setupBoard();
        // The board is set up before the first screen so later menus and the game can use it;
        // screen 1 is the credits splash.
        setScreen(1);
    }

    public final void keyPressed( int keyCode ) {
        if ( currentScreen == 1){
            // On the splash, any key moves lastTime back by just over 5 seconds, so the next
            // update sees the 5000 ms timeout as passed and goes to the main menu.
            lastTime = System.currentTimeMillis() - 5000L - 1L;
        }
        else{
            keyQueue.push(new Integer(keyCode));
        }
    }

    public final void keyRepeated(int n) {
        keyPressed(n);
    }

    final synchronized void startThread(){
        running = true;
        thread = new Thread(this);
        thread.start();
    }

    final synchronized void stopThread() {
        // The loop in run ends after its current pass; the thread is not interrupted.
        running = false;
    }

    public final void run() {
        try{
            while(running) {
                updateScreen();
                repaint();
                // serviceRepaints blocks until the pending paint has run, so each update is drawn
                // before the sleep and the next update.
                serviceRepaints();
                Thread.sleep(10L);
            }

            // When stopped is not set, the thread lingers one more second after the loop ends.
            if(!stopped) {
                Thread.sleep(1000L);
            }

        } catch (InterruptedException ex) {}
    }

    public final void paint(Graphics graphics) {
        if (!isDoubleBuffered()) {
            // The whole screen is drawn into the buffer first, then copied in one call at the
            // top-left corner.
            drawScreen(buffer.getGraphics());
            graphics.drawImage(buffer, 0, 0, 20);
        } else {
            drawScreen(graphics);
        }
    }

    public final void saveSettings() {
        try{
            RecordStore open = RecordStore.openRecordStore("settings", true);
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            dataOutputStream.writeBoolean(soundOn);
            byte[] byteArray = byteArrayOutputStream.toByteArray();
            // The first save adds record 1 and later saves overwrite it, keeping the layout the
            // constructor reads; any failure is ignored, so the setting then lives only in memory.
            if (open.getNextRecordID() == 1) {
                open.addRecord(byteArray, 0, byteArray.length);
            } else {
                open.setRecord(1, byteArray, 0, byteArray.length);
            }
            open.closeRecordStore();
        }
        catch (Exception ex) {
        }
    }

    public final void playSound(String sound) {
        if( !soundOn) {
            return;
        }
        try {
            // Explosion and power-up use the players made when the game screen opens; next-level
            // and game-over players are created afresh on each call. Any exception while playing
            // is swallowed.
            if (sound.equals("explosion")) {
                explosionSound.play();
            } else if (sound.equals("powerup")) {
                powerupSound.play();
            } else if (sound.equals("nextlevel")) {
                 nextLevelSound = new SoundPlayer("RW_nextlevel", GameMIDlet.volume, 1);
                nextLevelSound.play();
            } else if (sound.equals("gameover")) {
                gameOverSound = new SoundPlayer("RW_gameover", GameMIDlet.volume, 1);
                gameOverSound.play();
            }
        }
        catch (Exception ex) {
        }
    }

    private void buildStartMenu() {
        // Clearing the queue keeps a key pressed on the previous menu from acting on this one.
        keyQueue.removeAllElements();
        menu = new Menu(this, font);
        menu.addItem(new Message("start new game") {
            public final void update() {
                setScreen(5);
            }
        });
        menu.addItem(new Message("continue at level "+ game.sprites.readContinueLevel()) {
            public final void update() {
                int n = game.sprites.readContinueLevel();
                // addEnergy stops at 9 bars, so nine calls fill energy from any level.
                for (int i = 0; i < 9; ++i) {
                    hud.addEnergy();
                }
                // Continuing at level 10 grants four fire power raises; any other level grants
                // two.
                if (n == 10) {
                    for (int j = 0; j < 4; ++j) {
                        game.raiseFirePower();
                    }
                } else {
                    for (int k = 0; k < 2; ++k) {
                        game.raiseFirePower();
                    }
                }
                game.sprites.setLevel(n);
                game.stateTime = System.currentTimeMillis();
                setScreen(5);
            }
        });
        // currentScreen is set directly, without setScreen, so previousScreen is kept and
        // clearScreen does not run.
        currentScreen=4;
    }

    public final void buildDifficultyMenu() {
        keyQueue.removeAllElements();
        menu = new Menu(this, font);
        menu.addItem(new Message("easy") {
            public final void update() {
                // Difficulty codes passed to beginRound: easy 3, medium 2, hard 1.
                startGame((byte) 3);
            }
        });
        menu.addItem(new Message("medium") {
            public final void update() {
                startGame((byte)2);
            }
        });
        menu.addItem(new Message("hard") {
            public final void update() {
                startGame((byte)1);
            }
        });
        currentScreen = 4;
    }

    public final void startGame(byte b) {
        game.beginRound(b);
        // With a saved continue level the player first chooses between a new game and continuing;
        // otherwise play starts at once.
        if (game.sprites.readContinueLevel() > 0) {
            buildStartMenu();
        } else {
            setScreen(5);
        }
    }

    private void buildMenu(int n) {
        keyQueue.removeAllElements();
        // menuSound is created when the splash ends, before the first menu is built.
        if (soundOn) {
            menuSound.play();
        }
        menu = new Menu(this, font);
        // n is the screen number: 3 builds the main menu, and 2 builds the pause menu, which
        // pauses the game first.
        if (n == 3) {
            menu.addItem(new Message("new game") {
                public final void update() {
                    hud.reset();
                    buildDifficultyMenu();
                }
            });
            menu.addItem(new Message("highscores") {
                public final void update() {
                    setScreen(6);
                    highScores.state = 2;
                }
            });
            menu.addItem(new Message(soundOn?"sound on":"sound off") {
                public final void update() {
                    // The item rewrites its own text so the next paint shows the new state, then
                    // the setting is saved.
                    soundOn = !soundOn;
                    text = (soundOn ? "sound on" : "sound off");
                    if (soundOn) {
                        menuSound.play();
                    } else {
                        menuSound.stop();
                    }
                    saveSettings();
                }
            });
            menu.addItem(new Message("help") {
                public final void update() {
                    setScreen(7);
                }
            });
            menu.addItem(new Message("exit") {
                public final void update() {
                    // Exit is handed to the Game by starting its thread.
                    game.thread.start();
                }
            });
        } else if (n == 2) {
            game.pause();
            menu.addItem(new Message("continue") {
                public final void update() {
                    game.resume();
                    setScreen(5);
                }
            });
            menu.addItem(new Message(soundOn?"sound on":"sound off") {
                public final void update() {
                    soundOn = !soundOn;
                    text = (soundOn ? "sound on" : "sound off");
                    if (soundOn) {
                        menuSound.play();
                    } else {
                        menuSound.stop();
                    }
                    saveSettings();
                }
            });
            menu.addItem(new Message("exit") {
                public final void update() {
                    game.phase = Game.STATE_PAUSED;
                    // Setting currentScreen to 1 first makes setScreen record 1 as previousScreen,
                    // so the new main Menu builds its arrow sprite and clearScreen drops only the
                    // credits image, leaving the new menu in place.
                    currentScreen = 1;
                    setScreen(3);
                }
            });
        }
    }

    private void clearScreen() {
        // Runs after the new screen is set up: leaving the splash drops the credits image, leaving
        // the main menu drops its Menu, and other screens keep their objects.
        switch (previousScreen) {
            case 1: {
                creditsImage = null;
                break;
            }
            case 3: {
                menu = null;
                return;
            }
        }
    }

    public final void setScreen(int screen) {
        // previousScreen must be recorded first, because Menu's constructor, reached through
        // buildMenu below, reads it.
        previousScreen = currentScreen;
        switch (screen) {
            case 1: {
                creditsImage = pritavik.LevelManager.loadImage("credits");
                break;
            }
            // The pause screen falls through so it shares the logo load and the buildMenu call;
            // buildMenu tells the two apart by the screen number.
            case 2: {
            }
            case 3: {
                logoImage = pritavik.LevelManager.loadImage("gamelogo");
                buildMenu(screen);
                break;
            }
            case 5: {
                game.dirty = true;
                // Effect players are only made when sound is on; with sound off, playSound returns
                // before it uses them.
                if (soundOn) {
                    menuSound.stop();
                    explosionSound = new SoundPlayer("RW_explosion", GameMIDlet.volume, 1);
                    powerupSound = new SoundPlayer("RW_powerup", GameMIDlet.volume, 1);
                }
                currentScreen = 5;
                break;
            }
            case 6: {
                // Starts the high-score timer and puts HighScores in state 0; the main-menu item
                // sets the state to 2 after this returns.
                lastTime = System.currentTimeMillis();
                highScores.state = 0;
                logoImage = pritavik.LevelManager.loadImage("gamelogo");
                break;
            }
        }
        currentScreen = screen;
        // clearScreen runs last so the objects of the screen being left are released only after
        // the new one is ready.
        clearScreen();
    }

    private void updateScreen() {
        switch(currentScreen) {
            case 1: {
                // The splash lasts 5000 ms from lastTime, or ends early through keyPressed.
                if (System.currentTimeMillis() - lastTime > 5000L) {
                    if (soundOn) {
                        welcomeSound = new SoundPlayer("RW_welcome", GameMIDlet.volume, 1);
                        welcomeSound.play();
                    }
                    // menuSound is created even when sound is off, because switching sound on from
                    // a menu plays it.
                    menuSound = new SoundPlayer("RW_menu", GameMIDlet.volume, 0);
                    setScreen(3);
                    break;
                }
                break;
            }
            case  4: {
                // peek reads the newest key; key code -7 returns to the main menu, and the case
                // then falls through to update whichever menu is now current.
                if (!keyQueue.empty() && ((Integer) keyQueue.peek()).intValue() == -7) {
                    keyQueue.pop();
                    currentScreen = 1;
                    setScreen(3);
                }
            }
            case 2:
            case 3: {
                menu.update();
                break;
            }
            case 5: {
                // Key -6 or -5 opens the pause menu, except while a round is complete or the game
                // is over; the game is still updated this frame.
                if (!keyQueue.empty() && game.phase != Game.STATE_ROUND_COMPLETE&&(((Integer) keyQueue.peek()).intValue() == -6 || ((Integer)keyQueue.peek()).intValue() == -5) && game.phase != Game.STATE_GAME_OVER) {
                    keyQueue.pop();
                    setScreen(2);
                }
                game.update();
                break;
            }
            case 6: {
                highScores.update();
                break;
            }
            case 7: {
                if (!keyQueue.empty()) {
                    // Help reads the oldest key: -2 or '8' turns to the next of three pages (0 to
                    // 2), -1 or '2' to the previous one, and any other key goes back to the main
                    // menu.
                    final int intValue = ((Integer) keyQueue.firstElement()).intValue();
                    keyQueue.removeElementAt(0);
                    switch (intValue) {
                        case -2: case 56: {
                            if (helpPage < 2) {
                                ++helpPage;
                            }
                            break;
                        }
                        case -1: case 50: {
                            if (helpPage > 0) {
                                --helpPage;
                            }
                            break;
                        }
                        default: {
                            currentScreen = 1;
                            setScreen(3);
                            break;
                        }
                    }
                }
                break;
            }
        }
        // Drop queued keys until one of the handled keys is at the front
        boolean b = false;
        while (!keyQueue.empty() && !b) {
            switch (((Integer) keyQueue.firstElement()).intValue()) {
                // Kept keys are -6, -5 and the digit keys 1 to 9 (codes 49 to 57); any other code,
                // such as -1 or -2, is dropped once the current screen has had its chance to read
                // it.
                case -6: case -5: case 49: case 50: case 51: case 52: case 53: case 54:
                case 55: case 56: case 57: {
                    b = true;
                    break;
                }
                default: {
                    keyQueue.removeElementAt(0);
                    break;
                }
            }
        }
    }

    /**
     * Shares its lock with startThread and stopThread. Anchor 3 centres the credits image on the
     * screen, and anchor 17 centres the logo horizontally at the top.
     */
    private synchronized void drawScreen(Graphics graphics) {
        switch (currentScreen) {
            case 0: {
                break;
            }
            case 1: {
                graphics.setColor(0);
                graphics.fillRect( 0, 0, getWidth(), getHeight() );
                graphics.drawImage(creditsImage, getWidth() >> 1, getHeight() >> 1, 3);
                break;
            }
            case 2:
            case 3:
            case 4: {
                graphics.setColor(0);
                graphics.fillRect( 0, 0, getWidth(), getHeight() );
                graphics.drawImage(logoImage, getWidth() >> 1, 0, 17);
                menu.paint(graphics);
                break;
            }
            case 5: {
                game.paint(graphics);
                break;
            }
            case 6: {
                graphics.setColor(0);
                graphics.fillRect( 0, 0, getWidth(), getHeight() );
                graphics.drawImage(logoImage, getWidth() >> 1, 0, 17);
                // High scores are drawn below the logo by moving the origin down by the logo's
                // height.
                graphics.translate(0, logoImage.getHeight());
                highScores.paint(graphics);
                break;
            }
            case 7: {
                graphics.setColor(0);
                graphics.fillRect( 0, 0, getWidth(), getHeight() );
                final String[] array = { "Robots are invading", "earth and you can", "become a superhero", "by stopping them!",
                    "Control your gun by", "pressing the correct", "key on the keypad.", "Your ammo is",
                    "unlimited, but each", "miss costs energy.", "Pick up med packs", "to replenish your",
                    "energy (indicated", "top-left of screen).", "Pick up boosters to", "increase fire power",
                    "(indicated top-center", "of screen). Some", "robots require", "multiple shots to", "destroy depending on",
                    "your fire power.", "", "Can you beat them?", "", "Good luck!" };
                final int charHeight = font.getCharHeight();
                // Each page starts at entry helpPage*10 and shows ten lines: that entry at y 15,
                // then the next nine, each charHeight+2 lower. Entries past the end of the array
                // are skipped, so page 2 shows only entries 20 to 25.
                final int n = helpPage * 10;
                drawHelpLine(graphics, array, -1, n, 15);
                for (int i = n; i < n + 9; ++i) {
                    drawHelpLine(graphics, array, i, i + 1, charHeight + 2);
                }
                break;
            }
        }
        // After the screen is drawn, a pending redraw covers it in white (16777215 is 0xFFFFFF)
        // and marks the game dirty.
        if (redraw) {
            graphics.setColor(16777215);
            graphics.fillRect( 0, 0, getWidth(), getHeight() );
            redraw = false;
            game.dirty = true;
        }
    }

    private void drawHelpLine(Graphics graphics, String[] array, int n, int n2, int n3) {
        if(n2 < array.length) {
            graphics.translate((((n == -1) ? getWidth() : font.getTextWidth(array[n]))>>1) - (font.getTextWidth(array[n2])>>1), n3);
            font.drawText(array[n2], false, graphics);
        }
    }

    public final void stopSounds() {
        if (menuSound != null) {
            menuSound.stop();
        }
        if (explosionSound != null) {
            explosionSound.stop();
        }
        if (powerupSound != null) {
            powerupSound.stop();
        }
        if (nextLevelSound != null) {
            nextLevelSound.stop();
        }
        if (gameOverSound != null) {
            gameOverSound.stop();
        }
        if (welcomeSound != null) {
            welcomeSound.stop();
        }
    }
}
