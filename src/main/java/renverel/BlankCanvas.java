/*
 * A Nokia full-screen canvas whose paint draws nothing, so showing it puts no content of its own
 * on the display.
 */
package renverel;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

/*****************************************************************************
 *  class BlankCanvas
 *
 *	blank screen
 * 
 ****************************************************************************/

public class BlankCanvas extends FullCanvas {
	
	public BlankCanvas() {}
	
	public void paint(Graphics g) {
	}
}
