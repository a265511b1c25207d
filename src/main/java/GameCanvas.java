import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * All state is static and the constructor stores itself in instance, so only one canvas is meant
 * to exist. GameMidlet creates it before the game thread starts, and the static helpers assume
 * instance is set.
 */
public final class GameCanvas extends FullCanvas
{
   /********************************************************
                            VARIABLES
   ********************************************************/
   /** Self Instance */
   public static GameCanvas instance;

   /** Main Graphics Object */
   public static Graphics graphics;

   /** Internal Canvas Graphics Object */
   private static Graphics bufferGraphics;

   /** Internal Canvas Image Object */
   private static Image bufferImage;

   /** Flag to indicate if this device support double-buffer */
   private static boolean doubleBuffered;

   /** Width of Screen in Pixels */
   public static int screenWidth;

   /** Height of Screen in Pixels */
   public static int screenHeight;

   /** Whether sound output is enabled **/
   private static boolean soundEnabled = true;

   /** Sounds */
   private static Player []players = new Player[8];

   /** Sound Names */
   private static String []soundNames = new String[8];

   /** Current Player */
   private static Player currentPlayer;

   /** Resource Table Entry List */
   private static int []resourceIndex;

   /** Resource Table Name */
   public static String resourceName;

   /** Resource Table Data */
   private static byte []resourceData;

   /** Resource Data Offset */
   private static int resourceOffset;

   /** Resource Data Length */
   private static int resourceLength;

   /** Left Soft Key Code */
   public static int leftSoftKey;

   /** Right Soft Key Code **/
   public static int rightSoftKey;

   /** Image & File Cache */
   private static Hashtable cache = new Hashtable(20);

   /** Keyboard keys that were pressed/released in the last latch */
   private static int pressedKeys, releasedKeys;

   /** Keyboard keys currently beign held within the period of a game tick */
   private static int heldKeys;

   /** Saved key states for the game to use */
   public static int pressedSnapshot, releasedSnapshot, heldSnapshot;

   /** Flag to signal if the keyboard changed at all during a game tick */
   private static boolean keysChanged;

   /** Special Soft Key Mask for Left Soft Key */
   public static int leftSoftKeyMask;

   /** Special Value of Left Soft Key Mask for Left Soft Key */
   public static int leftSoftKeyValue;

   /** Special Soft Key Mask for Right Soft Key **/
   public static int rightSoftKeyMask;

   /** Special vAlue of Right Soft Key Mask for Right Soft Key **/
   public static int rightSoftKeyValue;

   /** Viewport Clipping X */
   public static int clipX;

   /** Viewport Clipping Y */
   public static int clipY;

   /** Viewport Clipping Width */
   public static int clipWidth;

   /** Viewport Clipping Height */
   public static int clipHeight;

   /** Last Half Viewport Width */
   public static int halfWidth;

   /** Last Half Viewport Height */
   public static int halfHeight;

   /********************************************************
                              METHODS
   ********************************************************/
   /**
      Constructor
   */
   public GameCanvas()
   {
      // Save self instance
      instance = this;

      // Use the default soft key codes
      resetKeyCodes();

      // Save width/height of screen
      screenWidth = getWidth();
      // The size is read once here, and nothing shown updates it later. The off-screen buffer
      // below is sized from it.
      screenHeight = getHeight();

      // Save flag to identify double buffer device
      doubleBuffered = isDoubleBuffered();

      // If this is a normal device(non-double buffered), create our internal buffer
      if(!doubleBuffered)
      {
         // Initialize buffer and graphic Objects
         bufferImage = Image.createImage(screenWidth, screenHeight);
         // Devices without a native back buffer draw into this screen-sized image, which paint
         // then copies out in one drawImage.
         bufferGraphics = bufferImage.getGraphics();

         // Use DirectGraphics, parameters don't matter because we only want to use rendering
         DirectUtils.getDirectGraphics(bufferGraphics);
      }
   }

