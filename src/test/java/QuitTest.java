import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
  Job 3, in a JVM of its own: quitting ends the game
*/
public class QuitTest
{
   /**
      Setting quitting ends the loop, lets the display go and hands the phone back to the host's launcher
   */
   @Test
   public void quittingEndsTheLoop() throws Exception
   {
      // This runs in a JVM of its own because quitting ends the game for every later test.
      GameTest.startGame();
      final GameMidlet game = GameMidlet.instance;
      assertSame(game, MIDletBridge.getCurrentMIDlet());

      GameMidlet.quitting = true;
      // A null display shows that the loop has let the screen go.
      assertTrue(GameTest.waitFor(() -> GameMidlet.display == null));
      assertTrue(GameTest.waitFor(() -> MIDletBridge.getCurrentMIDlet() != game));
   }
}
