// Stand-in for the Nokia UI API (com.nokia.mid.ui), which no registry serves: only what the engine calls.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
  A Canvas that takes the whole screen
*/
public abstract class FullCanvas extends Canvas
{
   /**
      Constructor
   */
   protected FullCanvas()
   {
      // Take the whole screen, soft key area included
      setFullScreenMode(true);
   }
}