   /**
      Invoked by App thread to flush image to display.
      Do not use directly, this method is called from within the App thread by repaint().
   */
   public final void paint(
      Graphics g // Current Graphics Object
   )
   {
      // Only paint if frame was requested
      if(GameMidlet.frameRequested == false)
      {
         // The platform can call paint on its own, for example when the canvas is shown again.
         // Without a frame pending from the game loop, render would run outside a tick, so those
         // calls draw nothing.
         return;
      }

      // Double buffered device, draw directly
      if(doubleBuffered)
      {
         // On Double Buffered Devices, support DirectGraphics by using current Graphics
         graphics = g;
         DirectUtils.getDirectGraphics(g);

         // Call our current App render
         GameMidlet.instance.render();
      }
      // If this is a normal device(non-double buffered), use our internal buffer
      else
      {
         // Set to internal buffer's graphics object
         graphics = bufferGraphics;

         // Call our current App render
         GameMidlet.instance.render();

         // Render to device buffer to avoid flickering
         g.drawImage(bufferImage, 0, 0, 0);
      }

      // Reset graphics buffer
      graphics = null;
      // graphics is non-null only while render runs, which is how setViewport knows whether to
      // apply translate and clip. Clearing the flag makes a second paint for the same tick draw
      // nothing.
      GameMidlet.frameRequested = false;
   }

   /**
      Called when GameCanvas is maximized.
   */
   public final void showNotify()
   {
      // Resuming here and pausing in hideNotify tie the game loop to canvas visibility as well as
      // to the MIDlet lifecycle.
      GameMidlet.instance.resumeGame();
   }

   /**
      Called when GameCanvas is minimized.
   */
   public final void hideNotify()
   {
      GameMidlet.instance.pauseGame();
   }

   /********************************************************
                      MEDIA METHODS
   ********************************************************/
   /**
      Stops the current Player
   */
   private static void stopCurrentPlayer()
   {
      // No current player?  Do nothing
      if(currentPlayer == null)
      {
         // currentPlayer is cleared only when stop succeeds, so after a failed stop the next call
         // tries that player again.
         return;
      }

      // Try to stop playing the sound.
      try
      {
         // Stop
         currentPlayer.stop();

         // Avoid reusing the player or playing the player multiple times
         currentPlayer = null;
      }
      // An exception was caught, do nothing
      catch(Exception ex)
      {}
   }

   /**
      Determines whether both MIDI and WAVE audio are supported
   */
   public static boolean supportsAudio()
   {
      // Both formats are required. A device with only one, or whose query throws, reports false.
      // Passing null asks for the types of every protocol.
      try
      {
         // Get all supported content types
         String []supportedTypes = Manager.getSupportedContentTypes(null);

         // MIDI and WAVE supported types
         boolean midi = false;
         boolean wave = false;

         // Check if WAVE or MIDI have been supported
         for(int i = supportedTypes.length ; --i >= 0 ;)
         {
            // Was MIDI found?
            if(supportedTypes[i].equals("audio/midi"))
            {
               // Found it
               midi = true;
            }
            // Was wave found?
            else if(supportedTypes[i].equals("audio/x-wav"))
            {
               // Found it
               wave = true;
            }
         }

         // Determine which we support
         return (midi && wave);
      }
      // Exception while querying the content types
      catch(Exception ex)
      {
         // Not Supported
         return false;
      }
   }

   /**
      Flag if sound output enabled
   */
   public static boolean isSoundEnabled()
   {
      return soundEnabled;
   }

   /**
      Enables/disables sound
   */
   public static void setSoundEnabled(
      boolean enabled         // New Media Enabled Status
   )
   {
      // Save new status
      soundEnabled = enabled;

      // Stop the current player if media is disabled
      if(!enabled)
      {
         // Only the playing sound is stopped. Loaded players keep their slots and can play again
         // once sound is re-enabled.
         stopCurrentPlayer();
      }
   }

