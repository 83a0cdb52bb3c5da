/*
 * Multi-tap name entry for a phone keypad. Keys 2 to 9 cycle through a letter group in the last
 * character of text, the pending slot. A Timer commits that letter 2000 ms after it started by
 * appending a fresh space. Pressing a key from another group while a letter is pending commits it
 * at once and requeues the key, so the next processQueuedKey starts a new letter with it. Key -7
 * deletes and -6 or -5 confirm by setting finished, which HighScores polls. handleKey and the
 * timer task synchronize on this instance.
 */
package renverel;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Graphics;

public final class TextInput {

	private int cursor = 0; // character pos
	/**
	 * Always at least one character. The last one is the pending slot, a space when no letter is
	 * in progress, and cursor tracks its index, text.length() - 1.
	 */
	public String text = " ";
	private int maxLength;
	private Timer timer;
	private TimerTask commitTask;
	private GameScreen screen;
	public boolean finished=false;
	
	public BitmapFont font;
	
	
	public TextInput(GameScreen screen, BitmapFont font, int maxLength) {
		this.screen = screen;
		this.font = font;
		this.maxLength = maxLength;
	
		commitTask = new TimerTask() {
			public final void run() { }

		};
		
	}
	
	public final void reset() {
		text = " ";
		finished = false;
		cursor = 0;
		// Cancels the old Timer only when the current task reports a positive scheduled time, then
		// installs a fresh Timer and an inert task.
		if(commitTask.scheduledExecutionTime() > 0) {
			timer.cancel();
		}
		timer = new Timer();
		commitTask = new TimerTask() {
			public final void run() { }

		}; 
	
	}
	
