package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public abstract class GameLoopCanvas extends GameCanvas implements Runnable {

    public Display display;
    public long frameDelay;
    public volatile boolean stopped;
    private volatile Thread loop;
    public int frameCounter;
    public int height, width;

    public GameLoopCanvas(Display display) {
        super(true);

        this.display = display;
        setFullScreenMode(true);

        // About 33 ms per frame, roughly 30 frames per second.
        frameDelay = 33; // this makes us average around 30fps
        frameCounter = 0;
        
        // required for threading
        stopped = true;
        // Size is read after full-screen mode is set so it covers the whole display.
        width = getWidth();
        height = getHeight();
    }

    /**
     * Only starts a thread while stopped, so repeated calls don't spawn extra loops.
     */
    public void start() {
        display.setCurrent(this);
        
        if (stopped) {
            stopped = false;
            // start as a separate and individual thread 
            loop = new Thread(this);
            loop.start();
        }
    }

    public final void stop() {
        renderFrame(getGraphics());
        // Draws one last frame, then the loop ends on its next check.
        stopped = true;
        System.gc();
    }

    public final void run() {
        Graphics g = getGraphics();

        // A loop left sleeping by stop() ends when start has begun a newer one.
        while (!stopped && loop == Thread.currentThread()) {
            
            pollKeys();
            renderFrame(g);

            try {
                Thread.sleep(frameDelay);
            } catch (InterruptedException ex) {
                // The thread has been interrupted
            }
        }
    }

    public void pollKeys() {
        // poll the keys every third frame
        if (++frameCounter > 2) {
            frameCounter = 0;

            int keyState = getKeyStates();
            // process them
            switch (keyState) {
                case GameCanvas.GAME_B_PRESSED:
                    System.out.println("Game B");
                    break;
                case GameCanvas.GAME_C_PRESSED:
                    System.out.println("Game C");
                    break;
                case GameCanvas.GAME_D_PRESSED:
                    System.out.println("Game D");
                    break;
            }
        }
    }

    public void renderFrame(Graphics g) {
        // Draw things onto the given graphics context here
        height = getHeight();
    }
}
