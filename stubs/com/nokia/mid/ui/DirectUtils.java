// Stand-in for the Nokia UI API (com.nokia.mid.ui), which no registry serves: only what the engine calls.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

/**
  Nokia's utilities for the UI
*/
public final class DirectUtils
{
   /**
      Returns the DirectGraphics of a Graphics object
   */
   public static DirectGraphics getDirectGraphics(
      Graphics g                  // Graphics object to extend
   )
   {
      // The stand-in has no extended drawing to offer
      return new DirectGraphics()
      {
      };
   }
}
