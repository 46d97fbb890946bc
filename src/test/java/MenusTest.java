/*
 * The tests run in name order and share one game, started by t1 with an in-memory record store.
 * Each test begins on the screen the previous one left: the language list, then the sound
 * question, then the main menu and the screens it opens. t2 picks the second language with one
 * DOWN, so German texts are expected from then on. t8 calls Text.load directly and needs that
 * German table to be loaded already.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** One game from its start through the menus, in German. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenusTest {

	@Test
	public void t1StartShowsIntroLoadingThenLanguages() {
		Game.start("memory");
		Game.waitFor("the intro", () -> GameCanvas.state == 1);
		assertEquals(1, GameCanvas.introPhase);
		Game.waitFor("the title", () -> GameCanvas.introPhase == 2);
		Game.waitFor("loading", () -> GameCanvas.state == 6);
		Game.waitFor("the language list", () -> GameCanvas.state == 2 && GameCanvas.screen == 15);
		// The order of this list sets how many DOWN presses select a language; Game.toMainMenu
		// counts on it.
		assertArrayEquals(new String[] { "ENGLISH", "DEUTSCH", "ESPA\u00d1OL", "FRAN\u00c7AIS", "ITALIANO", "KISWAHILI", "PORTUGU\u00caS", "TI\u00caNG VI\u1ec7T" }, GameCanvas.menuList);
	}

	@Test
	public void t2LanguageGivesEveryTextAfterIt() {
		Game.press(Game.DOWN);
		Game.press(Game.FIRE);
		Game.waitFor("the sound question", () -> GameCanvas.screen == 7);
		// Entry 0 is the question and entry 2 its first answer.
		assertEquals("MIT TON SPIELEN?", GameCanvas.menuList[0]);
		assertEquals("JA", GameCanvas.menuList[2]);
	}

	@Test
	public void t3SoundQuestionNoTurnsSoundOff() {
		Game.press(Game.DOWN);
		Game.press(Game.FIRE);
		Game.waitFor("the main menu", () -> GameCanvas.screen == 1);
		assertEquals(0, GameCanvas.soundFlag);
		// MidiSound.play returns before creating a player while soundFlag is not 1, so answering
		// no leaves no player at all.
		assertTrue(((MidiSound)GameCanvas.sound).player == null);
	}

	@Test
	public void t4MainMenuMovesAndChooses() {
		assertArrayEquals(new String[] { "SPIELEN", "BESTENLISTE", "TON", "\u00dcBER", "HILFE", "ENDE" }, GameCanvas.menuList);
		assertEquals(2, GameCanvas.menuChoice);
		Game.press(Game.UP);
		// Menu ids are indexes into Text.strings (t8 shows strings[2] is SPIELEN). UP from the
		// first entry wraps to ENDE, id 6, and two DOWNs then wrap to SPIELEN and move on to
		// BESTENLISTE, whose screen is 9.
		assertEquals(6, GameCanvas.menuIds[GameCanvas.menuSelection]);
		Game.press(Game.DOWN);
		Game.press(Game.DOWN);
		Game.press(Game.FIRE);
		assertEquals(9, GameCanvas.screen);
	}

	@Test
	public void t5HighScoreTableHasFivePlaces() {
		assertEquals(9, GameCanvas.screen);
		for (int i = 0; i < 5; i++)
			assertEquals((5 - i) * 2000, GameCanvas.highScores[i * 2]);
		Game.press(Game.FIRE);
		assertEquals(1, GameCanvas.screen);
	}

	@Test
	public void t6HelpAndAboutScrollLineByLine() {
		Game.choose(5);
		assertEquals(4, GameCanvas.screen);
		assertTrue(GameCanvas.wrappedText[0].startsWith("BEWEGE DEN RAHMEN"));
		assertTrue(GameCanvas.wrappedText.length > 9);
		for (int i = 0; i < GameCanvas.wrappedText.length; i++)
			assertTrue(GameCanvas.wrappedText[i].length() * 9 <= GameCanvas.screenWidth - 28);
		Game.press(Game.DOWN);
		Game.press(Game.DOWN);
		assertEquals(2, GameCanvas.menuScroll);
		Game.press(Game.UP);
		assertEquals(1, GameCanvas.menuScroll);
		Game.press(Game.FIRE);
		Game.choose(4);
		assertEquals(3, GameCanvas.screen);
		assertEquals("GEM ROTATE", GameCanvas.wrappedText[0]);
		Game.press(Game.FIRE);
		assertEquals(1, GameCanvas.screen);
	}

	@Test
	public void t7ExitQuestionNoStaysInTheMenu() {
		Game.choose(6);
		assertEquals(5, GameCanvas.screen);
		assertEquals("BEENDEN?", GameCanvas.menuList[0]);
		// FIRE takes the answer selected at first, which keeps the game in the menu; SaveTest
		// presses UP before FIRE to leave.
		Game.press(Game.FIRE);
		assertEquals(1, GameCanvas.screen);
		assertEquals(2, GameCanvas.state);
	}

	@Test
	public void t8MissingLanguageFileLeavesTheTexts() {
		// Text.load throws before it assigns strings, so the same array must still be in place.
		String[] before = Text.strings;
		try {
			Text.load("/xx.lng");
			fail("a missing language file loaded");
		} catch (Exception e) {
		}
		assertSame(before, Text.strings);
		assertEquals("SPIELEN", Text.strings[2]);
	}
}
