import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

// Static state, key and command handling, dialog building and server data handling.
public class DCGrid extends GridBase
{
	private static int lockState;
	private static int currentState;
	private static Object[][] screens;
	private static int screenCount;
	private static int screenIndex;
	private static boolean allowExit;
	private static final int[] loginKeySequence;
	private static Image backgroundImage;
	private static Image overlayImage;
	private static int splashTimer;
	private static ServiceRequest connection;
	private static String[] choiceLabels;
	private static String[] menuLabels;
	public static int gameMode;
	public static boolean busy;
	private static CanvasUtil renderer;
	public static Object[] boardState;
	private static int loadStep;
	private static boolean pendingReset;
	private static Sprite barFill;
	private static Sprite barBackground;
	private static Sprite barMarker;
	private static Sprite buttonOk;
	private static Sprite buttonCancel;
	private static Sprite buttonHelp;
	private static int returnScreen;
	private static Object[] resultScreen;
	private static Object[] confirmScreen;
	private static Object[] levelScreen;
	private static Object[] alertScreen;
	private static Object[] secretScreen;
	private static Object[] headerItems;
	private static Object[] dialogItems;
	private static Object[] reloadScreenItems;
	private static Object[] libraryItems;
	public static StageChain player;
	private static Attempts board;
	private static boolean sessionExpired;
	private static int loginStep;
	private static boolean secretUnlocked;
	public static boolean exitRequested;
	private static boolean warned;
	private static boolean animating;
	private static Sprite buttonExit;
	private static int delta;
	private static int scrollSpeed;
	private static Hashtable settings;
	private static int minSlot;
	private static int maxSlot;
	private static int lastSlot;
	private static String currentLabel;
	private static int cafeId;
	private static String lastMessage;
	private static int frameCounter;
	private static boolean autoSave;
	private static int selectIndex;
	private static Sprite[] buttons;
	private static int minScroll;
	private static int maxScroll;
	private static boolean offline;
	private static Hashtable cacheA;
	private static Hashtable cacheB;
	private static boolean confirmPending;
	private static String hintText;
	private static String statusText;
	private static String footerText;
	private static boolean noPrompt;
	private static boolean introDone;
	private static boolean refreshBoard;
	private static boolean pendingLogout;
	private static boolean dirty;
	public static boolean hasHelp;
	private static boolean skipNextAction;
	private static boolean introDone2;
	private static AdBanner dialogState;
	public static Hashtable itemInfo;
	private static String lastWord;
	private static boolean returnToMenu;
	private static int lastPage;
	private static int frameIndex;
	private static int cooldown;
	private static int scrollStart;
	private static int boardTop;
	private static int scrollEnd;
	private static int padding;
	private static boolean layerFlag;
	private static int itemNameId;
	private static int pendingItemId;
	private static int colCount;
	private static String[] answerWords;
	private static String[] clueWords;
	private static int hintCount;
	public static int currentCell;
	private static boolean dirty2;
	private static boolean alertShown;
	private static boolean paused;
	private static int roundCount;
	private static boolean profileLoaded;
	private static boolean showIntro;
	private static boolean hasQueued;
	private static int lastIndex;
	private static int lastActionTick;
	private static int baseTime;
	private static boolean skipDraw;
	public static int[] cursorPos;
	private static int playCount;
	private static boolean advanced;
	public static Sprite[] sprites;
	public static int[] buffer;
	public static int[] levelValues;
	private static byte[] entryIds;
	public static int buttonX;
	public static int buttonY;
	private static byte[] tileData;
	private static Image cachedImage;
	private static String statusLine;
	private static boolean closeRequested;
	private static boolean needsRedraw;
	private static boolean initialized;
	private static Font[] fonts;
	private static boolean layoutReady;
	private static int[] labelIds;
	private static int[][] boxLayout;
	public static byte[][] assetBytes;
	private static int cellCount;
	private static char[] charBuffer;
	private static char[] spareChars;
	private static int[] barOffsets;
	private static int[] barSizes;
	private static int fontHeight;
	public static Object[] canvasBuffer;
	private static Object[] boardCells;
	private static int cellPixels;
	private static int gridRows;
	private static int gapLeft;
	private static int gapRight;
	private static int boardCols;
	private static int boardPixelWidth;
	private static int panelWidth;
	private static int[] frameBounds;
	private static int[] boardBounds;
	private static int[] offsetPos;
	private static int[] layoutBounds;
	private static int[] drawOffsets;
	private static int boardLeft;
	private static int sideMargin;
	public static int elapsedFrames;
	private static int[][] buttonLayout;
	private static int[][] frameLayout;
	private static int[][] infoLayout;
	private static int[][] cellLayout;
	private static String[] helpLines;
	private static String[] textLines;
	private static int totalElapsed;
	private static int frameDelta;
	private static String hotLabel;
	private static String[] bottomHints;
	private static String[] lastWords;
	private static int angleFactor;
	private static int animationTick;
	private static boolean hotAvailable;
	public static boolean fastPlay;
	private static int[][] entryTable;
	private static byte[][] occupancy;
	private static int cursorRow;
	private static int contentHeight;
	private static int nextScreenOnDone;
	private static int nextSubStep;
	private static int[] offsets;
	private static int connectionMode;
	private static Image[] tileImages;
	private static Image cursorImage;
	private static int[] cellRect;
	private static int[] tempRect;
	private static int[] clipRect;
	public static final int[] dirX = {0, 1, 0, -1};
	public static final int[] dirY = {-1, 0, 1, 0};

