/*
 * Keeps a descending table of scores and names, mirrored in the RMS store "scores" with one record
 * per slot (record id = slot + 1): a 4-byte big-endian score, then the name bytes. Names carry the
 * game difficulty as their last character. update runs once per frame as a state machine. State 0
 * waits for a nonzero HUD score. State 3 runs name entry through TextInput, or waits for a key
 * when the score does not qualify. State 2 shows the table until a key is pressed, then resets and
 * calls setScreen(3). paint draws states 2 and 3 with the shared font.
 */
package renverel;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class HighScores   {
	
	private GameScreen screen;
	public int state=0;
	/**
	 * Set by isHighscore or isCurrentScoreHighscore and read by update and paint in state 3 to
	 * choose between name entry and the "better luck" screen.
	 */
	private boolean newHighscore;
	private RecordStore store = null;
	private final int[] scores;
	private final String[] names;
	private TextInput nameInput;
	
	public HighScores(GameScreen screen, int size) {
		this.screen = screen;
		scores = new int[size];
		names = new String[size];
		nameInput = new TextInput(screen, screen.font, 7);
		newHighscore = false;
		
		try {
      
			store = RecordStore.openRecordStore("scores", true);
			// A next id of 1 means no record was ever added, so the store is seeded with size
			// records of four zero bytes: score 0 and no name.
			if (store.getNextRecordID() == 1) {	// no highscores found
				byte[]  record = new byte[4];
				for(int i=0; i<scores.length;i++)
					store.addRecord(record,0,record.length);				
			} else {
				int i = 0;
				byte[]  record;
				ByteArrayInputStream is;
				DataInputStream dis;
				while(i < size) {
					// Reads records 1..size. A missing id throws a RecordStoreException subclass,
					// which lands in the handler below.
					record = store.getRecord(i + 1);
					is = new ByteArrayInputStream(record);
					dis = new DataInputStream(is);
					// read score
					scores[i] = dis.readInt();
					// read name
					if(record.length > 4)
						names[i] = new String(record, 4, record.length-4);
					
					i++;
				}
			}
		} catch (RecordStoreException e) {
			// Without a store the table lives only in memory, and insertScore returns before
			// persisting.
			store = null;
		} catch (IOException e) {
		}
		state = 0;
	}
	
	private boolean isHighscore(int score) {
		// Only scores strictly above the last slot qualify, so tying the lowest entry is not
		// enough. With a fresh table of zeros, any positive score qualifies.
		newHighscore = (score > scores[scores.length-1]) ? true : false;
		return newHighscore;
	}
	private boolean isCurrentScoreHighscore() {
		newHighscore = (screen.hud.score > scores[scores.length-1]) ? true : false;
		return newHighscore;
	}
	
	private void insertScore(int newScore, String name) {
		if(! isHighscore(newScore)) return;
		
		int i;
		
		// get location at which to insert
		for(i=0; i < scores.length && newScore <= scores[i]; i++)
			;
		
		// Shifts the lower entries down one slot, dropping the former last entry.
		System.arraycopy(scores, i, scores, i+1, scores.length-i-1);
		System.arraycopy(names, i, names, i+1, names.length-i-1);
		
		scores[i] = newScore;
		names[i] = name;
		
		if (store == null)
			return;
		
		try {
			// Walks from the last record toward the insert point so each record is copied before
			// it is overwritten. With 5 slots and i = 1, it copies 4 to 5, then 3 to 4, then 2 to
			// 3. Slots that now hold a zero score are not copied.
			for (int k = scores.length; k > i + 1; k--) {
				if (scores[k - 1] > 0) {
					byte[]  record = store.getRecord(k - 1);
					store.setRecord(k, record, 0, record.length);
				}
			}
			
			byte[] scoreData = new byte[name.getBytes().length + 4];
			System.arraycopy(name.getBytes(), 0, scoreData, 4, scoreData.length-4);
			
			//convert score to byte array
			for (int k = 0; k < 4; k++) {
				// Writes the most significant byte first (shift 24, 16, 8, 0), matching the
				// readInt used when loading.
				scoreData[k] = (byte) (newScore >> 8 * (3 - k));
			}
			
			store.setRecord(i + 1, scoreData, 0, scoreData.length);
		} catch (RecordStoreException e) {			
		}
		
	}
	
	/**
	 * Removes the appended difficulty digit for display.
	 */
	private static String stripLastChar(String input) {
		return input.substring(0, input.length()-1);
	}
	
	/**
	 * The last character must parse as an integer or parseInt throws. 1, 2 and 3 map to letters;
	 * any other digit is shown as is.
	 */
	private static String difficultyLabel(String name) {
		switch(Integer.parseInt((name.substring(name.length()-1)))) {
			case 1:
				return "H";
			case 2:
				return "M";
			case 3: 
				return "E";
			default:
				return name.substring(name.length()-1);
		}
	}
	
	public final void update() {
		switch (state) {
			case 0: // init and update
				// Stays in state 0 while the score is 0. A nonzero score is checked once, and the
				// result is kept in newHighscore.
				if(screen.hud.score != 0) {
					isCurrentScoreHighscore();
					state=3;
				}
				break;
			case 2: // display highscores
				// Any key leaves the table: it clears name input and HUD and hands control back
				// through setScreen(3).
				if(! screen.keyQueue.empty()) {
					screen.keyQueue.pop();
					nameInput.reset();
					screen.hud.reset();
					state=0;
					screen.setScreen(3);
				}
				break;
			case 3: // name entry
				if(newHighscore) {
					if(nameInput.finished) {
						// The stored name is the typed text, trailing slot included, followed by
						// the difficulty value, which later feeds stripLastChar and
						// difficultyLabel.
						insertScore(screen.hud.score,nameInput.text + screen.game.sprites.difficulty);
						nameInput.reset();
						state=2;
					} else {
						nameInput.processQueuedKey();
					}		
				} else if(! screen.keyQueue.empty()) {
					screen.keyQueue.pop();
					state=2;
				}
				break;
		}
	}
	
	public final void paint(Graphics g) {
		switch (state) {
			case 2:
				// display highscores from record store
				if(names[0] == null) {
					// Centers horizontally: on a 176-pixel screen, text 80 wide starts at 88 - 40
					// = 48.
					g.translate((screen.getWidth() >> 1) - (screen.font.getTextWidth("no highscores") >> 1), 0);
					screen.font.drawText("no highscores", false, g);
					g.translate(-((screen.getWidth() >> 1) - (screen.font.getTextWidth("no highscores") >> 1)), -((screen.getHeight() >> 1) - (screen.font.getCharHeight() >> 1)));
              	} else {
              		g.translate((screen.getWidth() >> 1) - (screen.font.getTextWidth("highscores") >> 1), 0);
              		screen.font.drawText("highscores", false, g);
              		
              		g.translate(-((screen.getWidth() >> 1) - (screen.font.getTextWidth("highscores") >> 1)), screen.font.getCharHeight());
              		
              		int highscoreNo=0;
              		for(int i=0;i<names.length; i++) {
              			if(names[i] == null) continue;
              			else highscoreNo++;
              			
              			// The first slot adds no offset because the header translate already moved
              			// down one line. Later non-null slots each move down one line.
              			g.translate(0, (i == 0 ? 0 : screen.font.getCharHeight()));
              			screen.font.drawText(stripLastChar(names[i]), false, g);
              			
              			// Right-aligns the score against the screen edge, then undoes that shift.
              			g.translate(screen.getWidth() - screen.font.getTextWidth(scores[i] + ""), 0);
              			screen.font.drawText(scores[i] + "", false, g);
              			
              			g.translate(-((screen.getWidth()- screen.font.getTextWidth(scores[i] + ""))), 0);
              			
              			
              			g.translate((screen.getWidth() >> 1), 0);
              			screen.font.drawText(difficultyLabel(names[i]), false, g);
              			g.translate(-(screen.getWidth() >> 1), 0);
              		}
              		// Moves back up by (highscoreNo - 1) lines, the advances the loop made when
              		// slot 0 is filled.
              		g.translate(0, -(screen.font.getCharHeight()*highscoreNo - screen.font.getCharHeight()));
              		g.translate(0, -(screen.getHeight()>>1)); 
              	}
              	break;
            case 3:
               	// new name entry screen
               		// you've won! message
					if(screen.hud.bonusActive) {

						g.translate((screen.getWidth() >> 1) - (screen.font.getTextWidth("Congratulations!") >> 1), 0);
						screen.font.drawText("Congratulations!", false, g);
						g.translate((screen.font.getTextWidth("Congratulations!") >> 1) - (screen.font.getTextWidth("YOU'VE WON!") >> 1), screen.font.getCharHeight());
						screen.font.drawText("YOU'VE WON!", false, g);
						g.translate(-((screen.getWidth() >> 1) - (screen.font.getTextWidth("YOU'VE WON!") >> 1)), 0);
					}
               	if(newHighscore) {
               		// For the first 2000 ms after screen.lastTime the score is announced; after
               		// that the name prompt replaces it.
               		if(System.currentTimeMillis() - screen.lastTime < 2000) {
               			g.translate((screen.getWidth() >> 1) - (screen.font.getTextWidth("new highscore") >> 1), screen.font.getCharHeight() << 1);
               			screen.font.drawText("new highscore", false, g);
               			
               			g.translate((screen.font.getTextWidth("new highscore") >> 1), screen.font.getCharHeight());
               			
              			// Unary minus applies before the shift, so a width of 41 gives -41 >> 1 =
              			// -21.
              			g.translate(-screen.font.getTextWidth("score " + screen.hud.score) >> 1, 0);
              			screen.font.drawText("score " + screen.hud.score, false, g);
              			g.translate((screen.font.getTextWidth("score " + screen.hud.score) >> 1), 0);
               		} else {
						g.translate((screen.getWidth() >> 1) - (screen.font.getTextWidth("enter name") >> 1), screen.font.getCharHeight() << 1);
               			screen.font.drawText("enter name", false, g);
               			
               			g.translate((screen.font.getTextWidth("enter name") >> 1), screen.font.getCharHeight());
               			
               			g.translate(-((screen.font.getTextWidth(nameInput.text)) >> 1), 0);
                    
               			nameInput.paint(g);
               			g.translate((screen.font.getTextWidth(nameInput.text) >> 1), 0);
             
               			// display label confirm/cancel
               			if(nameInput.text.length() > 1) { // at least one char in text?
							// "ok" starts 40 pixels left of the name's center line. "wissen" is
							// then placed so its right edge sits 40 pixels right of it, since
							// drawText returns the pen to the text start.
							g.translate(-40, screen.font.getCharHeight() << 1);
               				screen.font.drawText("ok", false, g);
               				g.translate(80 - screen.font.getTextWidth("wissen"), 0);
               				screen.font.drawText("wissen", false, g);
               			}
               		}
             	} else {
					g.translate((screen.getWidth() >> 1) - (screen.font.getTextWidth("your score") >> 1), screen.font.getCharHeight() << 1);
               		screen.font.drawText("your score", false, g);
               		
               		g.translate((screen.font.getTextWidth("your score") >> 1), screen.font.getCharHeight());
               		
              		g.translate(-screen.font.getTextWidth(screen.hud.score + "") >> 1, 0);
              		screen.font.drawText(screen.hud.score + "", false, g);
              		g.translate((screen.font.getTextWidth(screen.hud.score + "") >> 1), 0);
              		
              		g.translate(-screen.font.getTextWidth("better luck next time") >> 1, screen.font.getCharHeight()<<1);
              		screen.font.drawText("better luck next time", false, g);
              	}
                break;	
		}
	}
	

}
