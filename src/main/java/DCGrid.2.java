import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public class DCGrid extends GridBase {
    private static int lockState;
    private static int lastUpdateState;
    private static Object[][] levelTimelines;
    private static int imgState;
    private static int levelIndex;
    private static boolean resultsApplied;
    private static Image backgroundImage;
    private static Image secondaryBg;
    private static int comboCount;
    private static ServiceRequest connection;
    private static String[] availableChoices;
    private static String[] savedStrings;
    public static int nativeMode;
    public static boolean needSelectStage;
    private static CanvasUtil renderer;
    public static Object[] boardState;
    private static int selectIndex;
    private static boolean savedFlag;
    private static Sprite closeButton;
    private static Sprite linkButton;
    private static Sprite statsButton;
    private static Sprite titlePanel;
    private static Sprite panelIcon;
    private static Sprite uninstallBtn;
    private static int pendingPhase;
    private static Object[] infoScreen;
    private static Object[] fieldHolder;
    private static Object[] levelScreen;
    private static Object[] alertScreen;
    private static Object[] footerItems;
    private static Object[] headerItems;
    private static Object[] dialogItems;
    private static Object[] gameOverScreen;
    private static Object[] bubbleCache;
    public static StageChain counterValue;
    private static Attempts clock;
    private static boolean pendingLocation;
    private static boolean allowExit;
    private static boolean animating;
    private static Sprite bgSprite;
    private static int receivedItems;
    private static int pendingCoins;
    private static Hashtable settings;
    private static int introOffset;
    private static int savedValue;
    private static String tokenStr;
    private static int cafeId;
    private static String storedPassword;
    private static int connectionType;
    private static boolean fullExport;
    private static int sessionID;
    private static Sprite[] buttons;
    private static int savedCount;
    private static int itemCategory;
    private static boolean offlineMode;
    private static Hashtable cacheA;
    private static Hashtable cacheB;
    private static boolean phaseSuppressed;
    private static boolean levelComplete;
    private static boolean animating4;
    public static boolean hasHelp;
    private static boolean closeable;
    private static boolean fastPlay;
    private static DialogState dialogState;
    public static Hashtable itemInfo;
    private static String choiceStr;
    private static boolean pendingLaunch;
    private static int pauseTimer;
    private static int deltaTime;
    private static int newAppState;
    private static int newItemDelta;
    private static int newItemMax;
    private static int itemDurability;
    private static int itemType;
    private static boolean itemCount;
    private static int newItemCategory;
    private static int newItemKey;
    public static int menuMode;
    private static boolean pendingNav;
    private static boolean animating2;
    private static int oldScaleValue;
    private static boolean sendScoreUpdate;
    private static boolean animating3;
    private static int postClearState;
    private static int nextPhase;
    private static int nextStep;
    private static boolean skipHandler;
    public static int[] imageIds;
    public static int dialogButtonX;
    public static int dialogButtonY;
    private static String passcode;
    private static boolean isPaused;
    private static Font[] fonts;

    /**
     * Runs one frame. A queued state change in lockState is applied first, then the current state
     * in lastUpdateState is advanced; states 20 to 43 drive a network request, and state 3 falls
     * through to runStep last.
     */
    public final void update(int elapsed) {
        // In help mode every frame asks for a repaint, except in state 9 or while the renderer is
        // in mode 4.
        if (hasHelp && lastUpdateState != 9 && (renderer == null || renderer.getMode() != 4)) {
            GridBase.repaintNeeded = true;
        }
        boolean updateHandled = true;

        // apply a pending state change
        if (lockState != -1) {
            // States 20 to 43 are the network states; their screen is cleared once, on entry.
            if (lockState >= 20 && lockState <= 43) {
                Resources.clearScreen();
            }
            switch (lockState) {
                // Case 2 sets the option and then falls through into case 1, so both reset the
                // combo count, the pending keys and the flush.
                case 2:
                    Resources.setOption(65552, 1);
                case 1:
                    comboCount = 0;
                    GridBase.keyboard.clearKeys();
                    Resources.flush();
                    break;
                case 3:
                    // Returning to state 3 picks the events to queue from the state being left.
                    // The value of lastUpdateState here is still the previous state, because it is
                    // only overwritten after this switch.
                    if (lastUpdateState == 9 && currentState(boardState) == 85) {
                        Resources.flush();
                        Resources.queueEvent(0, 0);
                        Resources.queueEvent(5, 0);
                    } else if (lastUpdateState == 11) {
                        Resources.flush();
                        if (((int[]) boardState[4])[1] != 68) {
                            setPhase(boardState, 1001);
                        }
                    } else if (lastUpdateState == 12 || lastUpdateState == 9 || lastUpdateState == 19) {
                        Resources.flush();
                        if (menuMode == 12) {
                            Resources.queueEvent(15, 0);
                        } else {
                            Resources.queueEvent(0, 0);
                            Resources.queueEvent(6, 0);
                        }
                    }
                    // skipHandler is set by renderer result 5. It suppresses exactly one random
                    // sound on return to state 3 and is then cleared.
                    if (lastUpdateState != 17 && !skipHandler) {
                        playRandomSound();
                    }
                    if (skipHandler) {
                        skipHandler = false;
                    }
                    break;
                case 4:
                    Resources.clearScreen();
                    Resources.resetLayers();
                    // secondaryBg is dropped only when backgroundImage was loaded, so the two
                    // images are released together.
                    if (backgroundImage != null) {
                        secondaryBg = null;
                    }
                    backgroundImage = null;
                    animating = false;
                    selectIndex = 0;
                    Resources.flush();
                    break;
                case 6:
                case 7:
                case 8:
                    Resources.flush();
                    break;
                case 9:
                    // A pending navigation, set by runStep result 17, takes priority: the page is
                    // restored and the renderer is left in its current mode.
                    if (pendingNav) {
                        if (menuMode == 5) {
                            // Menu mode 5 restores the page that was saved, then returns menuMode
                            // to -1 so the restore happens only once.
                            renderer.setPage(CanvasUtil.savedPage, false);
                            menuMode = -1;
                        } else {
                            renderer.setPage(0, true);
                        }
                        pendingNav = false;
                        break;
                    }
                    if (renderer.getMode() == 2) {
                        renderer.reset();
                        break;
                    }
                    if (renderer.getMode() == 4) {
                        renderer.finishMode();
                    }
                    break;
                case 10:
                    animating = false;
                    Resources.clearScreen();
                    Resources.resetLayers();
                    selectIndex = 0;
                    Resources.flush();
                    // If the renderer has already finished and exit is allowed, the board is
                    // skipped. lockState is set to 9 here, but the two lines after this switch
                    // overwrite it with -1 and record 10, so the redirect never takes effect.
                    if (renderer.isDone() && allowExit) {
                        renderer.reset();
                        lockState = 9;
                    }
                    break;
                case 11:
                case 16:
                    CanvasUtil.drawItems(headerItems);
                    break;
                case 12:
                    Resources.flush();
                    Resources.clearScreen();
                    AdBanner.show();
                    break;
                case 13:
                    CanvasUtil.drawItems(infoScreen);
                    break;
                case 14:
                    CanvasUtil.drawItems(levelScreen);
                    break;
                case 15:
                    CanvasUtil.drawItems(alertScreen);
                    break;
                case 17:
                    CanvasUtil.drawItems(dialogItems);
                    break;
                case 18:
                    CanvasUtil.drawItems(gameOverScreen);
                    break;
                case 19:
                    CanvasUtil.drawItems(footerItems);
                    break;
                case 57:
                    CanvasUtil.drawItems(fieldHolder);
                    break;
                default:
                    break;
            }

            // The pending change is consumed here. A setStage call made later in this frame is
            // applied on the next frame.
            lastUpdateState = lockState;
            lockState = -1;
        }

        // A pending timeline index is shown only in state 5 or while a menu mode is active;
        // otherwise it stays queued.
        if (imgState != -1 && (lastUpdateState == 5 || menuMode != -1)) {
            levelIndex = imgState;
            CanvasUtil.drawItems(levelTimelines[levelIndex]);
            imgState = -1;
        }

        deltaTime = elapsed;

        // most states only update once enough time has passed
        if (lastUpdateState != 9 && lastUpdateState != 4 && lastUpdateState != 10
                && (lastUpdateState != 3 || currentState(boardState) >= 1000)) {
            // pauseTimer is never reset in this method, so once it reaches 30 the throttle stops
            // holding back any state.
            if ((pauseTimer += elapsed) < 30) {
                return;
            }
            // The step is capped at 125 ms so that a long stall cannot make timers jump. For
            // example, a 400 ms gap advances them by only 125.
            if (elapsed > 125) {
                elapsed = 125;
            }
        }
        if (newAppState > 0) {
            newAppState -= elapsed;
        }

        switch (lastUpdateState) {
            case 0:
                // startup: one loading step per frame
                if (animating) {
                    if (selectIndex == 0) {
                        tokenStr = "";
                        storedPassword = "";
                        sessionID = 1;
                        // A link parameter other than "nolink" turns on the online mode. Otherwise
                        // the base URL is emptied and native mode 1 is used.
                        if (Resources.getParam(13) != null && !Resources.getParam(13).equals("nolink")) {
                            fastPlay = true;
                            ServiceConnection.startConnection();
                        } else {
                            ServiceRequest.baseUrl = "";
                            nativeMode = 1;
                            fastPlay = false;
                        }
                        if (Resources.getParam(10) != null) {
                            hasHelp = true;
                        }
                        closeable = Resources.getParam(5) != null;
                    } else if (selectIndex == 1) {
                        loadProgress();
                        backgroundImage = Resources.loadImage(65557);
                        secondaryBg = Resources.loadImage(imageIds[12]);
                    } else if (selectIndex == 2) {
                        Font fnt = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                        try {
                            Font[] fontArray = new Font[1];
                            CanvasUtil.fillFonts(fontArray, fnt);
                            // fonts is assigned only if fillFonts succeeds. On IOException it
                            // keeps its previous value, which may be null.
                            fonts = fontArray;
                        } catch (IOException ex) {
                        }
                    } else if (selectIndex == 3) {
                        loadLevelData();
                    } else if (selectIndex == 4) {
                        levelTimelines = new Object[2][];

                        Object[] optMenu = new Object[30];
                        CanvasUtil.createBuffer(optMenu);
                        CanvasUtil.setLayout(optMenu, 1, 2, 3);
                        CanvasUtil.setItem(optMenu, 2, 0);
                        CanvasUtil.setItem(optMenu, 7, 1);
                        CanvasUtil.addImageItem(optMenu, 0, 1, null,
                                new Image[]{Resources.loadImage(65565)}, -1);
                        CanvasUtil.addImageItem(optMenu, 1, 1, Resources.getResource(49), (Image[]) null, -1);
                        CanvasUtil.finishItems(optMenu);
                        CanvasUtil.setSize(optMenu, Resources.getWidth(), Resources.getHeight());

                        levelTimelines[1] = optMenu;
                    } else if (selectIndex == 5) {
                        try {
                            Sprite.init();
                        } catch (IOException ex) {
                        }
                        if (bgSprite == null) {
                            ServiceRequest.setSpinner(bgSprite = new Sprite(Sprite.loadImage(131097), true));
                        } else {
                            bgSprite.setFrame(0);
                        }
                    } else if (selectIndex == 6) {
                        renderer = CanvasUtil.createRenderer();
                    } else if (selectIndex == 7) {
                        CanvasUtil.resetRenderer();
                    } else if (selectIndex == 8) {
                        dialogState = Resources.createDialogState();
                    } else if (selectIndex == 9) {
                        Object[] tmpItems = new Object[30];
                        CanvasUtil.createBuffer(tmpItems);
                        bubbleCache = tmpItems;
                        CanvasUtil.setLayout(tmpItems, 1, 1, 3);
                        CanvasUtil.addImageItem(bubbleCache, 0, 1, Resources.getResource(52), (Image[]) null, 0);
                        // The bubble width leaves a sixteenth of the screen. For example, a
                        // 240-pixel-wide screen gives 240 - 15 = 225.
                        CanvasUtil.setSize(bubbleCache,
                                Resources.getWidth() - (Resources.getWidth() >> 4),
                                Resources.getHeight());
                        CanvasUtil.layoutItems(bubbleCache);

                        // If dialog check 2 passes, state 56 runs first and then goes to state 5
                        // with timeline 1. Otherwise state 5 starts directly and the options
                        // timeline is shown.
                        if (dialogState.check(2)) {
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
                    selectIndex++;
                }
                break;

            case 1:
            case 2:
                updateTimer();
                break;

            case 4:
                // State 4 does nothing until animating is set. Until then selectIndex is held at
                // 10, the first loading step of this state.
                if (!animating) {
                    selectIndex = 10;
                    return;
                }

                if (selectIndex == 10) {
                    // The options timeline from startup is no longer needed here and is released.
                    if (levelTimelines[1] != null) {
                        CanvasUtil.releaseItems(levelTimelines[1]);
                        levelTimelines[1] = null;
                    }

                    if (pendingLaunch) {
                        saveState();
                        saveProgress();
                        if (renderer != null) {
                            renderer.init();
                        }
                        pendingLaunch = false;
                    }

                    if (animating2) {
                        saveProgress();
                        animating2 = false;
                    }

                    // A fresh board is built only when none exists. Slots 3, 4 and 9 are set, and
                    // entry 1 of the int array starts at -1, which the state-3 code compares
                    // against 68.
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

                        // The dialog button is placed 28 pixels plus two margins in from the right
                        // edge, and one font height plus 56 pixels plus two margins up from the
                        // bottom.
                        dialogButtonX = Resources.getWidth() - 28
                                - (CanvasUtil.getMargin() << 1);
                        dialogButtonY = Resources.getHeight()
                                - Resources.getFontHeight() - 56 - (CanvasUtil.getMargin() << 1);
                        boardState = tmpGameState;
                    }

                    // A new Attempts is created with a value from 2 to 6, provided randomInt is
                    // non-negative.
                    clock = new Attempts(CanvasUtil.randomInt() % 5 + 2);

                    CanvasUtil.setFont(Font.getFont(Font.FACE_MONOSPACE,
                            Font.STYLE_BOLD, Font.SIZE_MEDIUM));
                    CanvasUtil.addFont(Font.getFont(Font.FACE_MONOSPACE,
                            Font.STYLE_PLAIN, Font.SIZE_SMALL));
                    // The item table is built only once. Each key maps to a Vector holding a
                    // resource and an Integer; element 1 is read back in state 8.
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
                    selectIndex++;
                } else if (selectIndex == 11) {
                    counterValue = new StageChain("", 0, true);

                    // wipe all saved data and start over
                    if (pendingLocation) {
                        pendingLocation = false;
                        needSelectStage = false;
                        resultsApplied = false;
                        clock = new Attempts(5);

                        Resources.saveRecord("data", (byte[]) null);
                        renderer = CanvasUtil.createRenderer();
                        renderer.setKey((byte[]) null);
                        renderer.setData((byte[]) null);
                        // An exception thrown while closing the renderer is ignored, so the reset
                        // goes on.
                        try {
                            renderer.close();
                        } catch (Exception ex1) {
                        }
                        Resources.saveRecord("GAME_SAVE", (byte[]) null);
                        Resources.saveRecord("GAME_SETS", (byte[]) null);
                        tokenStr = "";
                        sessionID = 1;
                        cafeId = 0;
                        storedPassword = "";
                        offlineMode = false;
                        connectionType = 0;
                        oldScaleValue = 0;
                        StageChain.clearFlags();
                        availableChoices = null;
                        choiceStr = null;
                    }
                    loadProgress();
                    loadState();

                    counterValue.setClock(clock);
                    selectIndex++;
                } else if (selectIndex == 12) {
                    if (closeButton == null) {
                        closeButton = new Sprite(Sprite.loadImage(131127), false);
                        linkButton = new Sprite(Sprite.loadImage(131131), false);
                        statsButton = new Sprite(Sprite.loadImage(131133), false);
                        titlePanel = new Sprite(Sprite.loadImage(131135), false);
                        panelIcon = new Sprite(Sprite.loadImage(131139), false);
                        uninstallBtn = new Sprite(Sprite.loadImage(131141), false);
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

                    // Without the closeable parameter, the ad preload steps 13 to 19 are skipped
                    // and loading jumps to step 20.
                    if (!closeable) {
                        selectIndex = 0x14;
                    } else {
                        selectIndex++;
                    }
                } else if (selectIndex >= 0xd && selectIndex < 0x14) {
                    if (closeable && !animating3) {
                        // Each step from 13 to 19 preloads one banner, with index 0 to 6. This is
                        // done only the first time, because animating3 is set afterwards.
                        AdBanner.preload(selectIndex - 0xd);
                    }
                    selectIndex++;
                } else {
                    animating3 = true;
                    // From step 20 on, selectIndex minus 20 is the stage-init counter. When it
                    // reaches 185, the one-off flags are checked first, and at most one of them is
                    // consumed.
                    if (selectIndex - 0x14 == 0xb9) {
                        if (levelComplete) {
                            levelComplete = false;
                        } else if (phaseSuppressed) {
                            phaseSuppressed = false;
                        } else if (pendingPhase != 0) {
                            if (isRowIndex(pendingPhase)) {
                                counterValue.saveSelection();
                            }
                            setPhase(boardState, pendingPhase);
                            pendingPhase = 0;
                        }
                    }
                    // initStage returns the next counter value. The loop ends once the counter
                    // reaches 186.
                    selectIndex = 0x14 + initStage(boardState, (selectIndex - 0x14));
                }

                if ((selectIndex - 0x14) >= 0xba) {
                    Resources.commitFrame();
                    if (animating4) {
                        animating4 = false;
                        clock.setSaved(true);
                    }

                    // introOffset starts at the negative frame of the stats button. It is reset to
                    // 0 when the counter is unlocked and no dialog is pending.
                    introOffset = -statsButton.getFrame();
                    if (counterValue.isUnlocked() && !hasPendingDialog(boardState)) {
                        introOffset = 0;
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
                        if (levelIndex == 1) {
                            if (pressedAction == 2) {
                                // Action 2 turns the sound on, using mode 3, but only if it is
                                // currently off. Any other action turns it off. Either way the new
                                // mode is saved.
                                if (Resources.getSoundMode() == 0) {
                                    Resources.setSoundMode(3);
                                    Resources.saveSoundMode(3);
                                }
                            } else if (Resources.getSoundMode() != 0) {
                                Resources.setSoundMode(0);
                                Resources.saveSoundMode(0);
                            }
                            setStage(1);
                            // animating2 makes the next pass through state 4 save progress once.
                            animating2 = true;
                        }
                    }
                }
                break;
            }

            case 6:
                if (animating) {
                    // The first pass saves everything and moves selectIndex to 100. The next pass,
                    // with selectIndex at 50 or more, leaves the state.
                    if (selectIndex < 50) {
                        saveProgress();
                        saveState();
                        selectIndex = 100;
                        break;
                    }
                    setStage(3);
                }
                break;

            case 7:
            case 12: {
                int action;
                if ((action = AdBanner.update(deltaTime)) != 0) {
                    // Banner actions 1 and 2 return to state 3, action 3 asks the app to exit, and
                    // any other non-zero action keeps the banner open.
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
                if (animating) {
                    if (selectIndex < 50) {
                        saveProgress();
                        saveState();
                        selectIndex = 100;
                        break;
                    }
                    // Items still to be counted down are shown in state 16 first. A pending new
                    // item dialog comes next.
                    if (receivedItems > 0) {
                        setStage(16);
                        break;
                    }
                    if (newItemKey != -1) {
                        int newItemDurability = (Integer) ((Vector) itemInfo
                                .get(new Integer(newItemKey)))
                                .elementAt(1);
                        buildDialog(newItemCategory, newItemDurability);
                        newItemKey = -1;
                        break;
                    }
                    updateGame();
                }
                break;

            case 9: {
                // Points earned by the renderer are collected every frame, whatever result it
                // returns.
                int soft = renderer.update(deltaTime);
                receivedItems += renderer.getPoints(true);
                pendingCoins += renderer.getPoints(false);

                if (soft == 1) {
                    Resources.flush();
                    renderer.clearBoard();
                    renderer.resetState();
                    // Result 1 with an existing board reloads the menus through state 58. Without
                    // a board, the full setup in state 4 is run, and pendingLaunch makes it save
                    // and initialise the renderer.
                    if (boardState != null) {
                        selectIndex = 0;
                        animating = false;
                        setStage(58);
                        break;
                    }
                    pendingLaunch = true;
                    setStage(4);
                    break;
                }
                if (soft == 2) {
                    if (boardState != null) {
                        releaseResources(boardState);
                        boardState = null;
                    }
                    if (counterValue != null) {
                        counterValue.clearPending();
                        pendingCoins = 0;
                        receivedItems = 0;
                    }
                    selectIndex = 0;
                    setStage(10);
                    break;
                }
                if (soft == 4) {
                    selectIndex = 0;

                    // credit the round's results
                    if (!resultsApplied) {
                        if (counterValue.isUnlocked() && !hasHelp) {
                            counterValue.accrue(pendingCoins);
                            clock.addAttempts(pendingCoins);
                            itemCategory += pendingCoins;
                            pendingCoins = 0;

                            itemCount = (counterValue.getActiveStage() != -1);
                            itemType = counterValue.getStageOffset();
                            itemDurability = counterValue.getStageProgress();

                            // The clock's left and used values are captured before the received
                            // items are added, so state 16 can count up from them.
                            newItemMax = clock.getLeft();
                            newItemDelta = clock.getUsed();

                            clock.addAttempts(receivedItems);
                            counterValue.accrue(receivedItems);
                            itemCategory += receivedItems;

                            int achievement;
                            if ((achievement = renderer.getResult()) != -1) {
                                newItemKey = 21513;
                                newItemCategory = 0x114;

                                if (achievement == 0) {
                                    newItemKey = 21412;
                                    newItemCategory = 0x113;
                                }
                                counterValue.incrementCount(newItemKey);
                            } else if (itemCategory > 50000) {
                                itemCategory -= 50000;
                                counterValue.incrementCount(21413);
                                newItemKey = 21413;
                                newItemCategory = 0x115;
                            }
                        }
                        resultsApplied = true;
                    }
                    // resultsApplied is cleared right after it is set, so it does not stop the
                    // crediting on the next result 4.
                    resultsApplied = false;

                    if (counterValue.isUnlocked() && !hasHelp) {
                        // With nothing to count and no new item, the game updates at once.
                        // Otherwise state 8 shows the rewards.
                        if (receivedItems <= 0 && newItemKey <= -1) {
                            updateGame();
                            break;
                        }
                        setStage(8);
                        break;
                    }
                    if (!counterValue.isUnlocked()) {
                        setStage(18);
                        break;
                    }
                    setStage(10);
                    break;
                }
                if (soft == 3) {
                    setStage(10);
                    break;
                }
                if (soft == 5) {
                    skipHandler = true;
                    setStage(3);
                }
                break;
            }

            case 10:
                if (animating) {
                    if (selectIndex == 0) {
                        renderer.init();
                        saveState();
                        if (boardState != null) {
                            initPanels(boardState);
                        }
                    }

                    renderer.runPhase(selectIndex);

                    // One renderer phase is run per frame. When the count is reached, exit is
                    // allowed and the board in state 9 starts.
                    if (++selectIndex >= renderer.getCount()) {
                        Resources.commitFrame();
                        allowExit = true;
                        refreshAll();
                        setStage(9);
                    }
                }
                break;

            case 13:
                CanvasUtil.updateItem(infoScreen, deltaTime);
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
                if (receivedItems > 0) {
                    // itemDurability and newItemDelta are counted down at the same rate as
                    // receivedItems, but each stops at zero.
                    if (itemDurability > 0) {
                        itemDurability--;
                    }
                    if (newItemDelta > 0) {
                        newItemDelta--;
                    }
                    // When the last item has been counted, event 1 is queued.
                    if (--receivedItems == 0) {
                        Resources.flush();
                        Resources.queueEvent(1, 0);
                    }
                }
                break;

            case 17:
                CanvasUtil.updateItem(dialogItems, deltaTime);
                break;

            case 18:
                CanvasUtil.updateItem(gameOverScreen, deltaTime);
                break;

            case 19:
                CanvasUtil.updateItem(footerItems, deltaTime);
                break;

            case 44:
                connection.setFrame(elapsed);
                break;

            case 56: {
                int status = dialogState.tick(deltaTime);
                if (status != 0) {
                    setStage(postClearState);
                    // After the dialog, postClearState 5 shows timeline nextPhase. Value 3 enters
                    // phase nextStep with a sound. Other values only change the state.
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
                CanvasUtil.updateItem(fieldHolder, deltaTime);
                break;

            case 58:
                if (!animating) {
                    selectIndex = 10;
                    return;
                }

                // The reload runs once. selectIndex is set to 50 during the work and to 100 when
                // it is done, so the next frame goes back to state 3 at phase 1001.
                if (selectIndex < 100) {
                    Resources.clearScreen();
                    Resources.resetLayers();
                    saveProgress();
                    selectIndex = 50;
                    loadLevelData();
                    buildMenus(boardState, -1);
                    buildEntryList(boardState);
                    initScreens();
                    selectIndex = 100;
                    break;
                }
                if (footerItems != null) {
                    CanvasUtil.setTitle(footerItems, Resources.getResource(166));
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
        if (!updateHandled && lastUpdateState >= 20 && lastUpdateState <= 43) {
            if (connection == null) {
                connection = new ServiceRequest();
                switch (lastUpdateState) {
                    case 20: {
                        Hashtable request = new Hashtable();
                        Hashtable props = new Hashtable();
                        Vector inventory = new Vector();
                        Hashtable profile = new Hashtable();
                        Hashtable changes = new Hashtable();
                        // fullExport decides how much of the profile goes into the change request.
                        counterValue.exportState(props, fullExport);
                        counterValue.exportCounts(inventory);
                        profile.put("props", props);
                        profile.put("inv", inventory);
                        changes.put("change", profile);
                        request.put("tok", tokenStr);
                        request.put("prof", changes);
                        connection.addRequest(7, request);

                        Hashtable ranking = new Hashtable();
                        Integer localInteger = new Integer(counterValue.getAccrued());
                        ranking.put("tok", tokenStr);
                        ranking.put("ucnt", new Integer(sessionID));
                        ranking.put("ngame", new Integer(0));
                        // The same accrued total is sent as the chips value and as the single
                        // score in both the PT and LT tables.
                        ranking.put("chips", localInteger);
                        ranking.put("cafeid", new Integer(cafeId));

                        Hashtable ptItem = new Hashtable();
                        Hashtable ptTable = new Hashtable();
                        ptItem.put("PT-SC", new Integer[]{localInteger});
                        Vector ptRows = new Vector();
                        ptRows.addElement(ptItem);
                        ptTable.put("table", ptRows);

                        Hashtable ltItem = new Hashtable();
                        Hashtable ltTable = new Hashtable();
                        Integer[] ltScores = new Integer[1];
                        ltScores[0] = localInteger;
                        ltItem.put("LT-SC", ltScores);
                        Vector ltRows = new Vector();
                        ltRows.addElement(ltItem);
                        ltTable.put("table", ltRows);

                        Hashtable tables = new Hashtable();
                        tables.put("PT", ptTable);
                        tables.put("LT", ltTable);
                        ranking.put("data", tables);
                        connection.addRequest(8, ranking);

                        if (sendScoreUpdate) {
                            sendRequest(11, true);
                        }
                        sendStatus();
                        break;
                    }

                    case 21:
                    case 22:
                    case 23:
                    case 28: {
                        // Slots 0 and 1 of the string array in boardState[9] hold the user input
                        // taken from the board.
                        String s5 = ((String[]) boardState[9])[0];
                        String s6 = ((String[]) boardState[9])[1];
                        Hashtable noneRef = new Hashtable();
                        noneRef.put("un", s5);
                        noneRef.put("pin", s6);
                        connection.addRequest(1, noneRef);
                        break;
                    }

                    case 24: {
                        Hashtable noneRef = new Hashtable();
                        noneRef.put("accountName", counterValue.getName());
                        noneRef.put("l", ServiceConnection.locale);
                        noneRef.put("c", ServiceConnection.country);
                        noneRef.put("var", new Boolean(true));
                        connection.addRequest(0, noneRef);

                        sendRequest(12, false);
                        break;
                    }

                    case 25:
                    case 26: {
                        Hashtable noneRef = new Hashtable();
                        Hashtable noneRef1 = new Hashtable();
                        Hashtable noneRef3 = new Hashtable();
                        Vector noneRef2 = new Vector();
                        counterValue.exportState(noneRef1, true);
                        counterValue.exportCounts(noneRef2);
                        noneRef3.put("props", noneRef1);
                        noneRef3.put("inv", noneRef2);
                        noneRef.put("tok", tokenStr);
                        noneRef.put("prof", noneRef3);
                        noneRef.put("del", new Boolean(true));
                        noneRef.put("rp", new Boolean(false));
                        connection.addRequest(5, noneRef);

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
                        String s4 = ((String[]) boardState[9])[0];
                        Hashtable noneRef = new Hashtable();
                        noneRef.put("tok", tokenStr);
                        noneRef.put("fph", s4);
                        connection.addRequest(2, noneRef);
                        break;
                    }

                    case 30:
                        sendRequest(12, false);
                        sendRequest(3, true);
                        sendStatus();
                        break;

                    case 31:
                    case 34: {
                        String s7 = ((String[]) boardState[9])[0];
                        Hashtable noneRef = new Hashtable();
                        noneRef.put("name", s7);
                        noneRef.put("tok", tokenStr);
                        noneRef.put("ia", new Boolean(true));
                        addDefaults(noneRef);
                        connection.addRequest(9, noneRef);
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
                        Hashtable noneRef = new Hashtable();
                        noneRef.put("max", new Integer(0));
                        noneRef.put("tok", tokenStr);
                        connection.addRequest(13, noneRef);
                        break;
                    }

                    case 37:
                        // The board's first string is looked up in cacheB, and the resulting key
                        // is looked up in cacheA to get "gid". A missing entry makes this throw.
                        sendGroupList(((Integer) ((Hashtable) cacheA.get(cacheB.get(((String[]) boardState[9])[0])))
                                .get("gid")).intValue());
                        break;

                    case 38: {
                        String s8 = ((String[]) boardState[9])[0];
                        String s9 = ((String[]) boardState[9])[1];
                        Hashtable noneRef = new Hashtable();
                        noneRef.put("un", s8);
                        noneRef.put("pin", s9);
                        connection.addRequest(15, noneRef);
                        break;
                    }

                    case 39:
                        sendRequest(16, true);
                        break;

                    default:
                        break;
                }
                // settings is cleared whenever a new request is started.
                settings = null;
                // A non-zero result from connect goes to state 44, which only forwards frames.
                // Otherwise the request runs on its own thread and done is polled.
                if (connection.connect() != 0) {
                    setStage(44);
                } else {
                    new Thread(connection).start();
                }
            } else if (connection.done) {
                handleEvent(connection.getState());
            } else {
                connection.setFrame(elapsed);
            }
            updateHandled = true;
        }
        if (!updateHandled) {
            switch (lastUpdateState) {
                case 3: {
                    // State 3 handles board results. Each result sets the next state and returns
                    // at once, so nothing else runs after it in this frame.
                    int animResult = runStep(boardState, elapsed);
                    switch (animResult) {
                        case 1:
                            renderer = CanvasUtil.createRenderer();
                            receivedItems = 0;

                            // Dialog check 3 puts state 56 in front of the board. The board it
                            // leads to depends on allowExit: 9 resumes and 10 rebuilds.
                            if (dialogState.check(3)) {
                                setStage(56);
                                if (allowExit) {
                                    Resources.clearScreen();
                                    postClearState = 9;
                                    nextStep = 106;
                                    return;
                                }
                                postClearState = 10;
                                nextStep = 106;
                                return;
                            }
                            if (allowExit) {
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
                            // Result 4 marks a reset, so the next pass through state 4 wipes the
                            // saved data.
                            pendingLocation = true;
                            initPanels(boardState);
                            itemCategory = 0;
                            setStage(4);
                            return;

                        case 5:
                            releaseResources(boardState);
                            initPanels(boardState);
                            // Result 5 syncs through state 20 when online with no stage pending,
                            // and otherwise goes to state 40.
                            if (!offlineMode && !needSelectStage) {
                                setStage(20);
                            } else {
                                setStage(40);
                            }
                            saveState();
                            return;

                        case 6:
                            saveState();
                            // With no token, the request starts from state 24, and from state 30
                            // otherwise.
                            if (tokenStr.length() == 0) {
                                offlineMode = false;
                                isPaused = false;
                                setStage(24);
                                return;
                            }
                            offlineMode = false;
                            setStage(30);
                            return;

                        case 7:
                            offlineMode = false;
                            setStage(28);
                            return;

                        case 8:
                            initPanels(boardState);
                            saveState();
                            if (needSelectStage) {
                                setStage(40);
                                return;
                            }
                            offlineMode = false;
                            setStage(34);
                            return;

                        case 9:
                            initPanels(boardState);
                            saveState();
                            if (needSelectStage) {
                                setStage(40);
                                return;
                            }
                            offlineMode = false;
                            setStage(35);
                            return;

                        case 10:
                            initPanels(boardState);
                            saveState();
                            if (needSelectStage) {
                                setStage(40);
                                return;
                            }
                            offlineMode = false;
                            setStage(32);
                            return;

                        case 11:
                            setStage(29);
                            return;

                        case 12:
                            if (needSelectStage) {
                                setStage(40);
                                return;
                            }
                            // The group list is fetched once, in state 36, and the cached copy is
                            // used after that.
                            if (cacheA == null) {
                                setStage(36);
                                return;
                            }
                            buildListPanel(boardState, cacheA, cacheB);
                            setStage(3);
                            setPhase(boardState, 91);
                            return;

                        case 13: {
                            if (needSelectStage) {
                                setStage(40);
                                return;
                            }
                            String groupKey = (String) cacheB.get(((String[]) boardState[9])[0]);
                            Hashtable groupDict = (Hashtable) cacheA.get(groupKey);
                            // A group with more than 3 entries is shown as a table directly.
                            // Smaller groups are fetched through state 37.
                            if (groupDict.size() > 3) {
                                buildTablePanel(boardState, cacheA, groupKey);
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
                            selectIndex = 0;
                            animating = false;
                            setStage(58);
                            return;

                        case 26:
                        case 27:
                        case 30:
                        case 31:
                            Resources.clearScreen();
                            postClearState = 3;
                            nextStep = 1001;
                            // The result of check(4) is ignored; the dialog state is entered
                            // either way.
                            dialogState.check(4);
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
}