	static
	{
		int[] neighborX = {0, 1, 1, 1, 0, -1, -1, -1};
		int[] neighborY = {-1, -1, 0, 1, 1, 1, 0, -1};
		barOffsets = new int[]{32, 24, 0, 8};
		barSizes = new int[]{32, 64, 32};
		frameBounds = new int[4];
		boardBounds = new int[4];
		offsetPos = new int[2];
		layoutBounds = new int[2];
		drawOffsets = new int[4];
		entryTable = createIntList();
		offsets = new int[2];
		cellRect = new int[4];
		tempRect = new int[4];
		clipRect = new int[4];
		labelIds = new int[]{65541, 65542, 65543, 65544, 65545, 65546, 65547, 65548, 65549, 65550};
		assetBytes = new byte[100][];
		cellCount = 3;
		buffer = new int[]{0, 28500, 48000, 60000, 120000};
		levelValues = new int[]{0, 2700, 4500, 5600, 11100};
		initialized = true;
		layoutReady = true;
		lockState = -1;
		// key codes of '4', '6', '8', '2', '3', '2', '6', '7'
		loginKeySequence = new int[]{52, 54, 56, 50, 51, 50, 54, 55};
		offline = true;
		pendingItemId = -1;
		currentCell = -1;
		showIntro = true;
		lastIndex = -1;
		lastActionTick = -1;
		baseTime = 106;
		cursorPos = new int[]{
			-1, -1, 65558, -1,
				65559, 65560, -1, -1,
				-1, -1, -1, -1,
				65561, -1,
		};
	}

	public final Object[] createPlayerState()
	{
		Object[] sceneState = new Object[30];
		CanvasUtil.initState(sceneState);
		return sceneState;
	}

