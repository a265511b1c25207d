import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
  Sprite is a class that handles sprite loading and rendering
*/
public final class Sprite
{
   /********************************************************
                            VARIABLES
   ********************************************************/
   /** Frame Image Data */
   private int   []frameData;
   /** Frame Images of the Animated Sprite */
   private Image []frames;
   /** Frame Image of the Non-Animated Sprite */
   private Image image;
   /** Final frame count */
   public int frameCount;
   /** Animated Sprite Flag */
   private boolean animated;

   /********************************************************
                             METHODS
   ********************************************************/
   /**
      Loads the specified sprite data
   */
   public static Sprite load(
      String resID,                 // Sprite Image Filename
      int []indexTable,             // Packed frame rectangles (x, y, width, height)
      byte []frameIndices,          // Index into the rectangle table for each frame (1Byte)
      byte []transform,             // Transformation Code of each frame (1Byte)
      boolean animated              // Animated Sprite Flag
   )throws IOException
   {
      // New Sprite Variable
      Sprite newSprite = null;

      // Frame count
      int frameCount = frameIndices.length;

      // Animated sprites keep every frame as a separate image inside a resource package
      if(animated)
      {
         // Save the current filename and unload the current resource table
         String tableFilename = GameCanvas.resourceName;
         // The sprite package replaces the shared table while frames load. The previous table is
         // reloaded by name afterwards, which its cached block makes cheap.
         GameCanvas.unloadResourceTable();

         // Load the sprite's resource package
         GameCanvas.loadResourceTable(resID);

         // Will hold the width resource
         DataInputStream f = null;

         // We will find our width to deteremine the transpose
         int fullWidth;

         // Open the width resource
         f = GameCanvas.openResource("/width");

         // Read in the width
         fullWidth = f.readInt();

         // Close the stream
         f.close();

         // String buffer to hold the filename of the imageSheet
         StringBuffer filename = new StringBuffer();

         // Load in the frame images
         newSprite = new Sprite();
         newSprite.frames = new Image[frameCount];
         // Frame file names are the four numbers joined without separators plus ".png", so x 16, y
         // 0, width 8, height 24 loads "160824.png". loadImageCached with true falls back to cache
         // and JAR if the package lacks it.
         for(int i = frameCount ; --i >= 0 ;)
         {
            // Original Data
            int b = indexTable[frameIndices[i]];

            // Separate the Image data from the transposed data
            int height = b & 0xFF;
            // Each indexTable entry packs x<<24 | y<<16 | width<<8 | height, each 0..255;
            // 0x10200818 is x 16, y 32, width 8, height 24. frameIndices are signed bytes, so
            // indexes must stay within 0..127.
            int width  = (b >>> 8) & 0xFF;
            int y      = (b >>> 16) & 0xFF;
            int x      = (b >>> 24) & 0xFF;

            // Should we transpose the file?
            if(transform[i] == 4)
            {
               // Transform 4 mirrors the rectangle across the full width read from "/width": with
               // 64, x 16 and width 8 give x 40.
               x = fullWidth - x - width;
            }

            // We will load the part of the image
            filename.setLength(0);

            // Add the x component
            filename.append(x);

            // Add the y component
            filename.append(y);

            // Add the width component
            filename.append(width);

            // Add the height component
            filename.append(height);

            // Add the png extension
            filename.append(".png");

            // Now, load the image
            newSprite.frames[i] = GameCanvas.loadImageCached(filename.toString(), true);
         }

         // Save the final frame count
         newSprite.frameCount = frameCount;

         // It is an animated sprite
         newSprite.animated = true;

         // Unload the sprite's resource package
         GameCanvas.unloadResourceTable();

         // Try to restore the previous resource table if possible
         if(tableFilename != null)
         {
            // Restore the old resource table
            GameCanvas.loadResourceTable(tableFilename);
         }
      }
      // Should we load it as a sprite sheet?
      else
      {
         // Load the frame
         Image imageSheet = GameCanvas.loadImage(resID);

         // Load in the Frame Sheets
         int framesSheetWidth = imageSheet.getWidth();

         // Frame Data
         int []frameData = new int[frameCount];

         // Create the frame data
         for(int i = frameCount ; --i >= 0 ;)
         {
            // Original Data
            int b = indexTable[frameIndices[i]];

            // Separate the Image data from the transposed data
            int height = b & 0xFF;
            int width  = (b >>> 8) & 0xFF;
            int y      = (b >>> 16) & 0xFF;
            int x      = (b >>> 24) & 0xFF;

            // Should we transpose the file?
            if(transform[i] == 4)
            {
               // Same mirroring, using the sheet's width. The stored x is already mirrored, so
               // draw applies no transform.
               x = framesSheetWidth - x - width;
            }

            // Save Frame Data
            frameData[i] = (x << 24) | (y << 16) | (width << 8) | height;
         }

         // Create the final sprite
         newSprite = new Sprite();
         // Static sprites hold one sheet and draw a frame by clipping to its rectangle.
         newSprite.image = imageSheet;

         // Save the frame count
         newSprite.frameCount = frameCount;

         // Save the frame data
         newSprite.frameData = frameData;
      }

      // Return the new Sprite
      return newSprite;
   }

   /**
      Returns the frame width
   */
   public final int getFrameWidth(
      int frame         // Frame number
   )
   {
      // Animated sizes come from the frame images, sheet sizes from the packed rectangle.
      return (!animated ? ((frameData[frame] >>> 8) & 0xFF) : frames[frame].getWidth());
   }

   /**
      Returns the frame height
   */
   public final int getFrameHeight(
      int frame         // Frame number
   )
   {
      return (!animated ? (frameData[frame] & 0xFF) : frames[frame].getHeight());
   }

   /**
      Renders the specified sprite's frame image
   */
   public final void draw(
      int frame,         // Specific frame to draw
      int x,             // Draw coordinate X
      int y              // Draw coordinate Y
   )
   {
      // Animated Sprite
      if(animated)
      {
         // Draw the frame
         GameCanvas.graphics.drawImage(frames[frame], x, y, Graphics.TOP | Graphics.LEFT);
      }
      // Sprite sheet
      else
      {
         // Packed frame rectangle
         int b = frameData[frame];

         // Separate the Image data from the transposed data
         int height = b & 0xFF;
         int width  = (b >>> 8) & 0xFF;
         int frameY = (b >>> 16) & 0xFF;
         int frameX = (b >>> 24) & 0xFF;

         // Display only the specific frame
         Graphics g = GameCanvas.graphics;
         // clipRect intersects with the current clip, so a frame crossing the viewport edge is
         // cut. GameCanvas.graphics is set only during render, so draw must be called from there.
         g.clipRect(x, y, width, height);
         g.drawImage(image, x - frameX, y - frameY, Graphics.TOP | Graphics.LEFT);
         // The clip goes back to the full viewport, not to any clip the caller set before.
         g.setClip(0, 0, GameCanvas.clipWidth, GameCanvas.clipHeight);
      }
   }
}
