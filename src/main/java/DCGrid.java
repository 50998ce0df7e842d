/*
 * Runs a word-grid puzzle game as a frame-driven state machine. setStage queues a state in
 * lockState, update applies it and advances currentState, checkKeyPress routes keys by that state,
 * and paintScreen draws it. Menu screens sit in the shared boardState array: runStep applies a
 * pending screen code, polls the screen and returns an action code, which update maps to a state.
 * States 20 to 43 each build one ServiceRequest, run it on a thread and pass its result to
 * handleEvent. The second half keeps the puzzle grid in an Object[] of slots and draws the board,
 * with the view eased in 13-bit fixed point.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Static state, key and command handling, dialog building and server data handling.
public class DCGrid extends GridBase
{
	/**
	 * State queued by setStage, or -1 when none. update applies it at the start of the next frame.
	 * While it is set, checkKeyPress and paintScreen return at once, so no input or drawing uses a
	 * state whose entry code has not run.
	 */
	private static int lockState;
	/**
	 * State the frame loop is in. Only update writes it, by copying lockState after the entry
	 * switch, so every entry case in update still sees the state being left in currentState.
	 */
	private static int currentState;
	/**
	 * Menu timelines shown in states 5 and 11 and picked by levelIndex. Slot 1 holds the options
	 * screen built in startup step 4; the first pass of state 4 releases it and sets the slot to
	 * null.
	 */
	private static Object[][] levelTimelines;
	/**
	 * Timeline index waiting to be shown, or -1. update moves it into levelIndex and lays it out
	 * once state 5 is current or returnOrigin is set.
	 */
	private static int imgState;
	private static int levelIndex;
	private static boolean resultsApplied;
	private static final int[] secretKeySequence;
	private static Image firstSplashImage;
	private static Image secondSplashImage;
	/**
	 * Milliseconds spent in the splash states 1 and 2. updateTimer adds the clock delta to it, and
	 * entering state 1 or 2 resets it to 0.
	 */
	private static int elapsed;
	/**
	 * Request of the current network state. It is built on the first frame of states 20 to 43 and
	 * polled until done. handleEvent clears it, except in states 24, 42 and 43, which go on to
	 * read its return code or show a message on it.
	 */
	private static ServiceRequest connection;
	/**
	 * Parallel arrays: teamPasscodes[i] is the passcode for teamNames[i]. applyServerData appends
	 * pairs, saveState writes them and loadState reads them back and also puts them into
	 * boardState slots 7 and 8.
	 */
	private static String[] teamNames;
	private static String[] teamPasscodes;
	/**
	 * Mode 1 is set at startup when the link parameter is missing, and many menu branches test
	 * gameMode != 1 together with hasServerLink. loadState keeps a current mode 2 over the saved
	 * one, and keeps mode 1 when the saved value is 0.
	 */
	public static int gameMode;
	/**
	 * While set, requestAction turns every action but 5 into screen 101, and several runStep
	 * results go to state 40 instead of their own network state.
	 */
	public static boolean busy;
	private static CanvasUtil renderer;
	/**
	 * Shared menu state. Slot 4 is an int[10]: [0] current screen code, [1] pending screen or -1,
	 * [2] screen saved by queueAction, [3] entry index, [4] requested action, [5] last returned
	 * action, [6] dialog timer, [7] screen to return to from 101, [8] message kind, [9] bar
	 * margin. Slot 10 holds up to 108 screens, slot 11 the entry list, slot 9 the user's typed
	 * strings, slot 3 five flags.
	 */
	public static Object[] boardState;
	/**
	 * Step counter shared by the loading states 0, 4, 6, 8, 10 and 58, and turned into the
	 * progress bar by paintScreen. Callers set it to 0 before entering states 6, 8, 10 and 58;
	 * states 4 and 58 set it to 10 themselves until their screen has been drawn.
	 */
	private static int loadingStep;
	private static boolean preferenceApplied;
	private static Sprite closeButton;
	private static Sprite barFrame;
	private static Sprite barBackground;
	private static Sprite barFill;
	private static Sprite tokenIcon;
	private static Sprite emptyTokenIcon;
	private static int returnScreen;
	private static Object[] newItemsScreen;
	private static Object[] progressSavedScreen;
	private static Object[] levelScreen;
	private static Object[] alertScreen;
	private static Object[] secretCodeScreen;
	private static Object[] headerItems;
	private static Object[] dialogItems;
	private static Object[] createAvatarScreen;
	private static Object[] welcomeScreen;
	public static StageChain player;
	private static Attempts board;
	private static boolean wipePending;
	/**
	 * Index of the next expected key in secretKeySequence. Any wrong key in state 3 before the
	 * unlock resets it to 0.
	 */
	private static int secretKeyStep;
	/**
	 * Once set, saveState and loadState do nothing. Nothing in this class clears it again.
	 */
	private static boolean secretUnlocked;
	/**
	 * Set when the ad overlay returns result 3. resetGame then skips saving and clearing before
	 * the reload.
	 */
	public static boolean exitRequested;
	/**
	 * Set by a cancel key in the network states 20 to 39, 42 and 43.
	 */
	public static boolean cancelRequested;
	public static boolean abortRequested;
	public static int requestOutcome;
	/**
	 * Set once the renderer has run all its loading phases in state 10. After that, menu action 1
	 * resumes the renderer in state 9 instead of loading it again.
	 */
	private static boolean rendererLoaded;
	/**
	 * Set by paintScreen once a loading screen has been drawn. Loading states do no work until it
	 * is set, so each step runs after a progress frame is on screen, and drawProgress paints its
	 * background only while it is false.
	 */
	private static boolean loadingScreenShown;
	private static Sprite loadingSpinner;
	/**
	 * Bonus points reported by the renderer with getPoints(true). Result 4 credits them, and state
	 * 16 counts them down one per frame for display.
	 */
	private static int pendingBonus;
	/**
	 * Points reported by the renderer with getPoints(false). Result 4 credits them to the player
	 * and the board and adds them to goldTrophyPoints.
	 */
	private static int pendingCoins;
	/**
	 * Result table of the last finished request, taken from connection.getResult in handleEvent
	 * and read by getSetting. Building a new request sets it to null, so each handler reads only
	 * its own request's data.
	 */
	private static Hashtable settings;
	/**
	 * Vertical position of the stage bar drawn over the menu. Negative values keep it above the
	 * top edge.
	 */
	private static int delta;
	private static int summaryTop;
	private static int summaryTextTop;
	/**
	 * Session token sent as "tok" in most requests. An empty token makes runStep action 6 create
	 * an account in state 24 instead of downloading the profile in state 30.
	 */
	private static String tokenStr;
	private static int cafeId;
	/**
	 * PIN shown in the info panel. buildInfoPanel needs it non-null, so startup and the wipe set
	 * it to an empty string.
	 */
	private static String savedPin;
	/**
	 * Set to 3 after a login or a confirmed PIN, and to 2 or 1 from the "vm" setting.
	 * buildInfoPanel picks its last line and command by it, and runStep tests it for 0 and 2.
	 */
	private static int validationState;
	private static boolean autoSave;
	/**
	 * Upload counter sent as "ucnt". It restarts at 1 after a login or error code 11 and rises
	 * after each upload.
	 */
	private static int playCount;
	/**
	 * Five item icons loaded in state 4. The icon index stored in itemInfo selects one of them,
	 * for buildDialog and createItemList.
	 */
	private static Sprite[] buttons;
	private static int lastPage;
	/**
	 * Points gathered toward item 21413. Result 4 adds the round's points, and each 50000 beyond
	 * that becomes one item.
	 */
	private static int goldTrophyPoints;
	/**
	 * Starts true. runStep results that go online clear it; sendStatus sends its negation as "ia",
	 * and applyServerData reads avatars only while it is false.
	 */
	private static boolean offline;
	/**
	 * Cached leaderboards keyed by upper-cased name. Each entry keeps "nm", "tl" and "gid", and
	 * later "td" for its table.
	 */
	private static Hashtable leaderEntries;
	/**
	 * Maps a row number as text ("0", "1", ...) to the name key used in leaderEntries.
	 */
	private static Hashtable leaderNames;
	/**
	 * When set, the progress-saved screen 57 is shown before leaving the new-items screen.
	 */
	private static boolean confirmPending;
	/**
	 * Optional hot data from service path 11: hotCode is the shown text, hotLabel and hotLink are
	 * extra strings. saveState writes them only while hotAvailable is set.
	 */
	private static String hotLink;
	private static String hotLabel;
	private static String hotCode;
	private static boolean hotCodeUnseen;
	/**
	 * True when the last reply for path 11 carried a "hotc" value.
	 */
	private static boolean hotAvailable;
	/**
	 * One-off flags consumed at loading step 185 of state 4, levelAdvanced first. Only when
	 * neither is set is returnScreen applied.
	 */
	private static boolean refreshBoard;
	private static boolean levelAdvanced;
	private static boolean boardSavePending;
	/**
	 * Set at startup when parameter 10 is present. It adds the help entry, stops crediting points,
	 * and forces a full repaint each frame.
	 */
	public static boolean hasHelp;
	/**
	 * Set at startup from parameter 5. It adds the ad commands and menu entries and enables banner
	 * preloading.
	 */
	private static boolean hasAds;
	private static boolean hasServerLink;
	/**
	 * Interstitial overlay state. Its check results put state 56 in front of other states, and its
	 * tick ends state 56.
	 */
	private static AdBanner interstitialAd;
	/**
	 * Maps an item key (Integer) to a Vector of its name and icon index, where the index selects a
	 * sprite in buttons. loadTrophies replaces it from the server, and saveState and loadState
	 * keep it.
	 */
	public static Hashtable itemInfo;
	/**
	 * Name typed at login. It is applied to the player after the profile download in state 30, or
	 * used once by runStep to start the game.
	 */
	private static String pendingName;
	/**
	 * Makes the next pass of state 4 save the session and preferences and re-initialise the
	 * renderer. State 57 also uses it to choose state 4 over state 10.
	 */
	private static boolean returnToMenu;
	private static int pauseTimer;
	/**
	 * Raw time of the current frame, kept for screen animations while elapsed may be batched or
	 * capped.
	 */
	private static int deltaTime;
	/**
	 * Milliseconds left before another command key event is accepted.
	 */
	private static int cooldown;
	/**
	 * Counters the summary state 16 draws as bars: the team goal, the points still missing for it,
	 * the next item's cost and the points still missing for that item.
	 */
	private static int teamPointsLeft;
	private static int teamGoalScore;
	private static int nextItemPointsLeft;
	private static int nextItemCost;
	private static boolean hasNextItem;
	/**
	 * Text id and key of an item just earned, shown by buildDialog. The key is -1 when there is
	 * none.
	 */
	private static int newItemNameId;
	private static int newItemKey;
	private static int contentHeight;
	private static String[] nextItemLines;
	private static String[] teamGoalLines;
	private static int panelTop;
	/**
	 * State that led back into state 3: 12 after the ad overlay and 5 after the renderer, -1
	 * otherwise. Screen 99 uses it to choose where action 15 returns to.
	 */
	public static int returnOrigin;
	/**
	 * When set, the next entry into state 9 restores a renderer page instead of running its normal
	 * entry.
	 */
	private static boolean pendingNav;
	private static boolean alertShown;
	private static boolean preferenceSavePending;
	/**
	 * Count of menu visits after a team attempt, capped at 5. At 5 with no validation it shows
	 * screen 102 once and moves to 6.
	 */
	private static int hintCount;
	private static boolean profileLoaded;
	/**
	 * True until one reply for the hot data has been handled, so profile uploads ask for it only
	 * once.
	 */
	private static boolean awaitingHot;
	private static boolean bannersPreloaded;
	/**
	 * Where state 56 goes when the interstitial ends: postClearState is the next state, nextPhase
	 * the timeline index when that state is 5, and nextStep the screen code when it is 3.
	 */
	private static int postClearState;
	private static int nextPhase;
	private static int nextStep;
	private static boolean skipRandomSound;
	public static int[] imageResIds;
	/**
	 * Width of barFill, the full length of every progress bar drawn with it.
	 */
	private static int barMaxWidth;
	/**
	 * Set by refreshAll and by hint drawing. paintBoard repaints the layers under a centred panel
	 * once and then clears it.
	 */
	private static boolean dirty;
	/**
	 * Sprites by resource index, 182 slots. initStage loads them one per step as marked in
	 * boardState slot 2, and releaseResources frees those it marked with 2.
	 */
	public static Sprite[] sprites;
	/**
	 * Points needed for the next team level, indexed by the current level. buildMenus uses the
	 * first table for a team outside mode 1 and the second otherwise.
	 */
	public static int[] onlineLevelPoints;
	public static int[] levelValues;
	/**
	 * Entry ids of the main menu list in display order. buildEntryList fills it, and key handling
	 * wraps the entry index by its length.
	 */
	private static byte[] entryIds;
	/**
	 * Standard dialog size, set once when boardState is first built in state 4 and used by nearly
	 * every screen builder.
	 */
	public static int dialogBoxWidth;
	public static int dialogBoxHeight;
	private static byte[] offsetTable;
	private static Image cachedImage;
	/**
	 * Team passcode typed on screen 77. Join requests send it, and it is cleared when a profile is
	 * applied or when the server rejects it.
	 */
	private static String passcode;
	/**
	 * Set by a confirm on the entry list. runStep resolves the chosen entry on its next pass and
	 * clears it.
	 */
	private static boolean menuEntryConfirmed;
	/**
	 * Makes buildMenus add the invite screens 76 and 77, and makes the shop entry open 76 once.
	 */
	private static boolean teamInvitePending;
	private static boolean initialized;
	private static Font[] fonts;
	/**
	 * True until the first visit to screen 1000, where one team attempt may be used.
	 */
	private static boolean attemptPending;
	private static int[] levelPackIds;
	/**
	 * Sorted list of the letters allowed in cells. buildSortTable builds it and binarySearch looks
	 * letters up in it.
	 */
	private static int[][] sortedLetters;
	/**
	 * Packed progress for each of the 100 levels. loadLevel with restore unpacks the slot of the
	 * level it loads.
	 */
	public static byte[][] savedLevels;
	/**
	 * Number of counters kept in grid slot 3, and how many of them saveState and loadState write
	 * and read.
	 */
	private static int cellCount;
	private static char[] alphabet;
	private static char[] upperAlphabet;
	private static int[] barOffsets;
	private static int[] barSizes;
	private static int highlightColor;
	/**
	 * Drawing surface of the board painters. Slot 1 is its Graphics, and slot 0 is an int pair
	 * that drawMarkers reads as width and height.
	 */
	public static Object[] canvasBuffer;
	private static Object[] boardCells;
	/**
	 * Cell size in pixels and step between cells. The step is one less than the size, so
	 * neighbouring cells share a border line.
	 */
	private static int cellPixels;
	private static int cellStride;
	private static int gapLeft;
	private static int gapRight;
	private static int boardCols;
	private static int boardPixelWidth;
	private static int fontHeight;
	private static int[] frameBounds;
	private static int[] boardBounds;
	private static int[] offsetPos;
	private static int[] layoutBounds;
	private static int[] drawOffsets;
	private static int padding;
	private static int boardTop;
	public static int boxesBottomY;
	/**
	 * Series tables from createSeries: [0] holds both counts and origins, [1] and [2] the sizes,
	 * and [3] and [4] the positions built from them.
	 */
	private static int[][] boxLayout;
	private static int[][] buttonLayout;
	private static int[][] infoLayout;
	private static int[][] frameLayout;
	private static String[] cluesHeaderLines;
	private static String[] clueWords;
	/**
	 * Message bar heights, target and current, both in 13-bit fixed point. updateFrame eases the
	 * current height toward the target.
	 */
	private static int messageBarTargetHeight;
	private static int messageBarHeight;
	private static String hintText;
	private static String[] helpLines;
	private static String[] popupLines;
	/**
	 * baseTime at which the popup was shown, and how many milliseconds it stays. A value of 0 in
	 * popupTicks means it does not time out.
	 */
	private static int popupShownAt;
	private static int popupTicks;
	private static boolean messageBarDirty;
	public static boolean clueBarEnabled;
	/**
	 * Effect table as an int list of four-int entries: type, start time, duration and key. A type
	 * of 0 marks a free slot that insertEntry reuses.
	 */
	private static int[][] entryTable;
	/**
	 * For each cell, 1 plus the slot of the effect entry that owns it, or 0. drawBoard reads it to
	 * find a cell's flash.
	 */
	private static byte[][] occupancy;
	/**
	 * Effect clock in milliseconds, raised by 20 on each updateFrame call.
	 */
	private static int baseTime;
	/**
	 * Milliseconds of the reward pulse left. While positive, the progress bar swells toward full
	 * and its colours flash.
	 */
	private static int pulseTimeLeft;
	/**
	 * Shown and target fill of the progress bar in 13-bit fixed point, where 8192 is full.
	 */
	private static int progressShown;
	private static int progressTarget;
	private static int[] offsets;
	private static int animationTick;
	private static Image[] tileImages;
	private static Image cursorImage;
	private static int[] scratchRect;
	private static int[] tempRect;
	private static int[] scratchEntry;
	/**
	 * Unit steps for four directions; index 0 steps y by -1, index 1 steps x by +1, and so on
	 * clockwise.
	 */
	public static final int[] dirX = {0, 1, 0, -1};
	public static final int[] dirY = {-1, 0, 1, 0};

	static
	{
		int[] neighborX = {0, 1, 1, 1, 0, -1, -1, -1};
		int[] neighborY = {-1, -1, 0, 1, 1, 1, 0, -1};
		// Heights of the four rows and widths of the three columns of frame pieces that drawBoard
		// copies from image 23.
		barOffsets = new int[]{32, 24, 0, 8};
		barSizes = new int[]{32, 64, 32};
		frameBounds = new int[4];
		boardBounds = new int[4];
		offsetPos = new int[2];
		layoutBounds = new int[2];
		drawOffsets = new int[4];
		entryTable = createIntList();
		offsets = new int[2];
		scratchRect = new int[4];
		tempRect = new int[4];
		scratchEntry = new int[4];
		// One resource id per pack. loadLevel reads level n from pack n / 10, so levels 0 to 99
		// map onto the ten packs and match the 100 slots of savedLevels.
		levelPackIds = new int[]{65541, 65542, 65543, 65544, 65545, 65546, 65547, 65548, 65549, 65550};
		savedLevels = new byte[100][];
		cellCount = 3;
		onlineLevelPoints = new int[]{0, 28500, 48000, 60000, 120000};
		levelValues = new int[]{0, 2700, 4500, 5600, 11100};
		initialized = true;
		attemptPending = true;
		lockState = -1;
		// key codes of '4', '6', '8', '2', '3', '2', '6', '7'
		secretKeySequence = new int[]{52, 54, 56, 50, 51, 50, 54, 55};
		offline = true;
		newItemKey = -1;
		returnOrigin = -1;
		awaitingHot = true;
		postClearState = -1;
		nextPhase = -1;
		nextStep = 106;
		imageResIds = new int[]{
			-1, -1, 65558, -1,
				65559, 65560, -1, -1,
				-1, -1, -1, -1,
				65561, -1,
		};
	}

	/**
	 * Returns a new 30-slot screen array initialised by CanvasUtil.initState.
	 */
	public final Object[] createPlayerState()
	{
		Object[] sceneState = new Object[30];
		CanvasUtil.initState(sceneState);
		return sceneState;
	}

	/**
	 * Handles one key event. Nothing happens while a state change is queued, or in states 0, 4, 6,
	 * 7, 8, 10 and 58. keyConfirm is true for action 53 on keyState 0 or for command type 0 on
	 * keyState 3, and keyCancel for command type 2. Each state then acts on these or passes the
	 * raw key to its screen.
	 */
	public final void checkKeyPress(int key, int keyState)
	{
		if (lockState != -1)
		{
			return;
		}

		if (currentState != 0 && currentState != 10 && currentState != 4 && currentState != 58 && currentState != 6
				&& currentState != 7 && currentState != 8)
		{
			int keyAction = Resources.getKeyAction(key);
			boolean keyConfirm = keyState == 0 && keyAction == 53;

			// repeated key events are throttled
			if (keyState == 3)
			{
				// Command events that arrive within 300 ms of the last accepted one are dropped;
				// update subtracts each frame's time from cooldown.
				if (cooldown > 0)
				{
					return;
				}
				cooldown = 300;
			}

			boolean keyCancel = false;
			if (keyState == 3)
			{
				try
				{
					// If reading the command type throws, the whole event is ignored.
					int commandType = Resources.getKeyState(key);
					keyConfirm |= commandType == 0;
					keyCancel = commandType == 2;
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
						// Any key pressed during the splash states 1 and 2 sets elapsed to
						// 5000 before the timer update.
						elapsed = 5000;
					}
					updateTimer();
					return;
				case 3:
					if (keyState == 0)
					{
						// The login sequence advances only while each pressed key code matches the
						// next expected one. Any wrong key, or any key while nothing is matched,
						// sends secretKeyStep back to 0.
						if (!secretUnlocked && secretKeySequence[secretKeyStep] == key)
						{
							// On the last matching key the code screen 19 opens over an activated
							// renderer. From then on saveState and loadState return at once.
							if (++secretKeyStep >= secretKeySequence.length)
							{
								secretUnlocked = true;
								if (renderer == null)
								{
									renderer = CanvasUtil.create();
								}
								renderer.activate();
								secretCodeScreen = createPanel(166, 167, 1, 0);
								setStage(19);
							}
						}
						else if (secretUnlocked)
						{
							// After the unlock, action 48 in state 3 adds 100 to the player's
							// score.
							if (keyAction == 48)
							{
								player.addScore(100);
							}
						}
						else
						{
							secretKeyStep = 0;
						}
					}

					if (boardState != null)
					{
						Object[] screen = boardState;
						// Keys reach the menu only while no screen change is pending in slot 1 of
						// boardState[4].
						if (((int[]) screen[4])[1] == -1)
						{
							int screenAction = Resources.getKeyAction(key);
							boolean screenConfirm = keyState == 0 && screenAction == 53;
							int repeat = 0;
							// noBinding marks a confirm press on a key with no binding for slot 1.
							// On the name screen 90 it submits the typed name.
							boolean noBinding = screenConfirm && Resources.getKeyBinding(key, 1) == null;
							boolean screenCancel = false;
							if (keyState == 3)
							{
								int commandType = Resources.getKeyState(key);
								screenConfirm |= commandType == 0;
								screenCancel = commandType == 2 || commandType == 3;
							}

							// Codes below 1000 are screens in screen[10]. The entry list 1001 is
							// handled in the branch below.
							if (((int[]) screen[4])[0] < 1000)
							{
								if (keyState == 0 && isRowIndex(((int[]) screen[4])[0]) && (screenAction == 52 || screenAction == 54))
								{
									int row = ((int[]) screen[4])[0];
									Resources.clearKeys();
									Resources.clearKeys();
									// rows 11 to 15 wrap around
									if (screenAction == 54)
									{
										// Moving right from 15 gives 11, and moving left from 11
										// gives 15. The new code is only queued in slot 1, and
										// runStep switches screens on its next pass.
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

								// Every key goes to the current screen unless it submits a name,
								// action 19 is requested, action 21 was the last returned, or no
								// screen is current. A submission is a confirm with no binding, or
								// command key 1, on screen 90.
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
									// A name shorter than three characters is ignored, so the name
									// screen stays open.
									if ((enteredName = CanvasUtil.getItemText(((Object[][]) screen[10])[90], 0)).length() >= 3)
									{
										startGame(screen, enteredName);
										return;
									}
								}
							}
							else if (((int[]) screen[4])[0] == 1001)
							{
								// On the entry list a confirm only sets menuEntryConfirmed;
								// runStep resolves the entry on its next pass.
								if (screenConfirm)
								{
									menuEntryConfirmed = true;
									return;
								}

								if (keyState == 0)
								{
									if (screenAction == 50)
									{
										// Adding length - 1 and then taking the modulo below steps
										// back one with wrap-around: with 7 entries, index 0
										// becomes 6.
										int entry = ((int[]) screen[4])[3] + (entryIds.length - 1);
										((int[]) screen[4])[3] = entry;
									}
									else if (screenAction == 56)
									{
										int entry = ((int[]) screen[4])[3] + 1;
										((int[]) screen[4])[3] = entry;
									}
									int entry = ((int[]) screen[4])[3] % entryIds.length;
									((int[]) screen[4])[3] = entry;
									CanvasUtil.activate(((Object[][]) screen[11])[((int[]) screen[4])[3]]);
									return;
								}

								// Cancel on the entry list queues the quit screen 46.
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
					CanvasUtil.handleKey(levelTimelines[levelIndex], key, keyState);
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
					if (keyConfirm)
					{
						// retCode 3 on the message screen wipes all saved data: state 4 sees
						// wipePending and clears the records.
						if (connection.retCode == 3)
						{
							wipePending = true;
							setStage(4);
							busy = false;
							board = null;
							refreshBoard = false;
							levelAdvanced = false;
						}
						else
						{
							// Otherwise the service that answered decides the next step. Listed
							// codes count as handled and return to the menu or reload it, and
							// anything else falls back to the full reload in state 4.
							switch (connection.serviceIndex)
							{
								case 0:
									// retCode 200 is the status handleEvent sets for an existing
									// account, so confirming that message sends the profile in
									// state 26.
									if (connection.retCode == 200)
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
									if (connection.retCode != 100 && connection.retCode != 101 && connection.retCode != 102)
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
									if (connection.retCode != 1200 && connection.retCode != 1201 && connection.retCode != 1202
											&& connection.retCode != 1213 && connection.retCode != 1214)
									{
										setStage(4);
										break;
									}
									busy = false;
									loadingStep = 0;
									loadingScreenShown = false;
									setStage(58);
									break;
								case 10:
									if (connection.retCode != 1204 && connection.retCode != 1205)
									{
										setStage(4);
										break;
									}
									busy = false;
									loadingStep = 0;
									loadingScreenShown = false;
									setStage(58);
									break;
								case 13:
									clearTableData(true);
									loadingStep = 0;
									loadingScreenShown = false;
									setStage(58);
									if (connection.retCode > 0)
									{
										busy = false;
									}
									break;
								case 14:
									clearTableData(false);
									setStage(3);
									setPhase(boardState, 91);
									if (connection.retCode > 0 && connection.getResponse().containsKey("errors"))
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
									levelAdvanced = false;
									if (gameMode == 1)
									{
										returnScreen = 100;
									}
									setStage(4);
									break;
							}
						}
						// The finished request is dropped, so the next network state builds a new
						// one.
						connection = null;
						return;
					}
					// Until confirmed, keys go to the request's own message screen.
					connection.keyEvent(key, keyState);
					return;
				case 12:
					Overlay.keyEvent(key, keyState);
					return;
				case 13:
					alertShown = false;
					if (keyConfirm)
					{
						renderer.close();
						// returnScreen tells state 4 which screen to open once loaded: 16 without
						// a stage, otherwise the row screen of the current stage's slot, that is
						// slot + 11.
						if (!player.hasStage())
						{
							returnScreen = 16;
						}
						else
						{
							returnScreen = player.getStageSlot(player.getStage()) + 11;
						}
						returnToMenu = true;
						// With confirmPending the progress-saved screen 57 comes first; it then
						// goes to state 4 or 10 by returnToMenu.
						if (!confirmPending)
						{
							setStage(4);
							return;
						}
						setStage(57);
						return;
					}
					if (keyCancel)
					{
						if (!board.isInTeam() && player.getActiveStage() == -1)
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
					CanvasUtil.handleKey(newItemsScreen, key, keyState);
					return;
				case 14:
					if (keyConfirm)
					{
						renderer.close();
						// Confirm on the level screen saves, then goes to state 40 while offline
						// is set and to the upload state 20 otherwise.
						saveState();
						if (offline)
						{
							setStage(40);
							return;
						}
						setStage(20);
						return;
					}
					if (keyCancel)
					{
						setStage(10);
						return;
					}
					CanvasUtil.handleKey(levelScreen, key, keyState);
					return;
				case 15:
					alertShown = true;
					if (keyConfirm)
					{
						setStage(10);
						return;
					}
					CanvasUtil.handleKey(alertScreen, key, keyState);
					return;
				case 16:
					if (keyConfirm)
					{
						// A pending scroll offset is undone first, and that confirm press does
						// nothing else. Only a later confirm opens the item dialog or the
						// game update.
						if (pendingBonus != 0)
						{
							nextItemPointsLeft -= pendingBonus;
							teamPointsLeft -= pendingBonus;
							pendingBonus = 0;
							Resources.refresh();
							Resources.setSoftKeyCommand(1, 0);
							return;
						}
						if (newItemKey != -1)
						{
							// itemInfo must hold a Vector for newItemKey whose element 1 is an
							// Integer. Clearing the id afterwards makes sure the dialog opens only
							// once.
							int iconIndex = (Integer) ((Vector) itemInfo.get(new Integer(newItemKey))).elementAt(1);
							buildDialog(newItemNameId, iconIndex);
							newItemKey = -1;
							return;
						}
						updateGame();
						return;
					}
					break;
				case 17:
					if (keyConfirm)
					{
						updateGame();
						return;
					}
					CanvasUtil.handleKey(dialogItems, key, keyState);
					return;
				case 18:
					if (keyConfirm)
					{
						// Confirm on the create-avatar screen reloads the menus through state 4,
						// with refreshBoard set so the first pending flag is consumed.
						refreshBoard = true;
						returnToMenu = true;
						setStage(4);
						renderer.close();
						return;
					}
					if (keyCancel)
					{
						setStage(10);
						return;
					}
					CanvasUtil.handleKey(createAvatarScreen, key, keyState);
					break;
				case 19:
					if (keyConfirm)
					{
						setStage(3);
						return;
					}
					CanvasUtil.handleKey(secretCodeScreen, key, keyState);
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
					if (keyCancel)
					{
						cancelRequested = true;
						return;
					}
					break;
				case 56:
				{
					AdBanner banner;
					// Keys reach the interstitial only while it is visible and not closing.
					if ((banner = interstitialAd).visible && !banner.closing)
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
					if (keyConfirm)
					{
						// The saved-progress notice is shown once; clearing confirmPending keeps
						// it from coming back.
						confirmPending = false;
						if (returnToMenu)
						{
							setStage(4);
							return;
						}
						setStage(10);
						return;
					}
					CanvasUtil.handleKey(progressSavedScreen, key, keyState);
					return;
				default:
					break;
			}
			return;
		}
	}

	/**
	 * Builds the new-item dialog and opens it as state 17: text 184 formatted with the item name
	 * textId, and the icon buttons[buttonIndex] beside it. buttonIndex comes from itemInfo and has
	 * to be below 5.
	 */
	private static void buildDialog(int textId, int buttonIndex)
	{
		Object[] sceneState = new Object[30];
		CanvasUtil.initState(sceneState);
		dialogItems = sceneState;
		CanvasUtil.setStyle(sceneState, 1, 2, 3);
		CanvasUtil.addText(dialogItems, Resources.getText(183));
		String text2 = Resources.getText(184);
		Object icon = null;
		String text = Resources.format(text2, new String[]{Resources.getText(textId)});
		CanvasUtil.addSpriteItem(dialogItems, 0, 1, null, buttons[buttonIndex], 0);
		CanvasUtil.addImageItem(dialogItems, 1, 1, text, (Image[]) null, 0);
		CanvasUtil.setBoxSize(dialogItems, dialogBoxWidth, dialogBoxHeight);
		CanvasUtil.setOption(dialogItems, 1, 0);
		setStage(17);
	}

	/**
	 * Handles platform actions. Action 0 sets the interstitial to 6 and, from the ad overlay 12 or
	 * the renderer 9, returns to the menu or restarts the renderer; in state 3 or 12 with no
	 * request running it then queues screen 99. Action 1 sets the interstitial to 7 and resets
	 * CanvasUtil, action 3 stops the renderer and saves, and action 5 shows state 56.
	 */
	public final void processAction(int action)
	{
		if (action == 0)
		{
			checkKeyPress(0, 1);

			if (interstitialAd != null)
			{
				interstitialAd.setState(6);
			}

			loadingScreenShown = false;
			if ( currentState == 12 )
			{
				setPhase(boardState, -1);
				// Here currentState is 12, so returnOrigin is set to 12 before the stage changes to
				// 3.
				returnOrigin = currentState;
				skipRandomSound = true;
				setStage(3);
			}
			else if ( currentState == 9 )
			{
				// In renderer mode 5 the menu returns with screen 99 queued and returnOrigin 5; in
				// other modes the renderer keeps running.
				if ( renderer.getMode() == 5 )
				{
					setStage(3);
					queueAction(boardState);
					skipRandomSound = true;
					returnOrigin = 5;
				}
				else
				{
					renderer.setRunning(true);
				}
			}

			if (connection == null && (currentState == 3 || currentState == 12))
			{
				// queueAction saves the current screen in slot 2 and shows screen 99; action 15 on
				// 99 later returns to it.
				dirty = true;
				queueAction(boardState);
				return;
			}
		}
		else if (action == 1)
		{
			if (interstitialAd != null)
			{
				interstitialAd.setState(7);
			}

			CanvasUtil.reset();
		}
		else if (action == 3)
		{
			if (renderer != null)
			{
				renderer.stop();
			}

			savePreference();
			saveState();
		}
		else if (action == 5)
		{
			setStage(56);
		}
	}

	/**
	 * Looks a key up in the last result table and returns null when it is absent; settings must
	 * not be null.
	 */
	private static Object getSetting(String key)
	{
		if (settings.containsKey(key))
		{
			return settings.get(key);
		}
		else
		{
			return null;
		}
	}

	/**
	 * Ends a network flow. Unless exit was requested, it saves, clears busy, the result table and
	 * the cached leaderboards, and then reloads through state 4.
	 */
	private static void resetGame()
	{
		if (!exitRequested)
		{
			saveState();
			busy = false;
			settings = null;
			clearTableData(true);
		}

		setStage(4);
	}

	/**
	 * Applies a team record from the server. cafeid, passcode and name are read, a new Attempts
	 * board is built for the name, and the record "pr" gives its score, level and turns. Unless
	 * offline is set, the avatar list "ava" is walked: the entry whose name matches the player's,
	 * ignoring case, restores the player's profile once after a download, and each other entry
	 * becomes a team entry.
	 */
	private static void applyServerData(Hashtable team)
	{
		if (team == null)
		{
			return;
		}

		cafeId = ((Integer)team.get("cafeid")).intValue();
		String teamPasscode = (String)team.get("passcode");
		String name = (String)team.get("name");

		// A name that differs from the current team name is added to the known name and passcode
		// lists, unless it is already there, and refreshBoard is set.
		if (!name.equals(player.getTeamName()))
		{
			String token2 = teamPasscode;
			String name2 = name;

			// remember the name and its passcode unless already known
			lookupLoop:
			{
				if (teamNames != null)
				{
					for (int i = 0; i < teamNames.length; i++)
					{
						if (teamNames[i].equals(name2))
						{
							break lookupLoop;
						}
					}
				}

				int size = 1;

				if (teamNames != null)
				{
					size += teamNames.length;
				}

				// The parallel arrays grow by one. Index i of teamPasscodes always holds the passcode
				// for teamNames[i].
				String[] labels = new String[size];
				String[] codes = new String[size];

				if (teamNames != null)
				{
					for (int i = 0; i < teamNames.length; i++)
					{
						labels[i] = teamNames[i];
						codes[i] = teamPasscodes[i];
					}
				}

				labels[size - 1] = name2;
				codes[size - 1] = token2;
				teamNames = labels;
				teamPasscodes = codes;
			}
			board = new Attempts(name);
			refreshBoard = true;
		}
		else
		{
			board = new Attempts(name);
		}

		// setTeam is called both before and after the record is applied, so the player first
		// takes the reset board and then the updated one.
		player.setTeam(board);
		// The board is reset before the record's values are applied, so only the values from "pr"
		// remain.
		board.reset();
		board.passcode = teamPasscode;
		Hashtable record = (Hashtable)team.get("pr");
		board.setScore(((Integer)record.get("sc")).intValue());
		board.setLevel(((Integer)record.get("le")).intValue());
		board.setTurns(((Integer)record.get("nt")).intValue());
		player.setTeam(board);

		Vector avatars;
		if (!offline && (avatars = (Vector)team.get("ava")) != null)
		{
			// Team entries are numbered from 1 in list order, skipping the player's own entry, so
			// the numbering has no gap.
			int sequence = 1;
			for (int i = 0; i < avatars.size(); i++)
			{
				Hashtable entry = (Hashtable)avatars.elementAt(i);
				String avatarName = (String)entry.get("name");
				Hashtable avatarProps = (Hashtable)entry.get("props");
				if (avatarName.toUpperCase().equals(player.getName().toUpperCase()))
				{
					Vector items = null;
					items = (Vector)entry.get("inv");

					// profileLoaded is set by a profile download in state 27 or 40. The avatar's
					// server state is merged into the player once, and the flag is then cleared.
					if (profileLoaded)
					{
						StageChain p = new StageChain(player.getName(), player.getGender(), false);
						p.importState(avatarProps, items, false);
						p.setTeam(board);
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
					board.addEntry(sequence, avatarName, avatarProps, items);
					sequence++;
				}
			}
		}
	}



    /**
     * Runs one frame. A queued state change in lockState is applied first, then the current state
     * in currentState is advanced; states 20 to 43 drive a network request, and state 3 falls
     * through to runStep last.
     */
    public final void update(int elapsed) {
        // With help enabled the whole screen is repainted every frame, except while the renderer
        // runs or is in mode 4.
        if (hasHelp && currentState != 9 && (renderer == null || renderer.getMode() != 4)) {
            GridBase.repaintNeeded = true;
        }
        boolean updateHandled = true;

        // apply a pending state change
        if (lockState != -1) {
            // Entering any network state clears the screen first.
            if (lockState >= 20 && lockState <= 43) {
                Resources.clearScreen();
            }
            switch (lockState) {
                // State 2 falls through into state 1's reset, so both start with elapsed at 0 and
                // no keys held.
                case 2:
                    Resources.playSoundNow(65552, 1);
                case 1:
                    DCGrid.elapsed = 0;
                    GridBase.keyboard.clearKeys();
                    Resources.flush();
                    break;
                case 3:
                    // Returning to state 3 picks the events to queue from the state being left.
                    // The value of currentState here is still the previous state, because it is
                    // only overwritten after this switch.
                    if (currentState == 9 && currentState(boardState) == 85) {
                        Resources.flush();
                        Resources.setSoftKeyCommand(0, 0);
                        Resources.setSoftKeyCommand(5, 0);
                    } else if (currentState == 11) {
                        Resources.flush();
                        if (((int[]) boardState[4])[1] != 68) {
                            setPhase(boardState, 1001);
                        }
                    } else if (currentState == 12 || currentState == 9 || currentState == 19) {
                        Resources.flush();
                        if (returnOrigin == 12) {
                            Resources.setSoftKeyCommand(15, 0);
                        } else {
                            Resources.setSoftKeyCommand(0, 0);
                            Resources.setSoftKeyCommand(6, 0);
                        }
                    }
                    // skipRandomSound is set by renderer result 5. It suppresses exactly one random
                    // sound on return to state 3 and is then cleared.
                    if (currentState != 17 && !skipRandomSound) {
                        playRandomSound();
                    }
                    if (skipRandomSound) {
                        skipRandomSound = false;
                    }
                    break;
                case 4:
                    Resources.clearScreen();
                    Resources.clearImageCache();
                    // secondSplashImage is dropped only when firstSplashImage was loaded, so the two
                    // images are released together.
                    if (firstSplashImage != null) {
                        secondSplashImage = null;
                    }
                    firstSplashImage = null;
                    loadingScreenShown = false;
                    loadingStep = 0;
                    Resources.flush();
                    break;
                case 6:
                case 7:
                case 8:
                    Resources.flush();
                    break;
                case 9:
                    if (pendingNav) {
                        if (returnOrigin == 5) {
                            // Return origin 5 restores the page that was saved, then returns returnOrigin
                            // to -1 so the restore happens only once.
                            renderer.setPage(CanvasUtil.savedPage, false);
                            returnOrigin = -1;
                        } else {
                            renderer.setPage(0, true);
                        }
                        pendingNav = false;
                        break;
                    }
                    // Entering the renderer state from mode 2 resets the renderer, and from mode 4
                    // finishes that mode.
                    if (renderer.getMode() == 2) {
                        renderer.reset();
                        break;
                    }
                    if (renderer.getMode() == 4) {
                        renderer.finishMode();
                    }
                    break;
                case 10:
                    loadingScreenShown = false;
                    Resources.clearScreen();
                    Resources.clearImageCache();
                    loadingStep = 0;
                    Resources.flush();
                    // If the renderer has already finished and exit is allowed, the board is
                    // skipped. lockState is set to 9 here, and the lines after this switch
                    // record it, so state 9 follows without its entry; the solved puzzle is
                    // closed here as that entry would close it.
                    if (renderer.isDone() && rendererLoaded) {
                        renderer.reset();
                        renderer.finishMode();
                        lockState = 9;
                    }
                    break;
                case 11:
                case 16:
                    // Each dialog state lays out its screen once on entry.
                    CanvasUtil.layout(headerItems);
                    break;
                case 12:
                    Resources.flush();
                    Resources.clearScreen();
                    AdBanner.show();
                    break;
                case 13:
                    CanvasUtil.layout(newItemsScreen);
                    break;
                case 14:
                    CanvasUtil.layout(levelScreen);
                    break;
                case 15:
                    CanvasUtil.layout(alertScreen);
                    break;
                case 17:
                    CanvasUtil.layout(dialogItems);
                    break;
                case 18:
                    CanvasUtil.layout(createAvatarScreen);
                    break;
                case 19:
                    CanvasUtil.layout(secretCodeScreen);
                    break;
                case 57:
                    CanvasUtil.layout(progressSavedScreen);
                    break;
                default:
                    break;
            }

            currentState = lockState;
            lockState = -1;
        }

        // A pending timeline index is shown only in state 5 or while returnOrigin is set;
        // otherwise it stays queued.
        if (imgState != -1 && (currentState == 5 || returnOrigin != -1)) {
            levelIndex = imgState;
            CanvasUtil.layout(levelTimelines[levelIndex]);
            imgState = -1;
        }

        // deltaTime keeps this frame's raw time for screen animations, while elapsed below may be
        // batched.
        deltaTime = elapsed;

        // most states only update once enough time has passed
        if (currentState != 9 && currentState != 4 && currentState != 10
                && (currentState != 3 || currentState(boardState) >= 1000)) {
            // pauseTimer gathers the time of held-back frames until it reaches 30; that time is
            // then the step, and the count starts again.
            if ((pauseTimer += elapsed) < 30) {
                return;
            }
            elapsed = pauseTimer;
            pauseTimer = 0;
            // A batch never counts for more than 125 ms, so after a 400 ms stall the step is 125.
            if (elapsed > 125) {
                elapsed = 125;
            }
        }
        if (cooldown > 0) {
            cooldown -= elapsed;
        }

        switch (currentState) {
            case 0:
                // startup: one loading step per frame
                if (loadingScreenShown) {
                    // Startup runs one step per frame: 0 reads parameters and registers commands,
                    // 1 loads the preference and splash images, 2 fonts, 3 level data, 4 the
                    // options screen, 5 sprites and the spinner, 6 and 7 the renderer, 8 the
                    // interstitial, and 9 the welcome screen and the next state.
                    if (loadingStep == 0) {
                        tokenStr = "";
                        savedPin = "";
                        playCount = 1;
                        // Parameter 13, when present and not "nolink", enables the server link.
                        // Without it mode 1 is forced and the base URL is emptied.
                        if (Resources.getParam(13) != null && !Resources.getParam(13).equals("nolink")) {
                            hasServerLink = true;
                            ServiceConnection.startConnection();
                        } else {
                            ServiceRequest.baseUrl = "";
                            gameMode = 1;
                            hasServerLink = false;
                        }
                        if (Resources.getParam(10) != null) {
                            hasHelp = true;
                        }
                        hasAds = Resources.getParam(5) != null;
                        registerCommands();
                    } else if (loadingStep == 1) {
                        loadPreference();
                        firstSplashImage = Resources.loadImage(65557);
                        secondSplashImage = Resources.loadImage(imageResIds[12]);
                    } else if (loadingStep == 2) {
                        Font fnt = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                        try {
                            Font[] fontArray = new Font[1];
                            CanvasUtil.fillFonts(fontArray, fnt);
                            fonts = fontArray;
                        } catch (IOException ex) {
                        }
                    } else if (loadingStep == 3) {
                        loadLevelData();
                    } else if (loadingStep == 4) {
                        levelTimelines = new Object[2][];

                        Object[] optMenu = new Object[30];
                        CanvasUtil.init(optMenu);
                        CanvasUtil.setLayout(optMenu, 1, 2, 3);
                        CanvasUtil.setOption(optMenu, 2, 0);
                        CanvasUtil.setOption(optMenu, 7, 1);
                        CanvasUtil.addImageItem(optMenu, 0, 1, null,
                                new Image[]{Resources.loadImage(65565)}, -1);
                        CanvasUtil.addImageItem(optMenu, 1, 1, Resources.getResource(49), (Image[]) null, -1);
                        CanvasUtil.layout(optMenu);
                        CanvasUtil.setBoxSize(optMenu, Resources.getWidth(), Resources.getHeight());

                        levelTimelines[1] = optMenu;
                    } else if (loadingStep == 5) {
                        try {
                            Sprite.init();
                        } catch (IOException ex) {
                        }
                        if (loadingSpinner == null) {
                            ServiceRequest.setSpinner(loadingSpinner = new Sprite(Sprite.loadImage(131097), true));
                        } else {
                            loadingSpinner.setFrame(0);
                        }
                    } else if (loadingStep == 6) {
                        renderer = CanvasUtil.createRenderer();
                    } else if (loadingStep == 7) {
                        CanvasUtil.resetRenderer();
                    } else if (loadingStep == 8) {
                        interstitialAd = Resources.createDialogState();
                    } else if (loadingStep == 9) {
                        Object[] tmpItems = new Object[30];
                        CanvasUtil.init(tmpItems);
                        welcomeScreen = tmpItems;
                        CanvasUtil.setLayout(tmpItems, 1, 1, 3);
                        CanvasUtil.addImageItem(welcomeScreen, 0, 1, Resources.getResource(52), (Image[]) null, 0);
                        CanvasUtil.setBoxSize(welcomeScreen,
                                Resources.getWidth() - (Resources.getWidth() >> 4),
                                Resources.getHeight());
                        CanvasUtil.layout(welcomeScreen);

                        // When interstitial check 2 passes, state 56 runs first and then opens
                        // state 5 on timeline 1; otherwise state 5 opens at once.
                        if (interstitialAd.check(2)) {
                            nextPhase = 1;
                            postClearState = 5;
                            setStage(56);
                        } else {
                            setStage(5);
                            imgState = 1;
                        }
                    } else {
                        setStage(1);
                    }
                    loadingStep++;
                }
                break;

            case 1:
            case 2:
                updateTimer();
                break;

            case 4:
                // State 4 does nothing until loadingScreenShown is set. Until then loadingStep is held at
                // 10, the first loading step of this state.
                if (!loadingScreenShown) {
                    loadingStep = 10;
                    return;
                }

                if (loadingStep == 10) {
                    // The first pass of the reload releases the options screen built at startup.
                    if (levelTimelines[1] != null) {
                        CanvasUtil.releaseItems(levelTimelines[1]);
                        levelTimelines[1] = null;
                    }

                    if (returnToMenu) {
                        saveState();
                        savePreference();
                        if (renderer != null) {
                            renderer.init();
                        }
                        returnToMenu = false;
                    }

                    if (preferenceSavePending) {
                        savePreference();
                        preferenceSavePending = false;
                    }

                    // The menu state is built once: ten int codes with the current and pending
                    // screens at -1, five flags with flag 4 set, and three input strings.
                    if (boardState == null) {
                        Object[] tmpGameState = new Object[13];
                        tmpGameState[3] = new boolean[5];
                        tmpGameState[4] = new int[10];
                        ((int[]) tmpGameState[4])[0] = -1;
                        ((int[]) tmpGameState[4])[1] = -1;
                        ((int[]) tmpGameState[4])[4] = 0;
                        ((int[]) tmpGameState[4])[5] = 0;
                        tmpGameState[9] = new String[3];
                        ((boolean[]) tmpGameState[3])[4] = true;

                        // The standard dialog is the screen width less 28 pixels and two margins wide,
                        // and the screen height less one font height, 56 pixels and two margins
                        // high.
                        dialogBoxWidth = Resources.getWidth() - 28
                                - (CanvasUtil.getMargin() << 1);
                        dialogBoxHeight = Resources.getHeight()
                                - Resources.getFontHeight() - 56 - (CanvasUtil.getMargin() << 1);
                        boardState = tmpGameState;
                    }

                    // A fresh board on every reload; for a non-negative random value randomInt() %
                    // 5 + 2 lies between 2 and 6. loadState may replace it with the saved team's
                    // board.
                    board = new Attempts(CanvasUtil.randomInt() % 5 + 2);

                    CanvasUtil.setFont(Font.getFont(Font.FACE_MONOSPACE,
                            Font.STYLE_BOLD, Font.SIZE_MEDIUM));
                    CanvasUtil.addFont(Font.getFont(Font.FACE_MONOSPACE,
                            Font.STYLE_PLAIN, Font.SIZE_SMALL));
                    // Default item table, used until loadTrophies or loadState replaces it. Each
                    // key maps to its name text and an icon index from 0 to 4.
                    if (itemInfo == null) {
                        itemInfo = new Hashtable();
                        Vector tmpInfo = new Vector();
                        tmpInfo.addElement(Resources.getResource(0x113));
                        tmpInfo.addElement(new Integer(2));
                        itemInfo.put(new Integer(21412), tmpInfo);
                        tmpInfo = new Vector();
                        tmpInfo.addElement(Resources.getResource(0x114));
                        tmpInfo.addElement(new Integer(1));
                        itemInfo.put(new Integer(0x5409), tmpInfo);
                        tmpInfo = new Vector();
                        tmpInfo.addElement(Resources.getResource(0x115));
                        tmpInfo.addElement(new Integer(0));
                        itemInfo.put(new Integer(21413), tmpInfo);
                        tmpInfo = new Vector();
                        tmpInfo.addElement(Resources.getResource(-2));
                        tmpInfo.addElement(new Integer(3));
                        itemInfo.put(new Integer(20203), tmpInfo);
                        tmpInfo = new Vector();
                        tmpInfo.addElement(Resources.getResource(-2));
                        tmpInfo.addElement(new Integer(4));
                        itemInfo.put(new Integer(20204), tmpInfo);
                    }
                    loadingStep++;
                } else if (loadingStep == 11) {
                    player = new StageChain("", 0, true);

                    // wipe all saved data and start over
                    if (wipePending) {
                        wipePending = false;
                        busy = false;
                        resultsApplied = false;
                        board = new Attempts(5);

                        Resources.saveRecord("data", (byte[]) null);
                        renderer = CanvasUtil.createRenderer();
                        renderer.setSavedLevels(null);
                        renderer.setData((byte[]) null);
                        try {
                            renderer.close();
                        } catch (Exception ex1) {
                        }
                        Resources.saveRecord("GAME_SAVE", (byte[]) null);
                        Resources.saveRecord("GAME_SETS", (byte[]) null);
                        tokenStr = "";
                        playCount = 1;
                        cafeId = 0;
                        savedPin = "";
                        offline = false;
                        validationState = 0;
                        hintCount = 0;
                        StageChain.clearFlags();
                        teamNames = null;
                        pendingName = null;
                    }
                    // The preference and session are read after the wipe, so a wipe starts from
                    // empty records; loadState rebuilds player and board when a record exists.
                    loadPreference();
                    loadState();

                    player.setTeam(board);
                    loadingStep++;
                } else if (loadingStep == 12) {
                    // The bar and token sprites are loaded once and kept across reloads.
                    if (closeButton == null) {
                        closeButton = new Sprite(Sprite.loadImage(131127), false);
                        barFrame = new Sprite(Sprite.loadImage(131131), false);
                        barBackground = new Sprite(Sprite.loadImage(131133), false);
                        barFill = new Sprite(Sprite.loadImage(131135), false);
                        tokenIcon = new Sprite(Sprite.loadImage(131139), false);
                        emptyTokenIcon = new Sprite(Sprite.loadImage(131141), false);
                    }

                    initScreens();

                    if (buttons == null) {
                        buttons = new Sprite[5];
                        buttons[0] = new Sprite(Sprite.loadImage(131148), true);
                        buttons[1] = new Sprite(Sprite.loadImage(131150), true);
                        buttons[2] = new Sprite(Sprite.loadImage(131143), true);
                        buttons[3] = new Sprite(Sprite.loadImage(131152), true);
                        buttons[4] = new Sprite(Sprite.loadImage(131154), true);
                    }

                    // Without the hasAds parameter, the ad preload steps 13 to 19 are skipped
                    // and loading jumps to step 20.
                    if (!hasAds) {
                        loadingStep = 0x14;
                    } else {
                        loadingStep++;
                    }
                } else if (loadingStep >= 0xd && loadingStep < 0x14) {
                    if (hasAds && !bannersPreloaded) {
                        // Each step from 13 to 19 preloads one banner, with index 0 to 6. This is
                        // done only the first time, because bannersPreloaded is set afterwards.
                        AdBanner.preload(loadingStep - 0xd);
                    }
                    loadingStep++;
                } else {
                    bannersPreloaded = true;
                    // From step 20 on, loadingStep minus 20 is the stage-init counter. When it
                    // reaches 185, the one-off flags are checked first, and at most one of them is
                    // consumed.
                    if (loadingStep - 0x14 == 0xb9) {
                        if (levelAdvanced) {
                            levelAdvanced = false;
                        } else if (refreshBoard) {
                            refreshBoard = false;
                        } else if (returnScreen != 0) {
                            if (isRowIndex(returnScreen)) {
                                player.saveSelection();
                            }
                            setPhase(boardState, returnScreen);
                            returnScreen = 0;
                        }
                    }
                    // initStage returns the next counter, and loadingStep keeps the offset of 20
                    // so the progress bar counts the whole reload over 206 steps.
                    loadingStep = 0x14 + initStage(boardState, (loadingStep - 0x14));
                }

                // A counter of 186 means every sprite and menu is ready: the frame is committed
                // and the menu state 3 opens.
                if ((loadingStep - 0x14) >= 0xba) {
                    Resources.commitFrame();
                    if (boardSavePending) {
                        boardSavePending = false;
                        board.setSaved(true);
                    }

                    // delta starts at the negative frame of barBackground. It is reset to
                    // 0 when the counter is unlocked and no dialog is pending.
                    delta = -barBackground.getFrame();
                    if (player.isUnlocked() && !hasPendingDialog(boardState)) {
                        delta = 0;
                    }
                    refreshAll();

                    setStage(3);
                }
                break;

            case 5:
            case 11: {
                int[] evt;
                if ((evt = CanvasUtil.updateItem(levelTimelines[levelIndex],
                        GridBase.keyboard.takeKey())) != null) {
                    if (evt[0] == 0) {
                        int pressedAction = evt[1];
                        // Only the options timeline, index 1, acts: action 2 turns sound on with
                        // mode 3 when it was off, and any other action turns it off. Both then go
                        // to the splash state 1.
                        if (levelIndex == 1) {
                            if (pressedAction == 2) {
                                if (Resources.getSoundMode() == 0) {
                                    Resources.setSoundMode(3);
                                    Resources.saveSoundMode(3);
                                }
                            } else if (Resources.getSoundMode() != 0) {
                                Resources.setSoundMode(0);
                                Resources.saveSoundMode(0);
                            }
                            setStage(1);
                            // preferenceSavePending makes the next pass through state 4 save the preference once.
                            preferenceSavePending = true;
                        }
                    }
                }
                break;
            }

            case 6:
                if (loadingScreenShown) {
                    // The first pass saves everything and moves loadingStep to 100. The next pass,
                    // with loadingStep at 50 or more, leaves the state.
                    if (loadingStep < 50) {
                        savePreference();
                        saveState();
                        loadingStep = 100;
                        break;
                    }
                    setStage(3);
                }
                break;

            case 7:
            case 12: {
                int action;
                if ((action = AdBanner.update(deltaTime)) != 0) {
                    // Overlay results 1 and 2 return to the menu state 3. Result 3 requests exit
                    // and stays, and any other non-zero result keeps the overlay.
                    if (action != 1 && action != 2) {
                        if (action == 3) {
                            exitRequested = true;
                        }
                        break;
                    }
                    setStage(3);
                }
                break;
            }

            case 8:
                if (loadingScreenShown) {
                    if (loadingStep < 50) {
                        savePreference();
                        saveState();
                        loadingStep = 100;
                        break;
                    }
                    if (pendingBonus > 0) {
                        setStage(16);
                        break;
                    }
                    if (newItemKey != -1) {
                        int iconIndex = (Integer) ((Vector) itemInfo
                                .get(new Integer(newItemKey)))
                                .elementAt(1);
                        buildDialog(newItemNameId, iconIndex);
                        newItemKey = -1;
                        break;
                    }
                    updateGame();
                }
                break;

            case 9: {
                int rendererResult = renderer.update(deltaTime);
                // The renderer's points are collected every frame, bonus and coins apart, until
                // result 4 credits them.
                pendingBonus += renderer.getPoints(true);
                pendingCoins += renderer.getPoints(false);

                if (rendererResult == 1) {
                    Resources.flush();
                    renderer.clearBoard();
                    renderer.resetState();
                    // Result 1 with an existing board reloads the menus through state 58. Without
                    // a board, the full setup in state 4 is run, and returnToMenu makes it save
                    // and initialise the renderer.
                    if (boardState != null) {
                        loadingStep = 0;
                        loadingScreenShown = false;
                        setStage(58);
                        break;
                    }
                    returnToMenu = true;
                    setStage(4);
                    break;
                }
                // Result 2 frees the menu sprites and state and drops the pending points, then
                // reloads the renderer in state 10.
                if (rendererResult == 2) {
                    if (boardState != null) {
                        releaseResources(boardState);
                        boardState = null;
                    }
                    if (player != null) {
                        player.clearPending();
                        pendingCoins = 0;
                        pendingBonus = 0;
                    }
                    loadingStep = 0;
                    setStage(10);
                    break;
                }
                if (rendererResult == 4) {
                    loadingStep = 0;

                    // credit the round's results
                    if (!resultsApplied) {
                        // Points are credited only for an unlocked player without help mode. Coins
                        // are added first, the summary counters are then captured, and the bonus
                        // is added last.
                        if (player.isUnlocked() && !hasHelp) {
                            player.accrue(pendingCoins);
                            board.addPoints(pendingCoins);
                            goldTrophyPoints += pendingCoins;
                            pendingCoins = 0;

                            hasNextItem = (player.getActiveStage() != -1);
                            nextItemCost = player.getStageOffset();
                            nextItemPointsLeft = player.getStageProgress();

                            // The board's left and used values are captured before the received
                            // items are added, so state 16 can count up from them.
                            teamGoalScore = board.getLeft();
                            teamPointsLeft = board.getRequired();

                            board.addPoints(pendingBonus);
                            player.accrue(pendingBonus);
                            goldTrophyPoints += pendingBonus;

                            int achievement;
                            // An achievement result gives item 21513, or item 21412 for result 0,
                            // and raises its count. Without one, goldTrophyPoints above 50000
                            // gives item 21413 and keeps the rest: 62000 points leave 12000.
                            if ((achievement = renderer.getResult()) != -1) {
                                newItemKey = 21513;
                                newItemNameId = 0x114;

                                if (achievement == 0) {
                                    newItemKey = 21412;
                                    newItemNameId = 0x113;
                                }
                                player.incrementCount(newItemKey);
                            } else if (goldTrophyPoints > 50000) {
                                goldTrophyPoints -= 50000;
                                player.incrementCount(21413);
                                newItemKey = 21413;
                                newItemNameId = 0x115;
                            }
                        }
                        resultsApplied = true;
                    }
                    resultsApplied = false;

                    // Unlocked players see the summary state 8 when there is a bonus or a new
                    // item, and updateGame runs otherwise. Locked players get the create-avatar
                    // screen 18.
                    if (player.isUnlocked() && !hasHelp) {
                        if (pendingBonus <= 0 && newItemKey <= -1) {
                            updateGame();
                            break;
                        }
                        setStage(8);
                        break;
                    }
                    if (!player.isUnlocked()) {
                        setStage(18);
                        break;
                    }
                    setStage(10);
                    break;
                }
                if (rendererResult == 3) {
                    setStage(10);
                    break;
                }
                if (rendererResult == 5) {
                    skipRandomSound = true;
                    setStage(3);
                }
                break;
            }

            case 10:
                if (loadingScreenShown) {
                    if (loadingStep == 0) {
                        renderer.init();
                        saveState();
                        if (boardState != null) {
                            initPanels(boardState);
                            // Result 1 leaves no screen, only the pending one it returns to:
                            // that one stands for it, so a pause has a screen to go back to.
                            ((int[]) boardState[4])[0] = ((int[]) boardState[4])[1];
                        }
                    }

                    // The renderer loads in getCount phases, one per frame; the same counter
                    // drives the progress bar in paintScreen.
                    renderer.runPhase(loadingStep);

                    if (++loadingStep >= renderer.getCount()) {
                        Resources.commitFrame();
                        rendererLoaded = true;
                        refreshAll();
                        setStage(9);
                    }
                }
                break;

            case 13:
                CanvasUtil.updateItem(newItemsScreen, deltaTime);
                break;

            case 14:
                CanvasUtil.updateItem(levelScreen, deltaTime);
                break;

            case 15:
                CanvasUtil.updateItem(alertScreen, deltaTime);
                break;

            case 16:
                CanvasUtil.updateItem(headerItems, deltaTime);
                // count the received items down one per frame
                if (pendingBonus > 0) {
                    // nextItemPointsLeft and teamPointsLeft are counted down at the same rate as
                    // pendingBonus, but each stops at zero.
                    if (nextItemPointsLeft > 0) {
                        nextItemPointsLeft--;
                    }
                    if (teamPointsLeft > 0) {
                        teamPointsLeft--;
                    }
                    if (--pendingBonus == 0) {
                        Resources.flush();
                        Resources.setSoftKeyCommand(1, 0);
                    }
                }
                break;

            case 17:
                CanvasUtil.updateItem(dialogItems, deltaTime);
                break;

            case 18:
                CanvasUtil.updateItem(createAvatarScreen, deltaTime);
                break;

            case 19:
                CanvasUtil.updateItem(secretCodeScreen, deltaTime);
                break;

            case 44:
                connection.setFrame(elapsed);
                break;

            case 56: {
                int status = interstitialAd.tick(deltaTime);
                if (status != 0) {
                    // State 56 ends when the interstitial's tick returns non-zero. The queued next
                    // state, and its timeline index or screen code, are then applied.
                    setStage(postClearState);
                    if (postClearState == 5) {
                        imgState = nextPhase;
                        break;
                    }
                    if (postClearState == 3) {
                        setPhase(boardState, nextStep);
                        playRandomSound();
                    }
                }
                break;
            }

            case 57:
                CanvasUtil.updateItem(progressSavedScreen, deltaTime);
                break;

            case 58:
                if (!loadingScreenShown) {
                    loadingStep = 10;
                    return;
                }

                // The reload runs once. loadingStep is set to 50 during the work and to 100 when
                // it is done, so the next frame goes back to state 3 at phase 1001.
                if (loadingStep < 100) {
                    Resources.clearScreen();
                    Resources.clearImageCache();
                    savePreference();
                    loadingStep = 50;
                    loadLevelData();
                    buildMenus(boardState, -1);
                    buildEntryList(boardState);
                    initScreens();
                    loadingStep = 100;
                    break;
                }
                if (secretCodeScreen != null) {
                    CanvasUtil.setTitle(secretCodeScreen, Resources.getResource(166));
                }
                setStage(3);
                setPhase(boardState, 1001);
                break;

            case 59:
            case 60:
                break;

            default:
                updateHandled = false;
                break;
        }

        // network states: build the request once, then wait for its result
        if (!updateHandled && currentState >= 20 && currentState <= 43) {
            // The request is built once per visit to a network state, and later frames only poll
            // it. If connect() returns non-zero the message screen 44 is shown; otherwise the
            // request runs on its own thread until connection.done is set.
            if (connection == null) {
                connection = new ServiceRequest();
                switch (currentState) {
                    case 20: {
                        Hashtable request = new Hashtable();
                        Hashtable props = new Hashtable();
                        Vector inventory = new Vector();
                        Hashtable profile = new Hashtable();
                        Hashtable changes = new Hashtable();
                        // autoSave decides how much of the profile goes into the change request.
                        player.exportState(props, autoSave);
                        player.exportCounts(inventory);
                        profile.put("props", props);
                        profile.put("inv", inventory);
                        changes.put("change", profile);
                        request.put("tok", tokenStr);
                        request.put("prof", changes);
                        connection.addRequest(7, request);

                        // The ranking entry sends the accrued total three times: as "chips", and
                        // as the single value of tables PT and LT.
                        Hashtable ranking = new Hashtable();
                        Integer accruedTotal = new Integer(player.getAccrued());
                        ranking.put("tok", tokenStr);
                        ranking.put("ucnt", new Integer(playCount));
                        ranking.put("ngame", new Integer(0));
                        ranking.put("chips", accruedTotal);
                        ranking.put("cafeid", new Integer(cafeId));

                        Hashtable ptItem = new Hashtable();
                        Hashtable ptTable = new Hashtable();
                        ptItem.put("PT-SC", new Integer[]{accruedTotal});
                        Vector ptRows = new Vector();
                        ptRows.addElement(ptItem);
                        ptTable.put("table", ptRows);

                        Hashtable ltItem = new Hashtable();
                        Hashtable ltTable = new Hashtable();
                        Integer[] ltScores = new Integer[1];
                        ltScores[0] = accruedTotal;
                        ltItem.put("LT-SC", ltScores);
                        Vector ltRows = new Vector();
                        ltRows.addElement(ltItem);
                        ltTable.put("table", ltRows);

                        Hashtable tables = new Hashtable();
                        tables.put("PT", ptTable);
                        tables.put("LT", ltTable);
                        ranking.put("data", tables);
                        connection.addRequest(8, ranking);

                        // Hot data is asked for only until one reply has been handled; handleEvent
                        // then clears awaitingHot.
                        if (awaitingHot) {
                            sendRequest(11, true);
                        }
                        sendStatus();
                        break;
                    }

                    case 21:
                    case 22:
                    case 23:
                    case 28: {
                        // Login states read the typed name and PIN from slots 0 and 1 of
                        // boardState[9].
                        String userName = ((String[]) boardState[9])[0];
                        String userPin = ((String[]) boardState[9])[1];
                        Hashtable serviceParams = new Hashtable();
                        serviceParams.put("un", userName);
                        serviceParams.put("pin", userPin);
                        connection.addRequest(1, serviceParams);
                        break;
                    }

                    case 24: {
                        Hashtable serviceParams = new Hashtable();
                        serviceParams.put("accountName", player.getName());
                        serviceParams.put("l", ServiceConnection.locale);
                        serviceParams.put("c", ServiceConnection.country);
                        serviceParams.put("var", new Boolean(true));
                        connection.addRequest(0, serviceParams);

                        sendRequest(12, false);
                        break;
                    }

                    case 25:
                    case 26: {
                        Hashtable serviceParams = new Hashtable();
                        Hashtable exportProps = new Hashtable();
                        Hashtable exportProfile = new Hashtable();
                        Vector exportInventory = new Vector();
                        player.exportState(exportProps, true);
                        player.exportCounts(exportInventory);
                        exportProfile.put("props", exportProps);
                        exportProfile.put("inv", exportInventory);
                        serviceParams.put("tok", tokenStr);
                        serviceParams.put("prof", exportProfile);
                        serviceParams.put("del", new Boolean(true));
                        serviceParams.put("rp", new Boolean(false));
                        connection.addRequest(5, serviceParams);

                        // The join request carries the typed passcode when there is one, and no
                        // passcode otherwise.
                        if (passcode != null) {
                            sendPasscode(passcode);
                            break;
                        }
                        sendPasscode(null);
                        break;
                    }

                    case 27:
                    case 40:
                        sendRequest(17, true);
                        sendRequest(12, false);
                        break;

                    case 29: {
                        String phoneNumber = ((String[]) boardState[9])[0];
                        Hashtable serviceParams = new Hashtable();
                        serviceParams.put("tok", tokenStr);
                        serviceParams.put("fph", phoneNumber);
                        connection.addRequest(2, serviceParams);
                        break;
                    }

                    case 30:
                        sendRequest(12, false);
                        sendRequest(3, true);
                        sendStatus();
                        break;

                    case 31:
                    case 34: {
                        String teamName = ((String[]) boardState[9])[0];
                        Hashtable serviceParams = new Hashtable();
                        serviceParams.put("name", teamName);
                        serviceParams.put("tok", tokenStr);
                        serviceParams.put("ia", new Boolean(true));
                        addDefaults(serviceParams);
                        connection.addRequest(9, serviceParams);
                        break;
                    }

                    case 32:
                        if (passcode != null) {
                            sendPasscode(passcode);
                            break;
                        }
                        sendPasscode(null);
                        break;

                    case 33:
                    case 41:
                        sendStatus();
                        break;

                    case 35:
                        sendPasscode(((String[]) boardState[9])[0]);
                        break;

                    case 36: {
                        Hashtable serviceParams = new Hashtable();
                        serviceParams.put("max", new Integer(0));
                        serviceParams.put("tok", tokenStr);
                        connection.addRequest(13, serviceParams);
                        break;
                    }

                    case 37:
                        // The board's first string is looked up in leaderNames, and the resulting key
                        // is looked up in leaderEntries to get "gid". A missing entry makes this throw.
                        sendGroupList(((Integer) ((Hashtable) leaderEntries.get(leaderNames.get(((String[]) boardState[9])[0])))
                                .get("gid")).intValue());
                        break;

                    case 38: {
                        String userName = ((String[]) boardState[9])[0];
                        String userPin = ((String[]) boardState[9])[1];
                        Hashtable serviceParams = new Hashtable();
                        serviceParams.put("un", userName);
                        serviceParams.put("pin", userPin);
                        connection.addRequest(15, serviceParams);
                        break;
                    }

                    case 39:
                        sendRequest(16, true);
                        break;

                    default:
                        break;
                }
                settings = null;
                if (connection.connect() != 0) {
                    setStage(44);
                } else {
                    new Thread(connection).start();
                }
            } else if (connection.done) {
                // The finished request's state goes to handleEvent: 0 means success, and any other
                // value takes its error branch.
                handleEvent(connection.getState());
            } else {
                connection.setFrame(elapsed);
            }
            updateHandled = true;
        }
        if (!updateHandled) {
            switch (currentState) {
                case 3: {
                    // runStep's action code picks the next state; 0 and codes with no case stay in
                    // the menu.
                    int animResult = runStep(boardState, elapsed);
                    switch (animResult) {
                        case 1:
                            renderer = CanvasUtil.createRenderer();
                            pendingBonus = 0;

                            // Dialog check 3 puts state 56 in front of the board. The board it
                            // leads to depends on rendererLoaded: 9 resumes and 10 rebuilds.
                            if (interstitialAd.check(3)) {
                                setStage(56);
                                if (rendererLoaded) {
                                    Resources.clearScreen();
                                    postClearState = 9;
                                    nextStep = 106;
                                    return;
                                }
                                postClearState = 10;
                                nextStep = 106;
                                return;
                            }
                            if (rendererLoaded) {
                                Resources.clearScreen();
                                setStage(9);
                                return;
                            }
                            setStage(10);
                            return;

                        case 2:
                        case 3:
                            setStage(12);
                            return;

                        case 4:
                            // Action 4 wipes all saved data through state 4 and restarts the
                            // trophy count.
                            wipePending = true;
                            initPanels(boardState);
                            goldTrophyPoints = 0;
                            setStage(4);
                            return;

                        case 5:
                            releaseResources(boardState);
                            initPanels(boardState);
                            // Action 5 uploads the profile in state 20 when online and idle, and
                            // takes the offline path 40 otherwise; the session is saved either
                            // way.
                            if (!offline && !busy) {
                                setStage(20);
                            } else {
                                setStage(40);
                            }
                            saveState();
                            return;

                        case 6:
                            saveState();
                            // Without a token an account is created (state 24); with one, the
                            // profile is downloaded (state 30).
                            if (tokenStr.length() == 0) {
                                offline = false;
                                teamInvitePending = false;
                                setStage(24);
                                return;
                            }
                            offline = false;
                            setStage(30);
                            return;

                        case 7:
                            offline = false;
                            setStage(28);
                            return;

                        case 8:
                            initPanels(boardState);
                            saveState();
                            if (busy) {
                                setStage(40);
                                return;
                            }
                            offline = false;
                            setStage(34);
                            return;

                        case 9:
                            initPanels(boardState);
                            saveState();
                            if (busy) {
                                setStage(40);
                                return;
                            }
                            offline = false;
                            setStage(35);
                            return;

                        case 10:
                            initPanels(boardState);
                            saveState();
                            if (busy) {
                                setStage(40);
                                return;
                            }
                            offline = false;
                            setStage(32);
                            return;

                        case 11:
                            setStage(29);
                            return;

                        case 12:
                            if (busy) {
                                setStage(40);
                                return;
                            }
                            // Leaderboards are fetched in state 36 the first time and later built
                            // from the cache.
                            if (leaderEntries == null) {
                                setStage(36);
                                return;
                            }
                            buildListPanel(boardState, leaderEntries, leaderNames);
                            setStage(3);
                            setPhase(boardState, 91);
                            return;

                        case 13: {
                            if (busy) {
                                setStage(40);
                                return;
                            }
                            String groupKey = (String) leaderNames.get(((String[]) boardState[9])[0]);
                            Hashtable groupDict = (Hashtable) leaderEntries.get(groupKey);
                            // A leaderboard entry with more than its three basic keys already
                            // holds a "td" table, so it is shown from the cache; otherwise state
                            // 37 fetches it.
                            if (groupDict.size() > 3) {
                                buildTablePanel(boardState, leaderEntries, groupKey);
                                setStage(3);
                                setPhase(boardState, 92);
                                return;
                            }
                            setStage(37);
                            return;
                        }

                        case 14:
                            setStage(38);
                            return;

                        case 15:
                        case 19:
                            clearTableData(false);
                            return;

                        case 16:
                            setStage(39);
                            return;

                        case 17:
                            setStage(9);
                            pendingNav = true;
                            return;

                        case 18:
                            setStage(26);
                            return;

                        case 20:
                            // State 6 saves only while the counter is below 50, and the loader
                            // leaves it at 206.
                            loadingStep = 0;
                            setStage(6);
                            return;

                        case 21:
                            setStage(3);
                            return;

                        case 22:
                            setStage(40);
                            return;

                        case 23:
                            clearTableData(false);
                            loadingStep = 0;
                            loadingScreenShown = false;
                            setStage(58);
                            return;

                        case 26:
                        case 27:
                        case 30:
                        case 31:
                            Resources.clearScreen();
                            postClearState = 3;
                            nextStep = 1001;
                            // The website entry (result 31) goes on to its link screen 70, whose
                            // Back returns to the menu.
                            if (animResult == 31) {
                                // Results 26, 27 and 30 return to the entry list 1001 after the
                                // interstitial.
                                nextStep = 70;
                            }
                            interstitialAd.check(4);
                            setStage(56);
                            break;

                        default:
                            break;
                    }
                    break;
                }

                default:
                    return;
            }
        }
    }


    /**
     * Délai de connexion.
     */
    private static final int CONNECTION_TIMER = 5000;

    /**
     * Durée du splash.
     */
    private static final int SPLASH_DELAY = 5000;

    /**
     * Etat de transition courant.
     */

    /**
     * Animation d'images.
     */

    /**
     * Animation de lancement.
     */

    /**
     * Gestion du timer de chargement
     */

    /**
     * Connexion serveur.
     */

    /**
     * Mode de jeu courant.
     */






    // Menus textes




    // Joueur.







    /**
     * Tables en cache.
     */





   /**
     * Construction des écrans de menu.
     */
    private static void initScreens()
    {
        try {
    	// The screens are built only once. An exception during the build is thrown on, not left to
    	// fail later on a panel that stayed null.
    	if (progressSavedScreen == null)
        {
            progressSavedScreen = createPanel(136, 262, 1, 0);
          
            Object[] items = new Object[30];
            CanvasUtil.initMenu(items);
            newItemsScreen = items;

            CanvasUtil.setLayout(items, 2, 2, 3);
            CanvasUtil.setTitle(newItemsScreen, Resources.getText(136));

            Sprite atlas = new Sprite(Sprite.loadFrames(-1), true);

            CanvasUtil.setSpriteItem(newItemsScreen, 0, 1, null, atlas, 0);

            CanvasUtil.setMenuOption(newItemsScreen, 2, 0);
            CanvasUtil.setMenuOption(newItemsScreen, 7, 1);

            levelScreen = createPanel(145, 144, 2, 7);
            

            String serverUrl = Resources.getSetting(13);

            
                if (serverUrl != null && !serverUrl.equals("nolink"))
                {
                    alertScreen = createPanel(145, 142, 1, 0);
                }
                else
                {
                    alertScreen = createPanel(145, 143, 1, 0);
                }
            

            headerItems = createPanel(182, -1, 14, 0);
            // dialogBoxHeight must already hold the standard panel height here, since it is the floor for
            // contentHeight.
            contentHeight = dialogBoxHeight;
            // m adds the header and the three summary texts wrapped at the text width; two bar
            // heights and 40 pixels of spacing are added next.
            int m = CanvasUtil.menuHeight(headerItems)
                + measureTextHeight(Resources.format(Resources.getText(203), new String[] { "1000" }))
                + measureTextHeight(Resources.getText(204))
                + measureTextHeight(Resources.getText(205));

            // Font.getFont(32, 0, 8) is the monospace, plain, small font, the same font
            // measureTextHeight wraps with; the lines are wrapped 20 pixels inside the box.
            nextItemLines = CanvasUtil.wrapText(Resources.getText(204), Font.getFont(32, 0, 8), dialogBoxWidth - 20);
            teamGoalLines = CanvasUtil.wrapText(Resources.getText(205), Font.getFont(32, 0, 8), dialogBoxWidth - 20);

            // Place pour les deux barres de progression.
            m += barBackground.height() << 1;

            m += 40;

            // The summary panel is never shorter than the standard panel height dialogBoxHeight.
            if (m > contentHeight)
            {
                contentHeight = m;
            }

            int measuredBodyHeight = m - CanvasUtil.menuHeight(headerItems);
            int bodyHeight = contentHeight - CanvasUtil.menuHeight(headerItems);

            // Vertical offset that centres the taller summary panel. For a 320-pixel screen and
            // contentHeight 200, summaryTop is 60. If the content is taller than the screen, the
            // offset is negative.
            summaryTop = (Resources.screenHeight() - contentHeight) >> 1;
            panelTop = (Resources.screenHeight() - dialogBoxHeight) >> 1;
            // The text block starts below the header and is centred in the space the header
            // leaves. The shift is half the difference between the final panel body height (bodyHeight)
            // and the measured body height (measuredBodyHeight). It is zero unless contentHeight was
            // raised to dialogBoxHeight.
            summaryTextTop = summaryTop + CanvasUtil.menuHeight(headerItems) + (bodyHeight - measuredBodyHeight >> 1);
            barMaxWidth = barFill.width();
            
            Object[] screen = new Object[30];
            CanvasUtil.initMenu(screen);
            createAvatarScreen = screen;

            CanvasUtil.setLayout(screen, 1, 2, 3);
            CanvasUtil.setTitle(createAvatarScreen, Resources.getText(185));
            CanvasUtil.setSpriteItem(createAvatarScreen, 0, 1, null, new Sprite(Sprite.loadFrames(131143), true), 0);
            CanvasUtil.setTextItem(createAvatarScreen, 1, 1, Resources.getText(186), (Image[]) null, 0);
            CanvasUtil.setBoxSize(createAvatarScreen, dialogBoxWidth, dialogBoxHeight);
            CanvasUtil.setMenuOption(createAvatarScreen, 7, 1);
            CanvasUtil.setMenuOption(createAvatarScreen, 2, 0);
        }
        
        } catch(Exception e)
        {
        	throw rethrow(e);
        }
    }
    
    /**
     * Height of a text wrapped at dialogBoxWidth - 40, counted as lines times the height of
     * fonts[0]; three lines of a 12-pixel font give 36. fonts is loaded in startup step 2.
     */
    private static int measureTextHeight(String title)
    {
        return CanvasUtil.wrapText(title, Font.getFont(32,0,8), dialogBoxWidth - 40).length * fonts[0].getHeight();
    }

    /**
     * Queues request 10 with the token, the passcode when one is given, "ia" true and the default
     * flags.
     */
    private static void sendPasscode(String code)
    {
        Hashtable params = new Hashtable();
        params.put("tok", tokenStr);
        if (code != null)
        {
            params.put("passcode", code);
        }
        params.put("ia", new Boolean(true));
        addDefaults(params);
        connection.send(10, params);
    }

    /**
     * Demande infos groupe.
     */


    private static void sendGroupList(int groupId)
    {
        // Builds a comma-separated list of the "nm" values of every cached table whose "gid"
        // equals groupId, and tags each matching table with a placeholder "td" entry. At least one
        // table must match: with none, the list stays empty and cutting off its last character
        // fails.
        Hashtable params = new Hashtable();
        params.put("tok", tokenStr);
        params.put("md", new Boolean(false));
        params.put("maxtop", new Integer(5));
        params.put("maxadj", new Integer(3));
        String[][] placeholderTable = { { "empty" }, { Resources.getText(254) } };
        Hashtable hashtable;
        String list = "";
        for (Enumeration e = leaderEntries.keys(); e.hasMoreElements();)
        {
            String key = (String) e.nextElement();
            if (((Integer) (hashtable = (Hashtable) leaderEntries.get(key))
                .get("gid")).intValue() == groupId)
            {
                hashtable.put("td", placeholderTable);
                list = list + hashtable.get("nm");
                list = list + ",";
            }
        }

        // Nettoie virgule finale
        params.put("table", list.substring(0, list.length() - 1));

        connection.send(14, params);

    }

    /**
     * Demande extended status.
     */
    private static void sendStatus()
    {
        // Queues status request 6; "ia" and the default flags are sent only while online.
        Hashtable params = new Hashtable();
        params.put("tok", tokenStr);
        params.put("ia", new Boolean(!offline));
        if (!offline) {
           addDefaults(params);
        }
        connection.send(6, params);
    }

    /**
     * Paramètres par défaut des requêtes.
     * @param params
     */

    private static void addDefaults(Hashtable params)
    {
        // Flags added to team and status requests: "max" 0, "sf" and "inv" true, "inad" false.
        params.put("max", new Integer(0));
        params.put("sf", new Boolean(true));
        params.put("inv", new Boolean(true));
        params.put("inad", new Boolean(false));
    }

    /**
     * Queues a request of the given type with no parameters, or with only the token.
     */
    private static void sendRequest(int requestType, boolean includeToken)
    {
        Hashtable params = new Hashtable();
        if (includeToken)
        {
            params.put("tok", tokenStr);
        }
        connection.send(requestType, params);
    }

    /**
     * Queues a state; update switches to it at the start of the next frame, so a later call in the
     * same frame overrides an earlier one. Entering state 20 also resets the player's accumulated
     * amount.
     */
    private static void setStage(int stateid)
    {
        if (stateid == 20)
        {
            // Progress is committed before the refresh, so the refresh does not discard it. After
            // secretUnlocked is set, only the refresh runs.
            if (!secretUnlocked)
            {
                player.commitProgress(player.getProgress());
            }
            player.resetAccumulated();
        }
        lockState = stateid;
    }

    /**
     * Advances the splash. State 1 turns into state 2 after 5000 ms, and state 2 starts the reload
     * in state 4 after another 5000 ms.
     */
    private final static void updateTimer()
    {
        elapsed += GridBase.clock.getDelta();
        if (currentState == 1)
        {
            if (elapsed >= SPLASH_DELAY)
            {
                setStage(2);
                elapsed = 0;
            }
        }
        else
        {
            if (elapsed >= CONNECTION_TIMER)
            {
                loadingStep = 0;
                setStage(4);
            }
        }
    }

    /**
     * Sauvegarde des préférences.
     */
    private final static void savePreference()
    {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(stream);
        try
        {
            int id = Resources.getPreference();
            // The record holds a single int. loadPreference reads exactly one int back, so both
            // sides must keep the same layout.
            output.writeInt(id);

            Resources.saveRecord("set", stream.toByteArray());
        }
        catch (final Exception e)
        {
        }
    }

    /**
     * Chargement des préférences.
     */
    private final static void loadPreference()
    {
        try
        {
            byte[] data = Resources.loadRecord("set");
            // With no saved record, nothing changes and preferenceApplied stays as it was.
            if (data != null)
            {
                ByteArrayInputStream stream = new ByteArrayInputStream(data);
                DataInputStream inputStream = new DataInputStream(stream);

                int id = inputStream.readInt();

                // The stored preference is applied at most once. preferenceApplied is set after the first
                // successful read, even if it was already set.
                if (!preferenceApplied)
                {
                    Resources.setPreference(id);

                    Resources.applyPreference(id);
                }
                preferenceApplied = true;
            }
        }
        catch (final IOException e)
        {
        }
    }

    /**
     * Rendu de l'écran de jeu.
     */
    public final void paintScreen(final Graphics g)
    {
        // Changement d'état en attente.
        if (lockState != -1)
        {
            return;
        }

        // Network states show the request's own screen while it is starting, with state below 3,
        // and in state 44 whenever a request is held.
        if ((currentState >= 20 && currentState <= 43)
            || currentState == 44)
        {
            if (connection != null && (currentState == 44 || connection.state < 3))
            {
                CanvasUtil.fillGradient(g, 0, 0, Resources.screenWidth(), Resources.screenHeight(), 0xbb7722, 0xa34411, 4);
                connection.render(g);
                return;
            }
        }
        switch (currentState)
        {
        case 0:
            // In stage 0 the progress value is loadingStep times ten. A value of 10 gives 100.
            drawProgress(g, loadingStep * 10, true);
            break;
        case 1:
        case 2:

            int h = Resources.screenHeight();
            int w = Resources.screenWidth();
            int x = w >> 1;
            if (currentState == 1)
            {
                g.setColor(0xffffff);
                g.fillRect(0, 0, w, h);
                g.drawImage(firstSplashImage, x, h >> 1, Graphics.HCENTER | Graphics.VCENTER);
            }
            else
            {

                CanvasUtil.fillGradient(g, 0, 0, w, h, 0xbb7722, 0xa34411, 4);
                g.getFont().getHeight();
                int y = (h - secondSplashImage.getHeight()) >> 1;

                g.drawImage(secondSplashImage, x, y, Graphics.HCENTER | Graphics.TOP);

            }
            break;
        // Jeu
        case 3:
            paintBoard(boardState, g);
            // The stage bar is drawn over the menu while flag 4 is set and no screen or dialog is
            // open, while it is still on screen, or on screen 43; otherwise it is moved off the
            // top.
            if ((((boolean[]) boardState[3])[4] && !isPreGame(boardState) && !hasPendingDialog(boardState))
                || delta > -barBackground.height() || currentState(boardState) == 43)
            {
                if ((!isPreGame(boardState) && !hasPendingDialog(boardState))
                    || currentState(boardState) == 43 || delta < -barBackground.height())
                {
                    if (delta < 0)
                    {
                        dirty = true;
                        delta = 0;
                    }
                    if (player.getActiveIndex() != -1 && !hasPendingDialog(boardState))
                    {
                        x = Resources.screenWidth() >> 1;
                        barFrame.draw(g, x, delta);
                        barBackground.draw(g, x, delta);
                        int amount = player.getUsed();
                        int full = player.getCapacity();
                        int barWw = barFill.width();
                        // The fill shows the unused share: capacity 10 with 3 used and a 100-pixel
                        // fill draws 70 pixels. getCapacity must not be 0.
                        int rest = barWw * (full - amount) / full;
                        g.setClip(x - barFill.pivotX(), 0, rest, barFrame.height());
                        barFill.draw(g, x, delta);
                        g.setClip(0, 0, Resources.screenWidth(), Resources.screenHeight());
                        tokenIcon.draw(g, x, delta);
                    }
                }
                else
                {
                    // Barre masquée hors de l'écran.
                    dirty = true;
                    delta = -barBackground.height() - 1;
                }
            }

            break;
        case 4:
        case 6:
        case 7:
        case 8:
            // Loading progress is measured over 206 steps. A loadingStep of 103 shows 50.
            drawProgress(g, loadingStep * 100 / 206, false);
            // Marking the screen shown lets the loading state run its next step on the following
            // frame.
            loadingScreenShown = true;
            break;
        case 5:
        case 11:
            g.setColor(0xffffff);
            g.fillRect(0, 0, Resources.screenWidth(), Resources.screenHeight());
            if (levelTimelines[levelIndex] != null)
            {
                CanvasUtil.drawMenu(levelTimelines[levelIndex], g, 0, 0);
            }

            break;
        case 9:
            if (renderer != null)
            {
                // In renderer state 5 the menu layers are drawn under the renderer's overlay.
                if (boardState != null
                    && renderer.getState() == 5)
                {
                    paintLayers(boardState, g);
                }
                renderer.paintOverlay(g);
            }
            break;
        case 10:
            if (renderer.getStepCount() > 0)
            {
                drawProgress(g, loadingStep * 100 / renderer.getStepCount(), false);
            }
            loadingScreenShown = true;
            break;
        case 12:
            paintLayers(boardState, g);
            InfoPanel.paint(g);
            break;
        case 13:
            // Dialog states 13, 14, 15 and 57 share one centred box of dialogBoxWidth by
            // dialogBoxHeight over a dimmed screen.
            int px = (Resources.screenWidth() - dialogBoxWidth) >> 1;
            int py = (Resources.screenHeight() - dialogBoxHeight) >> 1;

            CanvasUtil.dimScreen(g);
            CanvasUtil.fillGradient(g, px, py, dialogBoxWidth, dialogBoxHeight, 0x9ea876, 0xc0c233, 4);

            CanvasUtil.drawFrame(g, px, py, dialogBoxWidth, dialogBoxHeight, 0);

            CanvasUtil.drawMenu(newItemsScreen, g, px, py);
            break;
        case 14:
            px = (Resources.screenWidth() - dialogBoxWidth) >> 1;
            py = (Resources.screenHeight() - dialogBoxHeight) >> 1;

            CanvasUtil.dimScreen(g);
            CanvasUtil.fillGradient(g, px, py, dialogBoxWidth, dialogBoxHeight, 0x9ea876, 0xc0c233, 4);

            CanvasUtil.drawFrame(g, px, py, dialogBoxWidth, dialogBoxHeight, 0);

            CanvasUtil.drawMenu(levelScreen, g, px, py);

            break;
        case 15:
            px = (Resources.screenWidth() - dialogBoxWidth) >> 1;
            py = (Resources.screenHeight() - dialogBoxHeight) >> 1;

            CanvasUtil.dimScreen(g);
            CanvasUtil.fillGradient(g, px, py, dialogBoxWidth, dialogBoxHeight, 0x9ea876, 0xc0c233, 4);

            CanvasUtil.drawFrame(g, px, py, dialogBoxWidth, dialogBoxHeight, 0);

            CanvasUtil.drawMenu(alertScreen, g, px, py);
            break;

        case 16:
            px = (Resources.screenWidth() - dialogBoxWidth) >> 1;
            // The summary panel starts at summaryTop, since contentHeight may exceed the standard
            // dialog height.
            py = summaryTop;

            CanvasUtil.dimScreen(g);
            g.setColor(0xb2b74e);
            g.fillRect(px, py, dialogBoxWidth, contentHeight);

            CanvasUtil.drawFrame(g, px, py, dialogBoxWidth, contentHeight, 0);

            CanvasUtil.drawMenu(headerItems, g, px, py);
            py = summaryTextTop;

            g.setColor(0);

            String msg = Resources.format(Resources.getText(203), new String[] { pendingBonus
                + "" });
            px += 10;
            CanvasUtil.drawText(fonts, g, msg, px, py);

            g.setColor(0x988d4c);
            py += fonts[0].getHeight() + 2;
            g.drawLine(px, py, px + CanvasUtil.menuWidth(headerItems)
                - 30, py);
            g.drawLine(px, py + 1, px + CanvasUtil.menuWidth(headerItems)
                - 30, py + 1);

            py += 7;

            int xmax = px + barBackground.width() - barBackground.pivotX() + 15;

            if (hasNextItem)
            {
                g.setColor(0);

                for (int i = 0, len = nextItemLines.length; i < len; i++)
                {
                    CanvasUtil.drawText(fonts, g, nextItemLines[i], px, py);
                    py += fonts[0].getHeight() + 2;
                }

                int completed = nextItemPointsLeft;
                // Bar width in proportion to (nextItemCost - nextItemPointsLeft) / nextItemCost. For barMaxWidth
                // 120, nextItemCost 40 and nextItemPointsLeft 10, the width is 120 * 30 / 40 = 90. nextItemCost
                // must be non-zero.
                int width = barMaxWidth * (nextItemCost - completed) / nextItemCost;

                barBackground.draw(g, px + barBackground.pivotX(), py);

                g.setClip(px, py, width, barBackground.height());
                barFill.draw(g, px + barBackground.pivotX(), py);
                g.setClip(0, 0, Resources.screenWidth(), Resources.screenHeight());
                tokenIcon.draw(g, xmax, py);

                py += barBackground.height() + 10;
            }

            if (!board.isInTeam())
            {
                g.setColor(0);
                for (int i = 0; i < teamGoalLines.length; i++)
                {
                    CanvasUtil.drawText(fonts, g, teamGoalLines[i], px, py);
                    py += fonts[0].getHeight() + 2;
                }

                int spent = board.getProgressBase();

                // The points spent on earlier levels are taken out of both counts. For
                // barMaxWidth 120, teamGoalScore 50, teamPointsLeft 10 and spent 10, the width is 120 * 30 / 40
                // = 90. teamGoalScore must differ from spent.
                int width = barMaxWidth * (teamGoalScore - teamPointsLeft - spent) / (teamGoalScore - spent);

                barBackground.draw(g, px + barBackground.pivotX(), py);

                g.setClip(px, py, width, barBackground.height());
                barFill.draw(g, px + barBackground.pivotX(), py);
                g.setClip(0, 0, Resources.screenWidth(), Resources.screenHeight());

                emptyTokenIcon.draw(g, xmax, py);

            }

            break;

        case 17:
            CanvasUtil.fillGradient(g, 0, 0, Resources.screenWidth(), Resources.screenHeight(), 0xb57126, 0x974407, 4);
            px = (Resources.screenWidth() - dialogBoxWidth) >> 1;
            py = panelTop;

            g.setColor(0xb2b74e);
            g.fillRect(px, py, dialogBoxWidth, dialogBoxHeight);

            CanvasUtil.drawFrame(g, px, py, dialogBoxWidth, dialogBoxHeight, 0);

            CanvasUtil.drawMenu(dialogItems, g, px, py);

            break;
        case 18:
            CanvasUtil.dimScreen(g);
            px = (Resources.screenWidth() - dialogBoxWidth) >> 1;
            py = panelTop;

            g.setColor(0xb2b74e);
            g.fillRect(px, py, dialogBoxWidth, dialogBoxHeight);

            CanvasUtil.drawFrame(g, px, py, dialogBoxWidth, dialogBoxHeight, 0);

            CanvasUtil.drawMenu(createAvatarScreen, g, px, py);
            break;
        case 19:
            px = (Resources.screenWidth() - dialogBoxWidth) >> 1;
            py = (Resources.screenHeight() - dialogBoxHeight) >> 1;

            paintBoard(boardState, g);

            CanvasUtil.fillGradient(g, px, py, dialogBoxWidth, dialogBoxHeight, 0x9ea876, 0xc0c233, 4);

            CanvasUtil.drawFrame(g, px, py, dialogBoxWidth, dialogBoxHeight, 0);

            CanvasUtil.drawMenu(secretCodeScreen, g, px, py);

            break;
        case 56:
            g.setColor(0xffffff);
            g.fillRect(0, 0, Resources.screenWidth(), Resources.screenHeight());
            if (interstitialAd.loaded && !interstitialAd.closed)
            {
                if (interstitialAd.content != null)
                {
                    CanvasUtil.drawMenu(interstitialAd.content, g, 0, 0);
                }
            }
            break;
        case 57:
            px = (Resources.screenWidth() - dialogBoxWidth) >> 1;
            py = (Resources.screenHeight() - dialogBoxHeight) >> 1;

            CanvasUtil.dimScreen(g);
            CanvasUtil.fillGradient(g, px, py, dialogBoxWidth, dialogBoxHeight, 0x9ea876, 0xc0c233, 4);

            CanvasUtil.drawFrame(g, px, py, dialogBoxWidth, dialogBoxHeight, 0);

            CanvasUtil.drawMenu(progressSavedScreen, g, px, py);
            break;
        case 58:
            // State 58 shows loadingStep directly as percent: 50 while the menus rebuild and 100
            // when done.
            drawProgress(g, loadingStep, false);
            break;
        }
    }

 

    /**
     * Enregistrement des commandes.
     */
    private final static void registerCommands()
    {
        // Registers the soft-key commands. Command 20 is added only when ads or help are enabled,
        // and command 102 reuses text 3.
        Resources.addCommand(0, 2, null, 0);
        Resources.addCommand(1, 3, null, 0);
        Resources.addCommand(2, 4, null, 0);
        Resources.addCommand(3, 5, null, 1);
        Resources.addCommand(4, 6, null, 1);
        Resources.addCommand(5, 7, null, 2);
        Resources.addCommand(6, 8, null, 3);
        Resources.addCommand(7, 9, null, 2);
        Resources.addCommand(8, 10, null, 4);
        Resources.addCommand(9, 11, Resources.getCommandAsset(65563), 2);
        Resources.addCommand(10, 12, null, 2);
        Resources.addCommand(11, 13, null, 2);
        Resources.addCommand(12, 14, null, 0);
        Resources.addCommand(13, 15, null, 2);
        Resources.addCommand(15, 17, null, 0);
        Resources.addCommand(14, 18, null, 0);

        Resources.addCommand(102, 3, null, 0);

        Resources.addCommand(29, 19, null, 0);
        Resources.addCommand(30, 20, null, 0);

        if (hasAds || hasHelp)
        {
            Resources.addCommand(20, 22, null, 0);
        }

        Resources.addCommand(19, 16, null, 0);
    }

    /**
     * Mise à jour du moteur de jeu.
     */
    private static void updateGame()
    {
        // messageShown becomes true once a message dialog has been queued. Level progression is then
        // skipped for this update.
        boolean messageShown = false;
        if (player.hasMessages())
        {
            // Each non-empty unlocked name becomes a line of the new-items text, and whether a
            // bonus is pending picks between texts 168 and 169.
            String[] unlockedNames = player.getMessages();
            String statusMsg = new String();
            boolean update = false;
            for (int i = 0; i < unlockedNames.length; i++)
            {
                if (unlockedNames[i] != null && unlockedNames[i].length() > 0)
                {
                    
                    statusMsg += "\\n- " + unlockedNames[i];
                    update = true;
                }
            }
            if (update)
            {
                String msg = statusMsg + "\\n";
                if (!player.hasBonus())
                {
                    String srcMsg =
                        Resources.getText(168);
                    CanvasUtil.setTextItem(newItemsScreen, 1, 1,
                        Resources.format(srcMsg, new String[] { msg }), (Image[]) null, 0);
                }
                else
                {
                    String srcMsg =
                        Resources.getText(169);
                    CanvasUtil.setTextItem(newItemsScreen, 1, 1,
                        Resources.format(srcMsg, new String[] { msg }), (Image[]) null, 0);
                }
                CanvasUtil.setBoxSize(newItemsScreen, dialogBoxWidth, dialogBoxHeight);

                setStage(13);
                messageShown = true;
            }
            // When no item is active and the board is done, confirmPending is set so this case is only
            // flagged.
            if (player.getActiveIndex() == -1 && board.isInTeam())
            {
                confirmPending = true;
            }
        }

        // The bonus flag is cleared once it has chosen the wording.
        if (player.hasBonus())
        {
            player.clearBonus();
        }

        if (!messageShown)
        {
            if (!board.isInTeam()
                && player.getActiveIndex() == -1)
            {
                if (board.isWon())
                {
                    // With a server link outside mode 1, the level is not advanced here. The last level
                    // goes to stage 14 and other levels go to stage 10.
                    if (hasServerLink && gameMode != 1)
                    {
                        if (board.isLastLevel())
                        {
                            setStage(14);
                        }
                        else
                        {
                            setStage(10);
                        }
                    }
                    else
                    {
                        // Without the server path the board moves to the next level and the menus
                        // reload through state 4.
                        board.setLevel(board.getLevel() + 1);

                        levelAdvanced = true;

                        returnToMenu = true;
                        setStage(4);
                    }
                }
                else
                {
                    if (hasServerLink)
                    {
                        // In a lost round, the alert shows the required amount, with the wording
                        // chosen by hasServerLink.
                        CanvasUtil.setTextItem(
                            alertScreen,
                            0,
                            1,
                            Resources.format(Resources.getText(142),
                                new String[] { board.getRequired()
                                + "" }), (Image[]) null, 0);
                    }
                    else
                    {
                        String msgId =  Resources.getText(143);

                        CanvasUtil
                            .setTextItem(alertScreen, 0, 1,
                                Resources.format(msgId, new String[] { board.getRequired() + ""
                            }), (Image[]) null, 0);
                    }
                    CanvasUtil.setBoxSize(alertScreen, dialogBoxWidth, dialogBoxHeight);
                    // With alertShown set, the alert is skipped and the game moves directly to stage
                    // 10.
                    if (!alertShown)
                    {
                        setStage(15);
                    }
                    else
                    {
                        setStage(10);
                    }
                }
            }
            else
            {
                setStage(10);
            }
        }
    }


	private static final String DATA_FILE_NAME = "data";

	private static final int GAME_LEGACY = 1;
	private static final int GAME_QUIZ2 = 2;


	// Restores the saved session data; returns false if nothing could be read.
	private static boolean loadState() {
		// While secretUnlocked is set nothing is read and false is returned.
		if (secretUnlocked) {
			return false;
		}
		// Fields are read in the order saveState writes them, so a change to one side has to be
		// made to the other as well.
		byte[] d = Resources.readData(DATA_FILE_NAME);
		if (d != null) {
			ByteArrayInputStream bais = new ByteArrayInputStream(d);
			DataInputStream dis = new DataInputStream(bais);
			try {
				String savedTeamName;
				// An empty savedTeamName means the saved board was not done, so no name is passed
				// on to the team.
				if ((savedTeamName = dis.readUTF()).length() == 0) {
					savedTeamName = null;
				}
				player = new StageChain();
				player.load(dis);
				tokenStr = dis.readUTF();
				cafeId = dis.readInt();
				savedPin = dis.readUTF();
				validationState = dis.readInt();
				playCount = dis.readInt();
				int tmpGameMode = dis.readInt();
				hintCount = dis.readInt();
				autoSave = dis.readBoolean();
				// A saved mode 0 keeps mode 1 when the missing link forced it, a current mode 2 is
				// kept, and otherwise the saved mode is used.
				if (tmpGameMode == 0 && gameMode == 1) {
					gameMode = GAME_LEGACY;
				} else if (gameMode != GAME_QUIZ2) {
					gameMode = tmpGameMode;
				}
				hotAvailable = dis.readBoolean();
				hotCodeUnseen = dis.readBoolean();
				// The hot code, and its optional link and label, are present only when
				// hotAvailable was saved true.
				if (hotAvailable) {
					hotCode = dis.readUTF();
					if (dis.readBoolean()) {
						hotLink = dis.readUTF();
						hotLabel = dis.readUTF();
					}
				}
				player.setMarker(dis.readInt());
				lastPage = dis.readInt();
				goldTrophyPoints = dis.readInt();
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
				// The team is built from savedTeamName, read first, after the rest of the profile has
				// been restored.
				player.setTeam(new Attempts(savedTeamName));
				int choiceCount;
				teamNames = new String[choiceCount = dis.readInt()];
				teamPasscodes = new String[choiceCount];
				for (int i = 0; i < choiceCount; i++) {
					teamNames[i] = dis.readUTF();
					teamPasscodes[i] = dis.readUTF();
				}
				// The team lists are also placed in boardState, which has to exist before
				// loadState runs.
				boardState[7] = teamNames;
				boardState[8] = teamPasscodes;
				// If the player has no team name, board keeps its previous value and that object
				// reads the trailing board data; a null board here throws.
				if (player.getTeamName() != null) {
					board = new Attempts(player.getTeamName());
				}
				board.load(dis);
				return true;
			} catch (IOException e) {
				return false;
			}
		}
		// Only a missing data file sets teamInvitePending; secretUnlocked or a read failure leaves it
		// unchanged.
		teamInvitePending = true;
		return false;
	}

	private static void saveState() {
		if (secretUnlocked) {
			return;
		}
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		try {
			// Without a board only an empty record is written, so loadState's first read fails and
			// returns false.
			if (board != null) {
				if (board.isInTeam()) {
					dos.writeUTF(board.getName());
				} else {
					dos.writeUTF("");
				}
				player.save(dos);
				dos.writeUTF(tokenStr);
				dos.writeInt(cafeId);
				dos.writeUTF(savedPin);
				dos.writeInt(validationState);
				dos.writeInt(playCount);
				dos.writeInt(gameMode);
				dos.writeInt(hintCount);
				dos.writeBoolean(autoSave);
				dos.writeBoolean(hotAvailable);
				dos.writeBoolean(hotCodeUnseen);
				if (hotAvailable) {
					dos.writeUTF(hotCode);
					dos.writeBoolean(hotLink != null);
					if (hotLink != null) {
						dos.writeUTF(hotLink);
						dos.writeUTF(hotLabel);
					}
				}
				dos.writeInt(player.getMarker());
				dos.writeInt(lastPage);
				dos.writeInt(goldTrophyPoints);
				// itemInfo entries are written as key, name and icon index in enumeration order;
				// loadState reads the same count back into a new table.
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
				// Pairs whose menu label is null are skipped, so the count is that of the pairs
				// written.
				if (teamNames != null && teamNames.length > 0 && teamPasscodes != null) {
					int pairs = 0;
					for (int i = 0; i < teamNames.length; i++) {
						if (teamPasscodes[i] != null) {
							pairs++;
						}
					}
					dos.writeInt(pairs);
					for (int i = 0; i < teamNames.length; i++) {
						if (teamPasscodes[i] != null) {
							dos.writeUTF(teamNames[i]);
							dos.writeUTF(teamPasscodes[i]);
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
	 * Draws a loading bar 3/5 of the screen wide, centred and 8 pixels high; progress above 100
	 * counts as 100. On a 240-pixel screen the bar is 144 wide at x 48, and 50 percent fills 70
	 * pixels.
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
		// the fill until loadingScreenShown is reset elsewhere.
		if (!loadingScreenShown) {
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
		loadingScreenShown = true;
	}

	/**
	 * Removes the fetched table "td" from every cached leaderboard; with removeTable it also drops
	 * the whole cache, so state 36 fetches the leaderboards again.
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

	/**
	 * Sets dirty, so paintBoard redraws the layers under a centred panel once.
	 */
	public static void refreshAll() {
		dirty = true;
	}

	/**
	 * Handles a finished request for the current network state. State 0 is success: the result
	 * table is kept in settings, each state reads its own entries, usually under "/" plus the
	 * service path, and then moves on. Any other state shows the message screen 44, with a few
	 * return codes handled for particular states.
	 */
	private void handleEvent(int state) {
		if (state == 0) {
			if (settings == null && connection != null) {
				settings = connection.getResult();
			}
			// States 24, 42 and 43 keep the request, to show a message on it or read its return
			// code.
			if (currentState != 24 && currentState != 42 && currentState != 43) {
				connection = null;
			}
			switch (currentState) {
			case 20: {
				// After a profile upload the play count rises, the accrued amount moves into the
				// score and the pending amount is cleared.
				refreshBoard = true;
				playCount++;
				player.setScore(player.getScore() + player.getAccrued());
				player.setPending(0);
				saveState();
				if (awaitingHot) {
					Hashtable hotData = (Hashtable) settings
							.get(new StringBuffer().append("/").append(ServiceRequest.paths[11]).toString());
					awaitingHot = false;
					hotAvailable = false;
					String tmp = hotCode;
					// hotCodeUnseen is set only when the new code differs from the one held
					// before, so screen 1000 shows each new code once.
					if ((hotCode = (String) hotData.get("hotc")) != null) {
						hotLabel = (String) hotData.get("hclabel");
						hotLink = (String) hotData.get("hclink");
						hotAvailable = true;
						hotCodeUnseen = !hotCode.equals(tmp);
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
					tokenStr = (String) settings.get("tok");
					pendingName = ((String[]) boardState[9])[0];
					savedPin = ((String[]) boardState[9])[1];
					validationState = 3;
				}
				// After a login the play count restarts at 1 and the profile is downloaded in
				// state 30.
				playCount = 1;
				setStage(30);
				return;
			}
			case 24: {
				Hashtable login;
				tokenStr = (String) (login = (Hashtable) settings
						.get(new StringBuffer().append("/").append(ServiceRequest.paths[0]).toString()))
								.get("tok");
				// A reply with "un" names an existing account: the name is shown on the request's
				// message screen and taken as the player's name. Otherwise the trophies are loaded
				// and a new profile is sent in state 26.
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
				// The downloaded profile is merged into the player's totals and state, and
				// profileLoaded makes applyServerData restore the avatar from the team data once.
				if (settings != null) {
					loadTrophies();
					Hashtable dlData = (Hashtable) settings
							.get(new StringBuffer().append("/").append(ServiceRequest.paths[17]).toString());
					StageChain tmpProfile = new StageChain(player.getName(), player.getGender(), false);
					Hashtable profile = (Hashtable) dlData.get("prof");
					tmpProfile.importState((Hashtable) profile.get("props"), (Vector) profile.get("inv"), true);
					tmpProfile.setTeam(board);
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
					// validationState unchanged but still saves.
					String viewMode = getSetting("vm").toString();
					if (viewMode.equals("ingame")) {
						validationState = 2;
						setPhase(boardState, 95);
					} else if (viewMode.equals("outofband")) {
						validationState = 1;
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
					if (pendingName != null) {
						player.setName(pendingName);
						pendingName = null;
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
				// An offline status reply sends the profile first in state 20 and clears offline.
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
					// Each leaderboard keeps only its name, title and group id under its
					// upper-cased name, and leaderNames maps its row number as text ("0", "1",
					// ...) to that name.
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
				validationState = 3;
				savedPin = ((String[]) boardState[9])[1];
				saveState();
				setStage(3);
				buildInfoPanel(boardState);
				setPhase(boardState, 82);
				return;
			}
			case 39: {
				if (settings != null) {
					if (((Boolean) getSetting("val")).booleanValue()) {
						validationState = 3;
						setPhase(boardState, 1001);
						savedPin = getSetting("pin").toString();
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
				// Return code 0 opens screen 1003, 1 takes the name and PIN from the reply and
				// logs in (state 28), 2 reloads, and other codes show the message screen.
				if (connection.retCode == 0) {
					setStage(3);
					setPhase(boardState, 1003);
				} else if (connection.retCode == 1) {
					((String[]) boardState[9])[0] = getSetting("un").toString();
					((String[]) boardState[9])[1] = getSetting("pin").toString();
					offline = false;
					player.setName(((String[]) boardState[9])[0]);
					savedPin = ((String[]) boardState[9])[1];
					saveState();
					teamInvitePending = false;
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
				// Error code 11 on the profile upload marks the game busy and restarts the play
				// count, so later actions take the offline path 40.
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
				// For the table request, error state 8 is used as a partial result: the status is
				// cleared and the tables are filled from what arrived.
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
				// Code 1950 on the profile download drops a team the player is in, asks a locked
				// player for an avatar on screen 16, and otherwise sends a new profile.
				if (connection.retCode == 1950) {
					if (board.isInTeam()) {
						wipePending = true;
						setStage(4);
						board = null;
					} else if (!player.isUnlocked()) {
						setStage(3);
						setPhase(boardState, 16);
					} else {
						pendingName = null;
						setStage(26);
					}
					connection = null;
					return;
				} else if (connection.retCode == 1208) {
					connection.setStatus(0, 0);
					setStage(32);
					passcode = null;
					busy = false;
					offline = false;
					connection = null;
					return;
				}
			} else if (currentState == 40 && state == 8) {
				if (connection.retCode == 1950) {
					wipePending = true;
					setStage(4);
					board = null;
					connection = null;
					return;
				}
			} else if (currentState == 32 && state == 8) {
				if (passcode != null
						&& (connection.retCode == 1205 || connection.retCode == 1204)) {
					passcode = null;
					teamInvitePending = true;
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
	 * Copies each fetched table into its leaderboard as "td": row 0 holds the column names and
	 * rows 1 to rows hold the values as text. It then builds the table panel for the typed group
	 * and opens screen 92.
	 */
	private void fillTables() {
		Hashtable data;
		if ((data = (Hashtable) getSetting("tables")) != null) {
			Enumeration keys = data.keys();
			while (keys.hasMoreElements()) {
				String s = (String) keys.nextElement();
				// Keys are upper-cased to match the names stored by the leaderboard handler; a table
				// with no matching entry is skipped.
				Hashtable tab = (Hashtable) leaderEntries.get(s.toUpperCase());
				Hashtable table = (Hashtable) data.get(s);
				int cols = ((Integer) table.get("cols")).intValue();
				int rows = ((Integer) table.get("rows")).intValue();
				Vector values = (Vector) table.get("table");
				if (tab == null || !fitsTable(values, rows, cols)) {
					continue;
				}
				// Row 0 holds the column names, the following rows the values.
				String[][] rowData = new String[rows + 1][cols];
				for (int i = 0; i < cols; i++) {
					Hashtable colData;
					// values holds one Hashtable per column, keyed by the column name; type 12 is
					// read as String[] and type 8 as Integer[].
					Enumeration keys2 = (colData = (Hashtable) values.elementAt(i)).keys();
					while (keys2.hasMoreElements()) {
						String key = (String) keys2.nextElement();
						rowData[0][i] = key;
						Object value = colData.get(key);
						byte id;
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
	 * Checks that a table can be read: every String[] or Integer[] value in the first cols columns
	 * has at least rows entries. With rows 0 any shape passes; otherwise at least one array has to
	 * be present. Rows 3 with arrays of lengths 5 and 2 fail.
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

	/**
	 * Clears the typed passcode, takes the cafe id while a result is held, then applies the team
	 * data and reloads.
	 */
	private static void applyProfile(Hashtable dlData) {
		passcode = null;
		if (settings != null) {
			cafeId = ((Integer) dlData.get("cafeid")).intValue();
		}
		applyServerData(dlData);
		resetGame();
	}

	/**
	 * Replaces itemInfo with the trophies of the path-12 reply: "tag" is the key, "name" the name
	 * and the number in "desc" the icon index. Without a "tro" list itemInfo is kept.
	 */
	private static void loadTrophies() {
		Hashtable dlData = (Hashtable) settings.get(new StringBuffer().append("/").append(ServiceRequest.paths[12]).toString());
		Vector vector;
		if ((vector = (Vector) dlData.get("tro")) != null) {
			itemInfo = new Hashtable();
			for (int i = 0; i < vector.size(); i++) {
				Hashtable ht = (Hashtable) vector.elementAt(i);
				Integer type = (Integer) ht.get("tag");
				String name = (String) ht.get("name");
				Integer desc = new Integer(Integer.parseInt((String) ht.get("desc")));
				Vector info = new Vector();
				info.addElement(name);
				info.addElement(desc);
				itemInfo.put(type, info);
			}
		}
	}

	
	
	/**
	 * item id -> Vector of item name and icon index
	 */

	
	
	// Screen and item-list builders.
	private static void buildMenus(Object[] choice, int chosenEntry) {
    	// Each call replaces choice[10] with a fresh table of 108 slots, so every screen not
    	// rebuilt for chosenEntry is dropped; -1 rebuilds all groups and 2 to 7 rebuild a single
    	// group.
    	choice[10]=new Object[108][];
    	if ((chosenEntry==-1)||(chosenEntry==2))
    	{   
    		fillItemRows(choice);
    	}
    	
		// Group 4: the team menu 85 with the player's item list at 48 and, with a server link, the
		// avatar list 86.
		if ((chosenEntry==-1)||(chosenEntry==4))
		{
			((Object[][]) choice[10])[85]=newScreen(0, 5, 175);
			CanvasUtil.addItem(((Object[][]) choice[10])[85], 0, 0, Resources.getString(222), null, 516);
			((Object[][]) choice[10])[48]=createItemList(0);
	    	if (hasServerLink)
	    	{
		    	CanvasUtil.addItem(((Object[][]) choice[10])[85], 1, 0, Resources.getString(177), null, 86);
		    	
		    	((Object[][]) choice[10])[86]=newScreen(0, 2+board.getTeamAvatarCount(), 0);
		    	CanvasUtil.setTitle(((Object[][]) choice[10])[86], Resources.getString(202));
		    	CanvasUtil.addItem(((Object[][]) choice[10])[86], 0, 0, Resources.getString(206), null, 48);
		    	
				if (board.isInTeam())
				{
					// The loop starts at 1 because avatar 0 is the player's own, already listed at
					// slot 48; avatar i is stored at slot i+48, which keeps every avatar inside the
					// 108-slot table only while getTeamAvatarCount stays at 60 or below.
					for (int i=1;i<board.getTeamAvatarCount();i++) //do not consider base difficulty 
					{
						if (board.getTeamAvatar(i).getItemCount()>0)
						{
			    			CanvasUtil.addItem(((Object[][]) choice[10])[86], i, 0, 
			    					board.getTeamAvatar(i).getName(), null, i+48);
							((Object[][]) choice[10])[i+48]=createItemList(i);							
						}
					}
				}
				
				CanvasUtil.setOption(((Object[][]) choice[10])[86], 0, 0);
				CanvasUtil.setOption(((Object[][]) choice[10])[86], 5, 1);
				CanvasUtil.setBoxSize(((Object[][]) choice[10])[86], dialogBoxWidth, dialogBoxHeight);
	    	}
	    	else
	    	{
	    		CanvasUtil.addItem(((Object[][]) choice[10])[85], 1, 0, Resources.getString(206), null, 48);
	    	}
	    	
	    	if (hasServerLink==true && gameMode!=1)
	    	{
				CanvasUtil.addItem(((Object[][]) choice[10])[85], 2, 0, Resources.getString(201), 
						null, 511);
	    	}
	    	
			CanvasUtil.setOption(((Object[][]) choice[10])[85], 0, 0);
			CanvasUtil.setOption(((Object[][]) choice[10])[85], 5, 1);
			CanvasUtil.setBoxSize(((Object[][]) choice[10])[85], dialogBoxWidth, dialogBoxHeight);
		}
		
    	// Group 3: the shop menu 68. The purchase, code and name screens exist only with a server
    	// link outside mode 1.
    	if ((chosenEntry==-1)||(chosenEntry==3))
    	{
    		((Object[][]) choice[10])[68]=newScreen(0, 8, 158);
    		
			if (hasServerLink)
			{
				if (gameMode==1)
				{
					// True unless Session.userId is an empty string.
					if ((Session.userId!=null && Session.userId.length()>0) || Session.userId==null)
					{
						CanvasUtil.addItem(((Object[][]) choice[10])[68], 1, 0, Resources.getString(221), null, 41);
					}
				}
				else
				{
					CanvasUtil.addItem(((Object[][]) choice[10])[68], 2, 0, Resources.getString(227), null, 513);
					
					((Object[][]) choice[10])[98]=createPanel(228, 243, 2, 7);
					((Object[][]) choice[10])[94]=createPanel(228, 237, 1, 0);
					((Object[][]) choice[10])[95]=createPanel(228, 238, 1, 0);
					
					//PURCHASE SKIP
					Object[] purchaseScreen=new Object[30];
					CanvasUtil.init(purchaseScreen);
					((Object[][]) choice[10])[97]=purchaseScreen;
					CanvasUtil.setGrid(((Object[][]) choice[10])[97], 0, 2, 0);
					CanvasUtil.setTitle(((Object[][]) choice[10])[97], Resources.getString(228));
					CanvasUtil.addItem(((Object[][]) choice[10])[97], 0, 0, Resources.getString(239), null, 93);
					CanvasUtil.addItem(((Object[][]) choice[10])[97], 1, 0, Resources.getString(240), null, 96);
					CanvasUtil.setOption(((Object[][]) choice[10])[97], 0, 0);
					CanvasUtil.setOption(((Object[][]) choice[10])[97], 5, 1);
					CanvasUtil.setBoxSize(((Object[][]) choice[10])[97], dialogBoxWidth, dialogBoxHeight);
					
					//NO THANKS
					Object[] noThanksScreen=new Object[30];
					CanvasUtil.init(noThanksScreen);
					((Object[][]) choice[10])[93]=noThanksScreen;
					CanvasUtil.setGrid(((Object[][]) choice[10])[93], 0, 3, 0);
					CanvasUtil.setTitle(((Object[][]) choice[10])[93], Resources.getString(228));
					CanvasUtil.addField(((Object[][]) choice[10])[93], 0, 2, Resources.getProperty(8), Resources.getString(198), 12);
					CanvasUtil.addItem(((Object[][]) choice[10])[93], 1, 0, Resources.getString(197), null, 510);
					CanvasUtil.setOption(((Object[][]) choice[10])[93], 0, 0);
					CanvasUtil.setOption(((Object[][]) choice[10])[93], 5, 1);
					CanvasUtil.setBoxSize(((Object[][]) choice[10])[93], dialogBoxWidth, dialogBoxHeight);
					
					//ENTER CODE
					Object[] codeScreen=new Object[30];
					CanvasUtil.init(codeScreen);
					((Object[][]) choice[10])[96]=codeScreen;
					CanvasUtil.setGrid(((Object[][]) choice[10])[96], 0, 3, 0);
					CanvasUtil.setTitle(((Object[][]) choice[10])[96], Resources.getString(228));
					CanvasUtil.addField(((Object[][]) choice[10])[96], 0, 3, "", Resources.getString(200), 4);
					CanvasUtil.addItem(((Object[][]) choice[10])[96], 1, 0, Resources.getString(197), null, 514);
					CanvasUtil.setOption(((Object[][]) choice[10])[96], 0, 0);
					CanvasUtil.setOption(((Object[][]) choice[10])[96], 5, 1);
					CanvasUtil.setBoxSize(((Object[][]) choice[10])[96], dialogBoxWidth, dialogBoxHeight);
					
					CanvasUtil.addItem(((Object[][]) choice[10])[68], 4, 0, Resources.getString(127), null, 504);
					CanvasUtil.addItem(((Object[][]) choice[10])[68], 5, 0, Resources.getString(126), null, 66);

					((Object[][]) choice[10])[66]=newScreen(0, 2, 126);
					CanvasUtil.addField(((Object[][]) choice[10])[66], 0, 1, "", Resources.getString(130), 24);
					CanvasUtil.setOption(((Object[][]) choice[10])[66], 1, 0);
					CanvasUtil.setOption(((Object[][]) choice[10])[66], 5, 1);
					CanvasUtil.addItem(((Object[][]) choice[10])[66], 1, 0, Resources.getString(126), null, 503);
					CanvasUtil.setBoxSize(((Object[][]) choice[10])[66], dialogBoxWidth, dialogBoxHeight);
					
					((Object[][]) choice[10])[38]=createPanel(132, 133, 2, 7);
					addLeagueScreens(choice);
				}
			}
			
			CanvasUtil.addItem(((Object[][]) choice[10])[68], 3, 0, Resources.getString(128), null, 69);
			
			Object[] shopScreen=new Object[30];
			CanvasUtil.init(shopScreen);
    		((Object[][]) choice[10])[69]=shopScreen;
    		CanvasUtil.setGrid(((Object[][]) choice[10])[69], 1, 7, 1);
    		
    		if (gameMode!=1)
    		{
    			CanvasUtil.setTitle(((Object[][]) choice[10])[69], board.getName());
    		}
    		else
    		{
    			CanvasUtil.setTitle(((Object[][]) choice[10])[69], Resources.getString(213));
    		}
    		
    		//the team level
    		int teamLevel=board.getLevel();
    		
    		//Create the image to be drawn
    		Image tokensImage = Image.createImage((tokenIcon.getWidth()+2)*5, tokenIcon.getHeight()+3);
    		
    			Graphics g=tokensImage.getGraphics();
    				g.setColor(0xb2b74e);
    				g.fillRect(0,0,tokensImage.getWidth(),tokensImage.getHeight());
    		
    				int iconStartX=tokenIcon.getOffsetX();
    				// Five icon slots are always drawn: filled ones up to the token count and
    				// emptyTokenIcon for the rest, so a count above 5 still shows only five.
    				for(int i=0; i<5; i++)
    				{        	
    					if (i<teamLevel)
    						tokenIcon.draw(g, iconStartX, 0);
    					else emptyTokenIcon.draw(g, iconStartX, 0);
    					
    					iconStartX +=tokenIcon.getWidth()+2;

    				}
    				    		
    			CanvasUtil.addItem(((Object[][]) choice[10])[69], 2, 1, null, new Image[]{tokensImage}, 0);

    		//Increases level
    		if (teamLevel<5)
        	{
    			CanvasUtil.addItem(((Object[][]) choice[10])[69], 3, 1, Resources.getString(212), null, 0);
    			
        		Image progressImage = Image.createImage(barBackground.getWidth()+2, barBackground.getHeight()+3);
        		// The width is the part of the threshold still missing: threshold 4500, progress
        		// 1500 and barMaxWidth 120 give 120 * 3000 / 4500 = 80.
        		int progressW=(board.getProgress()-board.getProgressBase());
        		
        		// The threshold comes from onlineLevelPoints when difficulties apply outside mode 1, and from
        		// levelValues otherwise. Both are indexed by the token count, which is below 5
        		// here, so each array needs at least five entries, and a zero entry would divide
        		// by zero.
        		if (gameMode!=1 && board.isInTeam())
        			progressW=barMaxWidth
        				*(onlineLevelPoints[teamLevel]-progressW)/onlineLevelPoints[teamLevel];
        		else progressW=
        			barMaxWidth
        			*(levelValues[teamLevel]-progressW)/levelValues[teamLevel];
        		   		
    			Graphics progressGraphics=progressImage.getGraphics();
        			progressGraphics.setColor(0xb2b74e);
        			progressGraphics.fillRect(0,0,progressImage.getWidth(),progressImage.getHeight());
        		
        			barBackground.draw(progressGraphics, barBackground.getOffsetX(), 0);
        			progressGraphics.setClip(0, 0, progressW, barBackground.getHeight());
        			barFill.draw(progressGraphics, barBackground.getOffsetX(), 0);
        		
        		CanvasUtil.addItem(((Object[][]) choice[10])[69], 4, 1, null, new Image[]{progressImage}, 0);
        	}
    		
    		
    		if (gameMode!=1)
    		{
    			CanvasUtil.addItem(((Object[][]) choice[10])[69], 5, 1, 
    					Resources.format(Resources.getString(211), new String[]{board.levelsLabel}), null, 0);
    			//PRICE BOX
				CanvasUtil.addItem(((Object[][]) choice[10])[69], 6, 1, Resources.getString(268), null, 0);
				CanvasUtil.setOption(((Object[][]) choice[10])[69], 29, 0);	
    		}
			
    		
    		CanvasUtil.setOption(((Object[][]) choice[10])[69], 5, 1);
			CanvasUtil.setBoxSize(((Object[][]) choice[10])[69], dialogBoxWidth, dialogBoxHeight);
			
			if (hasAds)
			{
				CanvasUtil.addItem(((Object[][]) choice[10])[68], 6, 0, Resources.getString(27), null, 507);
			}
    		
    		CanvasUtil.setOption(((Object[][]) choice[10])[68], 0, 0);
    		CanvasUtil.setOption(((Object[][]) choice[10])[68], 5, 1);
    		CanvasUtil.setBoxSize(((Object[][]) choice[10])[68], dialogBoxWidth, dialogBoxHeight);
		}
		if ((chosenEntry==-1)||(chosenEntry==6)) //League menu
		{
			((Object[][]) choice[10])[75]=newScreen(0, 13, 152);
    		int[] rawdata={
    				279, 278, 
    				281, 280, 
    				283, 282,
    				-2, -2,
    				-2, -2,
    				-2, -2,
    				-2, -2,
    				-2, -2,
    				-2, -2,
    				-2, -2};
    		// rawdata holds title and description pairs, and only the first three pairs are read.
    		// A pair is added only when its description text is not empty.
    		for (int i=0;i<3;i++)
    		{
    			int res_title=rawdata[i<<1];
    			int res_desc=rawdata[(i<<1)|1];
    			
    	    	String temp=Resources.getString(res_desc);

	    		//check if string is null or empty
	    		if (temp!=null)
	    		{
	    			
	    			if (temp.length()>0)
	    			{	
	    				
	    				CanvasUtil.addSpriteItem(((Object[][]) choice[10])[75], i, 0, Resources.getString(res_title), sprites[175], i+26);
		    	    	((Object[][]) choice[10])[i+26]=createPanel(res_title, -1, 0, 5);
		    	    	CanvasUtil.addItem(((Object[][]) choice[10])[i+26], 0, 1, temp, null, 0);
		    	    	CanvasUtil.setBoxSize(((Object[][]) choice[10])[i+26], dialogBoxWidth, dialogBoxHeight);
	    			}	    			
	    		}
    		}
    		CanvasUtil.addSpriteItem(((Object[][]) choice[10])[75], 10, 0, Resources.getString(153), sprites[175], 23);
    	    	
    		if (hasServerLink)
    		{
    			((Object[][]) choice[10])[23]=createPanel(153, 154, 0, 5);
    		}
    		else
    		{
    			((Object[][]) choice[10])[23]=createPanel(153, 155, 0, 5);
    		}
    		
    		if (hasServerLink)
    		{
	    		CanvasUtil.addSpriteItem(((Object[][]) choice[10])[75], 12, 0, Resources.getString(156), sprites[175], 25);    		
	    		((Object[][]) choice[10])[25]=createPanel(156, 157, 0, 5);
    		}
    		
    		CanvasUtil.setBoxSize(((Object[][]) choice[10])[75], dialogBoxWidth, dialogBoxHeight);	    	
    		CanvasUtil.setOption(((Object[][]) choice[10])[75], 0, 0);
    		CanvasUtil.setOption(((Object[][]) choice[10])[75], 5, 1);

		}
		if ((chosenEntry==-1)||(chosenEntry==5))
		{
			Object[] v;
			addFooter(v=newScreen(0, 20, 36));
			
			CanvasUtil.addSpriteItem(v, 8, 0, Resources.getString(45), sprites[180], 37);
			if (hasServerLink)
			{
				((Object[][]) choice[10])[37]=createPanel(24,46,2,7);
			}
			else
			{
				//Only background
				((Object[][]) choice[10])[37]=createPanel(24,47,2,7);
			}
			// The multi-tap typing ends after the footer and panel are built, before the screen is
			// sized.
			CanvasUtil.clear();
			
			CanvasUtil.setBoxSize(v, dialogBoxWidth, dialogBoxHeight);
			CanvasUtil.setOption(v, 0, 0);	
			CanvasUtil.setOption(v, 5, 1);
			((Object[][]) choice[10])[78]=v;
		}
		if ((chosenEntry==-1)||(chosenEntry==7))
		{
			Object[] screen=new Object[30];
			CanvasUtil.init(screen);
    		CanvasUtil.setGrid(screen, 1, 3, 0);
    		CanvasUtil.setTitle(screen, Resources.getString(122));
    		  		
    		String conditional_text=null;
    		if (hasHelp)
    		{
    			conditional_text=
    				Resources.format(Resources.getString(123),new String[]{"\\n"+Resources.getString(267)});
    		}
    		else conditional_text=
    			Resources.format(Resources.getString(123),new String[]{""});
    		
    		
    		CanvasUtil.addItem(screen, 0, 1, 
    				conditional_text, 
    				null, 0);
    		
    		if (cachedImage==null)
    			cachedImage=Resources.getImage(65566);    		
    		
			CanvasUtil.addItem(screen, 1, 1, 
					null, new Image[]{cachedImage}, 0);
			CanvasUtil.addItem(screen, 2, 1, 
					Resources.getString(124), null, 0);
			
			CanvasUtil.setOption(screen, 5, 1);
			CanvasUtil.setBoxSize(screen, dialogBoxWidth, dialogBoxHeight);
			((Object[][]) choice[10])[17]=screen;
		}
		// The avatar screens 36 and 16 are built only while the player is incomplete and screen 36
		// does not exist yet.
		boolean dirtyt=(!player.isComplete() && ((Object[][]) choice[10])[36]==null);
		if (dirtyt)
		{
			((Object[][]) choice[10])[36]=createPanel(146, 147, 1, 5);
			((Object[][]) choice[10])[16]=newScreen(0, 3, 110);			
			CanvasUtil.addEntry(((Object[][]) choice[10])[16], 0, 
					Resources.getString(114), 
					null, new String[]{
					Resources.getString(115), 
					Resources.getString(116)}, 
					null, 0x1f5);
			
			String[] options=
				new String[]{
							Resources.getString(112), 
							Resources.getString(113)};
			// Because >> binds more loosely than -, this is (screen height minus softkey height)
			// halved: the height of the avatar screen.
			int y=Resources.getScreenHeight()-Resources.getSoftkeyHeight()>>1;
			CanvasUtil.addEntry(((Object[][]) choice[10])[16], 1, 
			Resources.getString(111), 
			null, 
			options, 
			null, 
			0x1f4);
			CanvasUtil.setBoxSize(((Object[][]) choice[10])[16], dialogBoxWidth, y);
			
			CanvasUtil.setOption(((Object[][]) choice[10])[16], 4, 0);
			CanvasUtil.setOption(((Object[][]) choice[10])[16], 10, 1);

			
			if (hasServerLink)
			{
				//QUESTIONS
				((Object[][]) choice[10])[0x5a]=newScreen(0, 1, 0xbb);
			
			CanvasUtil.addField(((Object[][]) choice[10])[0x5a], 0, 0, null,  
					Resources.getString(173), 12);
			CanvasUtil.setBoxSize(((Object[][]) choice[10])[0x5a], dialogBoxWidth, dialogBoxHeight);
			CanvasUtil.setOption(((Object[][]) choice[10])[0x5a], 3, 0);
			CanvasUtil.setOption(((Object[][]) choice[10])[0x5a], 5, 1);			
			
				((Object[][]) choice[10])[0x50]=newScreen(0, 2, 0xb3);
				CanvasUtil.addItem(((Object[][]) choice[10])[0x50], 0, 0, 
					Resources.getString(180), null, 16);
				CanvasUtil.addItem(((Object[][]) choice[10])[0x50], 1, 0, 
						Resources.getString(181), null, 0x53);
				
				CanvasUtil.setBoxSize(((Object[][]) choice[10])[0x50], dialogBoxWidth, dialogBoxHeight);
				CanvasUtil.setOption(((Object[][]) choice[10])[0x50], 0, 0);
				CanvasUtil.setOption(((Object[][]) choice[10])[0x50], 5, 1);
			
			Object[] codeScreen=new Object[30];
			CanvasUtil.init(codeScreen);
			((Object[][]) choice[10])[0x53]=codeScreen;
			
				CanvasUtil.setGrid(((Object[][]) choice[10])[0x53], 0, 3, 0);
				CanvasUtil.setTitle(((Object[][]) choice[10])[0x53], Resources.getString(199));
				CanvasUtil.addField(((Object[][]) choice[10])[0x53], 0, 0, "", 
						Resources.getString(173), 12);
				
				CanvasUtil.addField(((Object[][]) choice[10])[0x53], 1, 3, "", 
						Resources.getString(200), 4);
				
				CanvasUtil.addItem(((Object[][]) choice[10])[0x53], 2, 0, 
						Resources.getString(199), null, 0x1fd);
				
				
				CanvasUtil.setOption(((Object[][]) choice[10])[0x53], 0, 0);
				CanvasUtil.setOption(((Object[][]) choice[10])[0x53], 5, 1);
				CanvasUtil.setBoxSize(((Object[][]) choice[10])[0x53], dialogBoxWidth, Resources.getScreenHeight()-(Resources.getSoftkeyHeight()+4<<1));

				CanvasUtil.activate(((Object[][]) choice[10])[0x53]);
			}
		}
		
		
		
		((Object[][]) choice[10])[46]=createPanel(38, 39, 2, 7);
		// The win and lose panels are built only with a server link, and skipped when difficulties apply
		// outside mode 1.
		if ((hasServerLink==true)&&!(board.isInTeam()&&(gameMode!=1)))
		{
			((Object[][]) choice[10])[40]=createPanel(148, 149, 2, 7);
			((Object[][]) choice[10])[41]=createPanel(148, 150, 2, 7);
		}
		((Object[][]) choice[10])[65]=createPanel(217, -1, 1, 0);
		
		// The invite screens exist only with a server link while an invite is pending.
		if ((hasServerLink==true)&&(teamInvitePending==true))
		{
			((Object[][]) choice[10])[76]=createPanel(171, 172, 2, 7);
			((Object[][]) choice[10])[77]=newScreen(0, 2, 174);
			CanvasUtil.addField(((Object[][]) choice[10])[77], 0, 0, "", Resources.getString(208), 20);
			CanvasUtil.addItem(((Object[][]) choice[10])[77], 1, 0, Resources.getString(207), null, 504);
			CanvasUtil.setOption(((Object[][]) choice[10])[77], 1, 0);
			CanvasUtil.setOption(((Object[][]) choice[10])[77], 5, 1);
			CanvasUtil.setBoxSize(((Object[][]) choice[10])[77], dialogBoxWidth, dialogBoxHeight);
		}
		if (hasServerLink)
		{
			((Object[][]) choice[10])[19]=createPanel(170, 140, 2, 7);
			((Object[][]) choice[10])[20]=createPanel(221, 139, 2, 7);

		
			((Object[][]) choice[10])[100]=createPanel(256, 257, 1, 0);
			((Object[][]) choice[10])[101]=createPanel(170, 259, 1, 5);		
			
			((Object[][]) choice[10])[102]=createPanel(228, 261, 2, 7);
			((Object[][]) choice[10])[103]=createPanel(228, 51, 1, 0);
		}
		Object[] tipScreen=new Object[30];
		CanvasUtil.init(tipScreen);
		((Object[][]) choice[10])[99]=tipScreen;
		CanvasUtil.setGrid(((Object[][]) choice[10])[99], 1, 1, 3);
		CanvasUtil.addItem(((Object[][]) choice[10])[99], 0, 1, Resources.getString(48), null, 0);
		CanvasUtil.setBoxSize(((Object[][]) choice[10])[99], dialogBoxWidth, dialogBoxHeight);
		
		CanvasUtil.setOption(((Object[][]) choice[10])[99], 15, 0);
		
		CanvasUtil.setOption(((Object[][]) choice[10])[99], -1, 1);
		
if (hasHelp)
		{
			// The help screen 70 gets command 20 only when parameter 10 holds a link; runStep then
			// opens that link.
			String link=Resources.getProperty(10);
			if (link==null || link.equals("nolink"))
			{

				((Object[][]) choice[10])[70]=createPanel(28, 35, 0, 5);
			}
			else 	((Object[][]) choice[10])[70]=createPanel(28, 29, 20, 5);
		}
    }
	
    /**
     * Adds the footer text and sprite 176 to a screen.
     */
    public static void addFooter(Object[] screen)
    {
    	CanvasUtil.setFooter(screen, Resources.getString(41), sprites[176], Resources.getFooterText());
    }
	/**
	 * Builds a single-column panel holding the given title string. A bodyId of -1 means there is no
	 * body text, and a zero for either option skips setting it.
	 */
	private static Object[] createPanel(int titleId, int bodyId, int confirmCommand, 
			int cancelCommand)
	{
		Object[] m=newScreen(1, 1, titleId);
		if (bodyId!=-1)
		{
			CanvasUtil.addItem(m, 0, 1, Resources.getString(bodyId), null, 0);
		}
		
    	CanvasUtil.setBoxSize(m, dialogBoxWidth, dialogBoxHeight);
    	
    	if (cancelCommand!=0)
    	{
    		CanvasUtil.setOption(m, cancelCommand, 1);
    	}
    	
    	if (confirmCommand!=0)
    	{
    		CanvasUtil.setOption(m, confirmCommand, 0);
    	}
    	
    	return m;
	}
	/**
	 * Builds the item list of team avatar avatarIndex, where 0 is the player's own. It uses two columns,
	 * and a row is listed only for items with a positive amount.
	 */
	private static Object[] createItemList(int avatarIndex)
	{

		Object[] matrix=new Object[30];
		CanvasUtil.init(matrix);
		
		// Two rows are kept for the header area, and two more are added for each listed item.
		int rowCount=2;
		
		//two rows for every item the level holds
		if (itemInfo!=null)
		{
			Enumeration e=itemInfo.keys();
			
			while(e.hasMoreElements())
			{					
				Integer item_id=(Integer)e.nextElement();
				Vector data=(Vector)itemInfo.get(item_id);
				if (data==null) continue;				
				
				int amt=board.getTeamAvatar(avatarIndex).getItemAmount(item_id);
				
				if (amt>0)
				{
					
					rowCount++;
					rowCount++;
				}					
			}
		}
		
		CanvasUtil.setGrid(matrix, 2, rowCount+1, 0);
		
		//Matrix header
		if (avatarIndex==0) //Current 
		{
			CanvasUtil.setTitle(matrix, Resources.getString(206));
			if (rowCount==2)
			{
				CanvasUtil.addItem(matrix, 0, 1, Resources.getString(260), null, 0);				
			}			
		}

		else
		{
			CanvasUtil.setTitle(matrix, board.getTeamAvatarName(avatarIndex));
		}

		//add items if any
		if (itemInfo!=null && rowCount>2)
		{
			int row=0;			
			Enumeration e=itemInfo.keys();
			
			while(e.hasMoreElements())
			{					
				Integer item_id=(Integer)e.nextElement();
				Vector data=(Vector)itemInfo.get(item_id);
				if (data==null) continue;
				
				String item_name=(String)data.elementAt(0);
				int iconId=(Integer)data.elementAt(1);
				
				int amt=board.getTeamAvatar(avatarIndex).getItemAmount(item_id);
							
				if (amt>0){
					
					// An item's icon row is added only when buttons has a sprite at its icon
					// index; its text row is added in every case.
					if (buttons[iconId]!=null)
					{						
						CanvasUtil.addSpriteItem(matrix, row++, 1, "", buttons[iconId], 0);							
					}
					
					
					{
						String listing=Resources.format(Resources.getString(161), 
								new String[]{item_name,""+amt});
						CanvasUtil.addItem(matrix, row++, 1, listing, null, 0);
					}						
				}
			}
		}
		
		CanvasUtil.setBoxSize(matrix, dialogBoxWidth, dialogBoxHeight);	
		CanvasUtil.setOption(matrix, 5, 1);
		
		return matrix;
	}


    private static final byte MENU_OPTION_COUNT = 14;















    /**
     * Builds the join-team menu 67 from the known team names in s[7]. Each row's value is the
     * team's index, which runStep uses to pick its passcode from s[8]. The last two rows open the
     * name entry 89 and request action 505.
     */
    private static void buildJoinTeamMenu(Object[] s)
    {
        int optionCount = 2;
        if (((String[]) s[7]) != null)
        {
            optionCount = 2 + ((String[]) s[7]).length;
        }


        ((Object[][]) s[10])[67] = newScreen(0, optionCount, 134);


        if (((String[]) s[7]) != null)
        {
            for (int i = 0; i < ((String[]) s[7]).length; i++)
            {
                // The board's own name is left out of the list
                if (!((String[]) s[7])[i].equals(DCGrid.board.getName()))
                {
                    CanvasUtil.setItem(((Object[][]) s[10])[67], i, 0, ((String[]) s[7])[i], (Image[])null, i);
                }
            }
        }

        CanvasUtil.setItem(((Object[][]) s[10])[67], optionCount - 2, 0, Resources.getText(138), (Image[])null, 89);


        CanvasUtil.setItem(((Object[][]) s[10])[67], optionCount - 1, 0, Resources.getText(210), (Image[])null, 505);

        CanvasUtil.setOption(((Object[][]) s[10])[67], 0, 0);
        CanvasUtil.setOption(((Object[][]) s[10])[67], 5, 1);
        CanvasUtil.setBoxSize(((Object[][]) s[10])[67], dialogBoxWidth, dialogBoxHeight);

        ((Object[][]) s[10])[89] = newScreen(0, 2, -1);
        CanvasUtil.setText(((Object[][]) s[10])[89], Resources.getText(207));

        CanvasUtil.addField(((Object[][]) s[10])[89], 0, 0, "", Resources.getText(208), 24);

        CanvasUtil.setItem(((Object[][]) s[10])[89], 1, 0, Resources.getText(207), (Image[])null, 504);


        CanvasUtil.setOption(((Object[][]) s[10])[89], 0, 0);
        CanvasUtil.setOption(((Object[][]) s[10])[89], 5, 1);
        CanvasUtil.setBoxSize(((Object[][]) s[10])[89], dialogBoxWidth, dialogBoxHeight);
    }


    /**
     * Fills the five row screens 11 to 15, one per stage slot, with each named stage in stage
     * order, numbered from 1 within its row. Stages past getPreviousStage get sprite 159 and item
     * state 1, flagged ones sprite 160, and the selected one sprite 158, whose row number is kept
     * in s[0][slot].
     */
    private static void fillItemRows(Object[] s)
    {
        if (((int[]) s[0]) == null)
        {
            s[0] = new int[5];
        }

        int[] itemIndex = new int[5];

        for (int rowIndex = 11; rowIndex < 16; rowIndex++)
        {
            ((Object[][]) s[10])[rowIndex] = newScreen(0, 15, 0);
            CanvasUtil.setText(((Object[][]) s[10])[rowIndex], StageChain.getLabel(rowIndex - 11));
        }


        for (int index = 0; index < StageChain.getStageCount(); index++)
        {
            String itemName = player.getStageName(index);

            if (itemName.length() > 0)
            {
                int cat = player.getStageSlot(index);

                itemIndex[cat]++;

                if (index > player.getPreviousStage())
                {
                    CanvasUtil.setItemWithSprite(((Object[][]) s[10])[cat + 11], itemIndex[cat], 0, itemName, sprites[159], index);
                    CanvasUtil.setItemState(((Object[][]) s[10])[cat + 11], itemIndex[cat], 1);
                }
                else
                {
                    if (StageChain.isFlagSet(index))
                    {
                        CanvasUtil.setItemWithSprite(((Object[][]) s[10])[cat + 11], itemIndex[cat], 0, itemName, sprites[160], index);
                    }
                    else
                    {
                        final boolean selected = player.getSlot(cat) == index;
                        if (selected)
                        {
                            ((int[]) s[0])[cat] = itemIndex[cat];
                        }

                        CanvasUtil.setItemWithSprite(((Object[][]) s[10])[cat + 11], itemIndex[cat], 0, itemName, selected ? DCGrid.sprites[158] : null, index);
                    }
                }
            }
        }


        for (int rowIndex = 11; rowIndex < 16; rowIndex++)
        {
            // Row screens are half the height left above the bar.
            final int margin = ((Resources.getHeight() - Resources.getBarHeight()) >> 1);
            CanvasUtil.setBoxSize(((Object[][]) s[10])[rowIndex], dialogBoxWidth, margin);
            CanvasUtil.setOption(((Object[][]) s[10])[rowIndex], 0, 0);
            CanvasUtil.setOption(((Object[][]) s[10])[rowIndex], 10, 1);
        }
    }


    /**
     * Creates a 30-slot screen with the given mode and row count and, unless titleTextId is -1,
     * its title text.
     */
    private static Object[] newScreen(int mode, int rowCount, int titleTextId)
    {
        Object[] screen = new Object[30];

        CanvasUtil.init(screen);
        CanvasUtil.configure(screen, mode, rowCount, 0);

        if (titleTextId != -1)
        {
            CanvasUtil.setText(screen, Resources.getText(titleTextId));
        }

        return screen;
    }


    // Performs one loading step and returns the next stage to run
    private static int initStage(Object[] s, int stage)
    {
        switch (stage)
        {
            case 0:
                // Step 0 reads 181 resource ids into s[1][1..181] and resets the load marks in
                // s[2]. The marks choose how each sprite loads: 1 available, 4 locked; loading
                // turns them into 2 and 5, and only 2 is freed by releaseResources.
                if (sprites == null)
                {
                    sprites = new Sprite[182];
                }

                player.setSprites(sprites);

                DataInputStream dis = Resources.openStream(196700);

                try
                {
                    s[1] = new int[182];
                    s[2] = new byte[182];

                    for (int i = 1; i < 182; i++)
                    {
                        ((int[]) s[1])[i] = dis.readInt();
                    }

                    dis.close();
                }
                catch(IOException ioe)
                {

                }


                for (int i = 0; i < sprites.length; i++)
                {
                    if (((byte[]) s[2])[i] == 3)
                    {
                        sprites[i] = null;
                        ((byte[]) s[2])[i] = 0;
                    }
                }


                StageChain.fillBounds(s);

                markAvailable(s, 2);
                markAvailable(s, 162);
                markAvailable(s, 157);
                markAvailable(s, 158);
                markAvailable(s, 159);
                markAvailable(s, 160);
                markAvailable(s, 165);
                markAvailable(s, 166);
                markAvailable(s, 163);
                markAvailable(s, 164);
                markAvailable(s, 171);
                markAvailable(s, 170);
                markAvailable(s, 179);
                markLocked(s, 169);
                markAvailable(s, 178);
                markAvailable(s, 175);
                markAvailable(s, 174);
                markLocked(s, 176);
                markAvailable(s, 172);
                markAvailable(s, 168);
                markAvailable(s, 167);
                markAvailable(s, 173);
                markAvailable(s, 177);
                markLocked(s, 180);
                markAvailable(s, 181);

                break;

            case 1:
                offsetTable = Resources.readBytes(196699);

                s[12] = new Sprite[26];

                ((Sprite[]) s[12])[0] = new Sprite(Sprite.loadFrames(131167), false);
                ((Sprite[]) s[12])[0].applyData(offsetTable, 0);

                ((Sprite[]) s[12])[1] = new Sprite(Sprite.loadFrames(131173), false);
                ((Sprite[]) s[12])[1].applyData(offsetTable, 3);

                ((Sprite[]) s[12])[2] = new Sprite(Sprite.loadFrames(-1), false);
                ((Sprite[]) s[12])[2].applyData(offsetTable, 10);

                ((Sprite[]) s[12])[7] = new Sprite(Sprite.loadFrames(131174), false);
                ((Sprite[]) s[12])[7].applyData(offsetTable, 5);

                ((Sprite[]) s[12])[8] = new Sprite(Sprite.loadFrames(131174), false);
                ((Sprite[]) s[12])[8].applyData(offsetTable, 4);

                ((Sprite[]) s[12])[9] = new Sprite(Sprite.loadFrames(196652), false);
                ((Sprite[]) s[12])[9].applyData(offsetTable, 7);

                ((Sprite[]) s[12])[10] = new Sprite(Sprite.loadFrames(196652), false);
                ((Sprite[]) s[12])[10].applyData(offsetTable, 8);
                break;

            case 2:
                DCGrid.board.loadSprites(sprites);

                ((Sprite[]) s[12])[4] = new Sprite(Sprite.loadFrames(131176), false);
                ((Sprite[]) s[12])[4].applyData(offsetTable, 6);

                ((Sprite[]) s[12])[25] = new Sprite(Sprite.loadFrames(131178), false);
                ((Sprite[]) s[12])[25].applyData(offsetTable, 9);

                ((Sprite[]) s[12])[3] = new Sprite(Sprite.loadFrames(131180), false);
                ((Sprite[]) s[12])[3].applyData(offsetTable, 2);

                ((Sprite[]) s[12])[5] = new Sprite(Sprite.loadFrames(131182), false);
                ((Sprite[]) s[12])[5].applyData(offsetTable, 1);

                ((Sprite[]) s[12])[6] = new Sprite(Sprite.loadFrames(131182), false);
                ((Sprite[]) s[12])[6].applyData(offsetTable, 11);
                break;

            default:
                // Steps 3 to 184 load the sprite at index stage - 3, one per call. Indexes with id
                // 0 or -1 are skipped in the same call and their sprite set to null.
                if (stage < 185)
                {
                    int index = stage - 3;

                    // Skips entries without a resource until one is loaded or the table ends
                    do
                    {
                        if (((int[]) s[1])[index] != -1 && ((int[]) s[1])[index] != 0)
                        {
                            if (((int[]) s[1])[index] == -1)
                            {
                                sprites[index] = null;
                                return stage + 1;
                            }

                            // These indexes get three copies of one frame, and only index 173
                            // passes true as the second argument.
                            if (index == 158 || index == 171 || index == 170 || index == 179 || index == 169 || index == 178 || index == 175
                                    || index == 174 || index == 176 || index == 172 || index == 168 || index == 167 || index == 173
                                    || index == 180 || index == 181 || index == 177 || index == 158 || index == 159 || index == 160)
                            {
                                if (((byte[]) s[2])[index] != 1 && ((byte[]) s[2])[index] != 4)
                                {
                                    return stage + 1;
                                }

                                if (sprites[index] == null)
                                {
                                    short[] srcFrames = Sprite.loadFrame(((int[]) s[1])[index]);
                                    sprites[index] = new Sprite(new short[][]
                                    {
                                        srcFrames, srcFrames, srcFrames
                                    }, index == 173);
                                }

                                if (((byte[]) s[2])[index] == 1)
                                {
                                    ((byte[]) s[2])[index] = 2;
                                }
                                else
                                {
                                    ((byte[]) s[2])[index] = 5;
                                }

                                return stage + 1;
                            }

                            if (((byte[]) s[2])[index] != 1 && ((byte[]) s[2])[index] != 4)
                            {
                                return stage + 1;
                            }

                            boolean oneFrameOnly = index == -1 || index == -1 || index == 165 || index == 166 || index == 164 || index == 163
                                                   || index == -1 || index == -1 || index == -1;

                            if (sprites[index] == null)
                            {
                                sprites[index] = new Sprite(Sprite.loadFrames(((int[]) s[1])[index]), oneFrameOnly);
                            }

                            if (((byte[]) s[2])[index] == 1)
                            {
                                ((byte[]) s[2])[index] = 2;
                            }
                            else
                            {
                                ((byte[]) s[2])[index] = 5;
                            }

                            return stage + 1;
                        }

                        stage++;
                        sprites[index] = null;
                        index = stage - 3;
                    }
                    while (stage != 185);

                    return stage;
                }

                player.getWidth();
                // Step 185: the margin is half the player's width plus 5. The menus and entry list
                // are built, entry 0 is made active, and a pending -1 becomes 1000, so runStep
                // starts at screen 1000.
                final int marginl = (player.getWidth() >> 1) + 5;

                ((int[]) s[4])[9] = marginl;

                buildMenus(s, -1);

                buildEntryList(s);

                if (((int[]) s[4])[1] == -1)
                {
                    ((boolean[]) s[3])[4] = true;
                    ((int[]) s[4])[1] = 1000;
                }

                ((int[]) s[4])[3] = 0;
                CanvasUtil.activate(((Object[][]) s[11])[((int[]) s[4])[3]]);

                // In a team, a full-screen dialog with the team's name and score is shown for
                // 10000 ms through flag 1 and slot 6.
                if (board.isInTeam())
                {

                    if (board.isInTeam())
                    {
                        s[5] = null;
                        final Object[] pane = new Object[30];

                        CanvasUtil.init(pane);
                        s[5] = pane;
                        CanvasUtil.configure((Object[]) s[5], 1, 1, 1);

                        CanvasUtil.setText((Object[]) s[5], Resources.formatString(Resources.getText(219), new String[]
                                      {
                                          board.getName(), "" + board.getScore()
                                      }));

                        CanvasUtil.setBoxSize((Object[]) s[5], Resources.getWidth(), Resources.getHeight());
                    }


                    ((boolean[]) s[3])[1] = true;
                    ((int[]) s[4])[6] = 10000;
                }

                break;
        }

        return stage + 1;
    }


    /**
     * Lists the main entries in a fixed order, with help (9) first and ads (8) after entry 2 when
     * enabled. entryIds maps list position to entry id, s[6] holds labels by id, and s[11] one
     * screen per entry plus a spare slot.
     */
    private static void buildEntryList(Object[] s)
    {
        int itemCount = 0;
        byte[] itemIds = new byte[MENU_OPTION_COUNT];

        if (hasHelp)
        {
            itemIds[itemCount++] = 9;
        }

        itemIds[itemCount++] = 0;
        itemIds[itemCount++] = 3;
        itemIds[itemCount++] = 2;

        if (hasAds)
        {
            itemIds[itemCount++] = 8;
        }

        itemIds[itemCount++] = 5;
        itemIds[itemCount++] = 4;
        itemIds[itemCount++] = 6;
        itemIds[itemCount++] = 7;

        entryIds = new byte[itemCount];

        for (int i = 0; i < itemCount; i++)
        {
            entryIds[i] = itemIds[i];
        }

        s[6] = new String[MENU_OPTION_COUNT];

        String[] listItems = ((String[]) s[6]);

        listItems[0] = Resources.getText(118);
        listItems[2] = Resources.getText(119);
        listItems[3] = Resources.getText(120);
        listItems[4] = Resources.getText(121);
        listItems[7] = Resources.getText(122);
        listItems[6] = Resources.getText(152);
        listItems[5] = Resources.getText(36);

        if (hasAds)
        {
            listItems[8] = Resources.getText(27);
        }

        if (hasHelp)
        {
            listItems[9] = Resources.getText(28);
        }

        final int lineWidth = Resources.getWidth() / 3;


        // Entries are two thirds of the screen wide, narrowed so sprite 165 fits twice beside
        // them: on a 240-pixel screen with a 30-pixel sprite that is min(160, 180) = 160. Without
        // the sprite they take 15/16 of the width.
        int entryWidth = (lineWidth << 1);

        if (sprites[165] != null)
        {
            entryWidth = Math.min(entryWidth, Resources.getWidth() - (sprites[165].getWidth() << 1));
        }
        else
        {
            entryWidth = Resources.getWidth() - (Resources.getWidth() >> 4);
        }

        s[11] = new Object[entryIds.length + 1][];

        for (int i = 0; i < entryIds.length; i++)
        {
            Object[] entry = new Object[30];
            CanvasUtil.init(entry);
            ((Object[][]) s[11])[i] = entry;

            CanvasUtil.configure(((Object[][]) s[11])[i], 2, 1, 1);

            CanvasUtil.setText(((Object[][]) s[11])[i], listItems[entryIds[i]]);

            CanvasUtil.setBoxSize(((Object[][]) s[11])[i], entryWidth, 100);
        }
    }


    /**
     * Marks a sprite index for loading (0 becomes 1). Index 0, indexes of 182 and above, and
     * indexes already marked are left alone.
     */
    public static final void markAvailable(Object[] pool, int index)
    {
        if (index > 0 && index < 182 && ((byte[]) pool[2])[index] == 0)
        {
            ((byte[]) pool[2])[index] = 1;
        }
    }


    /**
     * Marks a sprite index as locked (0 becomes 4), with the same limits as markAvailable.
     */
    private static void markLocked(Object[] s, int i)
    {
        if (i > 0 && i < 182 && ((byte[]) s[2])[i] == 0)
        {
            ((byte[]) s[2])[i] = 4;
        }
    }

    /**
     * Returns to the entry list 1001 with an entry chosen, by position when byIndex is set and by
     * entry id otherwise. For an unlocked player the first call stores the day count in the tick.
     */
    private static void selectEntry(Object[] s, int id, boolean byIndex)
    {
        ((int[]) s[4])[1] = 1001;

        if (player.isUnlocked())
        {
            if (player.getTick() == 0)
            {
                player.setTick(daysSinceEpoch());
            }

            if (player.getTick() != daysSinceEpoch())
            {
                daysSinceEpoch();
            }
        }

        if (!byIndex)
        {
            // Unless byIndex is set, the id is looked up in entryIds; if it is not
            // found, the current selection is kept.
            for (int i = 0; i < entryIds.length; i++)
            {
                if (id == entryIds[i])
                {
                    ((int[]) s[4])[3] = i;
                    break;
                }
            }
        }
        else
        {
            ((int[]) s[4])[3] = id;
        }

        CanvasUtil.activate(((Object[][]) s[11])[((int[]) s[4])[3]]);
    }


    /**
     * True for the row screens 11 to 15.
     */
    private static boolean isRowIndex(int rowIndex)
    {
        if (rowIndex >= 11 && rowIndex <= 15)
        {
            return true;
        }

        return false;
    }


    /**
     * Runs the chosen entry. The menus of that entry id are rebuilt, then the next screen or
     * action is set. Entries that need a profile send a locked player to the avatar screen 36
     * first.
     */
    private static void resolveResult(Object[] s)
    {
        ((boolean[]) s[3])[0] = false;

        final int entryIndex = ((int[]) s[4])[3];

        final byte entryId = entryIds[entryIndex];

        s[10] = null;
        buildMenus(s, entryId);

        switch (entryId)
        {
            case 0:
                ((int[]) s[4])[1] = 1001;
                ((int[]) s[4])[4] = 1;
                return;

            case 1:
            case 2:
                if (!player.isUnlocked())
                {
                    ((int[]) s[4])[1] = 36;
                    return;
                }

                player.saveSelection();
                ((int[]) s[4])[1] = 11;
                return;

            case 3:
                if (!player.isUnlocked())
                {
                    ((int[]) s[4])[1] = 36;
                    return;
                }

                if (!hasAds && !hasServerLink)
                {
                    ((int[]) s[4])[1] = 69;
                    return;
                }

                if (gameMode == 1)
                {
                    ((int[]) s[4])[1] = 68;
                    return;
                }

                if (teamInvitePending)
                {
                    ((int[]) s[4])[1] = 76;
                    teamInvitePending = false;
                    return;
                }

                if (!board.isInTeam())
                {
                    ((int[]) s[4])[1] = 41;
                    return;
                }

                ((int[]) s[4])[1] = 68;
                return;

            case 4:
                if (!player.isUnlocked())
                {
                    ((int[]) s[4])[1] = 36;
                    return;
                }

                ((int[]) s[4])[1] = 85;
                return;

            case 5:
                ((int[]) s[4])[1] = 78;
                return;

            case 6:
                ((int[]) s[4])[1] = 75;
                return;

            case 7:
                ((int[]) s[4])[1] = 17;
                return;

            case 8:
                selectEntry(s, 8, false);
                ((int[]) s[4])[4] = 3;
                return;

            case 9:
                ((int[]) s[4])[4] = 31;
                break;

            default:
                break;
        }
    }



	// Applies a pending screen change, handles what the current screen delivered
	// and returns the resulting action code.
	private static int runStep( Object[] menuState, int elapsed )
	{
	
		// A screen change is pending only while slot 1 of menuState[4] is not -1. Slot 1 is reset to
		// -1 at the end of this block, so each request is applied exactly once.
		if ( ((int[])menuState[4])[1] != -1 )
		{
			
			int nextCode = ((int[])menuState[4])[1];
			int prevCode = ((int[])menuState[4])[0];
			
			((int[])menuState[4])[0] = ((int[])menuState[4])[1];

			// leaving a row screen releases the flagged stages of that row
			if ( isRowIndex( prevCode ) && nextCode != 104 && nextCode != 99 )
			{
				for ( int stage = 0; stage < StageChain.getStageCount(); stage++ )
				{
					if ( player.getStageSlot( stage ) == prevCode - 11 && StageChain.isFlagged( stage ) )
					{
						CanvasUtil.removeIcon( ((Object[][])menuState[10])[prevCode], stage );
						StageChain.setFlag( stage, false );
					}
				}
			}
		
			if ( ((int[])menuState[4])[0] == 1001 )
			{
				// Flag 2 of menuState[3] makes sure a finished attempt raises hintCount only once,
				// however often screen 1001 is re-entered.
				if ( (board.isInTeam() )
					&& ((boolean[])menuState[3])[2] == false )
				{
					((boolean[])menuState[3])[2] = true;
					
					if ( hintCount < 5 )
						hintCount++;
				}
				// hintCount stops at 5; with no validation, screen 102 is then shown once and the
				// count moves to 6, so it is not shown again.
				if ( hintCount == 5 && validationState == 0 )
				{
					((int[])menuState[4])[0] = 102;
					hintCount++;
				}
				else
				{
					CanvasUtil.layout( ((Object[][])menuState[11])[((int[])menuState[4])[3]] );
					
					Resources.clearScreen();
					Resources.setSoftKeyCommand( 0, 0 );
					Resources.setSoftKeyCommand( 6, 0 );
				}
			}
			else {
				// Entering screens 78, 37 or 79 from another screen stops all sounds.
				if ( ((int[])menuState[4])[0] != prevCode && ((((int[])menuState[4])[0] == 78)||((((int[])menuState[4])[0] == 37))||(((int[])menuState[4])[0] == 79)) )
				{
					Resources.stopAll();
				}
			}
		
			// Codes of 1000 and above are not indices into menuState[10]. They are handled in the
			// else branch further down.
			if ( ((int[])menuState[4])[0] < 1000 )
			{
				
				// Flag 0 of menuState[3] marks a screen that is only being returned to. In that case
				// it is not prepared again, and the flag is cleared unless the target is 78 or the
				// last action was 2.
				if ( ((boolean[])menuState[3])[0] == false)
				{
					CanvasUtil.prepare( ((Object[][])menuState[10])[((int[])menuState[4])[0]] );
				}
				else {
					if (  ((int[])menuState[4])[0] != 78
						&& ((int[])menuState[4])[5] != 2 )
					{
						((boolean[])menuState[3])[0] = false;
					}
				}
				CanvasUtil.layout( ((Object[][])menuState[10])[((int[])menuState[4])[0]] );
				// The new panel may be smaller than the old one, so the layers under it are drawn again.
				refreshAll();
				
				if ( ((int[])menuState[4])[1] == 90 )
				{
					CanvasUtil.setActive( ((Object[][])menuState[10])[((int[])menuState[4])[0]], true );
				}
				else {
					if ( CanvasUtil.isActive( ((Object[][])menuState[10])[((int[])menuState[4])[0]] ) == true )
					{
						CanvasUtil.setActive( ((Object[][])menuState[10])[((int[])menuState[4])[0]],false );
					}
				}
			}
			
			((int[])menuState[4])[1] = -1;
		}
			
		if ( ((int[])menuState[4])[0] < 1000 )
		{
			int[] deliver;
			
			// Any delivery from the screen clears the return flag 0.
			if ( (deliver=CanvasUtil.poll( ((Object[][])menuState[10])[((int[])menuState[4])[0]], deltaTime )) != null ) {
				((boolean[])menuState[3])[0] = false;
			}
		
			// deliver[0] 0 is a command with its code in deliver[1]; 1 is an item value chosen on
			// the screen.
			if ( deliver != null && deliver[0] == 0 )
			{
				switch ( deliver[1] )
				{
					case 1:
						// Command 1 moves forward: from 7 to the shop, from 36 to login 80 or
						// avatar 16, from 65 to the entry list. The listed screens handle it
						// themselves, and any other screen returns to the entry list.
						if ( ((int[])menuState[4])[0] == 7 )
						{
							((int[])menuState[4])[1] = 68;
						}
						else if ( ((int[])menuState[4])[0] == 36 )
						{
							if ( hasServerLink )
							{
								((int[])menuState[4])[1] = 80;
							}
							else {
								((int[])menuState[4])[1] = 16;
							}
						}
						else if ( ((int[])menuState[4])[0] == 101 )
						{
							((int[])menuState[4])[4] = 22;
						}
						else if ( ((int[])menuState[4])[0] == 65 )
						{
							((int[])menuState[4])[1] = 1001;
						}
						else if ( ((int[])menuState[4])[0] == 83
							|| ((int[])menuState[4])[0] == 16
							|| ((int[])menuState[4])[0] == 82
							|| ((int[])menuState[4])[0] == 66
							|| ((int[])menuState[4])[0] == 89
							|| ((((int[])menuState[4])[0] >= 48 ) && ( (((int[])menuState[4])[0] <= 64) )) )
						{
							// these screens handle the poke themselves
						}
						else  {
							selectEntry( menuState, ((int[])menuState[4])[3], true );
						}
						break;
					case 2:
						// Command 2 confirms: quit on 46, upload on 18 or 19, offline mode on 40,
						// 41 or 20, close on 37, and the PIN info on 102.
						if ( ((int[])menuState[4])[0] == 46 )
						{
							GridBase.menu.quitConfirmed = true;
						}
						else if ( ((int[])menuState[4])[0] == 19 )
						{
							requestAction( menuState, 5 );
						}
						else if ( ((int[])menuState[4])[0] == 18 )
						{
							requestAction( menuState, 5 );
						}
						else if ( ((int[])menuState[4])[0] == 47 )
						{
							Resources.showMessage( Resources.getString(-2), new String[]{board.title} );
							Resources.showMessage( Resources.getString(-2), new String[]{board.title} );
							selectEntry( menuState, 0, false );
							((int[])menuState[4])[4] = 2;
						}
						else if ( ((int[])menuState[4])[0] == 40 || ((int[])menuState[4])[0] == 41 || ((int[])menuState[4])[0] == 20 )
						{
							gameMode = 0;
							busy = false;
							((int[])menuState[4])[4] = 6;
						}
						else if ( ((int[])menuState[4])[0] == 37 )
						{
							// Dropping menuState[5] together with flag 1 closes any dialog, so
							// hasPendingDialog stops polling it.
							menuState[5] = null;
							((boolean[])menuState[3])[1] = false;
							((int[])menuState[4])[4] = 4;
						}
						else if ( ((int[])menuState[4])[0] == 76 )
						{
							((int[])menuState[4])[1] = 77;
						}
						else if ( ((int[])menuState[4])[0] == 102 )
						{
							buildInfoPanel( menuState );
							((boolean[])menuState[3])[3] = true;
							((int[])menuState[4])[1] = 93;
						}
					break;
					// Command 5 goes back one level, setting flag 0 so the target screen is not
					// prepared again.
					case 5:
					{
						((boolean[])menuState[3])[0] = true;
						if ( ((int[])menuState[4])[0] == 90 )
						{
							((int[])menuState[4])[1] = 16;
						}
						else if ( ((int[])menuState[4])[0] == 78 )
						{
							selectEntry( menuState, ((int[])menuState[4])[3], true );
							((int[])menuState[4])[4] = 21;
						}
						else {
							if ( ((((int[])menuState[4])[0] == 17 ) || ((int[])menuState[4])[0] == 75 )
							|| ((int[])menuState[4])[0] == 70 )
							{
								selectEntry( menuState, ((int[])menuState[4])[3], true );
							}
							else {
								if ( ((int[])menuState[4])[0] == 89 ) 
								{
									((int[])menuState[4])[1] = 67;
								}
								else {
									if ( hasServerLink
										&& ( ((int[])menuState[4])[0] == 67||((int[])menuState[4])[0] == 82 
									       ||((int[])menuState[4])[0] == 69||((int[])menuState[4])[0] == 66
										) )
									{
										((int[])menuState[4])[1] = 68;
									}
									else {
										if ( hasServerLink == false
											&& ((int[])menuState[4])[0] == 69 )
										{
											if ( hasAds == false )
											{
												selectEntry( menuState, ((int[])menuState[4])[3], true );
											}
											else {
												((int[])menuState[4])[1] = 68;
											}
										}
										else {
											if ( ((int[])menuState[4])[0] == 97
												|| ((int[])menuState[4])[0] == 98 )
											{
												((int[])menuState[4])[1] = 82;
											}
											else {
												if ( ((int[])menuState[4])[0] == 96 )
												{
													((int[])menuState[4])[1] = 97;
												}
												else {
													if ( ((int[])menuState[4])[0] == 93 )
													{
														if ( validationState == 0 )
														{
															if ( ((boolean[])menuState[3])[3] )
															{
																((boolean[])menuState[3])[3] = false;
																((int[])menuState[4])[1] = 102;
															}
															else {
																((int[])menuState[4])[1] = 82;
															}
														}
														else {
															((int[])menuState[4])[1] = 97;
														}
													}
													else {
														if (((int[])menuState[4])[0] == 23
														||((int[])menuState[4])[0] == 24
														||((int[])menuState[4])[0] == 25
														||((((int[])menuState[4])[0] >= 26) && ((((int[])menuState[4])[0] <= 35))))
														{
															((int[])menuState[4])[1] = 75;
														}
														else
														{
															if (((int[])menuState[4])[0] == 86 )
															{
																((int[])menuState[4])[1] = 85;
															}
															else if ( (((int[])menuState[4])[0] >= 48 ) && ( (((int[])menuState[4])[0] <= 64)) )
															{
																if ( hasServerLink == true
																	&& gameMode != 1 )
																{
																	((int[])menuState[4])[1] = 86;
																}
																else {
																	((int[])menuState[4])[1] = 85;
																}
															}
															else if ( ((int[])menuState[4])[0] == 83 )
															{
																((int[])menuState[4])[1] = 80;
															}
															else if ( ((int[])menuState[4])[0] == 92 )
															{
																((int[])menuState[4])[1] = 91;
															}
															else if ( ((int[])menuState[4])[0] == 101 )
															{
																((int[])menuState[4])[1] = ((int[])menuState[4])[7];
															}
															else if ( ((int[])menuState[4])[0] == 91 )
															{
																((int[])menuState[4])[4] = 23;
																((int[])menuState[4])[1] = 85;
															}
															else {
																selectEntry( menuState, ((int[])menuState[4])[3], true );
															}
														}
													}
												}
											}
										}
									}
								}
							}
						}
						break;
					}
					case 6:
						((int[])menuState[4])[1] = 46;
					break;
					case 7:
						// Command 7 declines: each screen falls back to its parent or the entry
						// list.
						if ( ((int[])menuState[4])[0] == 46 )
						{
							((int[])menuState[4])[1] = 1001;
						}
						else if ( ((int[])menuState[4])[0] == 37 )
						{
							((int[])menuState[4])[1] = 78;
						}
						else if ( ((int[])menuState[4])[0] == 19 || ((int[])menuState[4])[0] == 20 )
						{
							selectEntry( menuState, ((int[])menuState[4])[3], true );
							((int[])menuState[4])[4] = 20;
						}
						else if ( ((int[])menuState[4])[0] == 76 )
						{
							if ( player.isUnlocked() == false )
							{
								((int[])menuState[4])[1] = 36;
							}
							else if ( board.isInTeam() == false )
							{
								((int[])menuState[4])[1] = 41;
							}
						}
						else if ( ((int[])menuState[4])[0] == 102 )
						{
							((int[])menuState[4])[1] = 103;
						}
						else {
							if ( ((int[])menuState[4])[0] == 41 )
							{
								((int[])menuState[4])[4] = 20;
							}
							selectEntry( menuState, ((int[])menuState[4])[3], true );
						}
					break;
					case 12:
					case 13:
					{
						if ( ((int[])menuState[4])[0] == 45 )
							((int[])menuState[4])[1] = 41;
						else if ( ((int[])menuState[4])[0] == 82 )
							((int[])menuState[4])[1] = 97;
					}
					break;
					case 15:
						((boolean[])menuState[3])[0] = true;
						// Command 15 on screen 99 resumes what queueAction interrupted;
						// returnOrigin picks whether the overlay, the renderer or the saved screen
						// comes back.
						if ( ((int[])menuState[4])[0] == 99 )
						{
							if ( returnOrigin == 12 )
							{
								((int[])menuState[4])[4] = 3;
								((int[])menuState[4])[1] = ((int[])menuState[4])[2];
							}
							else if ( returnOrigin == 5 )
							{
								((int[])menuState[4])[4] = 17;
								((int[])menuState[4])[0] = 85;
								((int[])menuState[4])[1] = ((int[])menuState[4])[2];
								
								playRandomSound();
							}
							else {
								((int[])menuState[4])[1] = ((int[])menuState[4])[2];

								if( ((int[])menuState[4])[2] != 78
									 && ((int[])menuState[4])[2] != 37
									 && ((int[])menuState[4])[2] != 79
									 && ((int[])menuState[4])[2] != 105   )
								{
									playRandomSound();
								}
							}
						}
					break;
					case 20:
					{
						String url;
						// Command 20 on the help screen opens the configured link unless it is
						// "nolink".
						if ( ((int[])menuState[4])[0] == 70
							&& ( url = Resources.getConfig( 10 ) ).equals( "nolink" ) == false )
						{
							GridBase.openLink( url );
						}
					}
					break;
					case 29:
						requestAction( menuState, 5 );
					break;
					case 102:
						if ( ((int[])menuState[4])[8] == 5 )
						{
							requestAction( menuState, 5 );
						}
						else if ( ((int[])menuState[4])[8] == 6 )
						{
							gameMode = 0;
							busy = false;
							((int[])menuState[4])[4] = 6;
						}
					break;
					case 30:
					{
						if ( ((int[])menuState[4])[0] == 82 )
						{
							((int[])menuState[4])[1] = 93;
							break;
						}
					}
					// other screens take the same handling as 10 and 28
					case 10:
					case 28:
					{
						if ( ((int[])menuState[4])[0] == 16 )
						{
							if ( hasServerLink )
							{
								// pendingName is used once and then cleared, so the game is not
								// started twice from the same message.
								if ( pendingName == null )
								{
									((int[])menuState[4])[1] = 90;
								}
								else {
									startGame( menuState, pendingName );
									pendingName = null;
									
									((int[])menuState[4])[4] = 18;
								}
							}
							else {
								player.unlock();

								fillItemRows( menuState );

								selectEntry( menuState, ((int[])menuState[4])[3], true );
							}
						}
						else {
							if ( isRowIndex( ((int[])menuState[4])[0] ) )
							{
								if ( hasServerLink
									&& player.isSelectionChanged()
									&& board.isInTeam()
									&& gameMode != 1 )
								{
									((int[])menuState[4])[1] = 19;
								}
								else if ( hasServerLink
									&& player.isSelectionChanged()
									&& gameMode != 1 )
								{
									((int[])menuState[4])[1] = 20;
								}
								else {
									((int[])menuState[4])[4] = 20;
									selectEntry( menuState, ((int[])menuState[4])[3], true );
								}
							}
						}
					}
					break;
					default:
					break;
				}
			}
			
			// An item chosen on a row screen becomes that slot's selection when its stage is
			// reached and differs from the current one.
			if ( deliver != null && deliver[0] == 1 )
			{
				if ( ((int[])menuState[4])[0] >= 11
					&& ((int[])menuState[4])[0] <= 15 )
				{
					int valueIndex = ((int[])menuState[4])[0]-11;

					if ( deliver[1] <= player.getPreviousStage()
						&& deliver[1] != player.getSlot( valueIndex ) )
					{
						player.setSlot( valueIndex, deliver[1] );

						// The old marked index must be read before its slot in menuState[0] is overwritten with
						// newIndex. Otherwise the old sprite could not be cleared.
						int oldIndex = ((int[])menuState[0])[((int[])menuState[4])[0]-11];

						// getFocus gives the focused row; that row gets sprite 158 and the row
						// stored in s[0] is blanked.
						int newIndex = CanvasUtil.getFocus( ((Object[][])menuState[10])[((int[])menuState[4])[0]] );

						// Sprite 158 goes on the focused item, newIndex, and then the old
						// one is blanked.
						CanvasUtil.swapSprite( ((Object[][])menuState[10])[((int[])menuState[4])[0]], newIndex, sprites[158] );
						CanvasUtil.swapSprite( ((Object[][])menuState[10])[((int[])menuState[4])[0]], oldIndex, null );

						StageChain.setFlag( deliver[1], false );

						((int[])menuState[0])[((int[])menuState[4])[0]-11] = newIndex;

						CanvasUtil.setFocus( ((Object[][])menuState[10])[((int[])menuState[4])[0]], newIndex );
						CanvasUtil.setBoxSize( ((Object[][])menuState[10])[((int[])menuState[4])[0]], CanvasUtil.getWidth(((Object[][])menuState[10])[((int[])menuState[4])[0]]), CanvasUtil.getHeight(((Object[][])menuState[10])[((int[])menuState[4])[0]]) );

						CanvasUtil.layout( ((Object[][])menuState[10])[((int[])menuState[4])[0]] );
					}
				}
				else {
					switch ( ((int[])menuState[4])[0] )
					{
						case 16:
						{
							// Values 500 and 501 carry the skin tone and the gender, read from
							// fields 1 and 0 of screen 16.
							if ( deliver[1] == 500 )
							{
								int newSkinTone = CanvasUtil.getNumber( ((Object[][])menuState[10])[16], 1 );
								
								player.setSkinTone( newSkinTone );
							}
							else if ( deliver[1] == 501 )
							{
								int newGender = CanvasUtil.getNumber( ((Object[][])menuState[10])[16], 0 );
	
								player.setGender( newGender );
							}
						}
						break;
						case 66:
							if ( deliver[1] == 503 )
							{
								requestAction( menuState, 8 );
								((String[])menuState[9])[0] = CanvasUtil.getText( ((Object[][])menuState[10])[66], 0 );
							}
						break;
						case 67:
							if ( deliver[1] == 89 )
							{
								((int[])menuState[4])[1] = deliver[1];
							}
							else if ( deliver[1] == 505 )
							{
								requestAction( menuState, 10 );
							}
							else {
								requestAction( menuState, 9 );
								((String[])menuState[9])[0] = ((String[])menuState[8])[deliver[1]];
							}
						break;
						case 68:
						case 74:
							if ( deliver[1] == 504 )
							{
								if ( busy )
								{
									((int[])menuState[4])[7] = ((int[])menuState[4])[0];
									((int[])menuState[4])[1] = 101;
								}
								else {
									buildJoinTeamMenu( menuState );
									((int[])menuState[4])[1] = 67;
								}
							}
							else if ( hasAds && deliver[1] == 507 )
							{
								((int[])menuState[4])[1] = 68;
								((int[])menuState[4])[4] = 3;
							}
							else if ( deliver[1] == 513 )
							{
								buildInfoPanel( menuState );
								((int[])menuState[4])[1] = 82;
							}
							else if ( deliver[1] == 66 )
							{
								if ( busy )
								{
									((int[])menuState[4])[7] = ((int[])menuState[4])[0];
									((int[])menuState[4])[1] = 101;
								}
								else {
									((int[])menuState[4])[1] = deliver[1];
								}
							}
							else {
								((int[])menuState[4])[1] = deliver[1];
							}
						break;
						case 75:
							((int[])menuState[4])[1] = deliver[1];
						break;
						case 77:
							if ( deliver[1] == 504 && CanvasUtil.getText( ((Object[][])menuState[10])[77], 0 ).length() > 0 )
							{
								requestAction( menuState, 6 );
								passcode = CanvasUtil.getText( ((Object[][])menuState[10])[77], 0 );
							}
						break;
						case 78:
							if ( deliver[1] == 102 )
							{
								Resources.selectSound( CanvasUtil.getNumber( ((Object[][])menuState[10])[78], 4 ) );
								Resources.playSound( CanvasUtil.getNumber( ((Object[][])menuState[10])[78], 4 ) );
								Resources.playSoundNow( 65556, 1 );
							}
							else if ( deliver[1] == 37 )
							{
								((int[])menuState[4])[1] = 37;
							}
							else {
								CanvasUtil.clear();
							}
						break;
						case 79:
						case 97:
							if ( deliver[1] == 515 )
							{
								if ( validationState == 2 )
								{
									((int[])menuState[4])[1] = 96;
								}
								else {
									requestAction( menuState, 16 );
								}
							}
							else {
								((int[])menuState[4])[1] = deliver[1];
							}
						break;
						case 83:
							if ( deliver[1] == 509 )
							{
								((String[])menuState[9])[0] = CanvasUtil.getText( ((Object[][])menuState[10])[83], 0 );
								((String[])menuState[9])[1] = CanvasUtil.getText( ((Object[][])menuState[10])[83], 1 );
								((int[])menuState[4])[4] = 7;
								busy = false;
								teamInvitePending = false;
							}
						break;
						case 85:
							if ( deliver[1] == 511 )
							{
								checkPrerequisites( menuState );
							}
							else if ( deliver[1] == 516 )
							{
								((int[])menuState[4])[1] = 85;
								((int[])menuState[4])[4] = 17;
							}
							else {
								((int[])menuState[4])[1] = deliver[1];
							}
						break;
						case 89:
							if ( deliver[1] == 504 && CanvasUtil.getText( ((Object[][])menuState[10])[89], 0 ).length() > 0 )
							{
								requestAction( menuState, 9 );
								((String[])menuState[9])[0] = CanvasUtil.getText( ((Object[][])menuState[10])[89], 0 );
							}
						break;
						case 91:
							if ( deliver[1] == 512 )
							{
								requestAction( menuState, 13 );
								((String[])menuState[9])[0] = "" + CanvasUtil.getFocus( ((Object[][])menuState[10])[91] );
							}
						break;
						case 93:
							if ( deliver[1] == 510 )
							{
								((String[])menuState[9])[0] = CanvasUtil.getText( ((Object[][])menuState[10])[93], 0 );
								((int[])menuState[4])[4] = 11;
							}
						break;
						case 96:
							if ( deliver[1] == 514 )
							{
								((String[])menuState[9])[0] = player.getName();
								((String[])menuState[9])[1] = CanvasUtil.getText( ((Object[][])menuState[10])[96], 0 );
								((int[])menuState[4])[4] = 14;
							}
						break;
						default:
							if ( deliver[1] > 0 )
							{
								((int[])menuState[4])[1] = deliver[1];
							}
						break;
					}
				}
			}

		}
		else {
			// Codes 1000 and above are entry-list states rather than screens.
			switch( ((int[])menuState[4])[0] )
			{
				case 1000:
				{
					String message = null;
					
					((int[])menuState[4])[8] = -1;
					
					// With a server link outside mode 1 and outside a team, the first visit to
					// 1000 uses one attempt: success sets message kind 5, failure disables the
					// board, and attemptPending keeps this to one visit.
					if ( hasServerLink && gameMode != 1 )
					{
						if ( attemptPending && board.isInTeam() == false )
						{
							if ( board.consume( true ) )
							{
								message = Resources.getString( 141 );
								Resources.getString( 19 );
								
								((int[])menuState[4])[8] = 5;
							}
							else {
								board.setEnabled( false );
							}
							
							board.reset();
						}
						
						attemptPending = false;
					}
					
					// The hotCode path runs only if no attempt result has already set message.
					if ( message == null && hotCodeUnseen )
					{
						hotCodeUnseen = false;
						message = hotCode;
						
						if ( hotLabel != null )
						{
							((int[])menuState[4])[8] = 25;
						}
					}
					
					if ( hasServerLink
						&& message == null
						&& player.isUnlocked()
						&& gameMode != 1
						&& board.isInTeam() == false
						&& (CanvasUtil.getFrame()%2)==0 )
					{
						Resources.getString( 225 );
						Resources.getString( 4 );
						
						((int[])menuState[4])[8] = 6;
					}

					selectEntry( menuState, 0, false );
					break;
				}
				case 1001:
				{
					// Screen 1001 polls the list in menuState[11] rather than menuState[10], picked by
					// entry index slot 3.
					CanvasUtil.poll( ((Object[][])menuState[11])[((int[])menuState[4])[3]], deltaTime );

					if ( menuEntryConfirmed )
					{
						resolveResult( menuState );
						
						menuEntryConfirmed = false;
					}
					break;
				}
				default:
					break;
			}
		}
		
		
		// While the dialog is open its timer in slot 6 runs down by elapsed and flag 1 closes it
		// at 0; otherwise sprite 173 animates while the board has a pending attempt.
		if ( hasPendingDialog( menuState ) )
		{			
			CanvasUtil.poll( (Object[])menuState[5], deltaTime );
			
			((int[])menuState[4])[6] -= elapsed;
			
			if ( ((int[])menuState[4])[6] <= 0 )
			{
				((boolean[])menuState[3])[1] = false;
			}
		}
		else {
			if ( board.consume( false ) )
			{
				sprites[173].advance( deltaTime );
			}
		}
		
		
		// Each requested action is returned for one frame: it moves into slot 5 and slot 4 is
		// cleared, so the next frame returns 0. After actions other than 0, 2, 3 and 17 no screen
		// is current.
		if ( ((int[])menuState[4])[4] != ((int[])menuState[4])[5] )
		{
			((int[])menuState[4])[5] = ((int[])menuState[4])[4];
			((int[])menuState[4])[4] = 0;
	
			if ( ((int[])menuState[4])[5] != 3
				&& ((int[])menuState[4])[5] != 2
				&& ((int[])menuState[4])[5] != 0
				&& ((int[])menuState[4])[5] != 17 )
			{
				((int[])menuState[4])[0] = -1;
			}
		}

		return ((int[])menuState[4])[5];
	}
	





    // Selects the status line shown in the info panel.
    // Set after a hint is drawn over the layers; the next centered panel repaints the layers first.
    // Position given to the panels that are built here.


    // [0][0] holds the entry count, [1] the sorted upper-case letters.

    private static void checkPrerequisites(Object[] ctx) {
        // Opens screen 36 for a locked player and 40 outside a team, and otherwise requests action
        // 12, the leaderboard list.
        if (!player.isUnlocked()) {
            ((int[]) ctx[4])[1] = 36;
            return;
        }
        if (!board.isInTeam()) {
            ((int[]) ctx[4])[1] = 40;
            return;
        }
        requestAction(ctx, 12);
    }

    /**
     * Queues a screen code in slot 1; runStep applies it on its next pass.
     */
    public static final void setPhase(Object[] ctx, int value) {
        ((int[]) ctx[4])[1] = value;
    }

    /**
     * Draws the menu. Nothing is drawn while a screen change is pending. Codes above 1000 show
     * layers and the entry hint box, board phases 0 to 8 a top panel, row screens and 16 the
     * avatar stage, and any other code a centred panel. An open dialog or the pending-attempt
     * sprite goes on top.
     */
    private static void paintBoard(Object[] screenState, Graphics g2D) {
        if (((int[]) screenState[4])[1] != -1) {
            return;
        }

        int itemWidth, itemHeight, x, y;

        if (((int[]) screenState[4])[0] > 1000) {
            paintLayers(screenState, g2D);

            if (((int[]) screenState[4])[0] != 1003 && ((int[]) screenState[4])[0] != 1004 && ((int[]) screenState[4])[0] != 1005) {
                // Hint box near the bottom with arrows above and below
                itemWidth = CanvasUtil.getItemWidth(((Object[][]) screenState[11])[((int[]) screenState[4])[3]]);
                itemHeight = CanvasUtil.getBoxHeight(((Object[][]) screenState[11])[((int[]) screenState[4])[3]]);
                x = (Resources.getScreenWidth() - itemWidth) >> 1;
                y = Resources.getScreenHeight() - 25 - itemHeight;
                CanvasUtil.fillPanel(g2D, x, y, itemWidth, CanvasUtil.getBoxHeight(((Object[][]) screenState[11])[((int[]) screenState[4])[3]]), 0);
                CanvasUtil.drawItem(((Object[][]) screenState[11])[((int[]) screenState[4])[3]], g2D, x, y);

                sprites[164].draw(g2D, x + (itemWidth >> 1), y - 2);
                sprites[163].draw(g2D, x + (itemWidth >> 1), y + itemHeight + 2);

                dirty = true;
            }
        } else if (isBoardPhase(((int[]) screenState[4])[0])) {
            paintLayers(screenState, g2D);

            itemWidth = CanvasUtil.getItemWidth(((Object[][]) screenState[10])[((int[]) screenState[4])[0]]);
            itemHeight = CanvasUtil.getItemHeight(((Object[][]) screenState[10])[((int[]) screenState[4])[0]]);
            x = (Resources.getScreenWidth() - itemWidth) >> 1;
            y = 10;

            paintPanel(screenState, g2D, x, y, itemWidth, itemHeight, 4);
            CanvasUtil.drawItem(((Object[][]) screenState[10])[((int[]) screenState[4])[0]], g2D, x, y);
        } else if (isRowIndex(((int[]) screenState[4])[0]) || ((int[]) screenState[4])[0] == 16) {
            itemWidth = CanvasUtil.getItemWidth(((Object[][]) screenState[10])[((int[]) screenState[4])[0]]);
            itemHeight = CanvasUtil.getItemHeight(((Object[][]) screenState[10])[((int[]) screenState[4])[0]]);
            x = (Resources.getScreenWidth() - itemWidth) >> 1;
            y = Resources.getScreenHeight() - Resources.getFontHeight() - itemHeight - 5;

            boolean onRowScreen = (((int[]) screenState[4])[0] >= 11 && ((int[]) screenState[4])[0] <= 15);
            int playerX = Resources.getScreenWidth() / 5;
            // Background
            int bgY, bgY2;

            bgY = 0;
            bgY2 = 0;

            // Progress
            int barY = ((Resources.getScreenHeight() - Resources.getFontHeight() + (player.getWidth() << 1)) >> 2);
            int progY = barY;
            progY -= ((int[]) screenState[4])[9] + 5;

            if (initialized == false) {
                initialized = true;
            }
            CanvasUtil.fillGradient(g2D, bgY2, bgY, Resources.getScreenWidth(), Resources.getScreenHeight(), 0xbb7722, 0xa34411, 4);
            // Bar
            g2D.setColor(196, 119, 35);
            g2D.fillRect(0, barY - ((int[]) screenState[4])[9], Resources.getScreenWidth(), 3);
            g2D.fillRect(0, progY, Resources.getScreenWidth(), ((int[]) screenState[4])[9] - 5);

            barY -= 3;

            if (onRowScreen || ((int[]) screenState[4])[0] == 16) {
                sprites[2].draw(g2D, playerX, barY);
                player.render(g2D, playerX, barY, false);
            }

            if (((int[]) screenState[4])[0] >= 11 && ((int[]) screenState[4])[0] <= 15) {
                int index = ((int[]) screenState[4])[0] - 11;
                int textX = x + itemWidth;

                sprites[157].setFrame(index);
                sprites[157].draw(g2D, textX, y - 3);

                textX -= sprites[157].getFrameWidth();
                int textY = y - 3 - sprites[157].getFrameHeight() + (sprites[157].getHeight() >> 1);

                sprites[165].draw(g2D, textX, textY);

                textX += sprites[157].getWidth();
                sprites[166].draw(g2D, textX, textY);
            }

            // Sub-panel
            paintPanel(screenState, g2D, x, y, itemWidth, itemHeight, 0);
            CanvasUtil.drawItem(((Object[][]) screenState[10])[((int[]) screenState[4])[0]], g2D, x, y);
        } else {
            if (dirty) {
                // Repaint the layers once after a hint
                dirty = false;
                paintLayers(screenState, g2D);
            }

            // Centered panel
            itemWidth = CanvasUtil.getItemWidth(((Object[][]) screenState[10])[((int[]) screenState[4])[0]]);
            itemHeight = CanvasUtil.getItemHeight(((Object[][]) screenState[10])[((int[]) screenState[4])[0]]);
            x = (Resources.getScreenWidth() - itemWidth) >> 1;
            y = (Resources.getScreenHeight() - itemHeight) >> 1;

            paintPanel(screenState, g2D, x, y, itemWidth, itemHeight, 0);
            CanvasUtil.drawItem(((Object[][]) screenState[10])[((int[]) screenState[4])[0]], g2D, x, y);
        }

        if (hasPendingDialog(screenState)) {
            CanvasUtil.fillPanel(g2D, 0, 0, Resources.getScreenWidth(), CanvasUtil.getBoxHeight((Object[]) screenState[5]), 0);
            CanvasUtil.drawItem((Object[]) screenState[5], g2D, 0, 0);
        } else if (board.isPending(false)) {
            sprites[173].draw(g2D, sprites[173].getFrameWidth(), sprites[173].getFrameHeight());
        }
    }

    /**
     * A dialog shows only while flag 1 is set and the current code is 1000 or higher.
     */
    private static boolean hasPendingDialog(Object[] screenState) {
        return (((boolean[]) screenState[3])[1] && !isPreGame(screenState));
    }

    /**
     * Board phases are the screen codes 0 to 8, drawn at the top with a lighter panel.
     */
    private static boolean isBoardPhase(int value) {
        return (value >= 0 && value <= 8);
    }

    /**
     * Centres background sprite 0 and draws every sprite of s[12] at that offset, filling the
     * screen with a gradient first when the background does not cover it. Up to four board entries
     * and sprite 25 go on top.
     */
    private static void paintLayers(Object[] screenState, Graphics g2D) {
        // Background
        int displayX, displayY;
        displayX = ((Resources.getScreenWidth() - ((Sprite[]) screenState[12])[0].getWidth()) >> 1) - ((Sprite[]) screenState[12])[0].getOffsetX();
        displayY = ((Resources.getScreenHeight() - ((Sprite[]) screenState[12])[0].getHeight()) >> 1) - ((Sprite[]) screenState[12])[0].getOffsetY();

        if ((((Sprite[]) screenState[12])[0].getWidth() < Resources.getScreenWidth() || ((Sprite[]) screenState[12])[0].getHeight() < Resources.getScreenHeight()) || displayY + ((Sprite[]) screenState[12])[0].getHeight() + ((Sprite[]) screenState[12])[0].getOffsetY() < Resources.getScreenHeight()) {
            CanvasUtil.fillGradient(g2D, 0, 0, Resources.getScreenWidth(), Resources.getScreenHeight(), 0xbb7722, 0xa34411, 4);
        }

        for (int i = 0; i < ((Sprite[]) screenState[12]).length; i++) {
            if (((Sprite[]) screenState[12])[i] != null) {
                ((Sprite[]) screenState[12])[i].draw(g2D, displayX, displayY);
            }
        }

        int[] offsets = {4, 5, 7, 8};

        // At most four board entries are drawn, each with its own offset from offsetTable; entries 2
        // and 3 are drawn as the lower row.
        for (int i = 0; i < board.getCount() && i < 4; i++) {
            StageChain temp;

            if ((temp = board.getEntry(i)) != null) {
                boolean lowerRow = i >= 2;
                temp.loadOffsets(offsetTable, offsets[i]);
                temp.render(g2D, displayX, displayY, lowerRow);
                temp.resetOffsets();
            }
        }

        ((Sprite[]) screenState[12])[25].draw(g2D, displayX, displayY);
    }

    /**
     * Fills the panel gradient, light for board phases and green otherwise, then draws its frame
     * in the given style.
     */
    private static void paintPanel(Object[] screenState, Graphics g2D, int x, int y, int w, int h, int option) {
        // Panel
        if (isBoardPhase(((int[]) screenState[4])[0])) {
            CanvasUtil.fillGradient(g2D, x, y, w, h, 0xf4cd6d, 0xf4ecd9, 4);
        } else {
            CanvasUtil.fillGradient(g2D, x, y, w, h, 0x9ea876, 0xc0c233, 4);
        }
        CanvasUtil.fillPanel(g2D, x, y, w, h, option);
    }

    private static void releaseResources(Object[] screenState) {
        // Sprites
        for (int i = 0; i < sprites.length; i++) {
            // Only sprites marked 2 in the screenState[2] table are released, and their mark is cleared so
            // they can be loaded again.
            if (((byte[]) screenState[2])[i] == 2 && sprites[i] != null) {
                sprites[i] = null;
                ((byte[]) screenState[2])[i] = 0;
            }
        }

        // Background
        screenState[12] = null;
        cachedImage = null;
    }

    /**
     * True while the current code is a screen below 1000, before the entry list.
     */
    private static boolean isPreGame(Object[] screenState) {
        return (((int[]) screenState[4])[0] < 1000);
    }

    private static int currentState(Object[] ctx) {
        return ((int[]) ctx[4])[0];
    }

    /**
     * Plays one of three sounds chosen by nextRandom() % 3. Values other than 1 and 2, negative
     * ones included, pick the first.
     */
    private static void playRandomSound() {
        int sndId = 65553;
        int rnd = CanvasUtil.nextRandom() % 3;

        if (rnd == 1) {
            sndId = 65554;
        } else if (rnd == 2) {
            sndId = 65555;
        }

        Resources.playSound(sndId, -1);
        Resources.flushSound();
    }

    /**
     * Whole days on the system clock, 86400000 ms each.
     */
    private static int daysSinceEpoch() {
        return (int) (System.currentTimeMillis() / 86400000);
    }

    /**
     * Builds screen 91 with one row per leaderboard, in the order of keys "0" to "n-1", each row
     * sending command 512.
     */
    private static void buildListPanel(Object[] ctx, Hashtable data, Hashtable keys) {
        // One row per table title
        int total = keys.size();
        ((Object[][]) ctx[10])[91] = new Object[30];
        CanvasUtil.initPanel(((Object[][]) ctx[10])[91]);
        CanvasUtil.setLayout(((Object[][]) ctx[10])[91], 0, total, 0);
        CanvasUtil.setTitle(((Object[][]) ctx[10])[91], Resources.getString(201));

        for (int i = 0; i < total; i++) {
            Hashtable item = (Hashtable) data.get(keys.get("" + i));
            CanvasUtil.addItem(((Object[][]) ctx[10])[91], i, 0, (String) item.get("tl"), (Image[]) null, 512);
        }

        CanvasUtil.setOption(((Object[][]) ctx[10])[91], 0, 0);
        CanvasUtil.setOption(((Object[][]) ctx[10])[91], 5, 1);
        CanvasUtil.setBoxSize(((Object[][]) ctx[10])[91], dialogBoxWidth, dialogBoxHeight);
    }

    // The puzzles' saved progress (records "GAME_SETS" and "GAME_SAVE"), read once.
    private static void loadLevelData() {
        CanvasUtil.createRenderer().activate();
    }

    // buildMenus drops every screen, so the list of leaderboards fetched before is built again.
    private static void addLeagueScreens(Object[] ctx) {
        if (leaderEntries != null) {
            buildListPanel(ctx, leaderEntries, leaderNames);
        }
    }

    /**
     * Builds screen 92 from a leaderboard's "td" table, one row per table row, with "..." at the
     * first gap in the ranking.
     */
    private static void buildTablePanel(Object[] ctx, Hashtable data, String key) {
        // Table panel; the first row of "td" holds the column names
        Hashtable theData = (Hashtable) data.get(key);
        String[][] tmp = (String[][]) theData.get("td");

        ((Object[][]) ctx[10])[92] = new Object[30];
        CanvasUtil.initPanel(((Object[][]) ctx[10])[92]);
        CanvasUtil.setLayout(((Object[][]) ctx[10])[92], 1, tmp.length + 1, 0);
        CanvasUtil.setTitle(((Object[][]) ctx[10])[92], (String) theData.get("tl"));

        int rankColumn = -1;
        int count;

        // rankColumn stays -1 when no column is named "rank"; then no row gets a rank prefix and no
        // gap marker is added.
        for (count = 0; count < tmp[0].length; count++) {
            if (tmp[0][count].equals("rank")) {
                rankColumn = count;
                break;
            }
        }

        String str;
        int prev = 1;
        int next;
        boolean sep = false;

        // Each row joins its fields: the rank column ends with ". ", the second-last with ": " and
        // others with a space. Row {"3", "AB", "120"} with rank column 0 gives "3. AB: 120".
        for (int i = 1, j = 0; i < tmp.length; i++) {
            str = "";

            for (int k = 0; k < tmp[i].length; k++) {
                if (k == rankColumn) {
                    str = str + tmp[i][k] + ". ";
                } else if (k == tmp[i].length - 2) {
                    str = str + tmp[i][k] + ": ";
                } else if (k == tmp[i].length - 1) {
                    str = str + tmp[i][k];
                } else {
                    str = str + tmp[i][k] + " ";
                }
            }

            if (rankColumn > -1) {
                if (!sep) { // mark only the first gap in the ranking
                    // Ranks 1, 2, 5 put "..." before rank 5. prev starts at 1, so a list starting
                    // at rank 1 adds none at the top.
                    if ((next = Integer.parseInt(tmp[i][rankColumn])) > prev + 1) {
                        CanvasUtil.addItem(((Object[][]) ctx[10])[92], j++, 1, "...", (Image[]) null, 0);
                        sep = true;
                    }

                    prev = next;
                }
            }

            CanvasUtil.addItem(((Object[][]) ctx[10])[92], j++, 1, str, (Image[]) null, 0);
        }

        CanvasUtil.setOption(((Object[][]) ctx[10])[92], 5, 1);
        CanvasUtil.setBoxSize(((Object[][]) ctx[10])[92], dialogBoxWidth, dialogBoxHeight);
    }

    /**
     * Builds info screen 82: player name, PIN or a fixed text for a short PIN, total and accrued
     * amounts, and a validation line whose text and command follow validationState.
     */
    private static void buildInfoPanel(Object[] ctx) {
        // Initialize info panel

        ((Object[][]) ctx[10])[82] = new Object[30];
        CanvasUtil.initPanel(((Object[][]) ctx[10])[82]);
        CanvasUtil.setLayout(((Object[][]) ctx[10])[82], 1, 5, 0);
        CanvasUtil.setTitle(((Object[][]) ctx[10])[82], Resources.getString(227));

        String str = Resources.formatString(Resources.getString(229), new String[]{player.getName()});
        CanvasUtil.addItem(((Object[][]) ctx[10])[82], 0, 1, str, (Image[]) null, 0);

        // A label shorter than four characters is replaced by a fixed string; savedPin must not be
        // null.
        if (savedPin.length() < 4) {
            str = Resources.formatString(Resources.getString(230), new String[]{Resources.getString(244)});
        } else {
            str = Resources.formatString(Resources.getString(230), new String[]{"" + savedPin});
        }

        CanvasUtil.addItem(((Object[][]) ctx[10])[82], 1, 1, str, (Image[]) null, 0);

        str = Resources.formatString(Resources.getString(231), new String[]{player.getTotal() + ""});
        CanvasUtil.addItem(((Object[][]) ctx[10])[82], 2, 1, str, (Image[]) null, 0);
        str = Resources.formatString(Resources.getString(232), new String[]{player.getAccrued() + ""});
        CanvasUtil.addItem(((Object[][]) ctx[10])[82], 3, 1, str, (Image[]) null, 0);

        switch (validationState) {
            case 0:
                CanvasUtil.addItem(((Object[][]) ctx[10])[82], 4, 1, "\\n" + Resources.getString(233), (Image[]) null, 0);
                CanvasUtil.setOption(((Object[][]) ctx[10])[82], 30, 0);
                break;
            case 1:
            case 2:
                CanvasUtil.addItem(((Object[][]) ctx[10])[82], 4, 1, "\\n" + Resources.getString(234), (Image[]) null, 0);
                CanvasUtil.setOption(((Object[][]) ctx[10])[82], 12, 0);
                break;
            case 3:
                CanvasUtil.addItem(((Object[][]) ctx[10])[82], 4, 1, "\\n" + Resources.getString(235), (Image[]) null, 0);
                break;
            default: {
            }
        }
        CanvasUtil.setOption(((Object[][]) ctx[10])[82], 5, 1);
        CanvasUtil.setBoxSize(((Object[][]) ctx[10])[82], dialogBoxWidth, dialogBoxHeight);
    }

    /**
     * Unlocks the player under the typed nick, refills the row screens and resumes the chosen
     * entry; entry index 4 checks the team prerequisites instead.
     */
    private static void startGame(Object[] ctx, String nick) {
        player.unlock();
        player.setName(nick);
        fillItemRows(ctx);

        if (((int[]) ctx[4])[3] == 4) {
            checkPrerequisites(ctx);
        } else {
            resolveResult(ctx);
        }
    }

    private static void queueAction(Object[] ctx) {
        // Remember the current state and switch to state 99, once.
        if (((int[]) ctx[4])[0] != 99 && ((int[]) ctx[4])[0] != -1 && ((int[]) ctx[4])[1] != 99) {
            ((int[]) ctx[4])[2] = ((int[]) ctx[4])[0];
            ((int[]) ctx[4])[1] = 99;
        }
    }

    private static void requestAction(Object[] ctx, int index) {
        // While busy, any index but 5 saves the current state and switches to state 101.
        if (busy && index != 5) {
            ((int[]) ctx[4])[7] = ((int[]) ctx[4])[0];
            ((int[]) ctx[4])[1] = 101;
        } else {
            ((int[]) ctx[4])[4] = index;
        }
    }

    /**
     * Resets the menu to a fresh 108-slot table holding only the tip screen 99 and drops the
     * labels and the entry list; buildMenus and buildEntryList rebuild the rest.
     */
    private static void initPanels(Object[] ctx) {
        ctx[6] = null;
        ctx[11] = null;

        ctx[10] = new Object[108][];

        ((Object[][]) ctx[10])[99] = new Object[30];
        CanvasUtil.initPanel(((Object[][]) ctx[10])[99]);
        CanvasUtil.setLayout(((Object[][]) ctx[10])[99], 1, 1, 3);
        CanvasUtil.addItem(((Object[][]) ctx[10])[99], 0, 1, Resources.getString(48), (Image[]) null, 0);

        CanvasUtil.setBoxSize(((Object[][]) ctx[10])[99], dialogBoxWidth, dialogBoxHeight);
        CanvasUtil.setOption(((Object[][]) ctx[10])[99], 15, 0);
        CanvasUtil.setOption(((Object[][]) ctx[10])[99], -1, 1);
    }

    /**
     * Allocates a grid state. [7] holds eleven fields, among them [0] check mode, [1] level, [2]
     * word run, [6] cell streak, [9] selected direction and [10] selected word. [11] holds status
     * bits, finished and edited. [2] is the size, [10] word starts, [8] answers, [9] clues, [3]
     * counters, [4] tier counts, [5] cursor, [6] scratch cell, [13] event log. loadLevel adds [0]
     * letters, [1] answers by cell and [12] cell flags.
     */
    public static void allocateBuffers(Object[] ctx) {
        ctx[7] = new int[11];
        ctx[11] = new byte[3];
        ctx[2] = new int[2];
        ctx[10] = new byte[4][];
        ctx[8] = new String[2][];
        ctx[9] = new String[2][];

        ((int[]) ctx[7])[3] = 0;
        ctx[3] = new int[cellCount];
        ctx[4] = new int[3];
        ctx[5] = new int[2];
        ctx[13] = createIntList();
        ctx[6] = new int[2];
    }

    public static void buildSortTable() {
        // The table is built only once; later calls return at once while sortedLetters is non-null.
        if (sortedLetters == null) {
            // Every int list here keeps its size in [0][0] and its values in [1].
            sortedLetters = createIntList();

            // Each letter is upper-cased and then merged into sortedLetters[1] in ascending order, so
            // the resulting table is sorted whatever order this string uses; a duplicate letter is
            // found and skipped, never inserted twice.
            StringBuffer strBuff = new StringBuffer("ABCDEFGHIJKLMNOPQRSTUVWXYZ\u0391\u0392\u0393\u0394\u0395\u0396\u0397\u0398\u0399\u039a\u039b\u039c\u039d\u039e\u039f\u03a0\u03a1\u03a3\u03a4\u03a5\u03a6\u03a7\u03a8\u03a9");
            char c;

            // Inserting 'B' into {A, C}: low stops at index 1, the list grows to three and C moves
            // right, giving {A, B, C}.
            for (int i = 0; i < strBuff.length(); i++) {
                int[] letters = sortedLetters[1];
                int low = 0;
                int high = sortedLetters[0][0];

                c = Character.toUpperCase(strBuff.charAt(i));

                // Linear search through the sorted letters.
                while (true) {
                    if (low != high) {
                        if (letters[low] < c) {
                            ++low;
                            continue;
                        } else if (letters[low] == c) {
                            break;
                        } else {
                            // Insert before the first larger letter.
                            char c2 = c;
                            int pos = low;
                            int[][] cellFlags2 = sortedLetters;
                            int tmpTotal = cellFlags2[0][0];

                            // Grows the list by one entry before shifting, so the arraycopy below
                            // has room for tmpTotal - pos entries moved one slot right; growBy
                            // must run first or the shift could run past the end of the array.
                            growBy(cellFlags2, 1);
                            // Make room inside.
                            System.arraycopy(cellFlags2[1], pos, cellFlags2[1], pos + 1, tmpTotal - pos);
                            // Insert.
                            cellFlags2[1][pos] = c2;
                        }
                    } else {
                        // Not found: append at the end.
                        add(sortedLetters, c);
                    }

                    // Move to next char.
                    break;
                }
            }
        }
    }

    /**
     * Drops the letter tables, so loadLevel reads them again on its next call.
     */
    public static void clearAlphabets() {
        // Release the character buffers
        alphabet = null;
        upperAlphabet = null;
    }

    public static final void setLevelIndex(Object[] ctx, int value) {
        ((int[]) ctx[7])[1] = value;
    }

    public static final void setPrimaryIndex(Object[] ctx, int value) {
        ((int[]) ctx[7])[0] = value;
    }




	/**
	 * Loads the level in [7][1] into a grid state, with the check mode from Display.settings[4].
	 * With reset, progress fields, letters and cursor are cleared; without it, letters already
	 * matching are marked revealed. With restore a packed save from savedLevels is applied, and
	 * the selected word's cells are marked.
	 */
	public static final void loadLevel(Object[] state, boolean reset, boolean restore) {
		int setting = Display.settings[4];
		((int[])state[7])[0] = setting;

		try {
			int level = ((int[])state[7])[1];
			Object[] target = state;
			// The alphabet is read once from resource 65540 as one string; letters in the level
			// data are 1-based indexes into it.
			if (alphabet == null) {
				DataInputStream stream;
				alphabet = (stream = Resources.openStream(65540)).readUTF().toCharArray();
				stream.close();
				int length;
				upperAlphabet = new char[length = alphabet.length];

				for (int i = 0; i < length; ++i) {
					char upper;
					int index;
					// Greek letters are mapped to their capitals by hand
					if ((upper = Character.toUpperCase(alphabet[i])) == alphabet[i] && (index = "άέήίαβγδεζηθικλμνξοπρςστυφχψωϊϋόύώ".indexOf(upper)) >= 0) {
						upper = "ΆΈΉΊΑΒΓΔΕΖΗΘΙΚΛΜΝΞΟΠΡΣΣΤΥΦΧΨΩΪΫΌΎΏ".charAt(index);
					}

					upperAlphabet[i] = upper;
				}
			}

			int pack = level / 10;
			// Level 23 is entry 3 of pack 2, so the three levels before it in that pack are
			// skipped.
			int indexInPack = level % 10;
			byte[] data = Resources.loadBytes(levelPackIds[pack]);
			int pos = 0;

			// skip the levels before the wanted one in this pack
			for (int skipped = 0; skipped < indexInPack; ++skipped) {
				// A level is one size byte, then for each of the two directions a word count, two
				// position bytes per word and one zero-ended run per word.
				++pos;

				for (int dir = 0; dir < 2; ++dir) {
					byte count = data[pos++];
					pos += count << 1;

					for (int word = 0; word < count; ++word) {
						while (data[pos++] != 0) {
						}
					}
				}
			}

			((int[])target[2])[0] = data[pos++];
			((int[])target[2])[1] = ((int[])target[2])[0];
			StringBuffer buffer = new StringBuffer();

			for (int dir = 0; dir < 2; ++dir) {
				byte count = data[pos++];
				((byte[][])target[10])[dir] = new byte[count];
				((byte[][])target[10])[dir + 2] = new byte[count];
				((String[][])target[8])[dir] = new String[count];
				((String[][])target[9])[dir] = new String[count];

				for (int word = 0; word < count; ++word) {
					((byte[][])target[10])[dir][word] = data[pos++];
					((byte[][])target[10])[dir + 2][word] = data[pos++];
				}

				for (int word = 0; word < count; ++word) {
					buffer.delete(0, buffer.length());

					// the answer ends with the index of a space
					while (true) {
						// An answer ends at the first index that maps to a space in the alphabet,
						// and its letters are stored upper-cased.
						int letter = (data[pos++] & 255) - 1;
						if (alphabet[letter] == ' ') {
							break;
						}
						buffer.append(upperAlphabet[letter]);
					}

					((String[][])target[8])[dir][word] = buffer.toString();
					int length = buffer.length();
					buffer.delete(0, length);
					// The clue starts with an upper-cased letter and runs up to a zero byte.
					buffer.append(Character.toUpperCase(alphabet[(data[pos++] & 255) - 1]));

					int letter;
					do {
						if ((letter = data[pos++] & 255) != 0) {
							buffer.append(alphabet[letter - 1]);
						}
					} while (letter != 0);

					((String[][])target[9])[dir][word] = buffer.toString();
					// A clue containing '%' (char 37) is formatted with one underscore per answer
					// letter, so a five-letter answer gives five underscores.
					if (((String[][])target[9])[dir][word].indexOf(37) >= 0) {
						buffer.delete(0, buffer.length());

						for (int i = 0; i < length; ++i) {
							buffer.append('_');
						}

						Resources2.formatArgs[0] = buffer.toString();
						((String[][])target[9])[dir][word] = Resources2.format(((String[][])target[9])[dir][word], 1);
					}
				}
			}
		} catch (IOException e) {
		}

		// The cell index is rebuilt on every load, before reset or marking use it.
		buildCellIndex(state);
		if (reset) {
			((byte[])state[11])[1] = 0;
			((int[])state[7])[3] = 0;
			((int[])state[7])[4] = 0;
			((int[])state[7])[5] = 0;
			((int[])state[7])[2] = 0;
			((byte[])state[11])[0] = 0;
			((int[])state[7])[6] = 0;
			((int[])state[7])[7] = 0;
			((int[])state[7])[8] = 0;
			((byte[])state[11])[2] = 0;
			// With reset the letter grid starts empty, and the cursor moves to the first cell of
			// the selected word.
			state[0] = new char[((int[])state[2])[0]][((int[])state[2])[1]];
			((int[])state[4])[0] = 5;
			((int[])state[4])[1] = 2;
			((int[])state[4])[2] = 1;
			clearInts((int[])state[3], 0);
			((int[])state[7])[10] = 0;
			((int[])state[7])[9] = 0;
			computeWordCell(state, (int[])state[5], 0);
			((int[][])state[13])[0][0] = 0;
		} else {
			markConflicts(state);
		}

		if (restore && savedLevels[((int[])state[7])[1]] != null) {
			unpackState(state, savedLevels[((int[])state[7])[1]]);
		}

		if (((int[])state[7])[10] >= 0) {
			markRun(state, ((int[])state[7])[9], ((int[])state[7])[10], 2048);
		}

	}

	// Counts the words of every level in all ten packs.
	public static int[] countLevelWords() {
		int[] counts = new int[100];
		int level = 0;

		for (int pack = 0; pack < 10; ++pack) {
			byte[] data = Resources.loadBytes(levelPackIds[pack]);
			int pos = 0;

			while (pos < data.length) {
				++pos;

				for (int dir = 0; dir < 2; ++dir) {
					byte count = data[pos++];
					pos += count << 1;

					for (int word = 0; word < count; ++word) {
						while (data[pos++] != 0) {
						}
					}

					counts[level] += count;
				}

				++level;
			}
		}

		return counts;
	}

	/**
	 * Builds the cell tables [12] flags and [1] answer letters. Each word marks its cells with 256
	 * for direction 0 or 512 for direction 1, and its first cell with 1024; direction 0 steps the
	 * first index and direction 1 the second.
	 */
	private static void buildCellIndex(Object[] state) {
		state[12] = new int[((int[])state[2])[0]][((int[])state[2])[1]];
		state[1] = new char[((int[])state[2])[0]][((int[])state[2])[1]];

		for (int dir = 0; dir < 2; ++dir) {
			int wordCount = ((String[][])state[8])[dir].length;

			for (int word = 0; word < wordCount; ++word) {
				int length = ((String[][])state[8])[dir][word].length();
				int row = ((byte[][])state[10])[dir][word];
				int col = ((byte[][])state[10])[dir + 2][word];
				String answer = ((String[][])state[8])[dir][word];
				((int[][])state[12])[row][col] |= 1024;

				for (int i = 0; i < length; i++) {
					((int[][])state[12])[row][col] |= 256 << dir;
					((char[][])state[1])[row][col] = answer.charAt(i);
					row += dir & 1 ^ 1;
					col += dir & 1;
				}
			}
		}

		// number the word starts row by row
		int number = 1;

		for (int row = 0; row < ((int[])state[2])[1]; row++) {
			int col = 0;

			while (true) {
				int[] line = ((int[][])state[12])[row];
				int found = -1;

				for (int i = col; i < line.length; i++) {
					if ((line[i] & 1024) == 1024) {
						found = i;
						break;
					}
				}

				if (found < 0) {
					break;
				}

				((int[][])state[12])[row][found] |= number++;
				col = found + 1;
			}
		}
	}

	/**
	 * Marks as revealed (4096) every word cell whose entered letter already matches the answer;
	 * loadLevel uses it when loading without reset.
	 */
	private static void markConflicts(Object[] state) {
		for (int row = 0; row < ((int[])state[2])[0]; ++row) {
			for (int col = 0; col < ((int[])state[2])[1]; ++col) {
				if ((((int[][])state[12])[row][col] & 768) != 0
					&& ((char[][])state[0])[row][col] != 0
					&& ((char[][])state[1])[row][col] == ((char[][])state[0])[row][col]) {
					((int[][])state[12])[row][col] |= 4096;
				}
			}
		}

	}

	/**
	 * Sets the selected-run flag 2048 on each cell of the word.
	 */
	private static void markRun(Object[] state, int dir, int word, int flag) {
		int length = ((String[][])state[8])[dir][word].length();
		int row = ((byte[][])state[10])[dir][word];
		int col = ((byte[][])state[10])[dir + 2][word];

		for (int i = 0; i < length; i++) {
			((int[][])state[12])[row][col] |= 2048;
			row += dir ^ 1;
			col += dir;
		}

	}

	/**
	 * True while a word is selected, that is while [7][10] is 0 or more.
	 */
	public static final boolean hasSelection(Object[] state) {
		return ((int[])state[7])[10] >= 0;
	}

	/**
	 * Returns a random word as word << 1 | direction. The low bit of the random value picks the
	 * direction and the rest, made non-negative by >>>, the word; that direction has to hold at
	 * least one word.
	 */
	public static final int randomWord(Object[] state) {
		int random = CanvasUtil.random.nextInt();
		int dir = random & 1;
		return (random >>> 1) % ((String[][])state[8])[dir].length << 1 | dir;
	}

	/**
	 * Finds the word of direction dir through a cell: it walks back while cells carry that
	 * direction's flag, then matches the start against the word table. Returns -1 when the cell is
	 * in no such word.
	 */
	private static int findWordIndex(Object[] state, int row, int col, int dir) {
		int mask = 256 << dir;
		if ((((int[][])state[12])[row][col] & mask) == 0) {
			return -1;
		}

		// walk back to the first cell of the word
		while (row >= 0 && col >= 0 && (((int[][])state[12])[row][col] & mask) != 0) {
			row -= dir ^ 1;
			col -= dir;
		}

		int startRow = row + (dir ^ 1);
		int startCol = col + dir;
		int wordCount = ((String[][])state[8])[dir].length;

		for (int word = 0; word < wordCount; ++word) {
			if (((byte[][])state[10])[dir][word] == startRow && ((byte[][])state[10])[dir + 2][word] == startCol) {
				return word;
			}
		}

		return -1;
	}

	/**
	 * Position of a cell inside the selected word, or -1 with no selection or a cell off the word.
	 * A direction 1 word starting at (2,4) with length 5 gives index 2 for cell (2,6).
	 */
	public static final int cursorIndexInWord(Object[] state, int[] position) {
		if (((int[])state[7])[10] >= 0
			&& position[((int[])state[7])[9] ^ 1] == ((byte[][])state[10])[2 - ((int[])state[7])[9]][((int[])state[7])[10]]) {
			int index;
			return (index = position[((int[])state[7])[9]]
				- ((byte[][])state[10])[((int[])state[7])[9] * 3][((int[])state[7])[10]]) >= 0
				&& index < getSelectedWord(state).length()
					? index
					: -1;
		} else {
			return -1;
		}
	}

	/**
	 * Selects a word, where -1 clears. When the selection changes and the old word was edited with
	 * every cell filled and at least one not revealed, event 3 is logged for it; event 5 logs the
	 * new one. The 2048 marks then move to the new word.
	 */
	public static final void selectWord(Object[] state, int dir, int word) {
		if (dir != ((int[])state[7])[9] || ((int[])state[7])[10] != word) {
			int oldDir = ((int[])state[7])[9];
			int oldWord = ((int[])state[7])[10];
			Object[] target = state;
			if (oldWord >= 0 && ((byte[])target[11])[2] != 0) {
				boolean changed = false;

				for (int i = 0; locateCell(target, (int[])target[6], oldDir, oldWord, i); ++i) {
					if (((char[][])target[0])[((int[])target[6])[0]][((int[])target[6])[1]] == 0) {
						changed = false;
						break;
					}

					if ((((int[][])target[12])[((int[])target[6])[0]][((int[])target[6])[1]] & 4096) == 0) {
						changed = true;
					}
				}

				if (changed) {
					logPair(target, 3, oldWord << 1 | oldDir);
				}
			}

			((byte[])state[11])[2] = 0;
			logPair(state, 5, word << 1 | dir);
		}

		((int[])state[7])[9] = dir;
		((int[])state[7])[10] = word;
		Object[] target = state;

		for (int row = 0; row < ((int[])target[2])[0]; row++) {
			for (int col = 0; col < ((int[])target[2])[1]; col++) {
				((int[][])target[12])[row][col] &= -2049;
			}
		}

		if (word >= 0) {
			markRun(state, dir, word, 2048);
		}

	}

	/**
	 * Writes the cell at offset along the selected word into cell; without a selection cell is
	 * left unchanged.
	 */
	private static void computeWordCell(Object[] state, int[] cell, int offset) {
		if (hasSelection(state)) {
			cell[0] = ((byte[][])state[10])[((int[])state[7])[9]][((int[])state[7])[10]] + (((int[])state[7])[9] ^ 1) * offset;
			cell[1] = ((byte[][])state[10])[((int[])state[7])[9] + 2][((int[])state[7])[10]] + ((int[])state[7])[9] * offset;
		}

	}

	/**
	 * Offset of a position along the selected word, measured from the word's first cell; a
	 * selection has to exist.
	 */
	private static int cursorOffset(Object[] state, int[] position) {
		return position[((int[])state[7])[9]] - ((byte[][])state[10])[((int[])state[7])[9] * 3][((int[])state[7])[10]];
	}

	public static final String getSelectedWord(Object[] state) {
		return hasSelection(state)
			? ((String[][])state[8])[((int[])state[7])[9]][((int[])state[7])[10]]
			: null;
	}

	/**
	 * Number of the selected word, read from the low six bits of its first cell.
	 */
	public static final int getSelectedWordNumber(Object[] state) {
		byte row = ((byte[][])state[10])[((int[])state[7])[9]][((int[])state[7])[10]];
		byte col = ((byte[][])state[10])[((int[])state[7])[9] + 2][((int[])state[7])[10]];
		return ((int[][])state[12])[row][col] & 63;
	}

	public static final boolean isWordRevealed(Object[] state, int dir, int word) {
		return findUnrevealedOffset(state, dir, word) < 0;
	}

	public static final boolean isCellRevealed(Object[] state, int[] cell) {
		return (((int[][])state[12])[cell[0]][cell[1]] & 4096) != 0;
	}

	/**
	 * First offset in the word whose cell is not revealed, or -1 when all are.
	 */
	private static int findUnrevealedOffset(Object[] state, int dir, int word) {
		for (int offset = 0; locateCell(state, (int[])state[6], dir, word, offset); ++offset) {
			if ((((int[][])state[12])[((int[])state[6])[0]][((int[])state[6])[1]] & 4096) == 0) {
				return offset;
			}
		}

		return -1;
	}

	/**
	 * Writes the cell at offset of the word into cell and returns true, or returns false past the
	 * word's end; loops use it as their end test.
	 */
	private static boolean locateCell(Object[] state, int[] cell, int dir, int word, int offset) {
		if (offset >= ((String[][])state[8])[dir][word].length()) {
			return false;
		} else {
			cell[0] = ((byte[][])state[10])[dir][word] + offset * (dir ^ 1);
			cell[1] = ((byte[][])state[10])[dir + 2][word] + offset * dir;
			return true;
		}
	}

	/**
	 * Checks the cell being left, moves the cursor clamped into the grid, then selects a word
	 * through the new cell, direction dir first; with none, the selection is cleared.
	 */
	public static final void selectCell(Object[] state, int row, int col, int dir) {
		refreshSelection(state);
		((int[])state[5])[0] = row;
		((int[])state[5])[1] = col;
		int[] position = (int[])state[5];
		int[] size = (int[])state[2];
		int[] clamped = position;
		int index = position.length;

		// keep the cursor inside the grid
		while (index-- > 0) {
			if (clamped[index] < 0) {
				clamped[index] = 0;
			} else if (clamped[index] >= size[index]) {
				clamped[index] = size[index] - 1;
			}
		}

		if (!selectWordAt(state, ((int[])state[5])[0], ((int[])state[5])[1], dir)) {
			selectWord(state, 0, -1);
		}

	}

	/**
	 * Checks the cursor cell, then the whole grid for completion.
	 */
	private static void refreshSelection(Object[] state) {
		checkCell(state, ((int[])state[5])[0], ((int[])state[5])[1]);
		checkComplete(state);
	}

	/**
	 * Moves the cursor by a step. An odd colStep prefers direction 1 at the new cell, any other
	 * step direction 0.
	 */
	public static final void moveSelection(Object[] state, int rowStep, int colStep) {
		selectCell(state, ((int[])state[5])[0] + rowStep, ((int[])state[5])[1] + colStep, colStep & 1);
	}

	// Tries the preferred direction first, then the other one.
	private static boolean selectWordAt(Object[] state, int row, int col, int preferred) {
		for (int pass = 0; pass < 2; ++pass) {
			int dir;
			// For direction 0 the fixed coordinate is the column and the word runs along the row
			// index; direction 1 is the reverse. A word matches when its line equals the cell's
			// and the cell lies from start to start + length - 1.
			int other = ~(dir = preferred + pass & 1) & 1;
			int same = dir & 1;
			int fixedCoord = other * col + same * row;
			int runCoord = other * row + same * col;

			for (int word = 0; word < ((String[][])state[8])[dir].length; word++) {
				byte line = ((byte[][])state[10])[2 - dir][word];
				if (line == fixedCoord) {
					byte start = ((byte[][])state[10])[dir * 3][word];
					if (runCoord >= start && runCoord < start + ((String[][])state[8])[dir][word].length()) {
						selectWord(state, dir, word);
						return true;
					}
				}
			}
		}

		return false;
	}

	/**
	 * Moves the cursor to the nearest cell of the selected word that also belongs to a word in the
	 * other direction, and selects that word.
	 */
	public static final void jumpToNearestCrossing(Object[] state) {
		if (hasSelection(state)) {
			refreshSelection(state);
			int other = ((int[])state[7])[9] ^ 1;
			int length = ((String[][])state[8])[((int[])state[7])[9]][((int[])state[7])[10]].length();
			int offset = cursorOffset(state, (int[])state[5]);

			// search outwards from the cursor, alternating sides
			for (int step = 1; step < (length << 1); step++) {
				int index;
				// Offsets are tried outward from the cursor, the cursor first: offset 3 tries 3,
				// 2, 4, 1, 5 and so on.
				if ((index = offset + (step >> 1) * (((step & 1) << 1) - 1)) >= 0 && index < length) {
					computeWordCell(state, (int[])state[6], index);
					if ((((int[][])state[12])[((int[])state[6])[0]][((int[])state[6])[1]] & 256 << other) != 0) {
						((int[])state[5])[0] = ((int[])state[6])[0];
						((int[])state[5])[1] = ((int[])state[6])[1];
						selectWordAt(state, ((int[])state[5])[0], ((int[])state[5])[1], other);
						return;
					}
				}
			}

		}
	}

	/**
	 * True when any character of the loaded table is in sortedLetters; buildSortTable has to have
	 * run.
	 */
	public static boolean containsTableChar(int id) {
		char[] chars;
		if ((chars = Resources.loadChars(id, 4)) != null) {
			for (int index = chars.length; --index >= 0;) {
				// sortedLetters must be kept sorted for binarySearch to find the allowed letters.
				if (binarySearch(sortedLetters, chars[index]) >= 0) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Cycles the cursor cell to the next usable letter of letters, usable meaning present in
	 * sortedLetters. fromStart begins at letters[0], otherwise after the cell's current letter:
	 * with {A, B, C}, B gives C and C gives A. Only unrevealed word cells change, and the grid is
	 * marked edited.
	 */
	public static final boolean tryFillCell(Object[] state, char[] letters, boolean fromStart) {
		int flags;
		if (((flags = ((int[][])state[12])[((int[])state[5])[0]][((int[])state[5])[1]]) & 768) != 0
			&& (flags & 4096) == 0) {
			int current = -1;
			if (!fromStart) {
				char letter = ((char[][])state[0])[((int[])state[5])[0]][((int[])state[5])[1]];
				char[] candidates = letters;
				int count = letters.length;

				for (int i = 0; i < count; ++i) {
					if (candidates[i] == letter) {
						current = i;
						break;
					}
				}
			}

			// cycle to the next usable letter after the current one
			for (int next = current, tried = 0; tried < letters.length; ++tried) {
				next = (next + 1) % letters.length;
				if (binarySearch(sortedLetters, letters[next]) >= 0) {
					((char[][])state[0])[((int[])state[5])[0]][((int[])state[5])[1]] = letters[next];
					((int[][])state[12])[((int[])state[5])[0]][((int[])state[5])[1]] &= -4097;
					((byte[])state[11])[2] = 1;
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Puts a letter into the cursor cell when it is an unrevealed word cell, clears its revealed
	 * flag and marks the grid edited.
	 */
	public static final void setCellLetter(Object[] state, char letter) {
		int flags;
		if (((flags = ((int[][])state[12])[((int[])state[5])[0]][((int[])state[5])[1]]) & 768) != 0
			&& (flags & 4096) == 0) {
			((char[][])state[0])[((int[])state[5])[0]][((int[])state[5])[1]] = letter;
			((int[][])state[12])[((int[])state[5])[0]][((int[])state[5])[1]] &= -4097;
			((byte[])state[11])[2] = 1;
		}

	}


  /**
   * Checks one filled word cell. A right letter is marked revealed (4096), counted on its first
   * check, and with applyBonus may earn a tier and logs progress; otherwise its reveal order is
   * logged. Finished words log event 1. A wrong letter is marked a mistake once and resets the
   * word run. Returns true only for a new right reveal.
   */
  private static boolean revealCell(Object[] grid, int row, int col, boolean applyBonus, int orderIndex)
  {
    int flags = ((int[][]) grid[12])[row][col];
    if((flags & 0x300) == 0 || (flags & 0x1000) != 0) return false;

    if(((char[][]) grid[0])[row][col] == '\0') return false;

    boolean alreadyMistake = (((int[][]) grid[12])[row][col] & 0x4000) != 0;

    if(((char[][]) grid[1])[row][col] == ((char[][]) grid[0])[row][col])
    {
      ((int[][]) grid[12])[row][col] |= 0x1000;

      if(!alreadyMistake)
      {
        // Counter 1 counts bonus reveals, 2 other reveals and 0 every first check; each also
        // raises the global statistic at index + 15.
        bumpCounter(grid, applyBonus ? 1 : 2);
        bumpCounter(grid, 0);
      }

      if(applyBonus)
      {
        int cellKey = row << 8 | col;
        int streak = ((int[]) grid[7])[6];
        // bonus tier reached by the current streak, -1 when none
        int zonePts = cyclicDistance(streak, 30, 30) == 0 ? 2
            : cyclicDistance(streak, 0, 30) == 0 ? 1
            : cyclicDistance(streak, 0, 10) == 0 ? 0 : -1;
        // A streak of 9 gives tier 0, since (9 + 1) % 10 is 0; 29 gives tier 1 and 59 gives tier
        // 2.
        if(zonePts >= 0)
        {
          ((int[]) grid[4])[zonePts] += 1;
          logPair(grid, 6 + zonePts, cellKey);
        }

        logPair(grid, 11, percentDone(grid));

        if(!alreadyMistake)
        {
          ((int[]) grid[7])[6]++;
          ((int[]) grid[7])[7]++;
        }
      }
      else
      {
        logPair(grid, 10, orderIndex << 16 | row << 8 | col);
      }

      // A word is finished once all its cells are revealed; it adds to the word run only when none
      // of them was a mistake.
      words:
      for(int n = 0; n < 2; n++)
      {
        int wordIndex = -1;
        if((wordIndex = findWordIndex(grid, row, col, n)) < 0) continue;

        int wordLen = ((String[][]) grid[8])[n][wordIndex].length();
        boolean wordComplete = true;

        int checkRow = ((byte[][]) grid[10])[n][wordIndex];
        int checkCol = ((byte[][]) grid[10])[n + 2][wordIndex];
        for(int i = 0; i < wordLen; i++)
        {
          if((((int[][]) grid[12])[checkRow][checkCol] & 0x1000) == 0) continue words;
          wordComplete &= (((int[][]) grid[12])[checkRow][checkCol] & 0x4000) == 0;
          checkRow += n ^ 1;
          checkCol += n;
        }

        if(wordComplete)
        {
          if(applyBonus) { ((int[]) grid[7])[2]++; logPair(grid, 4, ((int[]) grid[7])[2]); }
        }

        logPair(grid, 1, wordIndex << 1 | n);
      }
      return true;
    }
    else
    {
      if(!alreadyMistake)
      {
        ((int[][]) grid[12])[row][col] |= 0x4000;
        bumpCounter(grid, 0);
        if(applyBonus) ((int[]) grid[7])[6]++;
        ((int[]) grid[7])[2] = 0;
      }
    }
    return false;
  }

  /**
   * Raises a grid counter and the matching global statistic at index + 15.
   */
  private static void bumpCounter(Object[] grid, int counterIndex)
  {
    ((int[]) grid[3])[counterIndex]++;
    Statistics.counters[counterIndex + 15]++;
  }

  /**
   * Appends an event to the log in slot 13 as two ints, type then value; the types match the cases
   * of spawnEffect.
   */
  private static void logPair(Object[] grid, int eventType, int eventValue)
  {
    add((int[][]) grid[13], eventType);
    add((int[][]) grid[13], eventValue);
  }

  public static final boolean isFinished(Object[] grid)
  {
    return ((byte[]) grid[11])[1] != 0;
  }

  /**
   * A streak of 23 gives 3 * 100 / 10 = 30.
   */
  private static int percentDone(Object[] grid)
  {
    return ((int[]) grid[7])[6] % 10 * 100 / 10;
  }

  /**
   * For current below target this is the gap to target; otherwise (current - target + 1) % range,
   * so 29 against 0 with range 30 gives 0.
   */
  private static int cyclicDistance(int current, int target, int range)
  {
    return current < target ? target - current : (current - target + 1) % range;
  }

  /**
   * Checks the current cell, then moves the cursor to the next unrevealed cell of the selected
   * word after it, wrapping with floorMod: length 5 at offset 4 tries 0, 1, 2, 3, 4. A selection
   * has to exist.
   */
  public static final boolean moveToNextUnsolved(Object[] grid, int direction)
  {
    checkCell(grid, ((int[]) grid[5])[0], ((int[]) grid[5])[1]);
    checkComplete(grid);
    int start = cursorOffset(grid, (int[]) grid[5]) + 1;
    String selectedWord = getSelectedWord(grid);
    int wordLen = selectedWord.length();

    for(int i = 0; i < wordLen; i++)
    {
      computeWordCell(grid, (int[]) grid[6], floorMod(start + i, wordLen));
      if((((int[][]) grid[12])[((int[]) grid[6])[0]][((int[]) grid[6])[1]] & 0x1000) == 0)
      {
        ((int[]) grid[5])[0] = ((int[]) grid[6])[0];
        ((int[]) grid[5])[1] = ((int[]) grid[6])[1];
        return true;
      }
    }
    return false;
  }

  /**
   * Clears the nearest filled, unrevealed cell at or before the cursor in the selected word and
   * moves the cursor there; false when there is none.
   */
  public static final boolean eraseLastLetter(Object[] grid)
  {
    if(hasSelection(grid))
    {
      int start = cursorOffset(grid, (int[]) grid[5]);
      for(int i = start; i >= 0; i--)
      {
        computeWordCell(grid, (int[]) grid[6], i);
        if((((int[][]) grid[12])[((int[]) grid[6])[0]][((int[]) grid[6])[1]] & 0x1000) == 0)
        {
          if(((char[][]) grid[0])[((int[]) grid[6])[0]][((int[]) grid[6])[1]] > '\0')
          {
            ((char[][]) grid[0])[((int[]) grid[6])[0]][((int[]) grid[6])[1]] = '\0';
            ((int[]) grid[5])[0] = ((int[]) grid[6])[0];
            ((int[]) grid[5])[1] = ((int[]) grid[6])[1];
            return true;
          }
        }
      }
    }
    return false;
  }

  /**
   * Walks the words after the selected one, through direction 0 and then 1 with wrap-around, to
   * the first with an unrevealed cell; it selects that word and puts the cursor on the cell. After
   * one full round with none found it returns.
   */
  public static final void selectNextWord(Object[] grid, int direction)
  {
    refreshSelection(grid);
    int offset = ((int[]) grid[7])[10];
    int dir = ((int[]) grid[7])[9];

    if(offset < 0) { offset = 0; dir = 0; }

    int startOffset = offset;
    int startDirection = dir;

    while(true)
    {
      offset++;
      if(offset >= ((String[][]) grid[8])[dir].length) { dir ^= 1; offset = 0; }
      else if(offset < 0) { dir ^= 1; offset = ((String[][]) grid[8])[dir].length - 1; }

      int unsolved = findUnrevealedOffset(grid, dir, offset);
      if(unsolved >= 0)
      {
        selectWord(grid, dir, offset);
        computeWordCell(grid, (int[]) grid[5], unsolved);
        return;
      }

      if(offset == startOffset && dir == startDirection) return;
    }
  }

  /**
   * Marks the grid finished once every answer cell holds its letter; revealAll then marks all
   * letters revealed and logs them with bonus.
   */
  public static final void checkComplete(Object[] grid)
  {
    if(((byte[]) grid[11])[1] != 0) return;

    for(int y = 0; y < ((int[]) grid[2])[0]; y++)
    {
      for(int x = 0; x < ((int[]) grid[2])[1]; x++)
      {
        if(((char[][]) grid[1])[y][x] == '\0' || ((char[][]) grid[1])[y][x] == ((char[][]) grid[0])[y][x]) continue;
        return;
      }
    }

    revealAll(grid);
    ((byte[]) grid[11])[1] = 1;
  }

  /**
   * rank counts the new reveals in reading order and is passed on as their order.
   */
  public static final void revealAll(Object[] grid)
  {
    int rank = 0;
    for(int y = 0; y < ((int[]) grid[2])[0]; y++)
    {
      for(int x = 0; x < ((int[]) grid[2])[1]; x++)
        if(revealCell(grid, y, x, true, rank))
          rank++;
    }
  }

  public static final void checkAllCells(Object[] grid)
  {
    for(int y = 0; y < ((int[]) grid[2])[0]; y++)
      for(int x = 0; x < ((int[]) grid[2])[1]; x++)
        checkCell(grid, y, x);
  }

  /**
   * Mode 0 checks the single cell. Mode 1 reveals a word only when all its letters are right, and
   * then every cell of it; other modes check nothing.
   */
  private static void checkCell(Object[] grid, int row, int col)
  {
    if(((int[]) grid[7])[0] == 0)
    {
      revealCell(grid, row, col, true, 0);
    }
    else if(((int[]) grid[7])[0] == 1)
    {
      for(int n = 0; n < 2; n++)
      {
        int wordIndex = -1;
        if((wordIndex = findWordIndex(grid, row, col, n)) < 0) continue;

        String word = ((String[][]) grid[8])[n][wordIndex];
        int wordLen = word.length();
        int checkRow = ((byte[][]) grid[10])[n][wordIndex];
        int checkCol = ((byte[][]) grid[10])[n + 2][wordIndex];
        boolean fullMatch = true;

        for(int i = 0; i < wordLen; i++)
        {
          if(word.charAt(i) != ((char[][]) grid[0])[checkRow][checkCol]) { fullMatch = false; break; }
          checkRow += n ^ 1;
          checkCol += n;
        }

        if(fullMatch)
        {
          checkRow = ((byte[][]) grid[10])[n][wordIndex];
          checkCol = ((byte[][]) grid[10])[n + 2][wordIndex];
          int rank = 0;
          for(int i = 0; i < wordLen; i++)
          {
            if(revealCell(grid, checkRow, checkCol, true, rank))
              rank++;
            checkRow += n ^ 1;
            checkCol += n;
          }
        }
      }
    }
  }

  /**
   * Puts the answer letter into the cell and reveals it; revealWordAtCursor and revealSameLetters
   * use it without bonus.
   */
  public static final boolean applyCell(Object[] grid, int row, int col, boolean applyBonus, int orderIndex)
  {
    ((char[][]) grid[0])[row][col] = ((char[][]) grid[1])[row][col];
    return revealCell(grid, row, col, applyBonus, orderIndex);
  }

  /**
   * Fills and reveals every cell of the selected word, numbering the new reveals in order for the
   * event log.
   */
  public static final void revealWordAtCursor(Object[] grid)
  {
    String selectedWord = getSelectedWord(grid);
    if(selectedWord != null)
    {
      int wordLen = selectedWord.length();
      int checkRow = ((byte[][]) grid[10])[((int[]) grid[7])[9]][((int[]) grid[7])[10]];
      int checkCol = ((byte[][]) grid[10])[((int[]) grid[7])[9] + 2][((int[]) grid[7])[10]];
      int rank = 0;
      for(int i = 0; i < wordLen; i++)
      {
        if(applyCell(grid, checkRow, checkCol, false, rank))
          rank++;
        checkRow += ((int[]) grid[7])[9] ^ 1;
        checkCol += ((int[]) grid[7])[9];
      }
    }
  }

  /**
   * Fills and reveals every cell with the same answer letter as the cursor cell, when the cursor
   * is on a word cell.
   */
  public static final void revealSameLetters(Object[] grid)
  {
    char targetChar = ((char[][]) grid[1])[((int[]) grid[5])[0]][((int[]) grid[5])[1]];
    if(targetChar > '\0')
    {
      int rank = 0;
      for(int y = 0; y < ((int[]) grid[2])[0]; y++)
        for(int x = 0; x < ((int[]) grid[2])[1]; x++)
          if(((char[][]) grid[1])[y][x] == targetChar && applyCell(grid, y, x, false, rank))
            rank++;
    }
  }

  /**
   * Writes level, size, the letters row by row, fields 4 and 5, three tier counts, cellCount
   * counters, and six bytes: field 3, direction, word, the cursor pair and the word run. loadState
   * reads the same order back.
   */
  public static final void saveState(Object[] grid, DataOutputStream stream)
  {
    try
    {
      stream.writeInt(((int[]) grid[7])[1]);
      int size = ((int[]) grid[2])[0];
      stream.writeByte(size);
      for(int i = 0; i < size; i++)
        for(int j = 0; j < size; j++)
          stream.writeChar(((char[][]) grid[0])[i][j]);

      stream.writeInt(((int[]) grid[7])[4]);
      stream.writeInt(((int[]) grid[7])[5]);
      for(int i = 0; i < 3; i++) stream.writeInt(((int[]) grid[4])[i]);
      for(int i = 0; i < cellCount; i++) stream.writeInt(((int[]) grid[3])[i]);
      stream.writeByte(((int[]) grid[7])[3]);
      stream.writeByte(((int[]) grid[7])[9]);
      stream.writeByte(((int[]) grid[7])[10]);
      stream.writeByte(((int[]) grid[5])[0]);
      stream.writeByte(((int[]) grid[5])[1]);
      stream.writeByte(((int[]) grid[7])[2]);
    }
    catch(Throwable thrown)
    {
      throw rethrow(thrown);
    }
  }

  /**
   * Returns a RuntimeException as it is and wraps anything else in one carrying its text.
   */
  private static RuntimeException rethrow(Throwable thrown)
  {
    return thrown instanceof RuntimeException ? (RuntimeException) thrown : new RuntimeException(thrown.toString());
  }

  /**
   * Reads what saveState writes, then reloads the level without reset and with restore, which
   * marks matching letters revealed and applies any packed save.
   */
  public static final void loadState(Object[] grid, DataInputStream stream)
  {
    try
    {
      int score = stream.readInt();
      ((int[]) grid[7])[1] = score;
      int size = stream.readByte();
      grid[0] = new char[size][size];
      for(int i = 0; i < size; i++)
        for(int j = 0; j < size; j++)
          ((char[][]) grid[0])[i][j] = stream.readChar();

      ((int[]) grid[7])[4] = stream.readInt();
      ((int[]) grid[7])[5] = stream.readInt();
      for(int i = 0; i < 3; i++) ((int[]) grid[4])[i] = stream.readInt();
      for(int i = 0; i < cellCount; i++) ((int[]) grid[3])[i] = stream.readInt();
      ((int[]) grid[7])[3] = stream.readByte();
      ((int[]) grid[7])[9] = stream.readByte();
      ((int[]) grid[7])[10] = stream.readByte();
      ((int[]) grid[5])[0] = stream.readByte();
      ((int[]) grid[5])[1] = stream.readByte();
      ((int[]) grid[7])[2] = stream.readByte() & 0xFF;
      loadLevel(grid, false, true);
    }
    catch(Throwable thrown)
    {
      throw rethrow(thrown);
    }
  }

  /**
   * Packs a grid for savedLevels: byte 0 status, 1 percent, 2 to 4 streak fields. An unfinished
   * grid sets status bit 2 and adds the three tier counts at bytes 5 to 7 and one revealed bit per
   * word cell from byte 8; a finished one sets bit 1 and stops at 5 bytes.
   */
  public static final int packState(Object[] grid, byte[] buffer)
  {
    clearBytes(buffer, (byte) 0);
    int offset = 0;
    if(((byte[]) grid[11])[1] != 0)
    {
      ((byte[]) grid[11])[0] = (byte)(((byte[]) grid[11])[0] & ~0x2 | 0x1);
    }
    else
    {
      ((byte[]) grid[11])[0] = (byte)(((byte[]) grid[11])[0] | 0x2);
    }
    offset++;
    buffer[0] = ((byte[]) grid[11])[0];
    offset++;
    offset++;
    buffer[2] = (byte) ((int[]) grid[7])[6];
    offset++;
    buffer[3] = (byte) ((int[]) grid[7])[7];
    offset++;
    buffer[4] = (byte) ((int[]) grid[7])[8];

    if((((byte[]) grid[11])[0] & 0x2) != 0)
    {
      for(int i = 0; i < 3; i++) buffer[offset++] = (byte) ((int[]) grid[4])[i];

      // one bit per playable cell, starting at byte 8
      int flagBits = 64;
      int totalCells = 0;
      int revealedCells = 0;
      for(int y = 0; y < ((int[]) grid[2])[0]; y++)
      {
        for(int x = 0; x < ((int[]) grid[2])[1]; x++)
        {
          if((((int[][]) grid[12])[y][x] & 0x300) != 0)
          {
            totalCells++;
            if((((int[][]) grid[12])[y][x] & 0x1000) != 0) revealedCells++;
            boolean isRevealed = (((int[][]) grid[12])[y][x] & 0x1000) != 0;
            byte b = (byte)(isRevealed ? 1 : 0);
            buffer[flagBits >> 3] |= (byte)((b & 0x1) << (flagBits & 0x7));
            flagBits++;
          }
        }
      }
      // 7 of 20 cells give 35; a single revealed cell out of 300 gives 0 and is raised to 1. The
      // length is then whole bytes: 20 cells end at bit 84 and give 11 bytes.
      buffer[1] = (byte)(revealedCells * 100 / totalCells);
      if(revealedCells > 0 && buffer[1] == 0) buffer[1] = 1;
      offset = ((flagBits - 1) >> 3) + 1;
    }
    return offset;
  }

  /**
   * Reverses packState: status and streak fields always, and for unfinished grids the tier counts
   * and revealed cells, filling those cells with their answers.
   */
  private static void unpackState(Object[] grid, byte[] buffer)
  {
    int offset = 0;
    offset++;
    ((byte[]) grid[11])[0] = buffer[0];
    offset++;
    offset++;
    ((int[]) grid[7])[6] = buffer[2] & 0xFF;
    offset++;
    ((int[]) grid[7])[7] = buffer[3] & 0xFF;
    offset++;
    ((int[]) grid[7])[8] = buffer[4] & 0xFF;

    if((((byte[]) grid[11])[0] & 0x2) != 0)
    {
      for(int i = 0; i < 3; i++) ((int[]) grid[4])[i] = buffer[offset++] & 0xFF;

      int flagBits = 64;
      for(int y = 0; y < ((int[]) grid[2])[0]; y++)
      {
        for(int x = 0; x < ((int[]) grid[2])[1]; x++)
        {
          if((((int[][]) grid[12])[y][x] & 0x300) != 0)
          {
            if(((buffer[flagBits >> 3] >> (flagBits & 0x7)) & 0x1) != 0)
            {
              ((char[][]) grid[0])[y][x] = ((char[][]) grid[1])[y][x];
              ((int[][]) grid[12])[y][x] |= 0x1000;
            }
            flagBits++;
          }
        }
      }
    }
  }

  /**
   * Keeps only bit 1 of the status byte and clears the percent of a packed save.
   */
  public static void clearFlags(byte[] buffer)
  {
    if(buffer != null)
    {
      buffer[0] = (byte)(buffer[0] & 0x1);
      buffer[1] = 0;
    }
  }

  /**
   * Creates 20 tile images of 15 by 15 pixels for createIcon, and the 32 by 21 image
   * updateHoverText draws the word number on.
   */
  public static void loadImages()
  {
    Animator.init();
    tileImages = new Image[20];
    for(int i = 0; i < 20; i++) tileImages[i] = Image.createImage(15, 15);
    cursorImage = Image.createImage(32, 21);
  }

  /**
   * Drops the board references and texts held by the painter.
   */
  public static void releaseResources()
  {
    boardCells = null;
    clueWords = null;
    cluesHeaderLines = null;
    canvasBuffer = null;
  }

  /**
   * Binds a grid to the board painter. occupancy is resized to the grid or cleared, and effects
   * and popup are dropped; a new game also hides the message bar and takes highlightColor from the
   * level divided by 10. Layout, hint text and view are recomputed, and the progress bar jumps to
   * the current percent without easing.
   */
  public static void startGame(Object[] grid, boolean newGame)
  {
    boardCells = grid;
    boardCols = ((int[]) grid[2])[0];

    if(occupancy == null || occupancy.length != boardCols)
    {
      occupancy = new byte[boardCols][boardCols];
    }
    else
    {
      for(int i = 0; i < boardCols; i++) clearBytes(occupancy[i], (byte) 0);
    }

    entryTable[0][0] = 0;
    baseTime = 0;
    popupLines = null;
    popupTicks = 0;
    if(newGame)
    {
      messageBarHeight = 0;
      highlightColor = ((int[]) boardCells[7])[1] / 10;
    }

    initLayout();
    updateHoverText();
    setViewRect(scratchRect);
    // The cursor frame starts on the cursor cell plus half a pixel (4096 in fixed point).
    offsets[0] = toFixed(scratchRect[0]) + 4096;
    offsets[1] = toFixed(scratchRect[1]) + 4096;
    progressTarget = progressShown = (percentDone(boardCells) << 13) / 100;
    pulseTimeLeft = 0;
  }



    
    
    
    


    

    
    



    
    
    

    /**
     * Computes the board and panel layouts from the screen size and the font: cell size, board
     * size, picker boxes, button row, frame pieces and, when texts are loaded, the info panel.
     */
    public static void initLayout() {
        layoutBounds[0] = Display.width;
        layoutBounds[1] = Display.height;
        
        fontHeight = CanvasUtil.getFontHeight(0);
        cellPixels = fontHeight + 2;
        cellStride = cellPixels - 1;

        // A 14-pixel font gives cells of 16 with stride 15, so 10 columns take 16 + 9 * 15 = 151
        // pixels.
        boardPixelWidth = cellPixels + cellStride * (boardCols - 1);
        boardBounds = new int[] { 0, 0, boardPixelWidth, boardPixelWidth };

        frameBounds[0] = -10;
        frameBounds[1] = -10;
        frameBounds[2] = boardPixelWidth + 20;
        frameBounds[3] = boardPixelWidth + 20;

        updateLayout();
 
        gapLeft = 21;
        gapRight = CanvasUtil.stringWidth("/10", 0);        
        // Picker boxes are wide enough for a number and "/10", and at least 31 pixels plus a line.
        int boxSize = maxInt(gapLeft + gapRight, 31 + CanvasUtil.lineHeight);
        boxLayout = createSeries(new int[] { 8, boxSize, 8, boxSize, 8 }, new int[] { 8, boxSize, 8 });
        
        padding = 4;
        boardTop = padding + CanvasUtil.headerLineHeight + padding;
        boxesBottomY = boardTop + sum(boxLayout, 1) + 8;
        
        setBounds(boxLayout, Display.width - sum(boxLayout, 0) >> 1, boardTop);
        
        int buttonWidth = Display.width - (Display.width >> 1) - 15 - 3;
        buttonLayout = createSeries(new int[] { 15, buttonWidth, 3 }, new int[] { 11 });
        setBounds(buttonLayout, Display.width - sum(buttonLayout, 0) >> 1, 0);
        
        frameLayout = createSeries(new int[] { 192, 24, boardPixelWidth - 4 - 8 + 20, 8 }, new int[] { 32, boardPixelWidth - 32 - 32 + 20, 32 });
        setBounds(frameLayout, -222, -12 + 2);
        
        // The info panel is built only once a grid, titles and texts are all present.
        if(boardCells != null && clueWords != null && Resources2.texts != null) {
            String s, s1;
            cluesHeaderLines = CanvasUtil.wrapText(Resources2.getText(46), Display.width);
            measureLabels(scratchRect, cluesHeaderLines, 1);
            int fh = CanvasUtil.lineHeight;
            int li = 14;
            infoLayout = createSeries(new int[] { 0, li, 0, 0, 0 },
                                        new int[] { scratchRect[1], 58, 0, fh, fh });
            li = Display.width - 2 * padding;
            s = clueWords[1];
            s1 = new StringBuffer().append(s).append(" ").toString();
            setCapped(infoLayout, 0, 3, CanvasUtil.stringWidth(s1, 0), li);
            
            s = clueWords[2];
            s1 = new StringBuffer().append(s).append(" ").toString();
            setCapped(infoLayout, 0, 3, CanvasUtil.stringWidth(s1, 0), li);

            setCapped(infoLayout, 0, 2, CanvasUtil.stringWidth(Resources2.getText(44), 0), li);
            setCapped(infoLayout, 0, 2, CanvasUtil.stringWidth(Resources2.getText(45), 0), li);
            
            distribute(infoLayout, 0, new int[] { 2, 0, 1, 0, 2 }, scratchRect[0], li);
            
            adjustWeights(infoLayout, 1, 4, Display.height);
            setBounds(infoLayout, Display.width - sum(infoLayout, 0) >> 1, Display.height - Resources.getBarHeight() - sum(infoLayout, 1) >> 1);
        }
    }

    /**
     * Caps the popup time at 500 ms.
     */
    public static void clampTimer() {
        if (popupTicks > 500) {
            popupTicks = 500;
        }
    }
    
    /**
     * Advances timers by 20 ms per call, whatever nFrames is. It drops finished effects, eases the
     * message bar, then eases the view toward a rectangle holding the cursor, the selected word
     * and the board, and eases the cursor frame offsets.
     */
    public static void updateFrame(int nFrames) {
        baseTime += 20;
        animationTick += 20;
        
        if (clueBarEnabled) {
            if(popupTicks > 0) {
                // With the clue bar on, the popup times out once more than popupTicks ticks have
                // passed since the last action; popupTicks is zeroed so this runs only once per
                // message.
                if(baseTime - popupShownAt > popupTicks) {
                    popupTicks = 0;
                    popupLines = null;
                    updateLayout();
                }
            }
        }
        
        if (pulseTimeLeft > 0) {
            pulseTimeLeft -= 20;
        }

        // Drop expired cell effects
        int arraySize;
        int iPreviousIndex = baseTime;
        for (arraySize = 0; (arraySize = findActiveSlot(arraySize)) >= 0; arraySize++) {
            loadEntry(scratchEntry, arraySize);
            // An entry ends once its start plus duration is before baseTime; delayed entries start
            // later and stay.
            if (scratchEntry[1] + scratchEntry[2] < iPreviousIndex) {
                removeEntry(arraySize);
            }
        }

        int i = fromFixed(messageBarHeight);
        // The bar height is eased in fixed point, but the bar only needs repainting when its
        // whole-pixel height changes, so messageBarDirty is raised only then.
        messageBarHeight = limitedStep(messageBarHeight, messageBarTargetHeight, 512, 2048);
        if (i != fromFixed(messageBarHeight)) {
            messageBarDirty = true;
        }
        
        int[] viewTarget = scratchRect;
        viewTarget[2] = 0;
        viewTarget[3] = 0;
        setViewRect(viewTarget);

        if (hasSelection(boardCells)) {
            int[] wordRect = tempRect;
            computeWordCell(boardCells, wordRect, 0);
            wordRect[0] = boardBounds[0] + wordRect[0] * cellStride;
            wordRect[1] = boardBounds[1] + wordRect[1] * cellStride;
            int wordLength = getSelectedWord(boardCells).length();
            wordRect[2] = ((((int[]) boardCells[7])[9] ^ 1)) * (wordLength - 1) * cellStride + cellPixels;
            wordRect[3] = ((((int[]) boardCells[7])[9])) * (wordLength - 1) * cellStride + cellPixels;
            // The view grows around the cursor to hold the selected word with one cell of margin,
            // then the board with 40 pixels, within the viewport; the call with null sizes it to
            // the viewport around its centre.
            layoutRect(viewTarget, wordRect, layoutBounds, cellStride);
        }
        
        layoutRect(viewTarget, boardBounds, layoutBounds, 40);
        layoutRect(viewTarget, (int[]) null, layoutBounds, 0);

        arraySize = viewTarget.length;
        while(arraySize-- > 0) {
            viewTarget[arraySize] = toFixed(viewTarget[arraySize]);
        }
        
        // The view moves up to a quarter of its gap per frame, and the cursor frame follows
        // faster.
        moveTowards(offsetPos, viewTarget, 512, 2048);
        setViewRect(viewTarget);
        viewTarget[0] = toFixed(viewTarget[0]) + 4096;
        viewTarget[1] = toFixed(viewTarget[1]) + 4096;
        moveTowards(offsets, viewTarget, 2048, 16384);
        // While pulseTimeLeft is still counting down, the scale eases toward 8192 instead of
        // progressTarget.
        progressShown = limitedStep(progressShown, pulseTimeLeft > 0 ? 8192 : progressTarget, 256, 512);
    }

    /**
     * Draws the picker backdrop from the middle of the screen.
     */
    public static void drawPickerBackdrop() {
        CanvasUtil.drawBackdrop(canvasBuffer, 0, Display.height >> 1, 0, 61, 97, 47);
        CanvasUtil.finishBackdrop(canvasBuffer);
    }

    /**
     * Draws the board backdrop centred on the board's middle row, shifted by the current scroll.
     */
    public static void drawBoardBackdrop() {
        int iOrigin = boardBounds[1] + (boardBounds[3] >> 1) - fromFixed(offsetPos[1]);
        CanvasUtil.drawBackdrop(canvasBuffer, -fromFixed(offsetPos[0]), iOrigin, 0, 47, 97, 61);
    }

    public static void markDirty() {
        messageBarDirty = true;
    }

    /**
     * Limits drawing to the area above the message bar.
     */
    public static void clipAboveBar() {
        CanvasUtil.setClip(canvasBuffer, 0, 0, Display.width, Display.height - fromFixed(messageBarHeight));
    }
    
    public static void drawBoard() {
        drawOffsets[0] = fromFixed(offsetPos[0]);
        drawOffsets[1] = fromFixed(offsetPos[1]);
        drawOffsets[2] = Display.width;
        drawOffsets[3] = Display.height - fromFixed(messageBarHeight);

        // Frame around the board, built from a 4x3 grid of image pieces
        int topOffset = 0;
        // The frame is four rows of three pieces; row 2 repeats a 32-pixel piece at the sides and
        // fills its middle with a colour.
        for (int i = 0; i < 4; i++) {
            int leftOffset = 0;
            for (int j = 0; j < 3; j++) {
                getRangeAt(frameLayout, scratchRect, i, j);
                scratchRect[0] -= drawOffsets[0];
                scratchRect[1] -= drawOffsets[1];
                if (i == 2) {
                    if (j == 1) {
                        CanvasUtil.fillRect(canvasBuffer, scratchRect, 16446946);
                    } else {
                        CanvasUtil.drawImageRegion(canvasBuffer, scratchRect, 24, 0, j == 0 ? 0 : 32, 32, 32);
                    }
                } else {
                    CanvasUtil.drawImageRegion(canvasBuffer, scratchRect, 23, topOffset, leftOffset, barOffsets[i], barSizes[j]);
                }
                leftOffset += barSizes[j];
            }
            topOffset += barOffsets[i];
        }
        
        int[] ptr1 = boardBounds;
        int[] offsets2 = offsetPos;
        ((Graphics)canvasBuffer[1]).setColor(14402189);
        ((Graphics)canvasBuffer[1]).drawRect(ptr1[0] - fromFixed(offsets2[0]) - 1, ptr1[1] - fromFixed(offsets2[1]) - 1, ptr1[2] - 1 + 2, ptr1[3] - 1 + 2);
        
        boolean hasSelection = hasSelection(boardCells) && !isWordRevealed(boardCells, ((int[]) boardCells[7])[9], ((int[]) boardCells[7])[10]);

        // Range of visible cells
        int[] ptrs = scratchRect; 
        int[] drawOffsets2 = drawOffsets;
        int[] cellStrides = new int[] {cellStride, cellStride};
        int[] ptr5 = drawOffsets2;
        int[] ptr4 = ptrs;
        int axis = 0;
        while (axis < 2) {
            // Offset 40 with size 100 and stride 15 makes cells 2 to 9 visible: 40 / 15 = 2, and
            // (40 + 99) / 15 + 1 = 10.
            ptr4[axis] = (ptr5[axis] < 0) ? 0 : ptr5[axis] / cellStrides[axis];
            ptr4[axis + 2] = (ptr5[axis] + ptr5[axis + 2] - 1) / cellStrides[axis] + 1;
            axis++;
        }

        int iVisibleCols = minInt(((int[])boardCells[2])[0], scratchRect[2]);
        int iVisibleRows = minInt(((int[])boardCells[2])[1], scratchRect[3]);

        // Pass 0 draws plain letter cells, pass 1 non-letter cells, pass 2 revealed or flashing
        // cells, so each later kind overlaps the earlier.
        for (int pass = 0; pass < 3; pass++) {
            // scratchRect and ptrs are the same array, so this is the first visible row.
            int y = scratchRect[1] * cellStride - drawOffsets[1];
            for (int row = ptrs[1]; row < iVisibleRows; row++) {
                int x = ptrs[0] * cellStride - drawOffsets2[0];
                for (int col = ptrs[0]; col < iVisibleCols; col++) {

                    // Cells of the selected, unsolved word are skipped here; drawMarkers draws
                    // them.
                    boolean isCellSelected = hasSelection && (((int[][])boardCells[12])[col][row] & 0x800) != 0;
                    boolean isLetterCell = (((int[][])boardCells[12])[col][row]) != 0;
                    boolean isCellMarked = (((int[][])boardCells[12])[col][row] & 0x1000) != 0;
                    boolean hasFlash = occupancy[col][row] != 0;
                    int flashAge = 0;
                    if (hasFlash) {
                        int[] rect = scratchEntry;
                        int cy = row;
                        int cx = col;
                        int[] cellOut = rect;
                        if(occupancy[cx][cy] != 0) loadEntry(cellOut, (occupancy[cx][cy] & 0xff) - 1);
                        flashAge = baseTime - scratchEntry[1];
                    }

                    int drawLayer;
                    int drawKind;
                    int dx = 0;
                    if (!isLetterCell) {
                        drawLayer = -1;
                        drawKind = 1;
                    } else if (hasFlash && scratchEntry[0] == 17) {
                        drawLayer = 1;
                        drawKind = 2;
                        if (flashAge > 0) {
                            // A flash of 400 ms shifts the tile up and left: age 100 gives 1
                            // pixel, age 300 gives 4, which becomes 3 on the way back.
                            dx = flashAge * 6 / scratchEntry[2];
                            if (dx > 3) {
                                dx = 6 - dx + 1;
                            }
                            if (dx < 0) {
                                dx = 0;
                            }
                        }
                    } else if (isCellMarked) {
                        drawLayer = 1;
                        drawKind = 2;
                    } else {
                        drawLayer = 0;
                        drawKind = 0;
                    }

                    if (!isCellSelected && drawKind == pass) {
                        if (drawLayer == -1) {
                            drawSprite(19, highlightColor, cellPixels, x - dx, y - dx);
                        } else {
                            drawSquare(drawLayer, cellPixels, x - dx, y - dx);
                        }
                        if (isLetterCell) {
                            drawTileContent(col, row, x - dx, y - dx);
                        }
                    }
                    x += cellStride;
                }
                y += cellStride;
            }
        }
    }
    
    /**
     * Shows the word number in an empty cell and centres the letter in a filled one.
     */
    private static void drawTileContent(int col, int row, int x, int y) {
        int flags = (((int[][])boardCells[12])[col][row]) & 0x3f;
        char ch = (((char[][])boardCells[0])[col][row]);
        if (flags > 0 && ch == 0) {
            CanvasUtil.drawFrame(canvasBuffer, 20, flags, x + 2, y + 2);
        }
        if (ch > 0) {
            int iLetterWidth = CanvasUtil.charWidth(ch);
            CanvasUtil.drawChar(canvasBuffer, ch, x + (cellPixels - iLetterWidth + 1 >> 1), y + (cellPixels - fontHeight + 1 >> 1));
        }
    }
    
    /**
     * Draws the selected word's cells in two passes, unrevealed then revealed (flag bit 12), each
     * clipped to its own segment. The first segment starts 3 pixels early and the last ends 3
     * later, and dotted lines join neighbouring cells.
     */
    public static void drawMarkers() {
        int length = getSelectedWord(boardCells).length();
        int iLogicalX = boardBounds[0] - fromFixed(offsetPos[0]);
        int iLogicalY = boardBounds[1] - fromFixed(offsetPos[1]);
        int iSelectionX = ((int[])boardCells[7])[10];
        int iSelectionY = ((int[])boardCells[7])[9];
        for (int pass = 0; pass < 2; pass++) {
            int segmentIndex = 0;
            while (locateCell(boardCells, scratchRect, iSelectionY, iSelectionX, segmentIndex)) {
                int col = scratchRect[0];
                int row = scratchRect[1];
                int isSelected = ((((int[][])boardCells[12])[col][row] >> 12) & 1);
                if (pass == isSelected) {
                    int cellX = iLogicalX + col * cellStride;
                    int cellY = iLogicalY + row * cellStride;
                    int segmentStart = iSelectionY == 0 ? cellX : cellY;
                    int segmentLength = cellPixels;
                    if (segmentIndex == 0) {
                        segmentStart -= 3;
                        segmentLength += 3;
                    } else if (segmentIndex == length - 1) {
                        segmentLength += 3;
                    }
                    boolean horizontal = ((iSelectionY ^ 1)) == 0;
                    boolean clipped;
                    if (horizontal) {
                        clipped = CanvasUtil.clipTo(canvasBuffer, 0, segmentStart, ((int[])canvasBuffer[0])[0], segmentLength);
                    } else {
                        clipped = CanvasUtil.clipTo(canvasBuffer, segmentStart, 0, segmentLength, ((int[])canvasBuffer[0])[1]);
                    }
                    if (clipped) {
                        int fillColor = isSelected != 0 ? 14155594 : 16316648;
                        int strokeColor = isSelected != 0 ? 8760064 : 11096355;
                        if (segmentLength == cellPixels) {
                            CanvasUtil.drawBox(canvasBuffer, cellX - 3, cellY - 3,
                                                     cellPixels + 3 + 3, cellPixels + 3 + 3,
                                                     fillColor, strokeColor);
                        } else {
                            CanvasUtil.drawRoundBox(canvasBuffer, cellX - 3, cellY - 3,
                                                     cellPixels + 3 + 3, cellPixels + 3 + 3, 3,
                                                     fillColor, strokeColor);
                        }

                        if (horizontal) {
                            if (segmentIndex > 0) {
                                drawDottedLine(cellX - 1, cellY, iSelectionY, cellPixels + 2, strokeColor);
                            }
                            if (segmentIndex < length - 1) {
                                drawDottedLine(cellX - 1, cellY + cellPixels - 1, iSelectionY, cellPixels + 2, strokeColor);
                            }
                        } else {
                            if (segmentIndex > 0) {
                                drawDottedLine(cellX, cellY - 1, iSelectionY, cellPixels + 2, strokeColor);
                            }
                            if (segmentIndex < length - 1) {
                                drawDottedLine(cellX + cellPixels - 1, cellY - 1, iSelectionY, cellPixels + 2, strokeColor);
                            }
                        }
                        drawTileContent(col, row, cellX, cellY);
                        CanvasUtil.restoreClip(canvasBuffer);
                    }
                }
                segmentIndex++;
            }
        }
    }

    // Plots every second pixel; direction 1 steps along x, 0 along y.
    private static void drawDottedLine(int x, int y, int iSelectionY, int length, int color) {
        Graphics gfx = (Graphics) canvasBuffer[1];
        gfx.setColor(color);
        // Each dot covers 2 pixels of length, so a length of 9 plots 5 dots.
        for (; length > 0; length -= 2) {
            gfx.fillRect(x, y, 1, 1);
            x += iSelectionY << 1;
            y += (iSelectionY ^ 1) << 1;
        }
    }
    
    /**
     * Draws the four corners of the cursor frame at the eased offsets. From 4000 ms the corners
     * pulse for 800 ms of every 2000.
     */
    public static void drawCornerButtons() {
        scratchRect[0] = fromFixed(offsets[0]) - fromFixed(offsetPos[0]);
        scratchRect[1] = fromFixed(offsets[1]) - fromFixed(offsetPos[1]);        
        int[] v = scratchRect;
        // The pulse is a triangle over 400 ms: half 0 keeps the offset 1, half 199 gives 1 - 796 /
        // 200 = -2, pushing the corners out by 3 pixels.
        int iAnimationPhase = (animationTick - 4000) % 2000;
        int iPulseOffset = 1;
        if (animationTick >= 4000 && iAnimationPhase < 800) {
            int half = iAnimationPhase % 400;
            if (half >= 200) {
                half = 400 - half - 1;
            }
            iPulseOffset = 1 - (half << 2) / 200;
        }
        
        int iButtonSize = 5;
        int iBoxSize = 10;
        int inset = -iPulseOffset;
        int x = v[0] - iButtonSize - inset;
        int y = v[1] - iButtonSize - inset;
        int iCellSize = cellPixels + iBoxSize + (inset << 1);
        int iCellSize2 = cellPixels + iBoxSize + (inset << 1);
        if (CanvasUtil.clipTo(canvasBuffer, x, y, iBoxSize, iBoxSize)) {
            CanvasUtil.drawImage(canvasBuffer, 22, x, y);
            CanvasUtil.restoreClip(canvasBuffer);
        }
        
        if (CanvasUtil.clipTo(canvasBuffer, x + iCellSize - iBoxSize, y, iBoxSize, iBoxSize)) {
            CanvasUtil.drawImage(canvasBuffer, 22, x + iCellSize - 2 * iBoxSize, y);
            CanvasUtil.restoreClip(canvasBuffer);
        }
        
        if (CanvasUtil.clipTo(canvasBuffer, x, y + iCellSize2 - iBoxSize, iBoxSize, iBoxSize)) {
            CanvasUtil.drawImage(canvasBuffer, 22, x, y + iCellSize2 - 2 * iBoxSize);
            CanvasUtil.restoreClip(canvasBuffer);
        }
        
        if (CanvasUtil.clipTo(canvasBuffer, x + iCellSize - iBoxSize, y + iCellSize2 - iBoxSize, iBoxSize, iBoxSize)) {
            CanvasUtil.drawImage(canvasBuffer, 22, x + iCellSize - 2 * iBoxSize, y + iCellSize2 - 2 * iBoxSize);
            CanvasUtil.restoreClip(canvasBuffer);
        }        
    }
    
    public static void resetAnimation() {
        animationTick = 0;
    }
    
    /**
     * Rectangle of the cursor cell in board pixels.
     */
    private static void setViewRect(int[] rect) {
        rect[0] = boardBounds[0] + ((int[])boardCells[5])[0] * cellStride;
        rect[1] = boardBounds[1] + ((int[])boardCells[5])[1] * cellStride;
        rect[2] = cellPixels;
        rect[3] = cellPixels;
    }
    
    // Widens dst to cover src plus the gap, limited to the viewport size;
    // with src null, dst is resized to the viewport around its center.
    private static void layoutRect(int[] dst, int[] src, int[] viewport, int gap) {
        int length = dst.length >> 1;
        int axis = 0;
        while (axis < length) {
            if (src == null) {
                dst[axis] += dst[axis + length] - viewport[axis] >> 1;
                dst[axis + length] = viewport[axis];
            } else {
                if (dst[axis + length] == 0) {
                    dst[axis] = src[axis] + (src[axis + length] >> 1);
                } else if (dst[axis + length] >= viewport[axis]) {
                    axis++; continue;
                }
                // dst 100 wide 16, src 150 wide 16, gap 15: the union runs from 100 to 181, 81
                // wide, which fits a 120 viewport and becomes the new dst.
                int min = minInt(dst[axis], src[axis] - gap);
                int max = maxInt(dst[axis] + dst[axis + length], src[axis] + src[axis + length] + gap);
                int size = max - min;
                if (size > viewport[axis]) {
                    dst[axis] += dst[axis + length] - viewport[axis] >> 1;
                    dst[axis + length] = viewport[axis];
                    if (min > dst[axis]) {
                        dst[axis] = min;
                    } else if (max < dst[axis] + dst[axis + length]) {
                        dst[axis] = max - dst[axis + length];
                    }
                } else {
                    dst[axis] = min;
                    dst[axis + length] = size;
                }
            }
            axis++;
        }
    }

    /**
     * Redraws tile index in colour mask with image 17 and a bar, and returns that tile image.
     */
    public static Image createIcon(int index, int size, int mask) {
        Object[] iconTile = new Object[3];
        CanvasUtil.bindImage(iconTile, tileImages[index]);
        CanvasUtil.fillSurface(iconTile, mask);
        CanvasUtil.drawImage(iconTile, 17, 0, 0);
        // Line width is 11 percent of size, at least 3: size 40 gives 4.
        int lineWidth = size * 11 / 100;
        if(lineWidth < 3) lineWidth = 3;
        CanvasUtil.drawBar(iconTile, 18, 2, 2, lineWidth, 11, 1);
        return tileImages[index];
    }

    /**
     * Draws the message bar. Tiles, fill and text are repainted only when messageBarDirty is set;
     * the corner images are drawn every call while the bar is shown. A popup replaces the cursor
     * image and help lines.
     */
    public static void drawMessages() {
        int iBarHeight = fromFixed(messageBarHeight);
        int y = Display.height - iBarHeight;
        // The bar tiles and the white fill are only repainted when messageBarDirty is set; the flag is
        // cleared here, so each change is painted once.
        if (messageBarDirty) {
            for (int x = 0; x < Display.width; x += 32) {
                CanvasUtil.drawImage(canvasBuffer, 25, x, y);
            }
        }
        
        if (messageBarTargetHeight > 0) {
            CanvasUtil.drawImageAnchored(canvasBuffer, 27, Display.width - 2, y, 40, 0);
            CanvasUtil.drawImageAnchored(canvasBuffer, 26, Display.width - 18 - 4, y + 2, 40, 0);
        }
        
        if (messageBarDirty) {
            CanvasUtil.fillArea(canvasBuffer, 0, y + 2, Display.width, iBarHeight - 2, 0xffffff);
        }
        
        if(!messageBarDirty )  return;
        messageBarDirty = false;
        
        int x = 4;
        if (popupLines != null) {
            for (int i = 0; i < popupLines.length; i++) {
                CanvasUtil.drawStringAligned(canvasBuffer, popupLines[i], 0, y + 4 + i * CanvasUtil.headerLineHeight, 1);
            }
        } else {
            if (hasSelection(boardCells)) {
                y += 4;
                ((Graphics) canvasBuffer[1]).drawImage(cursorImage, x, y, 0);
                x += 32 + 4;
                int gap = 21;
                y += gap - CanvasUtil.lineHeight;
                int length = helpLines.length;
                for (int i = 0; i < length; i++) {
                    String s = helpLines[i];
                    CanvasUtil.drawString(canvasBuffer, s, x, y);
                    x = 4;
                    y += CanvasUtil.lineHeight;
                }
            }            
        }
    }

    /**
     * Draws the selected word's number and length into the cursor image, takes its clue as the
     * hint text and recomputes the bar height.
     */
    public static final void updateHoverText() {
        if (hasSelection(boardCells)) {
            int iSelectionX = ((int[])boardCells[7])[9];
            int charFlags = getSelectedWordNumber(boardCells);
            
            int length = getSelectedWord(boardCells).length();
            int digits1 = CanvasUtil.digitCount(charFlags);
            int digits2 = CanvasUtil.digitCount(length);

            Object[] image = new Object[3];
            CanvasUtil.bindImage(image, cursorImage);
            CanvasUtil.fillSurface(image, 16777215);
            CanvasUtil.drawRoundBox(image, 0, 0, ((int[])image[0])[0], ((int[])image[0])[1], 2, 16768879, 11705421);
            // Numbers are right-aligned in two 7-pixel places, so a one-digit number starts 7
            // pixels further in.
            CanvasUtil.drawNumber(image, 21, charFlags, 2 + (2 - digits1) * 7, 2, 7, 8);
            CanvasUtil.drawGlyph(image, 21, 7, 8, 10 + iSelectionX, 16, 2);
            CanvasUtil.drawNumber(image, 21, length, 2 + (2 - digits2) * 7, 11, 7, 8);
            CanvasUtil.drawGlyph(image, 21, 7, 8, 13, 16, 11);
            CanvasUtil.drawGlyph(image, 21, 7, 8, 12, 23, 11);
            hintText = hasSelection(boardCells) ? ((String[][]) boardCells[9])[((int[])boardCells[7])[9]][((int[])boardCells[7])[10]] : null;
        } else {
            hintText = null;
        }
        updateLayout();
    }


    /**
     * The panel height is stored in 13-bit fixed point and capped at the screen height.
     * layoutBounds[1] is updated even when boardCells is null, using the last messageBarTargetHeight.
     */
    private static void updateLayout() {
        if (boardCells != null) {
            int height = 0;
            if (clueBarEnabled) {
                // A two-line hint in a 12-pixel font gives 24, plus 9 up to 21, plus 4, plus at
                // least 21 of bottom margin.
                height += hintText != null ? (helpLines = CanvasUtil.splitLines(hintText, Display.screenWidth - 8)).length * CanvasUtil.fontHeight : CanvasUtil.fontHeight;
                if (CanvasUtil.fontHeight < 21) {
                    height += 21 - CanvasUtil.fontHeight;
                }
                height += 4;
                if (popupLines != null) {
                    measureLabels(scratchRect, popupLines, 1);
                    scratchRect[1] += 4;
                    if (height < scratchRect[1]){
                        height = scratchRect[1];
                    }
                }
                height += maxInt(Resources.bottomMargin(), 21);
            }

            if (height >= Display.screenHeight){
                height = Display.screenHeight;
            }

            messageBarTargetHeight = toFixed(height);
            messageBarDirty = true;
        }

        layoutBounds[1] = Display.screenHeight - fromFixed(messageBarTargetHeight);
    }

    /**
     * Replaces the popup only when there is none or the shown one is timed; a popup with 0 ticks
     * stays until it is cleared.
     */
    public static void showPopup(String text, int ticks) {
        if (popupLines == null || DCGrid.popupTicks > 0) {
            popupLines = CanvasUtil.wrapText(text, Display.screenWidth - 16);
            popupShownAt = baseTime;
            DCGrid.popupTicks = ticks;
            updateLayout();
        }
    }

    /**
     * Draws the progress bar: three button pieces, then the fill, whose colours blend toward pale
     * while a pulse runs.
     */
    public static void drawTimerBar() {
        int fillWidthPx;
        int alpha;
        int color1;
        int color2;

        getRangeAt(buttonLayout, scratchRect, 0, 0);
        CanvasUtil.drawImagePart(canvasBuffer, scratchRect, 28, 0, 0, 15, 11);
        getRangeAt(buttonLayout, scratchRect, 2, 0);
        CanvasUtil.drawImagePart(canvasBuffer, scratchRect, 28, 31, 0, 3, 11);
        getRangeAt(buttonLayout, scratchRect, 1, 0);
        CanvasUtil.drawImagePart(canvasBuffer, scratchRect, 28, 15, 0, 16, 11);
        CanvasUtil.flushBuffer(canvasBuffer);

        alpha = 0;
        // The alpha forms a 500 ms triangle: 1875 ms left gives 375, then 125, then 125 * 256 /
        // 250 = 128.
        if (pulseTimeLeft > 0) {
            alpha = pulseTimeLeft % 500;
            if (alpha > 250){
                alpha = 500 - alpha;
            }
            alpha = (alpha << 8) / 250;
        }

        color1 = CanvasUtil.blendColor(alpha, 16700726, 16777164);
        color2 = CanvasUtil.blendColor(alpha, 16753176, 16777164);
        // progressShown is 13-bit fixed point, so 8192 fills the full width.
        fillWidthPx = (scratchRect[2] * progressShown) / 8192;

        CanvasUtil.drawBar((Graphics)canvasBuffer[1], scratchRect[0], scratchRect[1] + 2, fillWidthPx, 2, color1, color2, 1);
        if (pulseTimeLeft > 0){
            Animator.drawSequence(canvasBuffer, scratchRect, 40, 2000 - pulseTimeLeft, 2000, 0, 0);
        }
    }

    /**
     * Draws the level picker from a fixed-point position in cell[0] and a count in cell[2]. The
     * level number, a power bar, a lock icon or a seeded 5 by 5 pattern, and a slider are drawn; a
     * transition shape shows while the position is between two levels.
     */
    public static void drawPicker(int[] cell, int refreshIndex) {
        int y = cell[1];
        int x = cell[0];
        int xEnd = fromFixed(x + 8192 - 1);
        int baseY = fromFixed(x);
        int power = (Display.pointsTable[5 + cell[1]] * 100) / 10;

        CanvasUtil.drawLabel(canvasBuffer, Resources2.getString(48), 0, padding, 1);

        int[][] box = boxLayout;

        for (int row = 0; row < 5; row++){
            for(int col = 0; col < 3; col++){
                int tile;
                int w;
                int h;
                getRangeAt(box, scratchRect, row, col);
                w = (row & 1) + 1 << 3;
                h = (((col & 1) + 1) << 3);

                if ((row & 1) == 1 && (col & 1) == 1){
                    CanvasUtil.fillRect(canvasBuffer, scratchRect, 16051418);
                }else if ((row & 1) == 0){
                    if (col > 1){
                        tile = (col + 1);
                    }else{
                        tile = col;
                    }
                    CanvasUtil.drawTile(canvasBuffer, scratchRect, 4, (row >> 1) << 3, tile << 3, w, h);
                    CanvasUtil.flushBuffer(canvasBuffer);
                }else{
                    CanvasUtil.drawTile(canvasBuffer, scratchRect, 5, 0, (col >> 1) << 3, w, h);
                    CanvasUtil.flushBuffer(canvasBuffer);
                }
            }
        }

        int power2 = power;
        int yStart = baseY;
        getRangeAt(boxLayout, scratchRect, 1, 1);
        int x2 = scratchRect[0] - 4;
        int y2 = scratchRect[1] - 4;
        int width = scratchRect[2];
        int centerX = x2 + (width + gapLeft - gapRight >> 1);
        int iconX = centerX - 14 - (yStart >= 9 ? 14 : 0);
        CanvasUtil.drawNumber(canvasBuffer, 7, yStart + 1, iconX, y2);
        CanvasUtil.flushBuffer(canvasBuffer);
        CanvasUtil.drawString(canvasBuffer, "/10", centerX + 1, y2 + 21 - CanvasUtil.fontHeight);
        int barY = y2 + scratchRect[3] - 11;
        CanvasUtil.drawHBar(canvasBuffer, 2, x2, barY, width, 11, 2);
        if (power2 > 0){
            CanvasUtil.drawHBar(canvasBuffer, 3, x2, barY, 4 + (width - 4) * power2 / 100, 11, 2);
        }
        boolean locked = xEnd >= Resources2.lockThreshold();

        int seed = xEnd * 10 + refreshIndex;

        getRangeAt(boxLayout, scratchRect, 3, 1);
        if (locked) {
            CanvasUtil.drawIconInRect(canvasBuffer, 6, scratchRect, 40);
        } else {
            int top = scratchRect[1] - 4;
            int left = scratchRect[0];
            int gridTop = top + (scratchRect[3] - CanvasUtil.fontHeight - 31 >> 1);
            Resources2.patternRandom.setSeed(seed);
            int bits = Resources2.patternRandom.nextInt();
            int sy = gridTop;

            // 5x5 pattern of squares chosen by the seeded random bits
            for (int gridRow = 0; gridRow < 5; gridRow++) {
                int sx = left + (scratchRect[2] - 31 >> 1);

                for (int gridCol = 0; gridCol < 5; gridCol++) {
                    if ((bits & 1) != 0){
                        drawSquare(0, 7, sx, sy);
                    }else{
                        drawSprite(1, seed / 10 + 1, 7, sx, sy);
                    }

                    sx += 6;
                    bits >>= 1;
                }

                sy += 6;
            }

            CanvasUtil.flushBuffer(canvasBuffer);
            String text = Resources2.labels[Resources2.letterOffsets[seed % 10] - Resources2.letterOffsets[0] >> 1];
            int textX = left + (scratchRect[2] - CanvasUtil.textWidth(text, 0) >> 1);
            int textY = top + scratchRect[3] - CanvasUtil.fontHeight;
            CanvasUtil.drawString(canvasBuffer, text, textX, textY);
        }

        getRange(boxLayout, scratchRect);
        int trackY = scratchRect[1] + (scratchRect[3] >> 1);

        int max = cell[2];

        CanvasUtil.drawSlider(canvasBuffer, Display.screenWidth >> 1, trackY, scratchRect[2] + 8, 8, y < max - 1 ? 16777215 : 12875555, y > 0 ? 16777215 : 12875555);
        if (baseY != xEnd) {
            int shapeType;
            // The fraction of the position, in thirds, picks the shape: a half-way position gives
            // 4096 * 3 >> 13 = 1.
            int flashPhase = 8192 - cell[0] & 0x1ffe;
            shapeType = fromFixed(flashPhase * 3);
            scratchRect[2] >>= 1;
            scratchRect[0] += scratchRect[2];
            if (shapeType == 0) {
                scratchRect[1] -= 3;
                scratchRect[3] -= 5;
                scratchRect[2] = (scratchRect[2] << 2) / 5;
                scratchRect[0] -= scratchRect[2] + 1;
                CanvasUtil.drawFrame(canvasBuffer, 8, scratchRect[0], scratchRect[1], scratchRect[2], scratchRect[3], 16051418);
            } else if (shapeType == 1) {
                scratchRect[1] -= 11;
                scratchRect[3] -= -3;
                scratchRect[2] = 12;
                scratchRect[0] -= scratchRect[2] + 1;
                CanvasUtil.drawImageRegion(canvasBuffer, 10, 12, 12, 0, scratchRect[0], scratchRect[1]);
                CanvasUtil.drawImageRegion(canvasBuffer, 10, 12, 12, 2, scratchRect[0], scratchRect[1] + scratchRect[3] - 12);
                scratchRect[3] -= 24;
                scratchRect[1] += 12;
                CanvasUtil.drawImagePart(canvasBuffer, scratchRect, 10, 0, 0, 12, 12);
            } else {
                scratchRect[1] -= 6;
                scratchRect[3] -= 2;
                scratchRect[2] = (scratchRect[2] * 3) / 4;
                CanvasUtil.drawFrame(canvasBuffer, 11, scratchRect[0], scratchRect[1], scratchRect[2], scratchRect[3], 16051418);
            }
        }
    }

    /**
     * Fills a cell square in one of three colours by style and outlines it.
     */
    private static void drawSquare(int style, int size, int x, int y) {
        int fill;
        if (style == 1) {
            fill = 13293921;
        } else if (style == 2) {
            fill = 16736561;
        } else {
            fill = 16777159;
        }

        CanvasUtil.fillRectColor(canvasBuffer, x + 1, y + 1, size - 2, size - 2, fill);
        ((Graphics)canvasBuffer[1]).setColor(8807710);
        ((Graphics)canvasBuffer[1]).drawRect(x, y, size - 1, size - 1);
    }

    private static void drawSprite(int image, int frame, int size, int x, int y) {
        CanvasUtil.drawImageRegion(canvasBuffer, image, size, size, frame, x, y);
    }

    /**
     * Sets the two titles drawn in the info box; slot 0 stays null.
     */
    public static void setTitles(String left, String center) {
        clueWords = new String[] { null, left, center };
        markDirty();
    }

    /**
     * Draws the info box: wrapped header lines, the animated icon, and two rows each of icon,
     * label and title.
     */
    public static void drawMenu(int drawStringX) {
        getRange(infoLayout, scratchRect);
        int[] pos = scratchRect;

        pos[0] -= 4;
        pos[1] -= 4;
        pos[2] += 8;
        pos[3] += 8;
        CanvasUtil.fillGradientRect(canvasBuffer, scratchRect, 10397814, 12632627);

        getRangeFor(infoLayout, scratchRect, 0);
        for(int i = 0; i < cluesHeaderLines.length; ++i) {
            CanvasUtil.drawWrapped(canvasBuffer, cluesHeaderLines[i], 1, scratchRect, 50, 0);
            scratchRect[1] += CanvasUtil.lineSpacing;
        }

        getRangeFor(infoLayout, scratchRect, 1);

        CanvasUtil.drawIconInRect(canvasBuffer, 29, scratchRect, 50);
        scratchRect[0] -= 55 - scratchRect[2] >> 1;
        scratchRect[2] = 55;

        Animator.drawSequence(canvasBuffer, scratchRect, 40, baseTime, 10000, 0, 0);

        for(int i = 0; i < 2; i++) {
            getRangeAt(infoLayout, scratchRect, 1, i + 3);
            CanvasUtil.drawIconInRect(canvasBuffer, i + 30, scratchRect, 50);
            getRangeAt(infoLayout, scratchRect, 2, i + 3);
            String text = Resources2.getString(i == 0 ? 45 : 44);
            CanvasUtil.drawTextInRect(canvasBuffer, text, 0, scratchRect, 0, 50, drawStringX);
            getRangeAt(infoLayout, scratchRect, 3, i + 3);
            CanvasUtil.drawWrapped(canvasBuffer, clueWords[i + 1], 0, scratchRect, 100, 50);
        }
    }

    /**
     * Stores the widest label and the total height of the labels in font 1.
     */
    private static void measureLabels(int[] output, String[] labels, int font) {
        output[0] = 0;

        for(int i = 0; i < labels.length; i++) {
            int width = CanvasUtil.textWidth(labels[i], 1);
            if (output[0] < width) {
                output[0] = width;
            }
        }

        output[1] = CanvasUtil.itemHeight(1) * labels.length;
    }

    /**
     * Starts an effect from a logged event: 1 and 3 flash a word, 4 shows a streak message, 6 to 8
     * float a tier icon and start the pulse, 10 plays a reveal animation, 11 sets the progress
     * target.
     */
    public static void spawnEffect(int type, int data) {
        switch(type) {
            case 1:
            case 3:
                addEntry(type, data, type == 1 ? 1000 : 600, true);
                break;
            case 4:
                // A run of 7 shows message 15, and 10 or more message 17.
                int id = data >= 10 ? 5 : data / 2;
                showPopup(Resources2.messages[id + 12], 3000);
                break;
            case 6:
            case 7:
            case 8:
                addTimedEntry(type, data, 2000);
                pulseTimeLeft = 2000;
                break;
            case 9:
            default:
                break;
            case 10:
                addTimedEntry(type, data, 1000);
                break;
            case 11:
                progressTarget = (data << 13) / 100;
                break;
        }
    }

    /**
     * Delays the start by the order index in the top 16 bits, 100 ms per step, and keeps the cell
     * key from the low 16 bits: order 2 starts 200 ms later.
     */
    private static void addTimedEntry(int type, int data, int time) {
        scratchEntry[0] = type;
        scratchEntry[1] = baseTime + (data >> 16) * 100;
        scratchEntry[2] = time;
        scratchEntry[3] = data & '\uffff';
        insertEntry(scratchEntry);
    }

    /**
     * Adds a word effect and, when on is set, a flash for each of its cells.
     */
    public static void addEntry(int type, int data, int timer, boolean on) {
        scratchEntry[0] = type;
        scratchEntry[3] = data;
        scratchEntry[1] = baseTime;
        scratchEntry[2] = timer;
        insertEntry(scratchEntry);
        if (on) {
            scratchEntry[0] = type | 16;
            int y = data >> 1;
            int x = data & 1;
            int i = 0;

            while(locateCell(boardCells, scratchRect, x, y, i)) {
                // Each cell gets an entry keyed 65536 | x << 8 | y, starting 120 ms after the
                // previous cell and lasting 400 ms, so the flash runs along the word.
                scratchEntry[3] = 65536 | scratchRect[0] << 8 | scratchRect[1];
                scratchEntry[1] = baseTime + i * 120;
                scratchEntry[2] = 400;
                int key = scratchEntry[3];
                int j = 0;

                // drop an existing entry for the same cell before adding the new one
                while((j = findActiveSlot(j)) >= 0) {
                    if (entryAt(entryTable, (j << 2) + 3) == key) {
                        removeEntry(j);
                        break;
                    }

                    ++j;
                }

                insertEntry(scratchEntry);
                ++i;
            }
        }

        return;
    }

    /**
     * effectAge is the age of the entry in ticks. A delayed entry has a negative age until its start
     * is reached.
     */
    public static void drawEntries() {
        int xOff = -fromFixed(offsetPos[0]);
        int yOff = -fromFixed(offsetPos[1]);

        for(int i = 0; (i = findActiveSlot(i)) >= 0; ++i) {
            loadEntry(scratchEntry, i);
            int effectType = scratchEntry[0];
            int effectDuration = scratchEntry[2];
            int effectAge = baseTime - scratchEntry[1];

            switch(effectType) {
                case 1:
                case 3: {
                    int color = effectType == 1 ? 14155594 : 16736561;
                    int orientation = scratchEntry[3] & 1;
                    int wordIndex = scratchEntry[3] >> 1 & 255;
                    int[] rect = scratchRect;
                    locateCell(boardCells, rect, orientation, wordIndex, 0);
                    rect[0] = boardBounds[0] + rect[0] * cellStride - 4;
                    rect[1] = boardBounds[1] + rect[1] * cellStride - 4;
                    int extra = ((String[][]) boardCells[8])[orientation][wordIndex].length() - 1;
                    rect[2] = cellPixels + (orientation ^ 1) * extra * cellStride + 8;
                    rect[3] = cellPixels + orientation * extra * cellStride + 8;
                    rect[0] += xOff;
                    rect[1] += yOff;
                    int radius;
                    // The radius shrinks linearly from cellPixels to 0 over the duration. The
                    // colour fades toward white, and the opacity falls from 255 to 128. For
                    // example, with effectDuration=1000 and effectAge=500, opacity is 500*256/2000+128 = 192.
                    if ((radius = (cellPixels * (effectDuration - effectAge)) / effectDuration) >= 1) {
                        int inset = (effectAge >> 6) - 4;
                        color = CanvasUtil.blendColor((effectAge << 8) / effectDuration, color, 16777215);
                        int opacity = ((effectDuration - effectAge) * 256) / (effectDuration << 1) + 128;
                        CanvasUtil.fillCircle(canvasBuffer, rect, color | opacity << 24, inset, radius);
                    }
                    break;
                }

                case 2:
                case 4:
                case 5:
                case 9:
                default:
                    break;

                case 6:
                case 7:
                case 8:
                    if (effectAge >= 0) {
                        int cellX = scratchEntry[3] >> 8 & 255;
                        int cellY = scratchEntry[3] & 255;
                        int iconX = boardBounds[0] + xOff + cellX * cellStride + (cellPixels - 19 >> 1);
                        int iconY = boardBounds[1] + yOff + cellY * cellStride + (cellPixels - 17 >> 1);
                        int icon = effectType + 32 - 6;
                        // Tier icons rise 24 pixels over their duration.
                        iconY -= (effectAge * 24) / effectDuration;
                        CanvasUtil.drawIcon(canvasBuffer, icon, iconX, iconY);
                    }
                    break;

                case 10: {
                    int cellX = scratchEntry[3] >> 8 & 255;
                    int cellY = scratchEntry[3] & 255;
                    int[] rect = scratchRect;
                    // The reveal animation is drawn half the column count larger on each side of
                    // the cell.
                    int margin = boardCols >> 1;
                    rect[0] = boardBounds[0] + cellX * cellStride - margin;
                    rect[1] = boardBounds[1] + cellY * cellStride - margin;
                    rect[2] = cellPixels + (margin << 1);
                    rect[3] = cellPixels + (margin << 1);
                    rect[0] += xOff;
                    rect[1] += yOff;
                    Animator.drawSequence(canvasBuffer, rect, 40, effectAge, effectDuration, 0, 0);
                    break;
                }
            }
        }

    }

    /**
     * Returns the first used slot at or after slot, or -1.
     */
    private static int findActiveSlot(int slot) {
        for(int pos = slot << 2; pos < entryTable[0][0]; pos += 4) {
            if (entryAt(entryTable, pos) != 0) {
                return slot;
            }
            slot++;
        }

        return -1;
    }

    private static void loadEntry(int[] entry, int slot) {
        System.arraycopy(entryTable[1], slot << 2, entry, 0, 4);
    }

    /**
     * Stores an entry in the first free slot, growing the table by one entry when none is free,
     * and returns the slot.
     */
    private static int insertEntry(int[] entry) {
        int slot = 0;

        for(int pos = 0; pos < entryTable[0][0]; pos += 4) {
            if (entryAt(entryTable, pos) == 0) {
                storeEntry(entry, slot);
                return slot;
            }

            ++slot;
        }

        growBy(entryTable, 4);
        storeEntry(entry, slot);
        return slot;
    }

    private static void storeEntry(int[] entry, int slot) {
        System.arraycopy(entry, 0, entryTable[1], slot << 2, entry.length);
        applyCellOwner(slot, entry[3], true);
    }

    /**
     * Frees a slot and clears the cells it owns.
     */
    private static void removeEntry(int slot) {
        int pos = slot << 2;
        if (entryAt(entryTable, pos) != 0) {
            int key;
            if (((key = entryAt(entryTable, pos + 3)) & 983040) != 0){
                applyCellOwner(slot, key, false);
            }
            entryTable[1][pos] = 0;
        }
    }

    /**
     * Keys with kind 1 in bits 16 to 19 own one cell, kind 2 every cell of a word, and other keys
     * no cell.
     */
    private static void applyCellOwner(int slot, int key, boolean set) {
        int kind;
        if ((kind = key & 983040) == 65536) {
            setCellOwner(slot, key >> 8 & 255, key & 255, set);
        } else if (kind == 131072) {
            int wordIndex = key >> 1 & 255;
            int orientation = key & 1;
            int i = 0;

            while(locateCell(boardCells, scratchRect, orientation, wordIndex, i)) {
                setCellOwner(slot, scratchRect[0], scratchRect[1], set);
                ++i;
            }
        }
    }

    /**
     * Clearing leaves a cell alone when another slot owns it by then.
     */
    private static void setCellOwner(int slot, int cellX, int cellY, boolean set) {
        if (set) {
            occupancy[cellX][cellY] = (byte)(slot + 1);
        } else if ((occupancy[cellX][cellY] & 255) == slot + 1) {
            occupancy[cellX][cellY] = 0;
        }

    }

    public static final int minInt(int a, int b) {
        return a < b ? a : b;
    }

    private static int maxInt(int a, int b) {
        return a > b ? a : b;
    }

    /**
     * Remainder that is never negative: floorMod(-1, 5) is 4.
     */
    public static int floorMod(int value, int mod) {
        int i;
        return (i = value % mod) < 0 ? i + mod : i;
    }

    // values are fixed-point with 13 fractional bits
    private static int fromFixed(int val) {
        // Rounds toward zero: fromFixed(-12288) is -1.
        return val < 0 ? -(-val >> 13) : val >> 13;
    }

    private static int toFixed(int val) {
        return val < 0 ? -(-val << 13) : val << 13;
    }

    /**
     * Multiplies two 13-bit fixed-point values in parts to limit overflow: 1.5 (12288) times 2.0
     * (16384) gives 24576, which is 3.0.
     */
    private static int fixedMultiply(int a, int b) {
        if (a != 0 && b != 0) {
            int signA = 0;
            int signB = 0;
            if (a < 0) {
                signA = 1;
                a = -a;
            }

            if (b < 0) {
                signB = 1;
                b = -b;
            }

            int upperA = a >> 13;
            int lowerA = a & 8191;
            int upperB = b >> 13;
            int lowerB = b & 8191;
            int product = (upperA * upperB << 13)
                + upperA * lowerB
                + upperB * lowerA
                + ((lowerA * lowerB) >> 13);
            if ((signA ^ signB) == 1){
                product = -product;
            }
            return product;
        } else {
            return 0;
        }
    }





	// Moves every coordinate of start towards end, scaled by the largest difference
	private static void moveTowards(int start[], int end[], int accel,
			int velocity) {
		int n = start.length;
		int i;
		int diff = 0;

		// Compute maximum difference
		for (i = 0; i < n; i++) {
			int p = end[i] - start[i];
			if (p < 0) {
				p = -p;
			}
			if (p > diff) {
				diff = p;
			}
		}

		// Velocity as a fixed-point fraction of the maximum difference
		int vel;
		if (velocity == 0) {
			vel = 0;
		} else if (diff == 0) {
			vel = (velocity < 0 ? -Integer.MAX_VALUE : Integer.MAX_VALUE);
		} else {
			int num = velocity;
			int den = diff;
			boolean negNum = false;
			boolean negDen = false;

			if (num < 0) {
				negNum = true;
				num = -num;
			}
			if (den < 0) {
				negDen = true;
				den = -den;
			}

			// Normalise numerator upwards and strip trailing zeros of the denominator
			int numShift = 0;
			int denShift = 0;
			for (; (num & 1 << 30 - numShift) == 0; numShift++) {
			}
			for (; (den & 1 << denShift) == 0; denShift++) {
			}
			// velocity 2048 over a difference of 16384 gives 1024, an eighth; with accel 512 each
			// coordinate then moves 1536 / 8192 of its gap.
			int shift = 13 - (numShift + denShift);
			int quotient = (num << numShift) / (den >> denShift);

			if (shift > 0) {
				vel = quotient << shift;
			} else {
				vel = quotient >> -shift;
			}
			if (negNum ^ negDen) {
				vel = -vel;
			}
		}

		// Compute new positions
		if ((vel += accel) >= 8192) {
			// Direct travel
			for (i = 0; i < n; i++) {
				start[i] = end[i];
			}
		} else {
			// New gradient step
			for (i = 0; i < n; i++) {
				start[i] += fixedMultiply(vel, end[i] - start[i]);
			}
		}
	}

	/**
	 * Eases start toward target by diff * accel plus velocity and stops exactly at target. From 0
	 * toward 81920 with 512 and 2048 it moves 5120 + 2048 = 7168.
	 */
	private static int limitedStep(int start, int target, int accel,
			int velocity) {
		int diff = target - start; // Difference between start and target
		int frac = fixedMultiply(diff, accel); // Scale gradient by acceleration
		int proposedChange;

		// Calculate new velocity
		if (diff < 0) {
			if ((proposedChange = frac - velocity) < diff) {
				return target;
			}
		} else {
			if ((proposedChange = frac + velocity) > diff) {
				return target;
			}
		}
		return start + proposedChange;
	}

	/**
	 * Sets every byte to 0.
	 */
	private static void clearBytes(byte[] target, byte value) {
		int n = target.length;

		for (int index = 0; index < n; index++) {
			target[index] = 0;
		}
	}

	/**
	 * Sets every int to 0.
	 */
	public static final void clearInts(int[] target, int value) {
		int n = target.length;

		for (int index = 0; index < n; index++) {
			target[index] = 0;
		}
	}

	/**
	 * Places target inside region at a percent of the free space: region width 100, target width
	 * 20 and 50 percent give x 40.
	 */
	public static final void applyPercentOffset(int[] target, int[] region,
			int percentX, int percentY) {
		target[0] = region[0] + (region[2] - target[2]) * percentX / 100;
		target[1] = region[1] + (region[3] - target[3]) * percentY / 100;
	}

	/**
	 * Writes two digits at each of 'm', 's' and 'h' in the template. "mm:ss" with 125 gives
	 * "02:05"; "hh:mm:ss" with 3725 gives "01:02:05".
	 */
	public static final char[] formatTime(String template, char[] buffer,
			int time) {
		char[] chars = template.toCharArray();
		int minutes = time / 60;
		int seconds = time % 60;
		int hours = minutes;
		int pos1 = template.indexOf('m');
		int pos2 = template.indexOf('s');
		int pos3 = template.indexOf('h');

		// Without an hours field, totals of 100 or more are shown as 99 in both fields, and the
		// minutes are not wrapped.
		if (pos3 < 0 && hours >= 100) {
			hours = 99;
			seconds = 99;
		} else if (pos3 >= 0) {
			hours = hours % 60;
		}

		chars[pos1] = (char) ('0' + (hours / 10));
		chars[pos1 + 1] = (char) ('0' + (hours % 10));
		chars[pos2] = (char) ('0' + (seconds / 10));
		chars[pos2 + 1] = (char) ('0' + (seconds % 10));

		if (pos3 >= 0) { // If hours are used then output for them
			minutes = time / 60 / 60;
			if (minutes >= 100) {
				minutes = 66;
			}
			chars[pos3] = (char) ('0' + (minutes / 10));
			chars[pos3 + 1] = (char) ('0' + (minutes % 10));
		}

		return chars;
	}

	/**
	 * Empty int list: [0][0] is the size, and [1] the storage with room for four.
	 */
	private static int[][] createIntList() {
		return new int[][] { { 0 }, new int[4] };
	}

	public static final int size(int[][] data) {
		return data[0][0];
	}

	/**
	 * A negative index counts from the end: -1 is the last element.
	 */
	private static int entryAt(int[][] data, int index) {
		return data[1][(index >= 0 ? index : data[0][0] + index)];
	}

	/**
	 * Removes and returns the first element, shifting the rest left.
	 */
	public static final int removeFirst(int[][] data, int i) {
		int result = data[1][0];

		if (1 < data[0][0]) {
			System.arraycopy(data[1], 1, data[1], 0, data[0][0] - 1);
		}
		data[0][0]--;

		return result;
	}

	/**
	 * Appends a value, growing the list.
	 */
	private static void add(int[][] data, int value) {
		growBy(data, 1);
		data[1][data[0][0] - 1] = value;
	}

	/**
	 * Raises the size and, when it passes the storage, doubles it until it fits: storage 4 with
	 * size 5 becomes 8.
	 */
	private static void growBy(int[][] data, int value) {
		data[0][0] += value;
		if (value > 0) {
			if (data[0][0] > data[1].length) {
				int n;

				for (n = data[1].length; n < data[0][0]; n <<= 1) {
				}
				int[] list = new int[n];
				System.arraycopy(data[1], 0, list, 0, data[1].length);
				data[1] = list;
			}
		}
	}

	/**
	 * Index of key among the first size values, which have to be sorted, or -1.
	 */
	private static int binarySearch(int[][] a, int key) {
		int low = 0;
		int high = a[0][0];

		while (low < high) {
			int mid = (low + high) >> 1;
			int midVal = a[1][mid];

			if (key < midVal)
				high = mid;
			else if (key > midVal)
				low = mid + 1;
			else
				return mid; // key found
		}
		return -1; // key not found.
	}

	/**
	 * Scroll state: [0] position in fixed point, [1] value, [2] limit.
	 */
	public static int[] newState() {
		return new int[] {
				0,      // Position
				0, 10, 0, 0, 0, 0  // Value, limit
		};
	}

	public static int getValue(int[] state) {
		return state[1];
	}

	/**
	 * Eases the position toward the value.
	 */
	public static void updatePosition(int[] state) {
		state[0] = limitedStep(state[0], toFixed(state[1]), 128, 256);
	}

	/**
	 * Moves the value by offset within 0 to limit - 1 and reports a change: value 9 with limit 10
	 * plus 1 stays 9 and returns false.
	 */
	public static boolean moveBy(int[] state, int offset) {
		int oldValue = state[1];

		state[1] += offset;
		if (state[1] < 0) {
			state[1] = 0;
		} else if (state[1] >= state[2]) {
			state[1] = state[2]-1;
		}
		return oldValue != state[1];
	}

	/**
	 * Builds a series table from column sizes a and row sizes b: [0] holds both counts and both
	 * origins, [1] and [2] the sizes, and [3] and [4] the positions.
	 */
	private static int[][] createSeries(int[] a, int[] b) {
		int[][] data = new int[5][];

		data[0] = new int[] { a.length, b.length, 0, 0 };

		data[1] = new int[a.length];
		System.arraycopy(a, 0, data[1], 0, a.length);

		data[2] = new int[b.length];
		System.arraycopy(b, 0, data[2], 0, b.length);

		data[3] = new int[a.length + 1];
		data[4] = new int[b.length + 1];

		updatePrefixSums(data);

		return data;
	}

	/**
	 * Positions start at the origin and add each size: origin 10 with sizes 8, 40, 8 gives 10, 18,
	 * 58, 66.
	 */
	private static void updatePrefixSums(int[][] data) {
		for (int i = 0; i < 2; i++) {
			int n = data[0][i];

			data[i + 3][0] = data[0][i + 2];

			for (int j = 0; j < n; j++) {
				data[i + 3][j + 1] = data[i + 3][j] + data[i + 1][j];
			}
		}
	}

	/**
	 * Raises a column size only when the new value is larger, trimmed so the sum stays within
	 * maxSum.
	 */
	private static void setCapped(int[][] data, int whichList, int index,
			int value, int maxSum) {
		int oldValue;

		if ((oldValue = data[1][index]) < value) {
			// Trim value so that it does not exceed maximum sum
			int currentSum = sum(data, 0);

			if (maxSum > 0 && currentSum - oldValue + value > maxSum) {
				value = maxSum - currentSum + oldValue;
			}
			data[1][index] = value;
			updatePrefixSums(data);
		}
	}

	/**
	 * Sizes {2, 0, 1, 0, 2} as weights with 50 spare give 20, 0, 10, 0, 20: each share is the rest
	 * times its weight over the weights left.
	 */
	private static void distribute(int[][] data, int whichList, int[] weights,
			int total, int maxValue) {
		// Find total subject to maximum
		int sumWeights = 0;
		int n = data[0][0];

		if (total > maxValue) {
			total = maxValue;
		}

		// Subject to weights
		for (int i = 0; i < n; i++) {
			if (weights[i] > 0) {
				sumWeights += weights[i];
			}
			total -= data[1][i];
		}

		if (total <= 0) {
			return; // Don't distribute if no spare
		}

		// Distribute the total    
		for (int i = 0; i < n; i++) {
			int amount;

			if (weights[i] > 0) {
				amount = total * weights[i] / sumWeights;
				sumWeights -= weights[i];
			} else {
				amount = -weights[i];
			}
			data[1][i] += amount;
			total -= amount;
		}
	}

	/**
	 * Adds increase to every row size, or an equal part of the space left when the rows would not
	 * fit in maxSum.
	 */
	private static void adjustWeights(int[][] info, int whichList,
			int increase, int maxSum) {
		// Sum the current weights
		int n = info[0][1];
		int sumWeights = 0;

		for (int i = 0; i < n; i++) {
			sumWeights += info[2][i];
		}

		// Find increase, if maximum weights exceeded then divide sum equally
		if (maxSum > 0) {
			if (maxSum - sumWeights - (n << 2) < 0) {
				if ((increase = (maxSum - sumWeights) / n) < 1)
					return;
			}
		}

		for (int i = 0; i < n; i++) {
			info[2][i] += increase;
		}

		// Update prefix sums
		updatePrefixSums(info);
	}

	/**
	 * Sets both origins and recomputes the positions.
	 */
	private static void setBounds(int[][] data, int first, int last) {
		data[0][2] = first;
		data[0][3] = last;
		updatePrefixSums(data);
	}

	/**
	 * Sum of the sizes in one list.
	 */
	private static int sum(int[][] data, int whichList) {
		int sumOfWeights = 0;

		for (int i = data[0][whichList]; --i >= 0;) {
			sumOfWeights += data[whichList + 1][i];
		}
		return sumOfWeights;
	}

	/**
	 * Rectangle of column first and row last.
	 */
	private static void getRangeAt(int[][] data, int[] result, int first,
			int last) {
		result[0] = data[3][first];
		result[1] = data[4][last];
		result[2] = data[1][first];
		result[3] = data[2][last];
	}

	/**
	 * Full width of the columns on row index.
	 */
	private static void getRangeFor(int[][] data, int[] result, int index) {
		result[0] = data[3][0];
		result[1] = data[4][index];
		result[2] = data[3][data[0][0]] - result[0];
		result[3] = data[2][index];
	}

	/**
	 * Rectangle covering the whole table.
	 */
	private static void getRange(int[][] data, int[] result) {
		result[0] = data[3][0];
		result[1] = data[4][0];
		result[2] = data[3][data[0][0]] - result[0];
		result[3] = data[4][data[0][1]] - result[1];
	}
}