   /**
      Loads the sound and gives its index(if sound not found, returns -1)
   */
   public static int loadSound(
      String filename,      // Sound Filename
      boolean wave          // Whether this is wave or midi
   )
   {
      // Index that points to a free player
      int freeIndex = -1;

      // Index that points to the sound, if it existed...
      int soundIndex = -1;

      // Get the first available free player index or a player with the same name
      for(int i = soundNames.length ; --i >= 0 ;)
      {
         // Free player found
         if(soundNames[i] == null)
         {
            // The scan runs downward and keeps overwriting freeIndex, so a new sound takes the
            // lowest empty slot seen before any name match.
            freeIndex = i;
         }

         // Same name was found
         else if(soundNames[i].equals(filename))
         {
            soundIndex = i;
            // A name match is returned whatever the wave flag says, so one name cannot be loaded
            // in both formats.
            break;
         }
      }

      // If we were able to reuse an old sound, return that one instead
      if(soundIndex >= 0)
      {
         return soundIndex;
      }

      // No free player slot left, fail
      if(freeIndex < 0)
      {
         // There are eight slots and nothing here empties one, so the ninth distinct sound fails.
         return -1;
      }

      // Try to load the sound
      try
      {
         // Create the sound filename
         StringBuffer sb = new StringBuffer();

         // Add the leading slash and the name
         sb.append('/').append(filename);

         // Add the file extension
         if(wave)
         {
            // For example "jump" with wave set opens "/jump.wav" from the JAR.
            sb.append(".wav");
         }
         // Add the file extension
         else
         {
            sb.append(".mid");
         }

         // Now, create the filename
         String soundFilename = sb.toString();

         // Object value representing the type
         String contentType = (wave ? "audio/x-wav" : "audio/midi");

         // Create the player from the resource
         InputStream is = GameCanvas.instance.getClass().getResourceAsStream(soundFilename);
         // A missing file yields a null stream, which createPlayer rejects. The catch turns that
         // into -1 and the slot stays free.
         Player lastPlayer = Manager.createPlayer(is, contentType);
         // Prefetching at load time moves the acquisition cost out of playSound. If it fails, the
         // slot is not taken.
         lastPlayer.prefetch();
         
         // Save the player
         players[freeIndex] = lastPlayer;

         // Save the name of the sound that was loaded
         soundNames[freeIndex] = filename;

         // Return the index of the last player
         return freeIndex;
      }
      // An exception was caught, do nothing
      catch(Exception e)
      {
         // Could not load the sound.
         return -1;
      }
   }

   /**
      Automatically plays a sound
   */
   public static void playSound(
      int index,           // Sound index
      int looping          // Sound loop count
   )
   {
      // Not a valid index
      if((index < 0) || (!soundEnabled) || (players[index] == null))
      {
         // Only negative indexes are rejected, so callers must keep index below eight. Rewind,
         // loop count and start are each tried separately, so a device that refuses one step still
         // attempts the rest. A loop count of 0 is refused by setLoopCount and the previous count
         // stays. currentPlayer is set even when start fails, so at most one sound is tracked and
         // a later stop targets it.
         return;
      }

      // Stop the current player
      stopCurrentPlayer();

      // Use the given player to try to play.
      final Player lastPlayer = players[index];

      // Try to rewind
      try
      {
         // Set the time to 0
         lastPlayer.setMediaTime(0);
      }
      // An exception is present, just ignore it and dont trace
      catch(Exception ee)
      {}

      // Try to set the loop count
      try
      {
         // Loop count
         lastPlayer.setLoopCount(looping);
      }
      // An exception is present, just ignore it and dont trace
      catch(Exception ee)
      {}

      // Moment of truth
      try
      {
         // Play the player
         lastPlayer.start();
      }
      // An exception is present, just ignore it and dont trace
      catch(Exception ee)
      {}

      // Save the last player as being played
      currentPlayer = lastPlayer;
   }

