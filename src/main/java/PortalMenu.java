/*
 * A menu that any MIDlet can open, offering web links, "tell a friend" by SMS or email, and a
 * latest-version check. Each request goes to the platform via platformRequest with the affiliate
 * id and a per-install user id appended. The constructor reads the app and affiliate ids from a
 * bundled resource and loads, or creates and saves, the user id and the last sender address. As in
 * the game, a numeric state field tracks the current screen and commandAction dispatches on it.
 * show records the host screen to return to on Exit, and SMS sending runs on its own thread so its
 * wait screen can be cancelled.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.util.Random;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * A general portal menu that can be used with any app.
 *
 */
public final class PortalMenu implements CommandListener {
	
	// Common command objects.
	public static final Command okCommand = new Command("OK", Command.OK, 0);
	public static final Command cancelCommand = new Command("CANCEL", Command.CANCEL, 1);
	private static final Command yesCommand = new Command("YES", Command.OK, 0);
	private static final Command noCommand = new Command("NO", Command.CANCEL, 1);
	
	// menu ui choices
	private static final String[] menuLabels = {
		"Featured Games [link]", "New Games [link]", "Top Rated Games [link]", "Popular Games [link]", "Categories/Features [link]", "Online Games [link]", "Other Cool Stuff [link]", "Tell-A-Friend by SMS", "Tell-A-Friend by Email", "Check For Lastest Version [link]", "Exit"
	};
	
	/**
	 * Matched to the first seven menuLabels by index; the other labels are handled by name in
	 * commandAction.
	 */
	private static final String[] menuUrls = {
		"http://www.gamecorner.example/wapdir/Applications/Games/?sort=Featured", "http://www.gamecorner.example/wapdir/Applications/Games/?sort=New", "http://www.gamecorner.example/wapdir/Applications/Games/?sort=Rating", "http://www.gamecorner.example/wapdir/Applications/Games/?sort=Popularity", "http://www.gamecorner.example/wap/filters.html?ptype=Application&rcat=Games", "http://www.gamecorner.example/wap/online.html?gnor=none", "http://www.gamecorner.example/wap/other.html?gnor=none"
	};

	// general state
	private int state = 0;
	/**
	 * Host app used for the Display, platformRequest and notifyDestroyed.
	 */
	private MIDlet midlet;
	private int appId;
	private int affiliateId;
	/**
	 * Host screen restored on Exit; it keeps its own command listener, so control passes back to
	 * the host.
	 */
	private Displayable returnScreen;
	
	// saved state
	private int recordId = -1;
	/**
	 * Created on first run as milliseconds, a dash and a random number, then persisted so it stays
	 * the same across launches.
	 */
	private String userId = "";
	/**
	 * Last sender address entered, used to pre-fill the email form.
	 */
	private String emailFrom = "";
	
	// threads
	private SendTask sendTask;
	
	// dynamic alert data
	private String alertText;
	private Image alertImage;
	
