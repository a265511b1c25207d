import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.Headless;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;

/**
  Tests each job of the engine through the Game, running in MicroEmulator's headless host
*/
public class GameTest
{
   /** Colours of the placeholder frames: the sprite sheet's, then the resource package's */
   static final int WHITE = 0xFFFFFF, RED = 0xFF0000, GREEN = 0x00A000, BLUE = 0x0000FF, YELLOW = 0xE6C800;

   /** Rectangles of the sheet's two frames (x, y, width, height) */
   static final int []FRAME_RECTANGLES = {0x00000810, 0x08000810};

   /**
      Starts the Game once in this JVM, as the host does
   */
   @BeforeClass
   public static void startGame()
   {
      // The system class loader makes the engine's statics the ones the tests see
      if(GameMidlet.instance == null)
      {
         // The guard keeps a second test class in the same JVM from starting another Game.
         Headless.main(new String[] {"--usesystemclassloader", "Game"});
      }
   }

   /**
      Waits up to two seconds for a condition, and tells whether it came true
   */
   static boolean waitFor(
      BooleanSupplier condition     // Condition to wait for
   )throws InterruptedException
   {
      // 200 tries of 10 ms make the two second limit.
      for(int i = 0 ; i < 200 && !condition.getAsBoolean() ; i++)
      {
         Thread.sleep(10);
      }
      // The condition is checked once more, so it still passes if it came true during the last
      // sleep.
      return condition.getAsBoolean();
   }

   /**
      Pauses the game as the platform does, and waits for its frame to end
   */
   static void pause() throws InterruptedException
   {
      GameMidlet.instance.pauseApp();
      // This gives a frame already under way time to end before the test reads the screen or the
      // keys.
      Thread.sleep(200);
   }

   /**
      Returns the colours of the screen's pixels, row by row
   */
   static int []screen()
   {
      DeviceDisplay display = DeviceFactory.getDevice().getDeviceDisplay();
      int width = display.getFullWidth();
      int []rgb = new int[width * display.getFullHeight()];
      ((J2SEDeviceDisplay)display).getDisplayImage().getRGB(rgb, 0, width, 0, 0, width, display.getFullHeight());
      for(int i = 0 ; i < rgb.length ; i++)
      {
         // Alpha is dropped so pixels compare equal to the RGB constants.
         rgb[i] &= 0xFFFFFF;
      }
      return rgb;
   }

   /**
      Returns the index of the first pixel that is not white on the screen (the sheet sprite's top left), or -1
   */
   static int spriteAt(
      int []screen                  // Screen's pixels
   )
   {
      for(int i = 0 ; i < screen.length ; i++)
      {
         // The sheet sprite is left of the animated one on the same rows, so in row order its top
         // left pixel is the first one that is not white.
         if(screen[i] != WHITE)
         {
            return i;
         }
      }
      return -1;
   }

   /**
      Draws a sprite's frame at (4, 2) of a white image with the game paused, and returns the colours at x 4, 12 and 20
   */
   static int []draw(
      Sprite sprite,                // Sprite to draw
      int frame                     // Frame to draw
   )throws InterruptedException
   {
      // A new mutable image is white. Row 5 lies inside a 16 high frame drawn at y 2. x 4 is the
      // frame's first half, x 12 its second half, and x 20 is just past it.
      Image image = Image.createImage(30, 20);
      // Pausing keeps the game loop from drawing through GameCanvas.graphics while it points at
      // this image.
      pause();
      try
      {
         GameCanvas.graphics = image.getGraphics();
         sprite.draw(frame, 4, 2);
      }
      finally
      {
         GameCanvas.graphics = null;
         // Restarting in finally keeps the game running for later tests even if draw throws.
         GameMidlet.instance.startApp();
      }
      int []rgb = new int[30];
      image.getRGB(rgb, 0, 30, 0, 5, 30, 1);
      return new int[] {rgb[4] & 0xFFFFFF, rgb[12] & 0xFFFFFF, rgb[20] & 0xFFFFFF};
   }

   /**
      Job 1 and 2: the canvas has the screen's size; update and render run, stop while paused, and run again on resume
   */
   @Test
   public void loopRunsUntilPausedAndAgainOnResume() throws Exception
   {
      final GameCanvas canvas = GameCanvas.instance;
      DeviceDisplay display = DeviceFactory.getDevice().getDeviceDisplay();
      assertEquals(display.getFullWidth(), GameCanvas.screenWidth);
      assertEquals(display.getFullHeight(), GameCanvas.screenHeight);

      // update latches a held key; render draws the two frames of the animation in turn
      canvas.keyPressed('1');
      // Digit d gives mask 1 << (d + 1): '1' is 4, '2' is 8, '5' is 64.
      assertTrue(waitFor(() -> (GameCanvas.heldSnapshot & 4) != 0));
      // Frames 0 and 1 alternate, and the mirrored frame 1 starts green, so seeing both colours
      // shows render running.
      assertTrue(waitFor(() -> { int []s = screen(); int i = spriteAt(s); return i >= 0 && s[i] == RED; }));
      assertTrue(waitFor(() -> { int []s = screen(); int i = spriteAt(s); return i >= 0 && s[i] == GREEN; }));

      // Paused, update stops latching keys
      pause();
      canvas.keyPressed('2');
      Thread.sleep(300);
      // Nothing latched during the 300 ms, so the held '2' is not in the snapshot yet.
      assertEquals(0, GameCanvas.heldSnapshot & 8);

      // Resumed, it runs again
      GameMidlet.instance.startApp();
      assertTrue(waitFor(() -> (GameCanvas.heldSnapshot & 8) != 0));
      // The release keeps a held '2' from leaking into later tests.
      canvas.keyReleased('2');
   }