   /**
      Stops the sound
   */
   public static void stopSound(
      int index      // The sound index
   )
   {
      // If we have stopped the current sound, just stop it
      if((index >= 0) && (players[index] == currentPlayer))
      {
         // Whatever sound we were listening to, we are not listening to it anymore
         stopCurrentPlayer();
      }
   }

   /**
      Flag if vibration is supported
   */
   public static boolean isVibrationSupported()
   {
      // Constant answer, so callers take the non-vibration path on every device.
      return false;
   }

   /**
      Flag if touch is supported
   */
   public static boolean isTouchSupported()
   {
      return false;
   }

   /********************************************************
                      RESOURCE TABLE METHODS
   ********************************************************/
   /**
      Generates a hash (multiplier 31) from a string
   */
   private static int hashKey(
      final String filename            // Filename
   )
   {
      // Our Key that we will be using for searching, from 0
      int key = 0;

      // Get all the bytes from the string
      char []data = filename.toCharArray();

      // Calculate hash code
      for(int i = 0 ; i < data.length ; i++)
      {
         // Calculate the key
         key = (key * 31) + data[i];
      }

      // Return the Final Key
      return key;
   }

   /**
      Searches for the file in the resource table
   */
   private static boolean findResource(
      String filename               // Filename
   )throws IOException
   {
      // Fix the filename if necessary
      if(filename.indexOf('/') == 0)
      {
         // Fix the name
         filename = filename.substring(1);
      }

      // Generate our key
      int key = hashKey(filename);

      // Default block data
      resourceLength = 0;
      // The key is the String.hashCode formula with wrapping int arithmetic, e.g. "ab" gives
      // 97*31+98 = 3105. Names are not stored, so two names with equal keys resolve to the first
      // entry. The leading slash was stripped above, so "/x" and "x" find the same entry. These
      // two statics are shared and hold only the latest lookup's result.
      resourceOffset = -1;

      // No resource table loaded, so not found
      if(resourceIndex == null)
      {
         return false;
      }

      // Each entry is (key, length, offset)
      for(int i = 0 ; i < (resourceIndex.length / 3) ; i++)
      {
         // Keep on Comparing the Keys
         if(resourceIndex[(i * 3) + 0] == key)
         {
            // Save block data
            resourceLength = resourceIndex[(i * 3) + 1];
            // Entries are flat triples, so entry i starts at index 3i; only the first matching key
            // is used.
            resourceOffset = resourceIndex[(i * 3) + 2];
            return true;
         }
      }

      // File not Found
      return false;
   }

   /**
      Improved InputStream readFully()
   */
   public static final void readFully(
      InputStream is,            // InputStream to read in
      byte[] b                   // Buffer to fill completely
   )throws IOException
   {
      // Our bytes read
      int bytesRead = 0;

      // For Looping
      while(bytesRead < b.length)
      {
         // If this returns a negative number, the file can't be read anymore, or its corrupted
         int justNowRead = is.read(b, bytesRead, b.length - bytesRead);

         // Add onto the byte count
         bytesRead += justNowRead;

         // Now this cannot be continued anymore...
         if((justNowRead < 0) || (bytesRead > b.length))
         {
            // A short read just loops again. A negative count means the stream ended before the
            // buffer filled. An empty buffer returns without reading.
            throw new IOException();
         }
      }
   }

