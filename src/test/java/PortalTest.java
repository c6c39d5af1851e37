/*
 * Each test opens the GameCorner.example portal from the trivia menu through Phone, then checks
 * the URLs the MIDlet asks the device to open, as collected in Phone.urls. The kuid helper follows
 * a link and takes the user id from the end of its URL, so later assertions can compare links, SMS
 * text and email URLs against that id. The SMS test reads SmsCentre's printed line by swapping
 * System.out, and the email test checks the form's validation and its remembered sender.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The GameCorner.example portal, opened from the trivia menu. */
public class PortalTest {
	/**
	 * Base of the shared links; tests append a "?src=" value, then IDS and the user id.
	 */
	static final String APP_URL = "http://www.gamecorner.example/wapdir/Application/1024/Free+Games!.html";
	/**
	 * Fixed query tail that comes just before the user id in every portal URL; kuid() splits URLs
	 * at its "&kuid=" part.
	 */
	static final String IDS = "&referrer_inst_id=37&kuid=";

	/**
	 * Waits for the portal's first link so that the next select acts on the portal list and not on
	 * the trivia menu.
	 */
	private Phone openPortal() {
		Phone phone = Phone.atMenu();
		phone.select("GameCorner.example");
		phone.await("Featured Games [link]");
		return phone;
	}

	/** The user id that a link carries. */
	private String kuid(Phone phone) {
		// Following a link makes the MIDlet request a URL; awaitUrl removes it from Phone.urls, so
		// a later awaitUrl sees only newer requests.
		phone.select("Featured Games [link]");
		String url = phone.awaitUrl();
		// 6 is the length of "&kuid=", so "...&kuid=12-34" yields "12-34".
		return url.substring(url.indexOf("&kuid=") + 6);
	}

	@Test
	public void openShowsThePortalAndKeepsTheUserId() throws Exception {
		Phone phone = openPortal();
		assertEquals("GameCorner.example", phone.current().getTitle());
		assertEquals(11, ((javax.microedition.lcdui.List)phone.current()).size());
		assertTrue(Arrays.asList(RecordStore.listRecordStores()).contains("MRRS2"));
		String kuid = kuid(phone);
		// Digits, one or two dashes, digits: both "123-456" and "123--456" match.
		assertTrue(kuid, kuid.matches("\\d+--?\\d+"));

		// Leaving and reopening the portal must give the same id, so the id outlives the portal
		// screen.
		phone.select("Exit");
		phone.await("Play", "High Scores");
		phone.select("GameCorner.example");
		phone.await("Featured Games [link]");
		assertEquals(kuid, kuid(phone));
	}

	@Test
	public void linkOpensItsUrlWithTheIds() {
		Phone phone = openPortal();
		phone.select("Featured Games [link]");
		assertTrue(phone.awaitUrl().matches("http://www\\.gamecorner\\.example/wapdir/Applications/Games/\\?sort=Featured"
				+ IDS + "\\d+--?\\d+"));
		phone.await("Featured Games [link]");
	}

	@Test
	public void tellAFriendBySms() {
		Phone phone = openPortal();
		String kuid = kuid(phone);
		phone.select("Tell-A-Friend by SMS");
		// CANCEL on the number box returns to the portal without sending anything.
		phone.await("PHONE #");
		phone.press("CANCEL");
		phone.await("Featured Games [link]");

		phone.select("Tell-A-Friend by SMS");
		TextBox number = (TextBox)phone.await("PHONE #");
		number.setString("5551234");
		// SmsCentre delivers by printing to System.out; the finally restores the console even when
		// await fails.
		ByteArrayOutputStream console = new ByteArrayOutputStream();
		PrintStream out = System.out;
		System.setOut(new PrintStream(console, true));
		try {
			phone.press("OK");
			phone.await("SMS sent!");
		} finally {
			System.setOut(out);
		}
		assertTrue(console.toString(), console.toString().contains("SMS to sms://+5551234: " + APP_URL + "?src=sms_friend" + IDS + kuid + "\n"));
		phone.press("OK");
		phone.await("Featured Games [link]");
	}

	@Test
	public void tellAFriendByEmailRemembersTheSender() {
		Phone phone = openPortal();
		String kuid = kuid(phone);
		phone.select("Tell-A-Friend by Email");
		Form form = (Form)phone.await("SEND EMAIL:", "To: ", "From (optional): ");
		// OK with an empty To field requests no URL within 300 ms and leaves the same form on
		// screen.
		phone.press("OK");
		Phone.pause(300);
		assertTrue(Phone.urls.isEmpty());
		assertEquals(form, phone.current());

		((TextField)form.get(0)).setString("ann@example.com");
		((TextField)form.get(1)).setString("bob@example.com");
		phone.press("OK");
		// The email goes out as a URL request carrying the To and From fields as query values,
		// followed by the ids.
		assertEquals("http://www.gamecorner.example/wap/email.html?to=ann@example.com&from=bob@example.com" + IDS + kuid,
				phone.awaitUrl());
		phone.await("Email sent!");
		phone.press("OK");
		phone.await("Featured Games [link]");

		// Reopening the portal and the email form shows the last sender already filled in.
		phone.select("Exit");
		phone.await("Play", "High Scores");
		phone.select("GameCorner.example");
		phone.await("Featured Games [link]");
		phone.select("Tell-A-Friend by Email");
		phone.await("SEND EMAIL:", "From (optional): bob@example.com");
	}

	@Test
	public void checkForLatestVersion() {
		Phone phone = openPortal();
		String kuid = kuid(phone);
		phone.select("Check For Lastest Version [link]");
		assertEquals(APP_URL + "?src=check_latest" + IDS + kuid, phone.awaitUrl());
	}

	@Test
	public void exitReturnsToAWorkingTriviaMenu() {
		Phone phone = openPortal();
		phone.select("Exit");
		phone.await("Play", "High Scores");
		phone.select("Play");
		phone.await("QUESTION #1", TriviaTest.Q1);
	}
}
