import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Subclasses supply the game through update, render and the pause hooks. startApp builds the
 * canvas, reports the size and starts the single game thread only on its first call; later calls
 * just resume. Each tick then runs update, one synchronous paint, and a wait that keeps ticks at
 * least 75 ms apart.
 */
public abstract class GameMidlet extends MIDlet implements Runnable
{
   /********************************************************
                            VARIABLES
   ********************************************************/
   /** Self Instance */
   public static GameMidlet instance;

   /** Whether To Quit the App */
   public static boolean quitting;

   /** Whether To Render the Frame */
   public static boolean frameRequested;

   /** Whether the App is Paused */
   public static boolean paused = true;

   /** Current Display */
   public static Display display;

   /********************************************************
                             METHODS
   ********************************************************/
   /**
      Called when the App is terminated
   */
   public abstract void destroyApp(
      boolean unconditional           // If true, definitely kill the app as the platform wants to exit
   );

   /**
      Called to update the state of the application object
   */
   public abstract void update(
      int frameTime,                  // Milliseconds since the last frame, clamped to 75..125
      int idleTime                    // Milliseconds since the last frame, unclamped
   );

   /**
      Invoked by the game's main framework thread to repaint the application
   */
   public abstract void render();

   /**
      Called when pausing the application object
   */
   public abstract void onPause();

   /**
      Called when resuming the application object
   */
   public abstract void onResume();

   /**
      Called with the screen size when the app starts
   */
   public abstract void onSizeChanged(
      int screenWidth,               // Width of the screen
      int screenHeight               // Height of the screen
   );

   /********************************************************
                           ENGINE CODE
   ********************************************************/
   /**
      Forces the GC to collect, as well as give it time to perform its operations
   */
   public static final void collectGarbage()
   {
      // Call the GC
      System.gc();
      try
      {
         // The short sleep after System.gc gives the collector time to run before the caller
         // continues.
         Thread.sleep(20);
      }
      // Ignore an interrupted exception in this procedure
      catch(InterruptedException e)
      {}
   }

   /**
      Called by the platform when the app is started or resumed
   */
   public final void startApp()
   {

      // A simple way to check if this is not the first time we are called
      if(instance == null)
      {
         // Save our instance for future reference
         instance = this;

         // Setup display
         display = Display.getDisplay(this);

         // Create the canvas
         new GameCanvas();

         // Report the screen size
         onSizeChanged(GameCanvas.screenWidth, GameCanvas.screenHeight);

         // Create the App Thread
         final Thread t = new Thread(this);

         // Now run the Thread and Start the App
         t.start();

         // Set display internally
         display.setCurrent(GameCanvas.instance);
      }

      // Simply resume the application thread
      paused = false;

      // Resume our application
      onResume();
   }

   /**
      Called by the platform when the app is paused
   */
   public final void pauseApp()
   {
      // Simply pause the application thread
      paused = true;
      // Clearing frameRequested makes an already queued repaint draw nothing. Resetting keys keeps
      // a key held at pause time from staying down.
      frameRequested = false;

      // Reset the key state of the thread
      GameCanvas.resetKeyState();

      // Pause the application
      onPause();
   }

   /**
      Resume the application
   */
   public final void resumeGame()
   {
      // Simply resume the application thread
      paused = false;

      // Resume our application
      onResume();
   }

   /**
      Pause the application
   */
   public final void pauseGame()
   {
      // Simply pause the application thread
      paused = true;
      frameRequested = false;

      // Reset the key state of the thread
      GameCanvas.resetKeyState();

      // Pause our application
      onPause();
   }

   /**
      Main app loop
   */
   public final void run()
   {

      // Add the beggining last time
      long lastTime = System.currentTimeMillis();

      // Loop this procedure
      while(!quitting)
      {

         // Check for pause
         while(paused)
         {

            // Wait the thread infinitely until the App is resumed...
            Thread.yield();
         }
         // Calculate difference
         long current = System.currentTimeMillis();
         // lastTime keeps running while paused, so the first tick after a pause gets the whole
         // pause as idleTime, while frameTime is clamped, e.g. 40 gives 75 and 300 gives 125.
         int time = (int)(current - lastTime);

         // Set new time
         lastTime = current;

         // Clamp the frame time to 75..125 ms
         int frameTime = (time < 75 ? 75 : (time > 125 ? 125 : time));

         // Call the update method to update the state of the application object
         update(frameTime, time);

         // Indicate that a frame is being requested
         frameRequested = true;

         // Request the repaint and wait for it to finish
         GameCanvas.instance.repaint();
         // serviceRepaints blocks until paint has run, so render always sees the state from this
         // update.
         GameCanvas.instance.serviceRepaints();

         // Determine how much time has passed
         long remainder = 75L - (System.currentTimeMillis() - current);

         // Give up the remaining time
         if(remainder > 0L)
         {
            try
            {
               // A tick starts no sooner than 75 ms after the previous one; 30 ms of work sleeps
               // 45. The yield loop below covers a sleep that returns early.
               Thread.sleep(remainder);
            }
            catch(InterruptedException e)
            {}
         }

         // Wait until at least 75 ms have passed since the frame started
         while(System.currentTimeMillis() - current < 75L)
         {
            Thread.yield();
         }
      }

      // Destroy the application
      destroyApp(true);

      // Set display object to null
      display = null;

      // We have already destroyed the app, let the midlet know
      notifyDestroyed();
   }
}