	/**
	 * The resource holds the app id on its first line and the affiliate id on its second, each
	 * ending in a newline. A line with no newline is never parsed, and any read or parse failure
	 * is printed and leaves the id at 0.
	 */
	public PortalMenu(MIDlet midlet) {
		this.midlet = midlet;
		
		// Open up the data with app id and affiliate id.
		try {
			InputStreamReader dataReader = new InputStreamReader(getClass()
					.getResourceAsStream("/mrdata.txt"));
			
			// read application id
			StringBuffer sb = new StringBuffer();
			int c;
			while( (c = dataReader.read()) != -1 ) {
				if(c == '\n') {
					this.appId = Integer.parseInt(sb.toString());
					break;
				}
				sb.append((char)c);
			}

			// read affiliate id
			sb = new StringBuffer();
			while( (c = dataReader.read()) != -1 ) {
				if(c == '\n') {
					this.affiliateId = Integer.parseInt(sb.toString());
					break;
				}
				sb.append((char)c);
			}
			
			dataReader.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		try {
			// Runs even if the id file failed, so the user id is still loaded or created.
			loadState();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Show main menu, using returnScreen as the "Exit" screen.
	 * @param returnScreen the screen to show after exiting menu
	 */
	public final void show(Displayable returnScreen) {
		this.returnScreen = returnScreen;
		showMenu();
	}

	public final void showMenu() {
		state = 2;
		showScreen(new List("GameCorner.example", List.IMPLICIT, menuLabels, null));
	}
	
	/**
	 * Base page for this app; callers append a query string starting with '?'.
	 */
	public final String getAppUrl() {
		return "http://www.gamecorner.example/wapdir/Application/"+appId+"/Free+Games!.html";
	}

	// Percent-encode a value for a URL query.
	private static String urlEncode(String value) throws Exception {
		// Encodes to UTF-8 first, so a non-ASCII character becomes several %XX escapes.
		byte[] bytes = value.getBytes("UTF-8");
		StringBuffer sb = new StringBuffer();
		for(int i = 0; i < bytes.length; i++) {
			// Masks the signed byte into the range 0 to 255.
			int c = bytes[i] & 0xff;
			if((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || "@.-_".indexOf(c) >= 0) {
				sb.append((char)c);
			} else {
				// OR-ing 0x100 forces three hex digits, and substring(1) keeps the last two,
				// padding with zero. For example, 0x20 becomes "120", then "20", giving "%20";
				// 0xE9 becomes "E9".
				sb.append('%').append(Integer.toHexString(0x100 | c).substring(1).toUpperCase());
			}
		}
		return sb.toString();
	}

	/**
	 * Record layout is userId then emailFrom, both UTF, in the "MRRS2" store; loadState reads them
	 * in the same order.
	 */
	private void saveState() throws Exception {
		ByteArrayOutputStream baos = null;
		DataOutputStream oos = null;

		RecordStore rs = null;

		try {
			baos = new ByteArrayOutputStream();

			oos = new DataOutputStream(baos);
			oos.writeUTF(this.userId);
			oos.writeUTF(this.emailFrom);
			
			final byte[] bytes = baos.toByteArray(); // contains the serialized
			// object
			baos.close();
			oos.close();
			rs = RecordStore.openRecordStore("MRRS2", true);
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

	private void loadState() throws Exception {
		ByteArrayInputStream bais = null;
		DataInputStream ois = null;
		RecordStore rs = null;

		try {
			rs = RecordStore.openRecordStore("MRRS2", false);
			RecordEnumeration renum = rs.enumerateRecords(null, null, false);
			if (renum.numRecords() > 0) {
				recordId = renum.nextRecordId();
				bais = new ByteArrayInputStream(rs.getRecord(recordId));
				ois = new DataInputStream(bais);
				this.userId = ois.readUTF();
				this.emailFrom = ois.readUTF();
			}
			renum.destroy();
			bais.close();
			ois.close();
		} catch (RecordStoreNotFoundException e) {
			// With no store yet, a new id is generated and saved at once, so later launches load
			// it instead of generating another.
			this.userId = new StringBuffer()
				.append(System.currentTimeMillis())
				.append("-")
				.append((new Random()).nextInt() % 9999)
				.toString();
			saveState();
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
	 * Shares state values with the show methods: 1 error, 2 menu, 3 SMS wait, 4 phone entry, 5
	 * email form.
	 */
	public final void commandAction(final Command command, final Displayable displayable) {
		try {
			if(state == 0) {
				// splash screen - show menu
				showMenu();
				
			} else if(state == 1) {
				// error message - exit
				midlet.notifyDestroyed();
	
			} else if(state == 2) {
				// menu
				if(command == List.SELECT_COMMAND) {
					String cmd = menuLabels[((List)displayable).getSelectedIndex()];
					if(cmd == "Tell-A-Friend by SMS") {
						showPhoneForm();
					} else if(cmd == "Tell-A-Friend by Email") {
						showEmailForm();
					} else if(cmd == "Check For Lastest Version [link]") {
						// platformRequest returns true when the MIDlet must exit before the
						// request can proceed, so the app closes in that case.
						if(!midlet.platformRequest(this.getAppUrl()+"?src=check_latest&referrer_inst_id=" + affiliateId + "&kuid=" + userId)) {
							// request handled while the app keeps running
						} else {
							// the app must exit for the request.  notify container.
							midlet.notifyDestroyed();
						}
					} else if(cmd == "Exit") {
						// Returns control to the host screen without ending the app.
						Display.getDisplay(midlet).setCurrent(returnScreen);
					} else {
						// the first 7 are all WAP requests based on index.
						String req = menuUrls[((List)displayable).getSelectedIndex()];
						if(!midlet.platformRequest(req+"&referrer_inst_id=" + affiliateId + "&kuid=" + userId)) {
							// request handled while the app keeps running
						} else {
							// the app must exit for the request.  notify container.
							midlet.notifyDestroyed();
						}
					}
				} // all other commands are ignored (nothing to back out to)
			} else if(state == 4) {
				if(command == okCommand) {
					// Send SMS.
					final String number = ((TextBox)displayable).getString();
					
					// While sending the message show a "please wait" screen.
					state = 3;
					Form msg = new Form("PLEASE WAIT");
					msg.append("Sending SMS to " + number + "...");
					msg.addCommand(cancelCommand);
					showScreen(msg);
					
					// The anonymous task captures the number and reads the shared ids when it
					// runs.
					sendTask = new SendTask() {
						public final void run(){
							try {
								// The "+" prefix makes the entered digits an international number.
								MessageConnection c = (MessageConnection)Connector.open("sms://+" + number);
								try {
									TextMessage m = (TextMessage)c.newMessage("text");
									m.setPayloadText(getAppUrl() + "?src=sms_friend&referrer_inst_id=" + affiliateId + "&kuid=" + userId);
									c.send(m);
								} finally {
									// The connection is closed whether or not the send succeeds.
									c.close();
								}
								// Checked after the send, so a cancelled send finishes quietly and
								// leaves the menu that cancel already showed.
								if(notifyUser) {
									alertText = "SMS sent!";
									showMenu();
								}
							} catch (Exception e) {
								if(notifyUser) {
									alertText = "SMS not sent.\nError: " + e.getMessage();
									showMenu();
								}
							}
						}
					};
					
					// Spawn the thread so we can wait-cancel the transaction.
					(new Thread(sendTask)).start();
					
				} else {
					showMenu();
				}
				
			} else if(state == 5) {
				if(command == okCommand) {
					Form frm = (Form)displayable;
					// Field order follows showEmailForm, which appends To first and From second.
					TextField to = (TextField)frm.get(0);
					TextField from = (TextField)frm.get(1);
					
					// With an empty To field, nothing happens and the form stays on screen.
					if(to.getString().trim().length() <= 0) return;
					
					String req = "http://www.gamecorner.example/wap/email.html?to=" + urlEncode(to.getString().trim());
					
					// The sender is remembered and sent only when one was entered; a blank From
					// keeps the earlier saved value.
					if(from.getString().trim().length() > 0) {
						emailFrom = from.getString().trim();
						req += "&from=" + urlEncode(emailFrom); 
					}

					req += "&referrer_inst_id=" + affiliateId + "&kuid=" + userId;

					if(!midlet.platformRequest(req)) {
						// Save the sender address.
						this.saveState();
						alertText = "Email sent!";
						showMenu();
					} else {
						// the app must exit for the request.  notify container.
						this.saveState();
						midlet.notifyDestroyed();
					}

				} else {
					// Cancel
					showMenu();
				}

			} else if(state == 3) {
				// Cancel of send operation: keep the running send from updating the screen
				sendTask.notifyUser = false;
				// The menu appears at once; the background send keeps running to completion.
				showMenu();
				
			} else {
				showMenu();
			}
		} catch (Exception e) {
			// Any failure, including a failed save or encoding, ends on the error screen.
			showError(e);
		}
	}
	
	private final void showPhoneForm() {
		state = 4;
		// Input is capped at 20 characters and restricted to phone-number input.
		TextBox t = new TextBox("PHONE #", "", 20, TextField.PHONENUMBER);
		t.addCommand(okCommand);
		t.addCommand(cancelCommand);
		showScreen(t);
	}
	
	private final void showEmailForm() {
		state = 5;
		Form f = new Form("SEND EMAIL:");
		f.append(new TextField("To", "", 50, TextField.EMAILADDR));
		// Pre-filled with the saved sender address.
		f.append(new TextField("From (optional)", emailFrom, 50, TextField.EMAILADDR));
		f.addCommand(okCommand);
		f.addCommand(cancelCommand);
		showScreen(f);
	}
	
	/**
	 * Sets state 1, so the next command calls notifyDestroyed on the host and ends the whole app,
	 * not just this menu.
	 */
	private final void showError(Exception e) {
		state = 1;
		e.printStackTrace();
		Form er = new Form("ERROR");
		er.append("Sorry, an error has occurred. Please try again later.");
		er.addCommand(okCommand);
		showScreen(er);
	}
	
	/**
	 * Same pattern as the game: a pending alert is shown once before d, then cleared.
	 */
	private final void showScreen(Displayable d) {
		d.setCommandListener(this);
		if(alertText == null) {
			Display.getDisplay(midlet).setCurrent(d);
		} else {
			final Alert a2 = new Alert("GameCorner.example", alertText, alertImage, null);
			a2.setTimeout(Alert.FOREVER);
			Display.getDisplay(midlet).setCurrent(a2, d);
			alertText = null;
			alertImage = null;
		}
	}

	// Background SMS send whose result notice can be switched off on cancel.
	private abstract class SendTask implements Runnable {
		/**
		 * Written by the UI thread on cancel and read by the send thread once the send finishes.
		 */
		public boolean notifyUser = true;
	}
	
}