   /**
      Loads the resource table
   */
   public static void loadResourceTable(
      String filename               // Resource Table File Name
   )throws IOException
   {
      // Input Stream that will read in the file
      DataInputStream f = null;

      // Array that will contain all the entries for the file
      byte []block = (byte [])getCached(filename);

      // Not cached yet, read it from the resources
      if(block == null)
      {
         // Try to setup the data stream, if this can be loaded by JME API
         f = new DataInputStream(GameCanvas.instance.getClass().getResourceAsStream(filename));

         // Read in the block size
         int blockSize = f.readInt();

         // Try to allocate some memory to hold the block...
         block = new byte[blockSize];

         // Now read in the full block
         readFully(f, block);

         // Close the old input stream
         f.close();
         // The file holds an int block size followed by that many bytes. The raw block is cached
         // under the name as given, so reloading the same table later, as Sprite.load does, skips
         // the JAR.
         f = null;

         // Save the data into cache
         putCached(filename, block);
      }

      // Input Stream that will read in the file
      f = new DataInputStream(new ByteArrayInputStream(block));

      // First integer is skipped
      f.readInt();

      // Entry count
      int indexCount = f.readInt();

      // Create a buffer...
      resourceIndex = new int[indexCount * 3];

      // Read in the index
      for(int i = 0 ; i < (indexCount * 3) ; i++)
      {
         // For each entry, read in the index
         resourceIndex[i] = f.readInt();
      }

      // Copy the resource data to the memory
      resourceData = new byte[f.readInt()];
      // Inside the block come one ignored int, the entry count n, 3n ints of (key, length,
      // offset), then the data length and the data. Offsets count from the start of resourceData.
      readFully(f, resourceData);

      // Close the stream
      f.close();
      f = null;

      // Save the name of the last name of the file
      resourceName = filename;
   }

   /**
      Unloads the resource table
   */
   public static void unloadResourceTable()
   {
      // Unlink the data from the garbage collector
      resourceData = null;
      // The raw block stays in the cache, so unloading frees only the parsed index and data.
      resourceIndex = null;
      resourceName = null;
   }

   /**
      Opens the specified resource from the resource table, cache or JAR (returns null if not found)
   */
   public static DataInputStream openResource(
      String filename               // File name to open
   )throws IOException
   {
      // Try to find the resource, and if success
      if(findResource(filename))
      {
         // Return the stream for this specific table value
         return new DataInputStream(new ByteArrayInputStream(resourceData, resourceOffset, resourceLength));
      }
      // Not in the resource table, look in the cache and the JAR
      else
      {
         // If the file does not contain / as start
         if(filename.indexOf('/') != 0)
         {
            // Append it
            filename = "/" + filename;
         }

         // Check in cache
         byte []data = (byte [])getCached(filename);

         // The data was found
         if(data != null)
         {
            // This will hold the data
            return new DataInputStream(new ByteArrayInputStream(data));
         }

         // Now open the resource as a stream
         InputStream is = GameCanvas.instance.getClass().getResourceAsStream(filename);

         // The file was found
         if(is != null)
         {
            // Output byte array
            ByteArrayOutputStream baos = new ByteArrayOutputStream(256);

            // Now read the stream
            int ii;
            // Reads byte by byte until read returns -1. The file then stays in the cache under its
            // slash-prefixed name, so later opens of that name never touch the JAR. Null is
            // returned only when table, cache and JAR all miss.
            for(; (ii = is.read()) >= 0 
                ; baos.write(ii));
            is.close();

            // Get the result as an array
            data = baos.toByteArray();

            // Save the data into cache
            putCached(filename, data);

            // Close the byte array output stream
            baos.close();

            // We load in the file
            return new DataInputStream(new ByteArrayInputStream(data));
         }
      }

      // Invalid file
      return null;
   }

   /********************************************************
                        IMAGE METHODS
   ********************************************************/
   /**
      Loads the image
   */
   public static Image loadImage(
      String s            // Image name
   )throws IOException
   {
      // The resource table is not consulted, so this always goes through the cache or the JAR.
      return loadImageCached(s, false);
   }