	public final void checkKeyPress(int key, int keyState)
	{
		// While lockState holds any value other than -1, all key input is ignored.
		if (lockState != -1)
		{
			return;
		}

		// States 0, 4, 6, 7, 8, 10 and 58 take no key input here.
		if (currentState != 0 && currentState != 10 && currentState != 4 && currentState != 58 && currentState != 6
				&& currentState != 7 && currentState != 8)
		{
			int keyAction = Resources.getKeyAction(key);
			boolean keyReleasedConfirm = keyState == 0 && keyAction == 53;

			// repeated key events are throttled
			if (keyState == 3)
			{
				if (cooldown > 0)
				{
					return;
				}
				cooldown = 300;
			}

			boolean keyLongPressCancel = false;
			if (keyState == 3)
			{
				// If reading the key state throws, the whole event is dropped. It is not handled
				// as a plain press.
				try
				{
					int pressState = Resources.getKeyState(key);
					keyReleasedConfirm |= pressState == 0;
					keyLongPressCancel = pressState == 2;
				}
				catch (Exception e)
				{
					return;
				}
			}

			switch (currentState)
			{
				case 1:
				case 2:
					if (keyState == 0)
					{
						// Any key pressed during the splash states 1 and 2 sets splashTimer to
						// 5000 before the timer update.
						splashTimer = 5000;
					}
					updateTimer();
					return;
				case 3:
					if (keyState == 0)
					{
						// The login sequence advances only while each pressed key code matches the
						// next expected one. Any wrong key, or any key while nothing is matched,
						// sends loginStep back to 0.
						if (!secretUnlocked && loginKeySequence[loginStep] == key)
						{
							if (++loginStep >= loginKeySequence.length)
							{
								secretUnlocked = true;
								// The renderer is created lazily here if the secret screen is
								// reached before anything else has made it.
								if (renderer == null)
								{
									renderer = CanvasUtil.create();
								}
								renderer.activate();
								secretScreen = createMessageScreen(166, 167, 1, 0);
								setStage(19);
							}
						}
						else if (secretUnlocked)
						{
							if (keyAction == 48)
							{
								player.addScore(100);
							}
						}
						else
						{
							loginStep = 0;
						}
					}

					if (boardState != null)
					{
						Object[] screen = boardState;
						// Keys go to the board screen only while the pending-target slot is -1.
						// Otherwise a transition is already queued and the event is ignored.
						if (((int[]) screen[4])[1] == -1)
						{
							int screenAction = Resources.getKeyAction(key);
							boolean screenConfirm = keyState == 0 && screenAction == 53;
							int repeat = 0;
							boolean noBinding = screenConfirm && Resources.getKeyBinding(key, 1) == null;
							boolean screenCancel = false;
							if (keyState == 3)
							{
								int pressState = Resources.getKeyState(key);
								screenConfirm |= pressState == 0;
								screenCancel = pressState == 2 || pressState == 3;
							}

							if (((int[]) screen[4])[0] < 1000)
							{
								if (keyState == 0 && isRowIndex(((int[]) screen[4])[0]) && (screenAction == 52 || screenAction == 54))
								{
									int row = ((int[]) screen[4])[0];
									Resources.clearKeys();
									// Both clear calls run before the row changes, so the left or
									// right press that moved the row is not handled again on the
									// next frame.
									Resources.clearKeys();
									// rows 11 to 15 wrap around
									if (screenAction == 54)
									{
										// Right runs 11 to 15 and wraps back to 11. Left wraps
										// from 11 to 15. For example, pressing right on row 15
										// gives row 11.
										if (++row > 15)
										{
											row = 11;
										}
									}
									else if (screenAction == 52 && --row < 11)
									{
										row = 15;
									}
									((int[]) screen[4])[1] = row;
									return;
								}

								// Row 90 is the name field. A confirm press that has no binding,
								// or a repeat event on key 1, submits the name. Every other row,
								// and every other key on row 90, is passed on to the focused item.
								if (!noBinding && (keyState != 3 || key != 1) || ((int[]) screen[4])[0] != 90)
								{
									if (((int[]) screen[4])[4] != 19 && ((int[]) screen[4])[5] != 21 && ((int[]) screen[4])[0] != -1)
									{
										CanvasUtil.handleKey(((Object[][]) screen[10])[((int[]) screen[4])[0]], key, keyState);
										return;
									}
								}
								else
								{
									String enteredName;
									// Names shorter than 3 characters are not submitted, and the
									// key event is dropped.
									if ((enteredName = CanvasUtil.getItemText(((Object[][]) screen[10])[90], 0)).length() >= 3)
									{
										submitName(screen, enteredName);
										return;
									}
								}
							}
							else if (((int[]) screen[4])[0] == 1001)
							{
								if (screenConfirm)
								{
									closeRequested = true;
									return;
								}

								if (keyState == 0)
								{
									if (screenAction == 50)
									{
										// Adding length minus one and then taking the modulo steps
										// back by one without going negative. For example, with 4
										// entries, index 0 becomes 3.
										int entry = ((int[]) screen[4])[3] + (entryIds.length - 1);
										((int[]) screen[4])[3] = entry;
									}
									else if (screenAction == 56)
									{
										int entry = ((int[]) screen[4])[3] + 1;
										((int[]) screen[4])[3] = entry;
									}
									// The modulo keeps the index in range after either step, so it
									// wraps from the last entry back to 0. This needs entryIds to
									// be non-empty.
									int entry = ((int[]) screen[4])[3] % entryIds.length;
									((int[]) screen[4])[3] = entry;
									CanvasUtil.focus(((Object[][]) screen[11])[((int[]) screen[4])[3]]);
									return;
								}

								if (screenCancel)
								{
									((int[]) screen[4])[1] = 46;
								}
							}
						}
						return;
					}
					break;
				case 5:
					CanvasUtil.handleKey(screens[screenIndex], key, keyState);
					return;
				case 9:
					if (renderer != null)
					{
						renderer.keyEvent(keyState, key);
						return;
					}
					break;
				case 11:
				case 44:
					if (keyReleasedConfirm)
					{
						// Status 3 is treated as an expired session. It clears the board and the
						// pending flags whatever the request type was.
						if (connection.status == 3)
						{
							sessionExpired = true;
							setStage(4);
							busy = false;
							board = null;
							refreshBoard = false;
							pendingLogout = false;
						}
						else
						{
							switch (connection.requestType)
							{
								case 0:
									// After request type 0, only status 200 counts as success. A
									// failure in game mode 1 sets the screen to return to (100)
									// before the error stage.
									if (connection.status == 200)
									{
										busy = false;
										updateGame();
										setStage(26);
										break;
									}
									if (gameMode == 1)
									{
										returnScreen = 100;
									}
									setStage(4);
									break;
								case 1:
									// Request type 1 accepts only the statuses 100 to 102.
									// Anything else goes to the error stage, and in game mode 1 it
									// first sets returnScreen to 1001.
									if (connection.status != 100 && connection.status != 101 && connection.status != 102)
									{
										if (gameMode == 1)
										{
											returnScreen = 1001;
										}
										setStage(4);
										break;
									}
									setStage(3);
									busy = false;
									setPhase(boardState, 83);
									break;
								case 9:
									if (connection.status != 1200 && connection.status != 1201 && connection.status != 1202
											&& connection.status != 1213 && connection.status != 1214)
									{
										setStage(4);
										break;
									}
									busy = false;
									loadStep = 0;
									animating = false;
									setStage(58);
									break;
								case 10:
									if (connection.status != 1204 && connection.status != 1205)
									{
										setStage(4);
										break;
									}
									busy = false;
									loadStep = 0;
									animating = false;
									setStage(58);
									break;
								case 13:
									clearTableData(true);
									loadStep = 0;
									animating = false;
									setStage(58);
									// busy is cleared only when the status is positive. Otherwise
									// it stays set even though the stage changes.
									if (connection.status > 0)
									{
										busy = false;
									}
									break;
								case 14:
									clearTableData(false);
									setStage(3);
									setPhase(boardState, 91);
									// busy is cleared only for a positive status whose response
									// holds "errors". A plain success leaves busy set.
									if (connection.status > 0 && connection.getResponse().containsKey("errors"))
									{
										busy = false;
									}
									break;
								case 15:
									busy = false;
									setStage(3);
									setPhase(boardState, 96);
									break;
								case 18:
								case 19:
									break;
								default:
									board = null;
									refreshBoard = false;
									pendingLogout = false;
									if (gameMode == 1)
									{
										returnScreen = 100;
									}
									setStage(4);
									break;
							}
						}
						// The finished request is dropped whatever the outcome. Until then, every
						// other key is passed on to it.
						connection = null;
						return;
					}
					connection.keyEvent(key, keyState);
					return;
				case 12:
					Overlay.keyEvent(key, keyState);
					return;
				case 13:
					alertShown = false;
					if (keyReleasedConfirm)
					{
						renderer.close();
						// With no stage, the return screen is 16. Otherwise it is the stage index
						// plus 11.
						if (!player.hasStage())
						{
							returnScreen = 16;
						}
						else
						{
							returnScreen = player.getStageIndex(player.getStage()) + 11;
						}
						returnToMenu = true;
						// confirmPending sends the flow through confirm stage 57 first. There,
						// returnToMenu decides between stage 4 and stage 10.
						if (!confirmPending)
						{
							setStage(4);
							return;
						}
						setStage(57);
						return;
					}
					if (keyLongPressCancel)
					{
						// Leaving an incomplete board with no selection shows alert stage 15 once.
						// After that the key press falls through with no action.
						if (!board.isComplete() && player.getSelection() == -1)
						{
							if (!alertShown)
							{
								setStage(15);
								return;
							}
							break;
						}
						if (!confirmPending)
						{
							setStage(10);
							return;
						}
						returnToMenu = false;
						setStage(57);
						return;
					}
					CanvasUtil.handleKey(resultScreen, key, keyState);
					return;
				case 14:
					if (keyReleasedConfirm)
					{
						renderer.close();
						saveState();
						// Offline play goes to stage 40 and online play to stage 20. saveState
						// always runs first.
						if (offline)
						{
							setStage(40);
							return;
						}
						setStage(20);
						return;
					}
					if (keyLongPressCancel)
					{
						setStage(10);
						return;
					}
					CanvasUtil.handleKey(levelScreen, key, keyState);
					return;
				case 15:
					alertShown = true;
					if (keyReleasedConfirm)
					{
						setStage(10);
						return;
					}
					CanvasUtil.handleKey(alertScreen, key, keyState);
					return;
				case 16:
					if (keyReleasedConfirm)
					{
						// A pending scroll offset is undone first, and that confirm press does
						// nothing else. Only a later confirm opens the item dialog or the
						// trophies.
						if (delta != 0)
						{
							scrollEnd -= delta;
							scrollStart -= delta;
							delta = 0;
							Resources.refresh();
							Resources.setScroll(1, 0);
							return;
						}
						if (pendingItemId != -1)
						{
							// itemInfo must hold a Vector for pendingItemId whose element 1 is an
							// Integer. Clearing the id afterwards makes sure the dialog opens only
							// once.
							int intValue = (Integer) ((Vector) itemInfo.get(new Integer(pendingItemId))).elementAt(1);
							buildDialog(itemNameId, intValue);
							pendingItemId = -1;
							return;
						}
						loadTrophies();
						return;
					}
					break;
				case 17:
					if (keyReleasedConfirm)
					{
						loadTrophies();
						return;
					}
					CanvasUtil.handleKey(dialogItems, key, keyState);
					return;
				case 18:
					if (keyReleasedConfirm)
					{
						refreshBoard = true;
						returnToMenu = true;
						setStage(4);
						renderer.close();
						return;
					}
					if (keyLongPressCancel)
					{
						setStage(10);
						return;
					}
					CanvasUtil.handleKey(reloadScreenItems, key, keyState);
					break;
				case 19:
					if (keyReleasedConfirm)
					{
						setStage(3);
						return;
					}
					CanvasUtil.handleKey(secretScreen, key, keyState);
					return;
				case 20:
				case 21:
				case 22:
				case 23:
				case 24:
				case 25:
				case 26:
				case 27:
				case 28:
				case 29:
				case 30:
				case 31:
				case 32:
				case 33:
				case 34:
				case 35:
				case 36:
				case 37:
				case 38:
				case 39:
				case 42:
				case 43:
					if (keyLongPressCancel)
					{
						exitRequested = true;
						return;
					}
					break;
				case 56:
				{
					AdBanner banner;
					// While the banner is hidden or closing, the keys are swallowed and not passed
					// on.
					if ((banner = dialogState).visible && !banner.closing)
					{
						if (banner.screen != null)
						{
							CanvasUtil.handleKey(banner.screen, key, keyState);
						}
						return;
					}
					return;
				}
				case 57:
					if (keyReleasedConfirm)
					{
						confirmPending = false;
						if (returnToMenu)
						{
							setStage(4);
							return;
						}
						setStage(10);
						return;
					}
					CanvasUtil.handleKey(confirmScreen, key, keyState);
					return;
				default:
					break;
			}
			return;
		}
	}

