/*
 * Plays the trivia game through Phone: the splash and menu, answering and scoring, quitting, the
 * high-score table, help and exit. Other tests cover progress kept across starts with file record
 * stores, pause and resume, and corrupt saved data. The answer helper selects a choice, presses OK
 * and waits for a result screen, so each test reads the score text right after an answer. Q1 and
 * Q2 are the set's first two questions and PortalTest reuses Q1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** The trivia game, played in MicroEmulator. */
public class TriviaTest {
	/**
	 * Shown on the splash between "<<" and ">>"; the bad-data test also uses it as the record
	 * store's name.
	 */
	static final String SET = "General Knowledge";
	static final String Q1 = "Which planet is known as the Red Planet?";
	static final String Q2 = "How many legs does a spider have?";

	/**
	 * Waiting for "Score:" makes sure the result screen, not the question, is current when the
	 * caller goes on.
	 */
	private void answer(Phone phone, String choice) {
		phone.select(choice);
		phone.press("OK");
		phone.await("Score:");
	}

	@Test
	public void splashThenMenuAfterThreeSeconds() {
		Phone phone = new Phone();
		// The splash shows title, image and set name, then the menu appears without any key press.
		phone.await("ABSOLUTE TRIVIA 2.24", "[image]", "<< " + SET + " >>");
		Displayable menu = phone.await("Play", "High Scores", "Help", "GameCorner.example", "Exit");
		assertEquals("ABSOLUTE TRIVIA", menu.getTitle());
	}

	@Test
	public void playAnswersAndScores() {
		Phone phone = Phone.atMenu();
		phone.select("Play");
		// "<no selection>" is preselected; OK on it shows "Oops!", and OK there returns to the
		// very same question object.
		Displayable q = phone.await("QUESTION #1", Q1, "Venus", "Mars", "Jupiter", "Mercury", "<no selection>");
		phone.press("OK");
		phone.await("Oops!");
		phone.press("OK");
		assertSame(q, phone.await("QUESTION #1"));

		answer(phone, "Mars");
		String right = Phone.text(phone.current());
		// The result has an empty title, one of four praise lines, then "Score: 100" and "1/1
		// (100%) " with two spaces and a trailing one.
		assertTrue(right, right.matches("(?s)\n(Yes!|Correct!|That's Right!|Yeah!)\nScore: 100\n1/1  \\(100%\\) "));

		// wrong, and the explanation is empty: the right choice is shown
		phone.press("OK");
		phone.await("QUESTION #2", Q2);
		answer(phone, "Six");
		// One right out of two gives "Score: 50" and "1/2  (50%) ".
		assertEquals("\nEight\nScore: 50\n1/2  (50%) ", Phone.text(phone.current()));
	}

	@Test
	public void progressIsKeptAcrossStartsAndRestartsAfterTheLastQuestion() {
		// a phone with file record stores, none saved yet
		File home = new File(System.getProperty("user.home"), ".microemulator");
		// Clearing the emulator's folder removes any saved record stores, so the first start has
		// no progress.
		deleteTree(home);
		Phone phone = Phone.atMenu("--rms", "file");
		phone.select("Play");
		phone.await(Q1);
		answer(phone, "Mars");

		// closed and started again: the next unanswered question
		phone = Phone.atMenu("--rms", "file");
		phone.select("Play");
		phone.await("QUESTION #1", Q2);
		String[] rest = { "Eight", "Pacific", "Oxygen", "2400" };
		// The four remaining answers in order: after each of the first three OKs questions #2 to
		// #4 follow, and after the last one the completion alert appears.
		for (int i = 0; i < rest.length; i++) {
			answer(phone, rest[i]);
			phone.press("OK");
			if (i < 3) phone.await("QUESTION #" + (i + 2));
		}
		phone.await("You've completed all questions in the set. Restarting from beginning.");
		phone.press("OK");
		// After the restart notice the count continues at #5 while the questions begin again with
		// Q1.
		phone.await("QUESTION #5", Q1);
	}

	@Test
	public void quitAsksAndNoGoesBack() {
		Phone phone = Phone.atMenu();
		phone.select("Play");
		phone.await(Q1);
		phone.quit("NO");
		phone.await("QUESTION #1", Q1);
		// wrong, with an explanation
		answer(phone, "Venus");
		phone.quit("NO");
		// A wrong answer with an explanation shows that text in place of the right choice, with 0
		// out of 1.
		phone.await("Mars looks red because of the iron oxide on its surface.\nScore: 0\n0/1  (0%) ");
		// score 0 beats no entry of the table: straight back to the menu
		phone.quit("YES");
		phone.await("Play", "High Scores");
	}