   /**
      Loads the image with the full image area
   */
   public static Image loadImageCached(
      String s,                                            // Image name
      boolean fromResourceTable                            // Whether to look in the loaded resource table first
   )throws IOException
   {
      // If the file does not contain / as start
      if(s.indexOf('/') != 0)
      {
         // Append it
         s = "/" + s;
      }

      // Try the resource table first if requested
      Image image = null;
      // findResource strips the slash added above, while the cache key keeps it. Images from the
      // table are created anew on every call and are not cached.
      if(fromResourceTable && findResource(s))
      {
         // Simply load in the image from the resource manager
         image = Image.createImage(resourceData, resourceOffset, resourceLength);
      }

      // Otherwise use the cache or load the image
      else
      {
         // Try to get it from cache
         image = (Image)getCached(s);

         // No image, create it
         if(image == null)
         {
            // Create the image and save it into the cache
            image = Image.createImage(s);
            // Image.createImage throws IOException for a missing file, so nothing is cached on
            // failure. Cached images are never released in the shown code.
            putCached(s, image);
         }
      }

      // Return the loaded image
      return image;
   }

   /********************************************************
                            CACHE METHODS
   ********************************************************/
   /**
      Get from cache
   */
   private static Object getCached(
      String key
   )
   {
      // Images and byte arrays share this table keyed by name. A name must not be loaded both as
      // an image and through openResource, or the cast in the second caller fails.
      return cache.get(key);
   }

   /**
      Put into cache
   */
   private static void putCached(
      String key,
      Object data
   )
   {
      cache.put(key, data);
   }

   /********************************************************
                         INPUT / OUTPUT
   ********************************************************/
   /**
      Restores the default soft key codes
   */
   public static final void resetKeyCodes()
   {
      // Use default key codes supported by all devices
      rightSoftKey = -7;
      // keyCodeToMask also accepts 6 and 7, the positive forms of these codes.
      leftSoftKey = -6;
   }

   /**
      Sets the special soft key value for the specified Soft Key Mask
   */
   public static void setSoftKeyBinding(
      int softKeyMask,                 // Mask of a specific soft key
      String label,                    // Printed Label or Resource ID (".ABC")
      int keyValue                     // Value returned upon pressing the key
   )
   {
      // Set the returned value
      switch(softKeyMask)
      {
         // Left soft key binding
         case 4194304:
         {
            // Save mask
            leftSoftKeyMask = 4194304;

            // Save the post value of the left soft key
            leftSoftKeyValue = keyValue;
            // These masks are bits 22, 23 and 24, above every mask keyCodeToMask produces. Both
            // left-key masks share one slot, so the last call wins.
            break;
         }
         // Right soft key binding
         case 8388608:
         {
            // Save mask
            rightSoftKeyMask = 8388608;

            // Save the post value of the right soft key
            rightSoftKeyValue = keyValue;
            break;
         }
         // Alternative left soft key binding
         case 16777216:
         {
            // Save mask
            leftSoftKeyMask = 16777216;

            // Save the post value of the left soft key
            leftSoftKeyValue = keyValue;
            break;
         }
         // Unknown mask, ignore
         default:
         {
            // Other masks leave the current bindings unchanged.
            break;
         }
      }
   }

   public static void clearSpecialKeys()
   {
      // Remove the mask
      leftSoftKeyMask = 0;
      // The values are kept, but with zero masks the soft keys map to 0, which keyPressed and
      // keyReleased ignore.
      rightSoftKeyMask = 0;
   }

   /**
      Clears the current key input state....
   */
   public static void resetKeyState()
   {
      // Use no key data
      pressedKeys = releasedKeys = heldKeys = 0;
      // Snapshots are left alone, so the game keeps seeing the last latched state until the next
      // latchKeys.
      keysChanged = false;
   }

   /**
      Called when a key is pressed
   */
   public final void keyPressed(
      int keyCode        // Key Code
   )
   {
      // Determine which key was pressed flag has changed and add our returned value
      keysChanged = true;

      // Look to record the pressed key mask
      int keyMask = 0;
      // keysChanged is set even for keys that map to no mask.
      if((keyMask = keyCodeToMask(keyCode)) != 0)
      {
         pressedKeys |= keyMask;
         heldKeys ^= keyMask;
      }
   }