	/**
	 * Builds the item dialog (stage 17), with the button image buttons[buttonIndex] and text 184
	 * formatted with the text textId.
	 */
	private static void buildDialog(int textId, int buttonIndex)
	{
		Object[] sceneState = new Object[30];
		CanvasUtil.initState(sceneState);
		dialogItems = sceneState;
		CanvasUtil.addRow(sceneState, 1, 2, 3);
		CanvasUtil.addText(dialogItems, Resources.getText(183));
		String text2 = Resources.getText(184);
		Object icon = null;
		String text = Resources.format(text2, new String[]{Resources.getText(textId)});
		CanvasUtil.addButton(dialogItems, 0, 1, null, buttons[buttonIndex], 0);
		CanvasUtil.addImageItem(dialogItems, 1, 1, text, (Image[]) null, 0);
		CanvasUtil.setPosition(dialogItems, buttonX, buttonY);
		CanvasUtil.setSelection(dialogItems, 1, 0);
		setStage(17);
	}

	public final void processAction(int action)
	{
		// Action 0 resumes. The fake key event (key 0, state 1) goes first. Then a result or
		// renderer state returns to the board, and if no request is open the board is queued to
		// act again.
		if (action == 0)
		{
			checkKeyPress(0, 1);

			if (dialogState != null)
			{
				dialogState.setState(6);
			}

			animating = false;
			if ( currentState == 12 )
			{
				setPhase(boardState, -1);
				// Here currentState is 12, so currentCell is set to 12 before the stage changes to
				// 3.
				currentCell = currentState;
				skipDraw = true;
				setStage(3);
			}
			else if ( currentState == 9 )
			{
				if ( renderer.getMode() == 5 )
				{
					setStage(3);
					queueAction(boardState);
					skipDraw = true;
					currentCell = 5;
				}
				else
				{
					renderer.setRunning(true);
				}
			}

			if (connection == null && (currentState == 3 || currentState == 12))
			{
				advanced = true;
				queueAction(boardState);
				return;
			}
		}
		else if (action == 1)
		{
			if (dialogState != null)
			{
				dialogState.setState(7);
			}

			CanvasUtil.reset();
		}
		else if (action == 3)
		{
			if (renderer != null)
			{
				renderer.stop();
			}

			// Progress is saved before the general state on action 3.
			saveProgress();
			saveState();
		}
		else if (action == 5)
		{
			setStage(56);
		}
	}