   /**
      Job 4: the frame shows both sprites side by side on the cleared viewport, where the arrow keys move them
   */
   @Test
   public void frameShowsTheSpritesWhereTheKeysMoveThem() throws Exception
   {
      GameCanvas canvas = GameCanvas.instance;
      // Pausing first keeps the screen from being read in the middle of a render.
      pause();
      int []before = screen();
      GameMidlet.instance.startApp();
      int at = spriteAt(before);
      // 8 pixels right of the sheet frame is the animated sprite's first pixel, whichever frame is
      // showing. 16 to the right, or 16 rows down, is past both sprites.
      assertTrue(before[at + 8] == BLUE || before[at + 8] == YELLOW);
      assertEquals(WHITE, before[at + 16]);
      assertEquals(WHITE, before[at + 16 * GameCanvas.screenWidth]);

      // Holding RIGHT moves them to the right on the same row
      int right = canvas.getKeyCode(Canvas.RIGHT);
      canvas.keyPressed(right);
      Thread.sleep(300);
      canvas.keyReleased(right);
      pause();
      int after = spriteAt(screen());
      GameMidlet.instance.startApp();
      // At 3..5 pixels a frame, the sprites move right but stay on the same row.
      assertTrue(after > at && after < at + GameCanvas.screenWidth);
   }

   /**
      Job 5: digits before game actions, and pressed, held and released per latch
   */
   @Test
   public void keysGiveTheirMasksPerLatch() throws Exception
   {
      GameCanvas canvas = GameCanvas.instance;
      pause();
      try
      {
         // A digit: pressed and held, then only held, then released
         canvas.keyPressed('5');
         // The game is paused, so only these calls latch keys.
         GameCanvas.latchKeys();
         assertEquals(64, GameCanvas.pressedSnapshot);
         assertEquals(64, GameCanvas.heldSnapshot);
         GameCanvas.latchKeys();
         assertEquals(0, GameCanvas.pressedSnapshot);
         assertEquals(64, GameCanvas.heldSnapshot);
         canvas.keyReleased('5');
         GameCanvas.latchKeys();
         assertEquals(64, GameCanvas.releasedSnapshot);
         assertEquals(0, GameCanvas.heldSnapshot);

         // A game action
         canvas.keyPressed(canvas.getKeyCode(Canvas.FIRE));
         GameCanvas.latchKeys();
         assertEquals(131072, GameCanvas.pressedSnapshot);

         // resetKeyState drops what was not latched yet
         canvas.keyPressed(canvas.getKeyCode(Canvas.LEFT));
         // The LEFT press is dropped before any latch sees it.
         GameCanvas.resetKeyState();
         GameCanvas.latchKeys();
         assertEquals(0, GameCanvas.pressedSnapshot);
         assertEquals(0, GameCanvas.heldSnapshot);
      }
      finally
      {
         GameMidlet.instance.startApp();
      }
   }

   /**
      Job 6: the soft keys give the masks that the game bound, and nothing once cleared
   */
   @Test
   public void softKeysGiveTheBoundMasks() throws Exception
   {
      GameCanvas canvas = GameCanvas.instance;
      pause();
      try
      {
         canvas.keyPressed(-6);
         canvas.keyReleased(-6);
         GameCanvas.latchKeys();
         assertEquals(4194304, GameCanvas.pressedSnapshot);
         canvas.keyPressed(-7);
         canvas.keyReleased(-7);
         GameCanvas.latchKeys();
         assertEquals(8388608, GameCanvas.pressedSnapshot);

         // The alternative left binding
         GameCanvas.setSoftKeyBinding(16777216, "Save", 0);
         canvas.keyPressed(-6);
         canvas.keyReleased(-6);
         GameCanvas.latchKeys();
         assertEquals(16777216, GameCanvas.pressedSnapshot);

         GameCanvas.clearSpecialKeys();
         canvas.keyPressed(-6);
         canvas.keyReleased(-6);
         GameCanvas.latchKeys();
         assertEquals(0, GameCanvas.pressedSnapshot);
      }
      finally
      {
         // Later tests press -6 and expect the Game's save, so the Game's bindings are restored
         // here.
         GameCanvas.setSoftKeyBinding(4194304, "Save", 0);
         GameCanvas.setSoftKeyBinding(8388608, "Quit", 0);
         GameMidlet.instance.startApp();
      }
   }

