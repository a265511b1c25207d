import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
  Game is the MIDlet that the phone starts: it puts each part of the engine to work
*/
public final class Game extends GameMidlet
{
   /********************************************************
                            VARIABLES
   ********************************************************/
   /** Packed frame rectangles (x, y, width, height) */
   private static final int []RECTANGLES = {0x00000810, 0x08000810};

   /** Index into the rectangle table for each frame */
   private static final byte []FRAMES = {0, 1};

   /** Transformation Code of each frame (the second one is mirrored) */
   private static final byte []TRANSFORMS = {0, 4};

   /** Sprite from the sprite sheet */
   private Sprite sheetSprite;

   /** Animated sprite from the resource package */
   private Sprite animatedSprite;

   /** Current animation frame */
   private int frame;

   /** Position of the sprites */
   private int posX, posY;

   /** Sound indices */
   private int fireSound, music;

   /********************************************************
                             METHODS
   ********************************************************/
   /**
      Sets up the viewport, soft keys, sprites, sounds and the saved position
   */
   public void onSizeChanged(
      int screenWidth,               // Width of the screen
      int screenHeight               // Height of the screen
   )
   {
      // The viewport covers the whole screen
      GameCanvas.setViewport(0, 0, screenWidth, screenHeight);

      // The left soft key saves, the right one quits
      GameCanvas.setSoftKeyBinding(4194304, "Save", 0);
      GameCanvas.setSoftKeyBinding(8388608, "Quit", 0);

      // Load the sprite sheet and the animated sprite
      try
      {
         // Each packed rectangle holds one byte per field: 0x08000810 is x 8, y 0, width 8, height
         // 16, so frame 1 is the right half of frame 0's area, mirrored.
         sheetSprite = Sprite.load("/sheet.png", RECTANGLES, FRAMES, TRANSFORMS, false);
         // The frames come from the package; a package loaded before this call is loaded again
         // after it, and none is left loaded if none was.
         animatedSprite = Sprite.load("/anim.pak", RECTANGLES, FRAMES, TRANSFORMS, true);
      }
      // The game can't run without its sprites
      catch(IOException e)
      {
         throw new RuntimeException(e.toString());
      }

      // Load the sounds
      fireSound = GameCanvas.loadSound("fire", true);
      // Asking again for the same name returns the same index, and a missing file gives -1.
      music = GameCanvas.loadSound("music", false);

      // Start in the middle, or at the saved position
      posX = GameCanvas.halfWidth;
      posY = GameCanvas.halfHeight;
      // Null means nothing was saved, so the position stays at the middle.
      byte []data = GameCanvas.loadRecord();
      if(data != null)
      {
         // Each position is two bytes, high byte first. Only the low byte is masked, so the sign
         // of the high byte survives: 300 is saved as 1, 44 and read back as (1 << 8) | 44 = 300.
         posX = (data[0] << 8) | (data[1] & 0xFF);
         posY = (data[2] << 8) | (data[3] & 0xFF);
      }
   }

   /**
      Moves the sprites, plays sounds, saves and quits as the keys ask, and steps the animation
   */
   public void update(
      int frameTime,                  // Milliseconds since the last frame, clamped to 75..125
      int idleTime                    // Milliseconds since the last frame, unclamped
   )
   {
      // Take the keys of this frame
      GameCanvas.latchKeys();
      // latchKeys must run before the snapshots are read. A key is in pressed only on the latch
      // where it went down, but stays in held until it is released.
      int held = GameCanvas.heldSnapshot;
      int pressed = GameCanvas.pressedSnapshot;

      // Move while a direction is held
      int step = frameTime / 25;
      // With frameTime clamped to 75..125, step is 3..5 pixels a frame. Holding both directions
      // cancels out.
      posX += ((held & 16384) != 0 ? step : 0) - ((held & 8192) != 0 ? step : 0);
      posY += ((held & 65536) != 0 ? step : 0) - ((held & 32768) != 0 ? step : 0);

      // FIRE plays the WAV once
      if((pressed & 131072) != 0)
      {
         // This reads pressed rather than held, so one press plays the sound once.
         GameCanvas.playSound(fireSound, 1);
      }

      // '#' turns sound off and on
      if((pressed & 2048) != 0)
      {
         GameCanvas.setSoundEnabled(!GameCanvas.isSoundEnabled());
      }

      // The left soft key saves the position
      if((pressed & 4194304) != 0)
      {
         // The mask must match the one bound to "Save" in onSizeChanged. Only the low 16 bits of
         // each position are kept, so positions outside -32768..32767 do not come back as saved.
         GameCanvas.saveRecord(new byte[] {(byte)(posX >> 8), (byte)posX, (byte)(posY >> 8), (byte)posY});
      }

      // The right soft key quits
      if((pressed & 8388608) != 0)
      {
         quitting = true;
      }

      // Step the animation
      frame = (frame + 1) % animatedSprite.frameCount;
   }

   /**
      Clears the viewport and draws the current frame of both sprites at the position
   */
   public void render()
   {
      // Clear the viewport
      Graphics g = GameCanvas.graphics;
      // The white clear is what the tests rely on to find the sprite's top left pixel.
      g.setColor(0xFFFFFF);
      g.fillRect(0, 0, GameCanvas.clipWidth, GameCanvas.clipHeight);

      // Draw both sprites side by side
      sheetSprite.draw(frame, posX, posY);
      // The animated sprite starts one sheet frame width to the right: with 8 pixel frames, at
      // posX + 8.
      animatedSprite.draw(frame, posX + sheetSprite.getFrameWidth(frame), posY);
   }

   /**
      Plays the music looping (synchronized: the host calls it from startApp and showNotify at once)
   */
   public synchronized void onResume()
   {
      // A count of -1 loops until stopSound.
      GameCanvas.playSound(music, -1);
   }

   /**
      Stops the music
   */
   public synchronized void onPause()
   {
      GameCanvas.stopSound(music);
   }

   /**
      Stops the music when the app ends
   */
   public synchronized void destroyApp(
      boolean unconditional           // If true, definitely kill the app as the platform wants to exit
   )
   {
      // The music stops whether or not the exit is unconditional.
      GameCanvas.stopSound(music);
   }
}
