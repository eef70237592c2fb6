import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

//*****************************************************************************
//
// LinkItMIDlet.java - This class handles the MIDlet start, pause and destroy
//                     interactions with the MIDP.
//
//*****************************************************************************

public class LinkItMIDlet extends MIDlet {

    //*************************************************************************
    //*************************************************************************
    //***                       Class Variables                             ***
    //*************************************************************************
    //*************************************************************************
    public static GameCanvas mainScreen;



    //*************************************************************************
    //*************************************************************************
    //***                      Instance Variables                           ***
    //*************************************************************************
    //*************************************************************************
    private boolean destroyed = false;



    //=========================================================================
    //= Methods :: Constructors
    //=========================================================================
    public LinkItMIDlet() {
        //---------------------------------------------------------------------
        // Control Flow :: Instantiate the game screen.
        //---------------------------------------------------------------------
        mainScreen = new GameCanvas(this);

        //---------------------------------------------------------------------
        // Memory Management :: Garbage collect once the startup objects have
        //                      been created.
        //---------------------------------------------------------------------
        System.gc();

    }


    //=========================================================================
    //= Methods :: Utility Functions
    //=========================================================================
    public void startApp() {
        // Put the canvas into its starting state
        mainScreen.setState(GameCanvas.STATE_SPLASH);

        // Passing control to the screen canvas so the display manager can run.
        Display.getDisplay(this).setCurrent(mainScreen);
    }


    /**
     * The MIDP calls this when the application is paused; only a canvas in STATE_GAME is asked to
     * pause, and every other state is left unchanged.
     */
    public void pauseApp() {
        // Only pause the game while it is being played
        if(mainScreen.getState() == GameCanvas.STATE_GAME){
            mainScreen.pauseGame();
        }
    }


    /**
     * Called by the MIDP on shutdown. It shares the destroyed flag with exit, so records are saved
     * and the canvas released at most once, whichever path runs first.
     */
    public void destroyApp(boolean unconditional) {
        //---------------------------------------------------------------------
        // Memory Cleanup :: Release the canvas and its resources.
        //---------------------------------------------------------------------
        if(!destroyed){ // Important to only shutdown once, regardless of number of calls.
            releaseResources();
            // The flag is set only after releasing, so if releaseResources throws, a later call
            // tries again.
            destroyed = true;
        }
    }


    //=========================================================================
    //= Methods :: Game Controls
    //=========================================================================
    public void exit() {
        //---------------------------------------------------------------------
        // Memory Cleanup :: Release the canvas and its resources.
        //---------------------------------------------------------------------
        if(!destroyed){ // Important to only shutdown once, regardless of number of calls.
            // Resources must be released here, because once notifyDestroyed is called the MIDP
            // does not call destroyApp.
            releaseResources();
            destroyed = true;
        }

        //---------------------------------------------------------------------
        // Shutdown :: Now that the canvas is released, have the MIDlet do its
        //             thing to shutdown the program and exit.
        //---------------------------------------------------------------------
        notifyDestroyed();
    }

    /**
     * Records are saved before the canvas leaves its state and frees its resources; keep
     * saveRecords ahead of releaseResources when reordering.
     */
    private void releaseResources() {
        Display currentDisplay = Display.getDisplay(this);

        // Only release the canvas if a display is available
        if(currentDisplay != null){
            // Under MIDP 2.0, setCurrent(null) asks for the MIDlet to be moved to the background
            // rather than clearing the screen.
            currentDisplay.setCurrent(null);
            mainScreen.saveRecords();
            mainScreen.leaveState();
            mainScreen.releaseResources();
        }
    }

}
