/*
 * A four-choice trivia game that reads questions in order from a bundled text resource, scores the
 * player's answers and keeps a five-entry high-score table. A numeric state field records which
 * screen is showing, and commandAction dispatches every command on it; each show method sets that
 * state before displaying its screen (0 splash, 1 error, 2 menu, 3 question, 4 result, 6 or 7 quit
 * confirm, 8 high scores, 9 name entry). Progress is stored as a count of data characters consumed
 * by answered questions and saved with the scores, so openData can skip the reader past them after
 * a restart or resume. pauseApp closes the reader and remembers the current screen, and startApp
 * reopens the reader and restores that screen.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Random;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class AbsoluteTrivia extends MIDlet implements CommandListener, Runnable {

	// encouraging sayings
	private static final String[] praises = {
			"Yes!", "Correct!", "That's Right!", "Yeah!"
	};
	/**
	 * Indexed by high-score rank, so it needs one name for each slot in highScores.
	 */
	private static final String[] placeNames = {
		"FIRST", "Second", "Third", "Fourth", "Fifth"
	};

	// common command objects
	public static final Command okCommand = new Command("OK", Command.OK, 0);
	public static final Command quitCommand = new Command("QUIT", Command.CANCEL, 1);
	public static final Command cancelCommand = new Command("CANCEL", Command.CANCEL, 1);
	public static final Command yesCommand = new Command("YES", Command.OK, 0);
	public static final Command noCommand = new Command("NO", Command.CANCEL, 1);
	public static final Command exitCommand = new Command("EXIT", Command.EXIT, 1);
	
	// menu ui choices
	private final static String[] menuItems = {
		"Play", "High Scores", "Help", "GameCorner.example", "Exit"
	};

	// general state
	private int state = 0;
	/**
	 * Stays -1 until loadScores finds a record or saveScores adds one; after that, saves overwrite
	 * the same record.
	 */
	private int recordId = -1;
	/**
	 * Counts only question blocks, because showQuestion zeroes charsRead before reading each
	 * block, so the set-name header line is never included.
	 */
	private int answeredChars = 0;
	private String playerName = "Bart";
	/**
	 * Kept in descending order and parallel to highScoreNames; an empty name marks an unused slot,
	 * which showHighScores leaves out.
	 */
	private int[] highScores = new int[] {
			1000, 500, 10, 0, 0 
	};
	private String[] highScoreNames = new String[] {
			"Bart", "Lisa", "Homer", "", ""
	};

	// question data
	private InputStreamReader dataReader;
	private String setName;
	private String currentQuestion = null;
	/**
	 * Four entries; the ChoiceGroup index equal to choices.length is the extra "<no selection>"
	 * item.
	 */
	private String[] choices = new String[4];
	private int correctIndex;
	private String explanation;
	public ChoiceGroup choiceGroup;

	// summary data
	private int questionNumber = 0;
	private int correctCount = 0;
	private int finalScore;
	private int newScoreRank;

	// dynamic alert data
	private String alertText;
	private Image alertImage;
	
	// general data
	// characters read from the data file for the current question
	private int charsRead;
	private Random random = new Random();
	/**
	 * Set by pauseApp and consumed once by startApp on resume.
	 */
	private Displayable pendingScreen;
	private Image highScoreImage;

	/**
	 * Runs at first launch and again on every resume; openData must run each time because pauseApp
	 * closes the reader.
	 */
	public final void startApp() {
		try {
			openData();
		} catch (Exception e) {
			showError();
			return;
		}
		
		if(pendingScreen == null) {
			showSplash(true);
		} else {
			Display.getDisplay(this).setCurrent(pendingScreen);
			pendingScreen = null;
		}
	}

	public final void pauseApp() {
		try {
			// Any close failure is ignored, because the reader is discarded either way.
			if(dataReader != null) dataReader.close();
		} catch(IOException e) { }
		dataReader = null;
		// Recorded so that startApp can bring back the same screen on resume.
		pendingScreen = Display.getDisplay(this).getCurrent();
	}

	public final void destroyApp(boolean unconditional) {
		pauseApp();
	}

	private final void showMenu() {
		state = 2;
		showScreen(new List("ABSOLUTE TRIVIA", List.IMPLICIT, menuItems, null));
	}

	/**
	 * Leaves state unchanged. At launch it is 0, so OK leads to the menu. When opened through Help
	 * it stays 2, and OK, which is not SELECT_COMMAND, also returns to the menu.
	 */
	private final void showSplash(boolean spawnTimer) {
		Form splash = new Form("ABSOLUTE TRIVIA 2.24");
		Image splashImage = null;
		
		try {
			// If the image cannot be loaded, splashImage stays null and the form shows only the
			// text.
			splashImage = Image.createImage("/triv.png");
		} catch(IOException e1) { }
		
		splash.append(new ImageItem(null, splashImage, ImageItem.LAYOUT_CENTER|ImageItem.LAYOUT_NEWLINE_BEFORE|ImageItem.LAYOUT_NEWLINE_AFTER, null));
		splash.append("<< " + setName + " >> \nEach question has four choices. Select the correct answer and press 'OK' to test your knowledge. Answer as many questions as you choose; quit at any time by pressing 'QUIT'. \nSupport at: support@gamecorner.example \nCopyright (C) 2006 GameCorner.example");
		
		splash.addCommand(okCommand);
		showScreen(splash);
		if(spawnTimer) {
			// The timer thread runs run(), which moves on to the menu after the pause.
			new Thread(this).start();
		}
	}

	public final void run() {
		// Pause for a while to show image...
		try {
			Thread.sleep(3000);
		} catch (InterruptedException e) { }
		
		try {
			highScoreImage = Image.createImage("/hs.png");
		} catch (IOException e) { }
		
		// If the player already dismissed the splash, state is no longer 0, so the menu is not
		// pushed again over whatever screen is showing.
		if(state == 0) showMenu();
	}

	/**
	 * Record layout: answeredChars as an int, playerName as UTF, then one int score and one UTF
	 * name for each slot. loadScores must read fields in exactly this order.
	 */
	private void saveScores() throws Exception {
		ByteArrayOutputStream baos = null;
		DataOutputStream oos = null;

		RecordStore rs = null;

		try {
			baos = new ByteArrayOutputStream();

			oos = new DataOutputStream(baos);
			oos.writeInt(this.answeredChars);
			oos.writeUTF(this.playerName);
			
			for(int i = 0; i < highScores.length; i++) {
				oos.writeInt(this.highScores[i]);
				oos.writeUTF(this.highScoreNames[i]);
			}

			final byte[] bytes = baos.toByteArray(); // contains the serialized
			// object
			baos.close();
			oos.close();
			// The store is named after the set-name line of the data file, so each question set
			// keeps its own progress and scores.
			rs = RecordStore.openRecordStore(this.setName, true);
			if (recordId == -1) {
				recordId = rs.addRecord(bytes, 0, bytes.length);
			} else {
				rs.setRecord(recordId, bytes, 0, bytes.length);
			}
		} finally {
			try {
				if (rs != null) {
					rs.closeRecordStore();
				}
			} catch (RecordStoreException ignored) {
			}
		}
	}

	/**
	 * When no store exists yet, the exception is swallowed and the field defaults remain.
	 */
	private void loadScores() throws Exception {
		ByteArrayInputStream bais = null;
		DataInputStream ois = null;
		RecordStore rs = null;

		try {
			rs = RecordStore.openRecordStore(this.setName, false);
			RecordEnumeration renum = rs.enumerateRecords(null, null, false);
			if (renum.numRecords() > 0) {
				recordId = renum.nextRecordId();
				bais = new ByteArrayInputStream(rs.getRecord(recordId));
				ois = new DataInputStream(bais);
				this.answeredChars = ois.readInt();
				this.playerName = ois.readUTF();
				for(int i = 0; i < highScores.length; i++) {
					this.highScores[i] = ois.readInt();
					this.highScoreNames[i] = ois.readUTF();
				}
			}
			renum.destroy();
			bais.close();
			ois.close();
		} catch (RecordStoreNotFoundException e) {
		} finally {
			try {
				if (rs != null) {
					rs.closeRecordStore();
				}
			} catch (RecordStoreException ignored) {
			}
		}
	}

	/**
	 * Must run before any readLine call, because it creates the reader and consumes the header
	 * line.
	 */
	private final void openData() throws Exception {
		// Open the data file.
		dataReader = new InputStreamReader(getClass()
				.getResourceAsStream("/data.txt"));
		// Reading the header increments charsRead, so the count for the question on screen is
		// saved here and restored after the header has been read.
		int questionChars = charsRead;
		setName = readLine();
		loadScores();
		
		// Skip past previously answered questions, and the one on screen.
		charsRead = questionChars;
		// When resuming mid-question, that question's lines were read before the pause, so they
		// are skipped as well. For example, with answeredChars 300 and an 80-character block on
		// screen, it skips 380 characters and the next readLine follows that block.
		dataReader.skip(currentQuestion == null ? answeredChars : answeredChars + charsRead);
	}

	public final void commandAction(final Command command, final Displayable displayable) {
		try {
			if(state == 0 || state == 8) {
				// splash screen or high score list - show menu
				showMenu();
				
			} else if(state == 1) {
				// error message - exit
				notifyDestroyed();
	
			} else if(state == 2) {
				// menu
				if(command == List.SELECT_COMMAND) {
					// Compares against the same array constants, so reference comparison matches
					// the selected label.
					String cmd = menuItems[((List)displayable).getSelectedIndex()];
					if(cmd == "Play") {
						showQuestion();
					} else if(cmd == "High Scores") {
						showHighScores();
					} else if(cmd == "Exit") {
						destroyApp(true);
						notifyDestroyed();
					} else if(cmd == "GameCorner.example") {
						PortalMenu portalMenu = new PortalMenu(this);
						portalMenu.show(Display.getDisplay(this).getCurrent());
					} else {
						// The remaining item, Help, reuses the splash screen without starting a
						// timer.
						showSplash(false);
					}
				} else {
					// all other commands, back to menu
					showMenu();
				}
			} else if(state == 3) {
				if(command == quitCommand) {
					// just go to quit screen but remember to resume here
					state = 6;
					showQuitConfirm();
				} else if(choiceGroup.getSelectedIndex() == choices.length) {
					// error - didn't make a selection
					final Alert a = new Alert("Oops!", "You must select an answer before continuing.", null, null);
					a.setTimeout(Alert.FOREVER);
					// After the alert is dismissed, the display returns to the same question form.
					Display.getDisplay(this).setCurrent(a, displayable);
				} else {
					// mark question as answered
					currentQuestion = null;
					// The finished block's characters are added so that a later openData skips
					// this question.
					answeredChars += charsRead;
					
					// update stats on how many answered correctly so far
					questionNumber++;
					// Answers are compared against the 0-based correct index read from the data
					// file.
					if(choiceGroup.getSelectedIndex() == correctIndex) correctCount++;
	
					// save state
					saveScores();
					
					// show result
					showResult();
				}
			} else if(state == 4) {
				if(command == quitCommand) {
					// just go to quit screen but remember to resume here
					state = 7;
					showQuitConfirm();
				} else {
					// show next question
					showQuestion();
				}
			} else if(state == 6 || state == 7) {
				if(command == yesCommand) {
					// Computed before the counters are reset, because computeScore reads them.
					finalScore = computeScore();
					questionNumber = 0;
					correctCount = 0;
					// check for high score
					for(int i = 0; i < highScores.length; i++) {
						// Strictly greater, so a tie does not displace an existing entry. For
						// example, against 1000, 500, 10, 0, 0 a final score of 200 gets rank 1,
						// "Second".
						if(finalScore > highScores[i]) {
							newScoreRank = i;
							alertText = "New high score - " + finalScore + " points! " + placeNames[i] + " place!";
							alertImage = highScoreImage;
							// State 9 is handled by the final else branch, which also ends the
							// loop.
							state = 9;
							break;
						}
					}
					if(state != 9) {
						// score not a high score, just go back to menu
						showMenu();
					} else {
						// score is a high score, ask for the player's name
						TextBox tb = new TextBox("ENTER NAME", "", 20, TextField.ANY);
						// Pre-filled with the last name entered or loaded.
						tb.setString(playerName);
						tb.addCommand(okCommand);
						tb.addCommand(cancelCommand);
						showScreen(tb);
					}
					
				} else if(state == 6) {
					// currentQuestion is still set, so showQuestion redisplays the same question
					// without reading further.
					showQuestion();
				} else {
					showResult();
				}
				
			} else {
				// high score recorded by player (or canceled)
				if(command == cancelCommand) {
					showMenu();
					
				} else {
					// Shifts entries down from the bottom, dropping the last one. For rank 1, slot
					// 4 takes slot 3, slot 3 takes 2, and 2 takes 1, which frees slot 1.
					for(int i = highScores.length - 1; i > newScoreRank; i--) {
						highScores[i] = highScores[i - 1];
						highScoreNames[i] = highScoreNames[i - 1];
					}
					playerName = ((TextBox)displayable).getString();
					highScores[newScoreRank] = finalScore;
					highScoreNames[newScoreRank] = playerName;
					saveScores();
					showHighScores();
				}
			}
		} catch (Exception e) {
			showError();
		}
	}

	/**
	 * Each question block in the data file is six newline-terminated lines: the question, four
	 * choices, the 0-based correct index, and an explanation that may be empty.
	 */
	private final void showQuestion() throws Exception {
		state = 3;

		if(currentQuestion == null) {
			charsRead = 0;
			currentQuestion = readLine();

			// A null line means the end of the file, so progress is cleared and the set starts
			// again from its first question.
			if(currentQuestion == null) {
				// end of all questions in this set
				alertText = "You've completed all questions in the set. Restarting from beginning.";
				
				// reset data and file reader
				dataReader.close();
				answeredChars = 0;
				saveScores();
				// answeredChars is now 0 and currentQuestion is null, so openData skips nothing
				// past the header.
				openData();
				
				// get the first question.
				charsRead = 0;
				// Zeroed again because openData restored charsRead to its earlier value, and the
				// new block must be counted from zero.
				currentQuestion = readLine();
			}

			for(int i = 0; i < choices.length; i++) {
				choices[i] = readLine();
			}
			// A malformed index line throws here, and commandAction turns that into the error
			// screen.
			correctIndex = Integer.parseInt(readLine());
			explanation = readLine();
		}

		// construct question form
		Form f = new Form("QUESTION #" + (questionNumber + 1));
		f.append(currentQuestion);

		choiceGroup = new ChoiceGroup(null, ChoiceGroup.EXCLUSIVE);
		for(int i = 0; i < choices.length; i++) {
			choiceGroup.append(choices[i], null);
		}
		choiceGroup.append("<no selection>", null);
		// Pre-selecting the dummy item means OK without a choice triggers the "Oops!" alert in
		// commandAction.
		choiceGroup.setSelectedIndex(choices.length, true);
		f.append(choiceGroup);
		f.addCommand(okCommand);
		f.addCommand(quitCommand);

		// show form with question
		showScreen(f);
	}

	private final void showHighScores() {
		state = 8;
		Form fh = new Form("HIGH SCORES");
		String txt = "";
		for(int i = 0; i < highScores.length; i++) {
			if(highScoreNames[i].length() > 0) {
				txt += "" + highScores[i] + " - " + highScoreNames[i] + "\n";
			}
		}
		fh.append(txt + " ");
		fh.addCommand(okCommand);
		showScreen(fh);
	}
	
	private final void showResult() {
		state = 4;

		final Form form = new Form(null);

		// The remainder of nextInt can be negative, and Math.abs maps it into 0 to 3. On a wrong
		// answer, the explanation is shown, or the correct choice when the explanation is empty.
		String txt = (choiceGroup.getSelectedIndex() == correctIndex)
				? praises[Math.abs(random.nextInt() % praises.length)]
				: ((explanation.length() > 0) ? explanation : choices[correctIndex]);
				
				txt += "\n";

				// add last question stats to score/stats
				int sc = computeScore();
				// questionNumber is at least 1 here, because this screen is only reached after an
				// answer has been counted. For example, 3 correct out of 4 gives 75.
				int pct = 100 * correctCount / questionNumber;
				txt += "Score: " + sc + "\n" + correctCount + "/" + questionNumber + "  (" + pct + "%) ";

				form.append(txt);
				form.addCommand(okCommand);
				form.addCommand(quitCommand);

				// show form with question
				this.showScreen(form);
	}

	/**
	 * Does not set state; callers set 6 or 7 first, so "No" knows whether to return to the
	 * question or to the result.
	 */
	private final void showQuitConfirm() {
		final Form er = new Form("QUIT?");
		er.append("Are you sure you want to quit?");
		er.addCommand(yesCommand);
		er.addCommand(noCommand);
		showScreen(er);
	}

	/**
	 * Deletes this set's record store, discarding saved progress and scores. Any failure to delete
	 * is ignored. State 1 makes the next command exit the app.
	 */
	private final void showError() {
		state = 1;
		pauseApp();
		try {
			RecordStore.deleteRecordStore(setName);
		} catch (Throwable t) {
			// ignore
		}
		Form er = new Form("ERROR");
		er.append("Sorry, an error has occurred. Please try again later.");
		er.addCommand(exitCommand);
		showScreen(er);
	}

	/**
	 * Score is 100 × correct² / answered, so both accuracy and the number of correct answers raise
	 * it. For example, 3 of 4 correct gives 100 × 9 / 4 = 225 with integer division.
	 */
	private final int computeScore() {
		if(questionNumber == 0) return 0;
		return 100 * correctCount * correctCount / questionNumber;
	}

	/**
	 * A pending alertText is shown first as a modal alert that leads on to d. It is then cleared
	 * so it appears only once.
	 */
	private final void showScreen(Displayable d) {
		d.setCommandListener(this);
		if(alertText == null) {
			Display.getDisplay(this).setCurrent(d);
		} else {
			final Alert a2 = new Alert("ABSOLUTE TRIVIA", alertText, alertImage, null);
			a2.setTimeout(Alert.FOREVER);
			Display.getDisplay(this).setCurrent(a2, d);
			alertText = null;
			alertImage = null;
		}
	}

	/**
	 * Returns one line without its '\n', counting every character read, including the newline, in
	 * charsRead. Returns null at end of stream, dropping any trailing text that has no newline; a
	 * '\r' is kept as part of the line.
	 */
	private final String readLine() throws IOException {
		final StringBuffer sb = new StringBuffer();
		int c;
		while( (c = dataReader.read()) != -1 ) {
			charsRead++;
			if(c == '\n') {
				return sb.toString();
			}
			sb.append((char)c);
		}
		return null;
	}

}
