/*
 * Holds one public text string; its update method does nothing.
 */
package renverel;

/*
 * Message.java
 *
 */

public class Message {
        public String text;
        
        public Message(String text) {
            this.text = text;
        }
        
        public void update() {
        	
        }
}
