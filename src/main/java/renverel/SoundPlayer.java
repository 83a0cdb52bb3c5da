/*
 * Wraps one MMAPI Player for the AMR resource /res/<name>.amr, realized and prefetched at
 * construction with the given volume and loop count, so play and stop only start or stop it. Setup
 * is attempted only when the audio.encodings property is non-empty. A media, IO or argument
 * failure during setup sets disabled, after which play and stop return at once.
 */
package renverel;

import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer {
	private boolean disabled = false;	
	private Player player;	// the buffered sound
    
    private boolean audioSupported = false;
	
    public SoundPlayer(String name, int volume, int numLoops) {    
    	disabled = false;
        String s;
        if ((s = System.getProperty("audio.encodings")) != null && (s.length() > 0))
        	audioSupported = true;
        
        if(audioSupported) {
		try {
				player = Manager.createPlayer(getClass().getResourceAsStream("/res/" + name + ".amr"),"audio/amr");
			
			player.realize();
			player.prefetch();

			VolumeControl volumeControl = (VolumeControl) player.getControl("VolumeControl");
			volumeControl.setLevel(volume);
			
			// infinite loops
			if (numLoops == 0)
				numLoops = -1;
			
			player.setLoopCount(numLoops);
			
		} catch (MediaException e) {
			disabled = true;
		} catch (IOException e) {
			disabled = true;
        } catch(IllegalArgumentException e) {
        	disabled = true;
        }
        }
	}
	
	public final void play() {
		if (disabled) return;
    if(audioSupported) {
		try {
			player.start();
		} catch (MediaException e) {
		}
		}
	}
	
	public final void stop() {
		if (disabled) return;
    if(audioSupported) {
		try {
			player.stop();
		} catch(MediaException e) {
		}
		}
	}
}
