import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

// A phone whose locale matches no language of /language: the list of languages comes first.
public class LanguageTest {

    @Test
    public void theLanguageListComesFirstAndTheChoiceHoldsForTheGame() {
        // This test starts its own MIDlet with a locale that matches no language.
        Phone.start("xx-XX");
        Phone.waitForMenu(40);
        assertEquals(2, BoardScreen.itemCount);
        assertEquals("english", Phone.line(0));
        assertEquals("français", Phone.line(1));
        Phone.action(Canvas.DOWN);
        Phone.action(Canvas.FIRE);

        // the sound prompt in French; No turns the sound off
        Phone.waitForMenu(21);
        assertEquals(1, GameScreen.chosenLanguage);
        assertEquals("Activer le son ?", SpriteFormat.getText(23));
        Phone.rightSoftKey();
        Phone.waitForMenu(1);
        assertEquals(0, GameScreen.soundSetting);
        assertEquals("options", Phone.line(2));
        assertEquals("aide", Phone.line(3));

        // more games: Yes hands the link to the phone and ends the MIDlet
        Phone.open(5, 24);
        Phone.leftSoftKey();
        Phone.waitForState(1);
        // Two reads 300 ms apart showing the same frameCount mean the frame loop has stopped.
        Phone.sleep(300);
        int frame = GameScreen.frameCount;
        Phone.sleep(300);
        assertEquals(frame, GameScreen.frameCount);
    }
}
