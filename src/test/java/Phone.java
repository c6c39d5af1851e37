import static org.junit.Assert.fail;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;

/** The player's hands on the phone: the suite's MIDlet in headless MicroEmulator, driven by its screens' commands. */
final class Phone {
	/**
	 * MicroEmulator reports a MIDlet's platformRequest as a message with this prefix; the URL is
	 * the rest of the text.
	 */
	static final String URL_PREFIX = "MIDlet requests that the device handle the following URL: ";
	/** URLs the MIDlet asked the phone to open. */
	static final List<String> urls = new CopyOnWriteArrayList<>();

	static {
		// Registered once per JVM, so the one list serves every Phone; the constructor empties it.
		Message.addListener((level, title, text, error) -> {
			if (text.startsWith(URL_PREFIX)) urls.add(text.substring(URL_PREFIX.length()));
		});
	}

	final MIDlet midlet;

	/** Starts AbsoluteTrivia and passes its splash with OK: the trivia menu. */
	static Phone atMenu(String... options) {
		Phone phone = new Phone(options);
		phone.await("ABSOLUTE TRIVIA 2.24");
		phone.press("OK");
		phone.await("Play", "High Scores");
		return phone;
	}

	/** Answers QUIT? (YES or NO) after QUIT on a question or a result. */
	void quit(String answer) {
		press("QUIT");
		await("QUIT?");
		press(answer);
	}

	/** Starts AbsoluteTrivia as the README's start command does, with the SMS stand-in. */
	Phone(String... options) {
		// The options go first, e.g. ("--rms", "file") gives "--rms file --impl SmsCentre
		// AbsoluteTrivia".
		String[] args = new String[options.length + 3];
		System.arraycopy(options, 0, args, 0, options.length);
		args[options.length] = "--impl";
		args[options.length + 1] = "SmsCentre";
		args[options.length + 2] = "AbsoluteTrivia";
		// Cleared before start, so URLs requested by an earlier phone in this JVM never reach this
		// one's awaitUrl.
		urls.clear();
		Headless.main(args);
		midlet = MIDletBridge.getCurrentMIDlet();
	}

	boolean running() {
		return MIDletBridge.getCurrentMIDlet() == midlet;
	}

	Displayable current() {
		return Display.getDisplay(midlet).getCurrent();
	}

	/** Waits for a screen whose text holds every fragment, and returns it. */
	Displayable await(String... fragments) {
		// Polls every 20 ms for up to 6 s; seen keeps the last screen's text for the failure
		// message. With no fragments, any non-null screen matches.
		long end = System.currentTimeMillis() + 6000;
		String seen = null;
		while (System.currentTimeMillis() < end) {
			Displayable d = current();
			seen = d == null ? null : text(d);
			boolean all = seen != null;
			for (int i = 0; all && i < fragments.length; i++) all = seen.contains(fragments[i]);
			if (all) return d;
			pause(20);
		}
		fail("expected " + String.join(" | ", fragments) + " on screen, saw: " + seen);
		return null;
	}

	/** The screen as the player reads it: title, then its contents line by line. */
	static String text(Displayable d) {
		// A null title gives "", so such a screen's text starts with '\n'.
		StringBuilder sb = new StringBuilder(d.getTitle() == null ? "" : d.getTitle());
		if (d instanceof Alert) {
			sb.append('\n').append(((Alert)d).getString());
		} else if (d instanceof TextBox) {
			sb.append('\n').append(((TextBox)d).getString());
		} else if (d instanceof Choice) {
			choices(sb, (Choice)d);
		} else if (d instanceof Form) {
			Form f = (Form)d;
			for (int i = 0; i < f.size(); i++) {
				Item it = f.get(i);
				if (it instanceof StringItem) sb.append('\n').append(((StringItem)it).getText());
				if (it instanceof TextField) sb.append('\n').append(it.getLabel()).append(": ").append(((TextField)it).getString());
				// An ImageItem without an image adds no line.
				if (it instanceof ImageItem && ((ImageItem)it).getImage() != null) sb.append("\n[image]");
				if (it instanceof Choice) choices(sb, (Choice)it);
			}
		}
		return sb.toString();
	}

	private static void choices(StringBuilder sb, Choice c) {
		for (int i = 0; i < c.size(); i++) sb.append('\n').append(c.getString(i));
	}

	/** Presses the command with this label on the current screen. */
	void press(String label) {
		Displayable d = current();
		// Displayable has no public getter for its commands or listener, so both are read through
		// call.
		for (Object c : (Vector<?>)call(d, "getCommands")) {
			if (((Command)c).getLabel().equals(label)) {
				((CommandListener)call(d, "getCommandListener")).commandAction((Command)c, d);
				return;
			}
		}
		fail("no " + label + " on " + text(d));
	}

	/** Selects an entry of the current list, or a choice of the current question, as the player does. */
	void select(String entry) {
		Displayable d = current();
		// On a Form the choice must be its last item. There only the selection is set, and OK must
		// still be pressed; a List is sent SELECT_COMMAND, as the fire key would.
		Choice c = d instanceof Choice ? (Choice)d : (Choice)((Form)d).get(((Form)d).size() - 1);
		for (int i = 0; i < c.size(); i++) {
			if (c.getString(i).equals(entry)) {
				c.setSelectedIndex(i, true);
				if (d instanceof Choice) ((CommandListener)call(d, "getCommandListener")).commandAction(javax.microedition.lcdui.List.SELECT_COMMAND, d);
				return;
			}
		}
		fail("no " + entry + " on " + text(d));
	}

	/** Waits for the phone to be asked to open a URL, and returns it. */
	String awaitUrl() {
		// 300 × 20 ms, the same 6 s as await.
		for (int i = 0; i < 300 && urls.isEmpty(); i++) pause(20);
		if (urls.isEmpty()) fail("no URL requested");
		// Takes the oldest URL, so the next call waits for a new request.
		return urls.remove(0);
	}

	static void pause(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	private static Object call(Displayable d, String name) {
		try {
			// getDeclaredMethod looks on Displayable itself only, not on its subclasses.
			Method m = Displayable.class.getDeclaredMethod(name);
			m.setAccessible(true);
			return m.invoke(d);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}
}