   /**
      Called when a key is being released
   */
   public final void keyReleased(
      int keyCode        // Key Code
   )
   {
      // Get key mask
      int keyMask = 0;
      if((keyMask = keyCodeToMask(keyCode)) != 0)
      {
         releasedKeys |= keyMask;
         heldKeys &= ~keyMask;
      }
   }

   /**
      This is REALLY important, make sure all keyboard functions are reset
      every cycle we do not reset the program immediately after reading in the keys
      or weired stuff WILL happen
   */
   public static void latchKeys()
   {
      // Save the current key snapshot
      pressedSnapshot = pressedKeys;
      // Pressed and released are edges gathered since the last latch and are cleared here. Held is
      // not cleared and lasts until the key's release. A press and release within one tick appear
      // in both pressedSnapshot and releasedSnapshot.
      releasedSnapshot = releasedKeys;
      heldSnapshot = heldKeys;

      // Reset the flags
      pressedKeys = 0;
      releasedKeys = 0;
      keysChanged = false;
   }

   /**
      Converts a generic key code into it's respective game action mask
   */
   private static int keyCodeToMask(
      int key        // Key to convert into a game action
   )
   {
      // Do nothing for an invalid key
      if(key == 0)
      {
         // Soft keys are checked first, in both signs. When unbound their mask is 0, and the game
         // action lookup is not tried.
         return 0;
      }

      // Own Key Mask
      int keyMask = 0;

      // Left Soft Key Pressed?
      if((key == leftSoftKey) || (key == -leftSoftKey))
      {
         // Go Left Soft Key
         return leftSoftKeyMask;
      }
      // Right Soft Key Pressed?
      else if((key == rightSoftKey) || (key == -rightSoftKey))
      {
         // Go Right Soft Key
         return rightSoftKeyMask;
      }

      // Determine which keyhit was pressed
      switch(key)
      {
         // # Key
         case '#':
         {
            // '0' to '9' use bits 1 to 10 (2 to 1024), '#' bit 11 and '*' bit 12; bit 0 is unused.
            // Digits are matched before getGameAction, so a digit the device also maps to a
            // direction reports as the digit.
            keyMask = 2048;
            break;
         }
         // * Key
         case '*':
         {
            keyMask = 4096;
            break;
         }
         // 0 Key
         case '0':
         {
            keyMask = 2;
            break;
         }
         // 1 Key
         case '1':
         {
            keyMask = 4;
            break;
         }
         // 2 Key
         case '2':
         {
            keyMask = 8;
            break;
         }
         // 3 Key
         case '3':
         {
            keyMask = 16;
            break;
         }
         // 4 Key
         case '4':
         {
            keyMask = 32;
            break;
         }
         // 5 Key
         case '5':
         {
            keyMask = 64;
            break;
         }
         // 6 Key
         case '6':
         {
            keyMask = 128;
            break;
         }
         // 7 Key
         case '7':
         {
            keyMask = 256;
            break;
         }
         // 8 Key
         case '8':
         {
            keyMask = 512;
            break;
         }
         // 9 Key
         case '9':
         {
            keyMask = 1024;
            break;
         }
      }

      // We will try to find the game action if not successful
      if(keyMask == 0)
      {
         // Here we will premap the game action
         try
         {
            // Get Game Action
            switch(instance.getGameAction(key))
            {
               // Up Game Action
               case Canvas.UP:
               {
                  // Game actions use bits 13 to 21: LEFT 8192, RIGHT 16384, UP 32768, DOWN 65536,
                  // FIRE 131072, then GAME_A to GAME_D. getGameAction throws
                  // IllegalArgumentException for an invalid key code, which is caught below.
                  keyMask = 32768;
                  break;
               }
               // Left Game Action
               case Canvas.LEFT:
               {
                  keyMask = 8192;
                  break;
               }
               // Right Game Action
               case Canvas.RIGHT:
               {
                  keyMask = 16384;
                  break;
               }
               // Down Game Action
               case Canvas.DOWN:
               {
                  keyMask = 65536;
                  break;
               }
               // Fire Game Action
               case Canvas.FIRE:
               {
                  keyMask = 131072;
                  break;
               }
               // Game A Action
               case Canvas.GAME_A:
               {
                  keyMask = 262144;
                  break;
               }
               // Game B Action
               case Canvas.GAME_B:
               {
                  keyMask = 524288;
                  break;
               }
               // Game C Action
               case Canvas.GAME_C:
               {
                  keyMask = 1048576;
                  break;
               }
               // Game D Action
               case Canvas.GAME_D:
               {
                  keyMask = 2097152;
                  break;
               }
            }
         }
         // If this exception occured, this key is not mapped
         catch(IllegalArgumentException e)
         {
            // Key is reserved
            keyMask = 0;
         }
      }

      // Return the key mask
      return keyMask;
   }