	private static Object getSetting(String key)
	{
		// Returns null for a missing key. The settings table must not be null, and resetGame sets
		// it to null.
		if (settings.containsKey(key))
		{
			return settings.get(key);
		}
		else
		{
			return null;
		}
	}

	private static void resetGame()
	{
		// After an exit request, only the stage changes. Nothing is saved or cleared.
		if (!exitRequested)
		{
			saveState();
			busy = false;
			settings = null;
			clearTableData(true);
		}

		setStage(4);
	}

	private static void applyServerData(Hashtable population)
	{
		if (population == null)
		{
			return;
		}

		cafeId = ((Integer)population.get("cafeid")).intValue();
		String token = (String)population.get("passcode");
		String name = (String)population.get("name");

		// A name that differs from the current time label is added to the known name and passcode
		// lists, unless it is already there, and refreshBoard is set.
		if (!name.equals(player.getTimeLabel()))
		{
			String token2 = token;
			String name2 = name;

			// remember the name and its passcode unless already known
			lookupLoop:
			{
				if (choiceLabels != null)
				{
					for (int i = 0; i < choiceLabels.length; i++)
					{
						if (choiceLabels[i].equals(name2))
						{
							break lookupLoop;
						}
					}
				}

				int size = 1;

				if (choiceLabels != null)
				{
					size += choiceLabels.length;
				}

				// The parallel arrays grow by one. Index i of menuLabels always holds the passcode
				// for choiceLabels[i].
				String[] labels = new String[size];
				String[] codes = new String[size];

				if (choiceLabels != null)
				{
					for (int i = 0; i < choiceLabels.length; i++)
					{
						labels[i] = choiceLabels[i];
						codes[i] = menuLabels[i];
					}
				}

				labels[size - 1] = name2;
				codes[size - 1] = token2;
				choiceLabels = labels;
				menuLabels = codes;
			}
			board = new Attempts(name);
			refreshBoard = true;
		}
		else
		{
			board = new Attempts(name);
		}

		// setClock is called both before and after the record is applied, so the player first
		// takes the reset board and then the updated one.
		player.setClock(board);
		board.reset();
		board.passcode = token;
		Hashtable record = (Hashtable)population.get("pr");
		// The "pr" record must hold Integer values for "sc", "le" and "nt", or the cast fails.
		board.setScore(((Integer)record.get("sc")).intValue());
		board.setLevel(((Integer)record.get("le")).intValue());
		board.setTurns(((Integer)record.get("nt")).intValue());
		player.setClock(board);

		Vector field;
		// Avatar entries are read only when online.
		if (!offline && (field = (Vector)population.get("ava")) != null)
		{
			int sequence = 1;
			for (int i = 0; i < field.size(); i++)
			{
				Hashtable entry = (Hashtable)field.elementAt(i);
				String name2 = (String)entry.get("name");
				Hashtable sceneState = (Hashtable)entry.get("props");
				// Names are matched ignoring case. The player's own entry reloads the profile only
				// once, while profileLoaded is set. Every other entry is added to the board with
				// numbers counting up from 1.
				if (name2.toUpperCase().equals(player.getName().toUpperCase()))
				{
					Vector items = null;
					items = (Vector)entry.get("inv");

					if (profileLoaded)
					{
						StageChain p = new StageChain(player.getName(), player.getGeneration(), false);
						p.importState(sceneState, items, false);
						p.setClock(board);
						player.copyFrom(p);
						profileLoaded = false;
					}
					else if (autoSave)
					{
					}
				}
				else
				{
					Vector items = null;
					items = (Vector)entry.get("inv");
					board.addEntry(sequence, name2, sceneState, items);
					sequence++;
				}
			}
		}
	}

}
