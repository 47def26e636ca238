/*
 * Entry point of the MIDlet. The constructor builds the Game screen and fetches the display;
 * startApp shows and starts it, and pauseApp sets a pause flag in Game. A static self reference,
 * screen size values and an append-only log buffer are exposed as public statics.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class WorldCup extends MIDlet{

	static private Game game;
	static private Display display;
    public static boolean SELECT_COUNTRY = false;
    public static int SCREEN_WIDTH = 240;
    public static int SCREEN_HEIGHT = 320;
    public static WorldCup thisWorldCup;
    public static StringBuffer logBuffer = new StringBuffer();

    public static AD_CLASS aAD = null;

    public WorldCup(){
    	thisWorldCup = this;
    	game = new Game(this);
        display = Display.getDisplay(this);

    }

    public void startApp(){

         if(game != null){
        	 display.setCurrent(game);
                game.start();

          }
    }

    public void pauseApp(){

        if(game != null)
        {
                Game.goIntoPause=true;
                if(Game.menuSystem != null){
                        SmallMenuSystem.menuRefreshCount = 10;
                }
        }

    }

    public void destroyApp(boolean unconditional){

    }

    public InputStream getResource(String path){
        // Returns null if no resource exists at the path.
        return this.getClass().getResourceAsStream(path);
    }
    
    public static void log(String s) {
        logBuffer.append(s + "\n");
    }
}