   /**
      Sets the viewport's position and size and the clipping area
   */
   public static void setViewport(
      int x,            // X Axis
      int y,            // Y Axis
      int width,        // Width
      int height        // Height
   )
   {
      // Save Clipping Area
      clipX = x;
      clipY = y;
      clipWidth = width;
      clipHeight = height;
      // The unsigned shift halves the size, e.g. 176 gives 88; a negative size would give a huge
      // value.
      halfWidth = width >>> 1;
      halfHeight = height >>> 1;

      // Set viewport if we are in the paint method
      if(graphics != null)
      {
         // The current translation is undone before adding x and y, so repeated calls set rather
         // than accumulate. The clip is in translated coordinates and covers the viewport, and
         // Sprite.draw restores it from clipWidth and clipHeight. Outside paint only the fields
         // are stored.
         graphics.translate(-graphics.getTranslateX() + x, -graphics.getTranslateY() + y);
         graphics.setClip(0, 0, clipWidth, clipHeight);
      }
   }

   /**
      Writes all the byte data of a record into the RMS (deletes the last RMS record
      first);
   */
   public static void saveRecord(
      byte []data           // Array of all the data to save (set to null to only delete the old record)
   )
   {
      try
      {
         // The whole store is deleted and recreated, so the data is always record 1 of a fresh
         // store, which loadRecord reads. A failed delete, for example while the store is open,
         // returns without writing and keeps the old data.
         RecordStore.deleteRecordStore("c");
      }
      // No record store yet, just ignore it
      catch(RecordStoreNotFoundException e)
      {}
      // Any other failure, give up
      catch(Exception e)
      {
         return;
      }

      // Null data only deletes. If writing fails after the delete, nothing remains saved.
      if(data != null)
      {
         try
         {
            // Get the record store and initialize it as an array to save
            RecordStore recordKeeper = RecordStore.openRecordStore("c", true);

            // Write to the record book
            recordKeeper.addRecord(data, 0, data.length);

            // Close the record book
            recordKeeper.closeRecordStore();
         }
         // An exception is present, just ignore it and dont trace
         catch(Exception e)
         {}
      }
   }

   /**
      Returns the record's byte data. Returns null if no record was saved into the RMS
   */
   public static byte[] loadRecord()
   {
      // Outcome byte data;
      byte[] data;

      // Any failure, including no store yet, yields null.
      try
      {
         // Open the existing record store
         RecordStore rStore = RecordStore.openRecordStore("c", false);

         // Retrieve the byte data of the saved record
         data = rStore.getRecord(1);

         rStore.closeRecordStore();
      }
      // No Record Exists, Return Null
      catch(Exception e)
      {
         // We will return null...
         data = null;
      }

      return data;
   }
}