	private void restartTimer() {
		if(commitTask.scheduledExecutionTime() > 0) {
			timer.cancel();
		}
		timer = new Timer();
		commitTask = new TimerTask() {
			// Commits the pending slot unless the text before it is exactly one space; "a" becomes
			// "a " and cursor moves from 0 to 1.
			public final void run() {
				synchronized (TextInput.this) {
					if(!text.substring(0,text.length()-1).equals(" ")) {
						cursor++;
						text += " ";
					}
				}
			}
		};
		timer.schedule(commitTask, 2000);
	}
	
	
	private synchronized void handleKey(int keyCode) {
		//9/wxyz
		//8/tuv
		//7/pqrs
		//6/mno
		//5/jkl
		//4/ghi
		//3/def
		//2/abc

		char lastKey = text.charAt(cursor);
		if (keyCode == -7) { 	// delete
			// Deletes only when no letter is pending and a committed letter exists: "ab " becomes
			// "a " and cursor goes from 2 to 1. While a letter is pending, the key does nothing.
			if (text.length() >= 2 && lastKey == ' ') {
				// remove last char from text
				text = text.substring(0,text.length()-2);
				text += " "; // append space
				cursor--;
			}
		} else if (keyCode == -6 || keyCode == -5) { 	// confirm
			// Confirming needs at least one letter beyond the initial single space.
			if(! text.equals(" ")) {
				finished = true;
			}
		} else {
			// Once text reaches maxLength characters, slot included, every letter key is ignored,
			// even cycling the pending letter.
			if (text.length() >= maxLength) 
				return;

			// Only codes 50 to 57, the characters '2' to '9', are handled; 0, 1, * and # fall
			// through here.
			if (keyCode < 50 || keyCode > 57) return; 

			// The timer starts only when a new letter begins. Cycling does not restart it, so a
			// letter commits 2000 ms after its first press, however often it cycles.
			if (lastKey == ' ' && keyCode >= 50 && keyCode <= 57)
				restartTimer();
			
			// keycode 2-9 ascii 50-57
			switch (keyCode) {
				case 50: // 2
					// abc
					if (lastKey == ' ') {
						text = text.substring(0,text.length()-1);
						text += "a";
					} else if (lastKey == 'a') {
						text = text.substring(0,text.length()-1);
						text += "b";
					} else if (lastKey == 'b') {
						text = text.substring(0,text.length()-1);
						text += "c";
					} else if (lastKey == 'c') {
						text = text.substring(0,text.length()-1);
						text += "a";
					} else {
						// Commits the pending letter of another group and requeues this key, so it
						// is handled next against the new empty slot.
						text += " ";
						cursor++;
						screen.keyQueue.push(new Integer(keyCode));
						restartTimer();
					}
				break;
				case 51: // 3
					// def
					if (lastKey == ' ') {
						text = text.substring(0,text.length()-1);
						text += "d";
					} else if (lastKey == 'd') {
						text = text.substring(0,text.length()-1);
						text += "e";
					} else if (lastKey == 'e') {
						text = text.substring(0,text.length()-1);
						text += "f";
					} else if (lastKey == 'f') {
						text = text.substring(0,text.length()-1);
						text += "d";
					} else {
						text += " ";
						cursor++;
						screen.keyQueue.push(new Integer(keyCode));
						restartTimer();
					}
				break;	
				case 52: // 4
					// ghi
					if (lastKey == ' ') {
						text = text.substring(0,text.length()-1);
						text += "g";
					} else if (lastKey == 'g') {
						text = text.substring(0,text.length()-1);
						text += "h";
					} else if (lastKey == 'h') {
						text = text.substring(0,text.length()-1);
						text += "i";
					} else if (lastKey == 'i') {
						text = text.substring(0,text.length()-1);
						text += "g";
					} else {
						text += " ";
						cursor++;
						screen.keyQueue.push(new Integer(keyCode));
						restartTimer();
					}
				break;
				case 53: // 5
					// jkl
					if (lastKey == ' ') {
						text = text.substring(0,text.length()-1);
						text += "j";
					} else if (lastKey == 'j') {
						text = text.substring(0,text.length()-1);
						text += "k";
					} else if (lastKey == 'k') {
						text = text.substring(0,text.length()-1);
						text += "l";
					} else if (lastKey == 'l') {
						text = text.substring(0,text.length()-1);
						text += "j";
					} else {
						text += " ";
						cursor++;
						screen.keyQueue.push(new Integer(keyCode));
						restartTimer();
					}
				break;
				case 54: // 6
					// mno
					if (lastKey == ' ') {
						text = text.substring(0,text.length()-1);
						text += "m";
					} else if (lastKey == 'm') {
						text = text.substring(0,text.length()-1);
						text += "n";
					} else if (lastKey == 'n') {
						text = text.substring(0,text.length()-1);
						text += "o";
					} else if (lastKey == 'o') {
						text = text.substring(0,text.length()-1);
						text += "m";
					} else {
						text += " ";
						cursor++;
						screen.keyQueue.push(new Integer(keyCode));
						restartTimer();
					}
				break;
				case 55: // 7
					// pqrs
					if (lastKey == ' ') {
						text = text.substring(0,text.length()-1);
						text += "p";
					} else if (lastKey == 'p') {
						text = text.substring(0,text.length()-1);
						text += "q";
					} else if (lastKey == 'q') {
						text = text.substring(0,text.length()-1);
						text += "r";
					} else if (lastKey == 'r') {
						text = text.substring(0,text.length()-1);
						text += "s";
					} else if (lastKey == 's') {
						text = text.substring(0,text.length()-1);
						text += "p";
					} else {
						text += " ";
						cursor++;
						screen.keyQueue.push(new Integer(keyCode));
						restartTimer();
					}
				break;
				case 56: // 8
					// tuv
					if (lastKey == ' ') {
						text = text.substring(0,text.length()-1);
						text += "t";
					} else if (lastKey == 't') {
						text = text.substring(0,text.length()-1);
						text += "u";
					} else if (lastKey == 'u') {
						text = text.substring(0,text.length()-1);
						text += "v";
					} else if (lastKey == 'v') {
						text = text.substring(0,text.length()-1);
						text += "t";
					} else {
						text += " ";
						cursor++;
						screen.keyQueue.push(new Integer(keyCode));
						restartTimer();
					}
				break;	
				case 57: // 9
					// wxyz
					if (lastKey == ' ') {
						text = text.substring(0,text.length()-1);
						text += "w";
					} else if (lastKey == 'w') {
						text = text.substring(0,text.length()-1);
						text += "x";
					} else if (lastKey == 'x') {
						text = text.substring(0,text.length()-1);
						text += "y";
					} else if (lastKey == 'y') {
						text = text.substring(0,text.length()-1);
						text += "z";
					} else if (lastKey == 'z') {
						text = text.substring(0,text.length()-1);
						text += "w";
					} else {
						text += " ";
						cursor++;
						restartTimer();
						screen.keyQueue.push(new Integer(keyCode));
					}
				break;	
				
			}
		}
	}

	public final void processQueuedKey() {
	  
		if(!screen.keyQueue.empty()) {
			// Takes the first queued key and removes it, handling at most one key per call;
			// HighScores calls this once per update in state 3.
			int key = ((Integer) screen.keyQueue.firstElement()).intValue();
			screen.keyQueue.removeElementAt(0);
			handleKey(key);
		}
	}
	
	public final void paint(Graphics g) {
		// Name entry is always drawn with the highlight sheet.
		font.drawText(text, true, g);
	}
	
}
