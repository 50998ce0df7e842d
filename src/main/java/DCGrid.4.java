import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DCGrid extends GridBase {

	private static final String DATA_FILE_NAME = "data";

	private static final int GAME_LEGACY = 1;
	private static final int GAME_QUIZ2 = 2;

	private static int currentState;
	private static Image backgroundImage2;
	private static ServiceRequest connection;
	private static String[] choiceLabels;
	private static String[] menuLabels;
	public static int gameMode;
	public static boolean busy;
	public static Object[] boardState;
	private static GridSprite mainSprite;
	private static GridSprite buttonCancel;
	private static GridSprite overlaySprite;
	public static StageChain player;
	private static Attempts board;
	private static boolean exitRequested2;
	private static boolean disposed;
	private static boolean animating;
	private static int counter;
	private static Hashtable settings;
	private static String token;
	private static int cafeId;
	private static String currentLabel;
	private static int connectionMode;
	private static boolean autoSave;
	private static int playCount;
	private static int lastPage;
	private static int lastSlot;
	private static boolean offline;
	private static Hashtable leaderEntries;
	private static Hashtable leaderNames;
	private static String statusText;
	private static String hotLabel;
	private static String hotCode;
	private static boolean hasQueued;
	private static boolean hotAvailable;
	private static boolean refreshBoard;
	public static Hashtable itemInfo;
	private static String lastMessage;
	private static int minScroll;
	private static int maxScroll;
	private static int scrollStep;
	private static int hintCount;
	private static boolean profileLoaded;
	private static boolean awaitingHot;
	private static boolean dirty;
	private static String pendingLabel;
	private static boolean dirty2;

	// Restores the saved session data; returns false if nothing could be read.
	private static boolean loadState() {
		if (disposed) {
			return false;
		}
		// Fields are read in exactly the order saveState writes them; adding, removing or
		// reordering a field on one side makes every later read misaligned.
		byte[] d = Resources.readData(DATA_FILE_NAME);
		if (d != null) {
			ByteArrayInputStream bais = new ByteArrayInputStream(d);
			DataInputStream dis = new DataInputStream(bais);
			try {
				String string;
				// An empty first string means the saved board was not done, so no name is passed
				// on to the clock.
				if ((string = dis.readUTF()).length() == 0) {
					string = null;
				}
				player = new StageChain();
				player.load(dis);
				token = dis.readUTF();
				cafeId = dis.readInt();
				currentLabel = dis.readUTF();
				connectionMode = dis.readInt();
				playCount = dis.readInt();
				int tmpGameMode = dis.readInt();
				hintCount = dis.readInt();
				autoSave = dis.readBoolean();
				// A saved mode of 0 while gameMode is 1 keeps the legacy mode; a current
				// GAME_QUIZ2 is never overwritten by the saved value; any other current mode takes
				// the saved one.
				if (tmpGameMode == 0 && gameMode == 1) {
					gameMode = GAME_LEGACY;
				} else if (gameMode != GAME_QUIZ2) {
					gameMode = tmpGameMode;
				}
				hotAvailable = dis.readBoolean();
				hasQueued = dis.readBoolean();
				// hotCode and the optional status/label pair are present only when hotAvailable
				// was written as true, mirroring saveState.
				if (hotAvailable) {
					hotCode = dis.readUTF();
					if (dis.readBoolean()) {
						statusText = dis.readUTF();
						hotLabel = dis.readUTF();
					}
				}
				player.setMarker(dis.readInt());
				lastPage = dis.readInt();
				lastSlot = dis.readInt();
				int count = dis.readInt();
				itemInfo = new Hashtable();
				for (int i = 0; i < count; i++) {
					Integer key = new Integer(dis.readInt());
					String str = dis.readUTF();
					Integer value = new Integer(dis.readInt());
					Vector info = new Vector();
					info.addElement(str);
					info.addElement(value);
					itemInfo.put(key, info);
				}
				// The clock is built from the first string read, after the rest of the profile has
				// been restored.
				player.setClock(new Attempts(string));
				int choiceCount;
				choiceLabels = new String[choiceCount = dis.readInt()];
				menuLabels = new String[choiceCount];
				for (int i = 0; i < choiceCount; i++) {
					choiceLabels[i] = dis.readUTF();
					menuLabels[i] = dis.readUTF();
				}
				boardState[7] = choiceLabels;
				boardState[8] = menuLabels;
				// If the player has no time label, board keeps its previous value and that object
				// reads the trailing board data; a null board here throws.
				if (player.getTimeLabel() != null) {
					board = new Attempts(player.getTimeLabel());
				}
				board.load(dis);
				return true;
			} catch (IOException e) {
				return false;
			}
		}
		// Only a missing data file sets dirty2; a disposed instance or a read failure leaves it
		// unchanged.
		dirty2 = true;
		return false;
	}

	/**
	 * Writes the session in the order loadState reads it. When board is null an empty record is
	 * written, which loadState then fails to parse and reports as false.
	 */
	private static void saveState() {
		if (disposed) {
			return;
		}
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		try {
			if (board != null) {
				// Only a finished board stores its name; otherwise an empty string marks "no name"
				// for loadState.
				if (board.isDone()) {
					dos.writeUTF(board.getName());
				} else {
					dos.writeUTF("");
				}
				player.save(dos);
				dos.writeUTF(token);
				dos.writeInt(cafeId);
				dos.writeUTF(currentLabel);
				dos.writeInt(connectionMode);
				dos.writeInt(playCount);
				dos.writeInt(gameMode);
				dos.writeInt(hintCount);
				dos.writeBoolean(autoSave);
				dos.writeBoolean(hotAvailable);
				dos.writeBoolean(hasQueued);
				if (hotAvailable) {
					dos.writeUTF(hotCode);
					dos.writeBoolean(statusText != null);
					if (statusText != null) {
						dos.writeUTF(statusText);
						dos.writeUTF(hotLabel);
					}
				}
				dos.writeInt(player.getMarker());
				dos.writeInt(lastPage);
				dos.writeInt(lastSlot);
				// A null itemInfo is written as a count of 0, which loadState reads back as an
				// empty table.
				if (itemInfo != null) {
					dos.writeInt(itemInfo.size());
					Enumeration keys = itemInfo.keys();
					while (keys.hasMoreElements()) {
						Integer key = (Integer) keys.nextElement();
						Vector value = (Vector) itemInfo.get(key);
						String string = (String) value.elementAt(0);
						Integer integer = (Integer) value.elementAt(1);
						dos.writeInt(key.intValue());
						dos.writeUTF(string);
						dos.writeInt(integer.intValue());
					}
				} else {
					dos.writeInt(0);
				}
				// The count written is the full array length, but pairs whose menu label is null
				// are skipped, so the count can exceed the pairs written.
				if (choiceLabels != null && choiceLabels.length > 0 && menuLabels != null) {
					dos.writeInt(choiceLabels.length);
					for (int i = 0; i < choiceLabels.length; i++) {
						if (menuLabels[i] != null) {
							dos.writeUTF(choiceLabels[i]);
							dos.writeUTF(menuLabels[i]);
						}
					}
				} else {
					dos.writeInt(0);
				}
				board.save(dos);
			}
			Resources.writeData(DATA_FILE_NAME, baos.toByteArray());
		} catch (IOException e) {
		}
	}

	/**
	 * Draws a centered bar 3/5 of the screen wide; on a 240-pixel screen barWidth is 144 and barX
	 * is 48. Progress is capped at 100 so the fill never passes the border.
	 */
	private static void drawProgress(Graphics g, int progress, boolean showText) {
		Resources.reset();
		if (progress > 100) {
			progress = 100;
		}
		int barWidth = Resources.getScreenWidth() * 3 / 5;
		int barX = Resources.getScreenWidth() - barWidth >> 1;
		int barBorder = 0x551e01;
		if (showText) {
			barBorder = 0;
		}
		// The background and outline are painted only on the first call; later calls just extend
		// the fill until animating is reset elsewhere.
		if (!animating) {
			if (showText) {
				g.setColor(0xffffff);
				g.fillRect(0, 0, Resources.getScreenWidth(), Resources.getScreenHeight());
			} else {
				CanvasUtil.drawGradient(g, 0, 0, Resources.getScreenWidth(), Resources.getScreenHeight(), 0xbb7722, 0xa34411,
						4);
			}
			g.setColor(barBorder);
			g.drawRect(barX, Resources.getScreenHeight() - 8 >> 1, barWidth, 8);
		}
		g.setColor(barBorder);
		g.fillRect(barX + 2, (Resources.getScreenHeight() - 8 >> 1) + 2, (barWidth - 4) * progress / 100, 5);
		animating = true;
	}

	/**
	 * Drops the cached "td" row data from every leaderboard entry, and the table itself as well
	 * when removeTable is true.
	 */
	private static void clearTableData(boolean removeTable) {
		if (leaderEntries != null) {
			Enumeration elements = leaderEntries.elements();
			while (elements.hasMoreElements()) {
				Hashtable tab = (Hashtable) elements.nextElement();
				if (tab.containsKey("td")) {
					tab.remove("td");
				}
			}
			if (removeTable) {
				leaderEntries = null;
			}
		}
	}

	public static void requestRefresh() {
		dirty = true;
	}

	/**
	 * State 0 handles a completed request for currentState; any other state is an error path that
	 * first moves to stage 44, then may redirect for specific return codes.
	 */
	private void handleEvent(int state) {
		if (state == 0) {
			// The first result is kept: settings is taken from the connection only while it is
			// still null.
			if (settings == null && connection != null) {
				settings = connection.getResult();
			}
			// States 24, 42 and 43 still use the connection below, so it is kept for them.
			if (currentState != 24 && currentState != 42 && currentState != 43) {
				connection = null;
			}
			switch (currentState) {
			case 20: {
				refreshBoard = true;
				playCount++;
				player.setScore(player.getScore() + player.getAccrued());
				player.setPending(0);
				// Saved before the hot-code update, so that update is persisted only by a later
				// save.
				saveState();
				if (awaitingHot) {
					Hashtable hotData = (Hashtable) settings
							.get(new StringBuffer().append("/").append(ServiceRequest.paths[11]).toString());
					awaitingHot = false;
					hotAvailable = false;
					String tmp = hotCode;
					if ((hotCode = (String) hotData.get("hotc")) != null) {
						hotLabel = (String) hotData.get("hclabel");
						statusText = (String) hotData.get("hclink");
						hotAvailable = true;
						// A queued notice is raised only when the new code differs from the one
						// held before.
						hasQueued = !hotCode.equals(tmp);
					}
				}
				applyServerData((Hashtable) settings
						.get(new StringBuffer().append("/").append(ServiceRequest.paths[6]).toString()));
				resetGame();
				return;
			}
			case 21:
			case 22:
			case 23:
			case 28: {
				if (settings != null) {
					token = (String) settings.get("tok");
					lastMessage = ((String[]) boardState[9])[0];
					currentLabel = ((String[]) boardState[9])[1];
					connectionMode = 3;
				}
				playCount = 1;
				setStage(30);
				return;
			}
			case 24: {
				Hashtable login;
				token = (String) (login = (Hashtable) settings
						.get(new StringBuffer().append("/").append(ServiceRequest.paths[0]).toString()))
								.get("tok");
				if (login.containsKey("un")) {
					String name = (String) login.get("un");
					String msg = Resources.formatText(Resources.getText(196), new String[] { new StringBuffer().append("").append(name).toString() });
					connection.setStatus(8, 200);
					connection.showMessage(188, msg);
					player.setName(name);
					setStage(44);
				} else {
					connection = null;
					loadTrophies();
					setStage(26);
				}
				saveState();
				return;
			}
			case 25:
			case 26: {
				Hashtable res = (Hashtable) settings.get(new StringBuffer().append("/").append(ServiceRequest.paths[10]).toString());
				applyProfile(res);
				return;
			}
			case 27:
			case 40: {
				if (settings != null) {
					loadTrophies();
					Hashtable dlData = (Hashtable) settings
							.get(new StringBuffer().append("/").append(ServiceRequest.paths[17]).toString());
					StageChain tmpProfile = new StageChain(player.getName(), player.getGeneration(), false);
					Hashtable profile = (Hashtable) dlData.get("prof");
					tmpProfile.importState((Hashtable) profile.get("props"), (Vector) profile.get("inv"), true);
					tmpProfile.setClock(board);
					player.mergeTotals(tmpProfile);
					player.mergeState(tmpProfile);
					profileLoaded = true;
				}
				setStage(33);
				return;
			}
			case 29: {
				if (settings != null) {
					// "ingame" selects mode 2 and "outofband" mode 1; any other value leaves
					// connectionMode unchanged but still saves.
					String viewMode = getSetting("vm").toString();
					if (viewMode.equals("ingame")) {
						connectionMode = 2;
						setPhase(boardState, 95);
					} else if (viewMode.equals("outofband")) {
						connectionMode = 1;
						setPhase(boardState, 94);
					}
					saveState();
				}
				setStage(3);
				return;
			}
			case 30: {
				if (settings != null) {
					loadTrophies();
					Hashtable dlData = (Hashtable) settings
							.get(new StringBuffer().append("/").append(ServiceRequest.paths[3]).toString());
					Hashtable profile = (Hashtable) dlData.get("prof");
					Hashtable data = (Hashtable) profile.get("props");
					Vector map = (Vector) profile.get("inv");
					player.importState(data, map, true);
					player.unlock();
					if (lastMessage != null) {
						player.setName(lastMessage);
						lastMessage = null;
					}
				}
				applyServerData((Hashtable) settings
						.get(new StringBuffer().append("/").append(ServiceRequest.paths[6]).toString()));
				resetGame();
				return;
			}
			case 31: {
				return;
			}
			case 32:
			case 35: {
				applyProfile(settings);
				return;
			}
			case 33:
			case 41: {
				applyServerData(settings);
				if (offline && !busy) {
					setStage(20);
					offline = false;
					return;
				}
				resetGame();
				return;
			}
			case 34: {
				if (settings != null) {
					cafeId = ((Integer) getSetting("cafeid")).intValue();
					board.passcode = getSetting("passcode").toString();
				}
				applyServerData(settings);
				resetGame();
				return;
			}
			case 36: {
				if (settings != null) {
					Vector leaderboard = (Vector) getSetting("lb");
					leaderEntries = new Hashtable();
					leaderNames = new Hashtable();
					if (leaderboard != null) {
						for (int i = 0; i < leaderboard.size(); i++) {
							Hashtable entry = (Hashtable) leaderboard.elementAt(i);
							Hashtable minimal = new Hashtable();
							minimal.put("nm", entry.get("nm"));
							minimal.put("tl", entry.get("tl"));
							minimal.put("gid", entry.get("gid"));
							String name = (String) entry.get("nm");
							// Names are stored upper-case so fillTables can match server table
							// keys case-insensitively; leaderNames maps the list index as a string
							// to that name.
							name = name.toUpperCase();
							leaderEntries.put(name, minimal);
							leaderNames.put(new StringBuffer().append("").append(i).toString(), name);
						}
					}
				}
				buildListPanel(boardState, leaderEntries, leaderNames);
				setStage(3);
				setPhase(boardState, 91);
				return;
			}
			case 37: {
				if (settings != null) {
					fillTables();
					return;
				}
				break;
			}
			case 38: {
				connectionMode = 3;
				currentLabel = ((String[]) boardState[9])[1];
				saveState();
				setStage(3);
				buildInfoPanel(boardState);
				setPhase(boardState, 82);
				return;
			}
			case 39: {
				if (settings != null) {
					if (((Boolean) getSetting("val")).booleanValue()) {
						connectionMode = 3;
						setPhase(boardState, 1001);
						currentLabel = getSetting("pin").toString();
						saveState();
					} else {
						setPhase(boardState, 98);
					}
				}
				setStage(3);
				buildInfoPanel(boardState);
				setPhase(boardState, 82);
				return;
			}
			case 42:
			case 43: {
				// Return code 0 shows phase 1003, 1 stores the returned name and pin and continues
				// at stage 28, 2 restarts the game; anything else falls to stage 44.
				if (connection.retCode == 0) {
					setStage(3);
					setPhase(boardState, 1003);
				} else if (connection.retCode == 1) {
					((String[]) boardState[9])[0] = getSetting("un").toString();
					((String[]) boardState[9])[1] = getSetting("pin").toString();
					offline = false;
					player.setName(((String[]) boardState[9])[0]);
					currentLabel = ((String[]) boardState[9])[1];
					saveState();
					dirty2 = false;
					setStage(28);
				} else if (connection.retCode == 2) {
					resetGame();
				} else {
					setStage(44);
				}
				ServiceRequest.baseUrl = null;
				connection = null;
				break;
			}
			default:
				break;
			}
			return;
		} else {
			setStage(44);
			if (currentState == 20) {
				// Code 11 resets the play count to 1 and marks the game busy instead of counting
				// the failed attempt.
				if (connection.retCode == 11) {
					playCount = 1;
					busy = true;
					saveState();
					connection = null;
					return;
				}
				playCount++;
				saveState();
			} else if (currentState == 37 && state == 8) {
				connection.setStatus(0, 0);
				settings = connection.getResult();
				fillTables();
				connection = null;
				return;
			} else if (currentState == 38
					&& (connection.retCode == 100 || connection.retCode == 102)) {
				connection.setStatus(8, 102);
				connection.showMessage(228, Resources.getText(242));
				return;
			} else if (currentState == 30 && state == 8) {
				// Code 1950 ends a finished board, sends a locked player to phase 16, and
				// otherwise restarts profile setup at stage 26.
				if (connection.retCode == 1950) {
					if (board.isDone()) {
						exitRequested2 = true;
						setStage(4);
						board = null;
					} else if (!player.isUnlocked()) {
						setStage(3);
						setPhase(boardState, 16);
					} else {
						lastMessage = null;
						setStage(26);
					}
					connection = null;
					return;
				} else if (connection.retCode == 1208) {
					connection.setStatus(0, 0);
					setStage(32);
					pendingLabel = null;
					busy = false;
					offline = false;
					connection = null;
					return;
				}
			} else if (currentState == 40 && state == 8) {
				if (connection.retCode == 1950) {
					exitRequested2 = true;
					setStage(4);
					board = null;
					connection = null;
					return;
				}
			} else if (currentState == 32 && state == 8) {
				if (pendingLabel != null
						&& (connection.retCode == 1205 || connection.retCode == 1204)) {
					pendingLabel = null;
					dirty2 = true;
					busy = false;
				}
				return;
			} else if (currentState == 33 && connection.retCode == 1208) {
				setStage(32);
				busy = false;
				offline = false;
				connection = null;
				return;
			}
			return;
		}
	}

	/**
	 * Converts each server table into a grid with column names in row 0 and values below,
	 * attaching it as "td" to the matching leaderboard entry.
	 */
	private void fillTables() {
		Hashtable data;
		if ((data = (Hashtable) getSetting("tables")) != null) {
			Enumeration keys = data.keys();
			while (keys.hasMoreElements()) {
				String s = (String) keys.nextElement();
				// Keys are upper-cased to match the names stored by the leaderboard handler; a key
				// with no matching entry leaves tab null.
				Hashtable tab = (Hashtable) leaderEntries.get(s.toUpperCase());
				Hashtable table = (Hashtable) data.get(s);
				int cols = ((Integer) table.get("cols")).intValue();
				int rows = ((Integer) table.get("rows")).intValue();
				Vector values = (Vector) table.get("table");
				if (!fitsTable(values, rows, cols)) {
					continue;
				}
				// Row 0 holds the column names, the following rows the values.
				String[][] rowData = new String[rows + 1][cols];
				for (int i = 0; i < cols; i++) {
					Hashtable colData;
					Enumeration keys2 = (colData = (Hashtable) values.elementAt(i)).keys();
					while (keys2.hasMoreElements()) {
						String key = (String) keys2.nextElement();
						// Each column hashtable is expected to hold one key; with several, the
						// last one enumerated wins.
						rowData[0][i] = key;
						Object value = colData.get(key);
						byte id;
						// Type 12 columns hold strings and type 8 columns hold integers; other
						// types leave that column's cells null.
						if ((id = ServiceConnection.typeOf(value)) == 12) {
							String[] strings = (String[]) value;
							for (int j = 0; j < rows; j++) {
								rowData[j + 1][i] = strings[j];
							}
						} else if (id == 8) {
							Integer[] ints = (Integer[]) value;
							for (int j = 0; j < rows; j++) {
								rowData[j + 1][i] = new StringBuffer().append("").append(ints[j]).toString();
							}
						}
					}
				}
				tab.put("td", rowData);
			}
		}
		buildTablePanel(boardState, leaderEntries, (String) leaderNames.get(((String[]) boardState[9])[0]));
		setStage(3);
		setPhase(boardState, 92);
	}

	/**
	 * Accepts a table only when every string or integer column has at least rows entries. With
	 * rows 0 it passes even with no such column; otherwise at least one must exist.
	 */
	private static boolean fitsTable(Vector values, int rows, int cols) {
		if (values == null || rows < 0 || cols < 0 || cols > values.size()) {
			return false;
		}
		boolean covered = rows == 0;
		for (int i = 0; i < cols; i++) {
			Enumeration e = ((Hashtable) values.elementAt(i)).elements();
			while (e.hasMoreElements()) {
				Object value = e.nextElement();
				byte id = ServiceConnection.typeOf(value);
				int length;
				if (id == 12) {
					length = ((String[]) value).length;
				} else if (id == 8) {
					length = ((Integer[]) value).length;
				} else {
					continue;
				}
				if (length < rows) {
					return false;
				}
				covered = true;
			}
		}
		return covered;
	}

	private static void applyProfile(Hashtable dlData) {
		pendingLabel = null;
		if (settings != null) {
			// The cafe id is taken only when a result exists, but read from dlData, which can
			// differ from settings.
			cafeId = ((Integer) dlData.get("cafeid")).intValue();
		}
		applyServerData(dlData);
		resetGame();
	}

	private static void loadTrophies() {
		Hashtable dlData = (Hashtable) settings.get(new StringBuffer().append("/").append(ServiceRequest.paths[12]).toString());
		Vector vector;
		if ((vector = (Vector) dlData.get("tro")) != null) {
			itemInfo = new Hashtable();
			for (int i = 0; i < vector.size(); i++) {
				Hashtable ht = (Hashtable) vector.elementAt(i);
				Integer type = (Integer) ht.get("tag");
				String name = (String) ht.get("name");
				// The "desc" value arrives as a string and is parsed to an Integer; a non-numeric
				// value throws NumberFormatException.
				Integer desc = new Integer(Integer.parseInt((String) ht.get("desc")));
				Vector info = new Vector();
				info.addElement(name);
				info.addElement(desc);
				itemInfo.put(type, info);
			}
		}
	}
}