   /**
      Job 7: a file from the package, else from the JAR, null when it is nowhere, and the JAR once unloaded
   */
   @Test
   public void openResourceReadsThePackageThenTheJar() throws IOException
   {
      GameCanvas.loadResourceTable("/anim.pak");
      try
      {
         // "/width" exists only in the package. After unloading, the same name gives null (449).
         assertEquals(32, GameCanvas.openResource("/width").readInt());
         assertEquals(0x4D546864, GameCanvas.openResource("/music.mid").readInt());
         assertNull(GameCanvas.openResource("/missing"));
      }
      finally
      {
         GameCanvas.unloadResourceTable();
      }
      // Names with and without a leading slash find the same file.
      assertEquals(0x52494646, GameCanvas.openResource("fire.wav").readInt());
      assertNull(GameCanvas.openResource("/width"));
   }

   /**
      Job 8: the same name gives the cached image; with a package loaded, its image is read from it
   */
   @Test
   public void imagesComeFromTheCacheOrThePackage() throws IOException
   {
      Image sheet = GameCanvas.loadImage("/sheet.png");
      assertEquals(32, sheet.getWidth());
      // The leading slash does not change the cache key.
      assertSame(sheet, GameCanvas.loadImage("sheet.png"));

      GameCanvas.loadResourceTable("/anim.pak");
      try
      {
         assertEquals(8, GameCanvas.loadImageCached("00816.png", true).getWidth());
      }
      finally
      {
         GameCanvas.unloadResourceTable();
      }
      // The image read from the package did not replace the JAR's sheet in the cache.
      assertSame(sheet, GameCanvas.loadImageCached("/sheet.png", true));
   }

   /**
      Job 9: frame sizes from the rectangle table, a mirrored frame read at the mirrored x, drawn only inside its rectangle
   */
   @Test
   public void sheetFramesAreDrawnFromTheirRectangles() throws Exception
   {
      // Frames 0 and 1 share rectangle 0 (x 0, y 0, 16 by 16), and frame 1 is mirrored. Frame 2
      // uses the 8 pixel wide rectangle 1.
      Sprite sprite = Sprite.load("/sheet.png", new int[] {0x00001010, 0x00000810}, new byte[] {0, 0, 1},
                                  new byte[] {0, 4, 0}, false);
      assertEquals(16, sprite.getFrameWidth(0));
      assertEquals(16, sprite.getFrameHeight(0));
      assertEquals(8, sprite.getFrameWidth(2));

      // The 16 pixels at x 0 are red then green; mirrored, they are read at x 16: green then red
      assertArrayEquals(new int[] {RED, GREEN, WHITE}, draw(sprite, 0));
      assertArrayEquals(new int[] {GREEN, RED, WHITE}, draw(sprite, 1));
   }

   /**
      Job 10: the frames come from the sprite's package, and the package loaded before it is loaded again after it
   */
   @Test
   public void animatedFramesComeFromTheirPackage() throws Exception
   {
      // With no package before, none is left loaded
      Sprite sprite = Sprite.load("/anim.pak", FRAME_RECTANGLES, new byte[] {0, 1}, new byte[] {0, 4}, true);
      assertNull(GameCanvas.resourceName);
      assertEquals(16, sprite.getFrameHeight(1));
      assertEquals(BLUE, draw(sprite, 0)[0]);
      assertEquals(YELLOW, draw(sprite, 1)[0]);

      // The package loaded before comes back
      GameCanvas.loadResourceTable("anim.pak");
      try
      {
         Sprite.load("/anim.pak", FRAME_RECTANGLES, new byte[] {0}, new byte[] {0}, true);
         assertEquals("anim.pak", GameCanvas.resourceName);
         assertEquals(32, GameCanvas.openResource("width").readInt());
      }
      finally
      {
         GameCanvas.unloadResourceTable();
      }
   }

   /**
      Job 11: one index a sound name, another for another sound, and -1 for a missing file
   */
   @Test
   public void soundsLoadOnceEach()
   {
      int fire = GameCanvas.loadSound("fire", true);
      int music = GameCanvas.loadSound("music", false);
      assertTrue(fire >= 0 && music >= 0 && fire != music);
      assertEquals(fire, GameCanvas.loadSound("fire", true));
      assertEquals(-1, GameCanvas.loadSound("missing", false));
   }

   /**
      Job 12: the left soft key saves the game's position; a record replaces the last one, and null deletes it
   */
   @Test
   public void recordIsSavedLoadedAndDeleted() throws Exception
   {
      // Deleting first means the wait below can only succeed through the soft key's save.
      GameCanvas.saveRecord(null);
      // The game is running, so its update latches this press and saves the position.
      GameCanvas.instance.keyPressed(-6);
      GameCanvas.instance.keyReleased(-6);
      assertTrue(waitFor(() -> GameCanvas.loadRecord() != null));
      assertEquals(4, GameCanvas.loadRecord().length);

      // A record of any length replaces the last one whole.
      GameCanvas.saveRecord(new byte[] {1, 2, 3});
      assertArrayEquals(new byte[] {1, 2, 3}, GameCanvas.loadRecord());
      GameCanvas.saveRecord(null);
      assertNull(GameCanvas.loadRecord());
   }
}
