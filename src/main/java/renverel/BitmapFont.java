/*
 * Draws text from a grid-shaped glyph sheet, one fixed-size cell per character starting at ASCII
 * 32, with the pen advancing by each glyph's own width. The constructor loads a normal sheet, a
 * highlight sheet and a widths resource. getTextWidth sums those widths. drawText clips and shifts
 * the Graphics so that drawing the whole sheet shows one cell at a time, then undoes the shift and
 * restores the caller's clip.
 */
package renverel;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import pritavik.LevelManager;

public final class BitmapFont {
	
	private Image fontImage;
	private Image highlightImage;
	private boolean highlightEnabled = true;
	private byte[] glyphWidths;
	private byte charWidth;
	private byte charHeight;
	private int charsPerRow;
	
	public BitmapFont(String fontPath, String highlightFontPath, String widthsPath) {
		try {
			glyphWidths = new byte[97];
			int index = 0;
			fontImage = LevelManager.loadImage(fontPath);
			highlightImage = LevelManager.loadImage(highlightFontPath);
			// Widths resource layout: cell width, one skipped byte, cell height, then up to 97
			// per-glyph widths indexed by char - 32.
			InputStream input = getClass().getResourceAsStream(widthsPath);
			byte[] tmpByte = new byte[1];
			input.read(tmpByte);
			charWidth = tmpByte[0];
			input.read(tmpByte);
			input.read(tmpByte);
			charHeight = tmpByte[0];
			charsPerRow = fontImage.getWidth() / charWidth;  
			
			while (input.read(tmpByte) != -1 && index < 97) {
				glyphWidths[index] = tmpByte[0];
				index++;
			}		
			input.close();
			
		} catch (IOException e) {
			throw new RuntimeException("unable to load font (IOException)");
		} catch (ArrayIndexOutOfBoundsException e) {
			throw new RuntimeException("ascii array exceeds limits");
    } catch(Exception e) {
      throw new RuntimeException("unable to load font");
		}
	}
	
	public final int getCharHeight() {
		return charHeight;
	}
	
	public final int getTextWidth(String str) {
		int width=0;
		char c;
		
		for (int i=0; i < str.length(); i++) {
			c = str.charAt(i);
			try {
				// A character below space, or past the width table, gives an index outside
				// glyphWidths and is reported together with the character.
				width += glyphWidths[c - 32];
			} catch (ArrayIndexOutOfBoundsException e) {
				throw new RuntimeException("ArrayIndexOutOfBoundException getWidth(String) : " + c);
			}
		}
		
		return width;
	}
	
	
	public final void drawText(String message, boolean highlight, Graphics g) {
		Image img;

		char c;
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();
		
		int ch, row;
		int sx, sx2, sy;
		
		try {
		for(int i = 0; i < message.length(); i++) {
			c = message.charAt(i);	
			ch = c - 32;		
			row = ch / charsPerRow;

			// Cell origin in the sheet: with 8-pixel cells on a 160-pixel sheet (20 per row), 'A'
			// gives ch 33 and row 1, so sx is 264 - 160 = 104 and sy is one cell height.
			sx = ch * charWidth - row * fontImage.getWidth();
			sy = row * charHeight;
		
			sx2 = sx;
			
			// Shifting by the cell origin puts that cell at the pen, so the clip below, in shifted
			// coordinates, exposes only this glyph.
			g.translate(-sx2, -sy);
			g.setClip(sx, sy, glyphWidths[ch], charHeight);
			
			if(highlightEnabled && highlight==true)
				img = highlightImage;
			else
				img = fontImage;
			
			g.drawImage(img, 0, 0, Graphics.TOP | Graphics.LEFT);
			
			g.translate(sx, sy);
			
			g.translate(glyphWidths[ch], 0);
		}
		} catch (ArrayIndexOutOfBoundsException e) {
			throw new RuntimeException("Unable to draw font");
		}
		// Moves the pen back by the same summed widths, so the origin ends where the text started.
		g.translate(-getTextWidth(message), 0);
		// restore clip
		g.setClip(clipX, clipY, clipW, clipH);		
	}

}
