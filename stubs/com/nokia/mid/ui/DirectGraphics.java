// Stand-in for the Nokia UI API (com.nokia.mid.ui), which no registry serves: only what the engine calls.
package com.nokia.mid.ui;

/**
  Nokia's extended drawing on a Graphics object (the engine calls none of it)
*/
public interface DirectGraphics
{
}