	@Test
	public void newHighScoreIsNamedAndListed() {
		Phone phone = new Phone();
		phone.await("Play", "High Scores"); // the splash's timer also loads /hs.png
		phone.select("Play");
		phone.await(Q1);
		answer(phone, "Mars");
		phone.quit("YES");
		// The third-place alert must carry an image.
		Alert alert = (Alert)phone.await("New high score - 100 points! Third place!");
		assertNotNull(alert.getImage());
		phone.press("OK");
		TextBox name = (TextBox)phone.await("ENTER NAME", "Bart");
		name.setString("Maggie");
		phone.press("OK");
		// The new entry sits third in a table of four.
		phone.await("HIGH SCORES", "1000 - Bart\n500 - Lisa\n100 - Maggie\n10 - Homer\n");

		// a second high score offers the last name; CANCEL leaves the table alone
		phone.press("OK");
		phone.await("Play", "High Scores");
		phone.select("Play");
		phone.await(Q2);
		answer(phone, "Eight");
		phone.quit("YES");
		// A second 100 ranks below the earlier 100, so it would be fourth.
		phone.await("New high score - 100 points! Fourth place!");
		phone.press("OK");
		phone.await("ENTER NAME", "Maggie");
		phone.press("CANCEL");
		phone.await("Play", "High Scores");
		phone.select("High Scores");
		// After CANCEL the table is unchanged.
		phone.await("HIGH SCORES", "1000 - Bart\n500 - Lisa\n100 - Maggie\n10 - Homer\n");
	}

	@Test
	public void highScoresStartWithTheSimpsons() {
		Phone phone = Phone.atMenu();
		phone.select("High Scores");
		// Exact default table of three entries, down to its trailing line.
		assertEquals("HIGH SCORES\n1000 - Bart\n500 - Lisa\n10 - Homer\n ", Phone.text(phone.await("HIGH SCORES")));
		phone.press("OK");
		phone.await("Play", "High Scores");
	}

	@Test
	public void helpShowsTheSplashText() {
		Phone phone = Phone.atMenu();
		phone.select("Help");
		phone.await("ABSOLUTE TRIVIA 2.24", "<< " + SET + " >>", "quit at any time by pressing 'QUIT'");
		phone.press("OK");
		phone.await("Play", "High Scores");
	}

	@Test
	public void exitEndsTheMidlet() {
		Phone phone = Phone.atMenu();
		phone.select("Exit");
		// Exit destroys the MIDlet, so it is no longer the current one.
		assertFalse(phone.running());
	}

	@Test
	public void pauseKeepsTheScreenAndResumeReopensTheData() throws Exception {
		Phone phone = Phone.atMenu();
		phone.select("Play");
		phone.await(Q1);
		answer(phone, "Mars");
		Displayable result = phone.current();
		// Pause and resume go through MIDletAccess, and the same result screen must still be
		// current afterwards.
		MIDletAccess access = MIDletBridge.getMIDletAccess(phone.midlet);
		access.pauseApp();
		access.startApp();
		assertSame(result, phone.await("Score: 100"));
		phone.press("OK");
		Displayable question = phone.await("QUESTION #2", Q2);

		// paused on a question: answering it goes on to the next one, from the progress saved
		access.pauseApp();
		access.startApp();
		assertSame(question, phone.await(Q2));
		answer(phone, "Eight");
		access.pauseApp();
		access.startApp();
		phone.press("OK");
		phone.await("QUESTION #3", "What is the largest ocean on Earth?");
	}

	@Test
	public void badDataShowsErrorClearsProgressAndExits() throws Exception {
		Phone phone = Phone.atMenu();
		// saved progress that ends in the middle of question 1: its index is read from a text line
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(Q1.length() + 1);
		out.writeUTF("Bart");
		for (int i = 0; i < 5; i++) {
			out.writeInt(0);
			out.writeUTF("");
		}
		RecordStore rs = RecordStore.openRecordStore(SET, true);
		rs.addRecord(bytes.toByteArray(), 0, bytes.size());
		rs.closeRecordStore();
		// Pause and resume make the game reopen its data, so Play reads the record just written.
		MIDletBridge.getMIDletAccess(phone.midlet).pauseApp();
		MIDletBridge.getMIDletAccess(phone.midlet).startApp();

		phone.select("Play");
		phone.await("ERROR", "Sorry, an error has occurred.");
		// Per MIDP, listRecordStores returns null when no stores exist, so the error path deleted
		// them all.
		assertNull(RecordStore.listRecordStores());
		phone.press("EXIT");
		assertFalse(phone.running());
	}

	/**
	 * Deletes children first, since a directory is removed only when empty; listFiles returns null
	 * for files or missing paths, which ends the recursion.
	 */
	private static void deleteTree(File f) {
		File[] children = f.listFiles();
		if (children != null) for (File c : children) deleteTree(c);
		f.delete();
	}
}
