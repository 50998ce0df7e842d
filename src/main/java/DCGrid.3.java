import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DCGrid extends GridBase
{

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
    private static int lockState;
    private static int currentState;

    /**
     * Animation d'images.
     */
    private static Object[][] frames;
    private static int stepCount;
    private static int frameIndex;

    /**
     * Animation de lancement.
     */
    private static Image backgroundImage;
    private static Image backgroundImage2;

    /**
     * Gestion du timer de chargement
     */
    private static int elapsed;

    /**
     * Connexion serveur.
     */
    private static ServiceRequest connection;

    /**
     * Mode de jeu courant.
     */
    public static int gameMode;
    public static boolean busy;

    private static CanvasUtil renderer;

    public static Object[] boardState;

    private static int selectIndex;
    private static boolean paused;

    private static Sprite buttonOk;

    private static Sprite barBackground;
    private static Sprite barFill;
    private static Sprite buttonCancel;
    private static Sprite buttonHelp;

    // Menus textes

    private static Object[] itemCache;


    private static Object[] fieldHolder;
    private static Object[] levelScreen;
    private static Object[] alertScreen;
    private static Object[] footerItems;
    private static Object[] headerItems;
    private static Object[] dialogItems;
    private static Object[] gameOverScreen;

    // Joueur.

    public static StageChain player;
    private static Attempts board;

    private static boolean disposed;
    public static boolean exitRequested;
    private static boolean animating;

    private static int pageCount;

    private static Hashtable settings;
    private static int delta;
    private static int lastDelta;

    private static int cursorRow;
    private static String token;
    private static int cafeId;

    private static int lastPage;
    private static int lastSlot;
    private static boolean offline;

    /**
     * Tables en cache.
     */

    private static Hashtable cacheA;

    private static boolean warned;
    private static boolean advanced;
    public static boolean hasHelp;
    private static boolean allowExit2;
    private static boolean fastPlay;

    private static AdBanner dialogState;
    private static boolean needsReload;
    private static int sideMargin;
    private static int frameDelta;
    private static int cooldown;
    private static int minSlot;
    private static int maxSlot;
    private static int minScroll;
    private static int maxScroll;
    private static boolean levelUp;

    private static int contentHeight;
    private static String[] textLinesA;
    private static String[] bottomHints;
    private static int panelTop;
    private static boolean noPrompt;
    private static int barMaxWidth;
    private static boolean dirty;
    public static int buttonX;
    public static int buttonY;
    private static Font[] fonts;

   /**
     * Construction des écrans de menu.
     */
    private static void initScreens()
    {
        try {
    	// The screens are built only once. Any exception during the build is swallowed, which can
    	// leave some panels null.
    	if (fieldHolder == null)
        {
            fieldHolder = createPanel(136, 262, 1, 0);
          
            Object[] items = new Object[30];
            CanvasUtil.initMenu(items);
            itemCache = items;

            CanvasUtil.setLayout(items, 2, 2, 3);
            CanvasUtil.setTitle(itemCache, Resources.getText(136));

            Sprite atlas = new Sprite(Sprite.loadFrames(-1), true);

            CanvasUtil.setSpriteItem(itemCache, 0, 1, null, atlas, 0);

            CanvasUtil.setMenuOption(itemCache, 2, 0);
            CanvasUtil.setMenuOption(itemCache, 7, 1);

            levelScreen = createPanel(145, 144, 2, 7);
            

            String linkId = Resources.getSetting(13);

            
                // A missing link setting and the value "nolink" both select the text without a
                // link.
                if (linkId != null && !linkId.equals("nolink"))
                {
                    alertScreen = createPanel(145, 142, 1, 0);
                }
                else
                {
                    alertScreen = createPanel(145, 143, 1, 0);
                }
            

            headerItems = createPanel(182, -1, 14, 0);
            // buttonY must already hold the standard panel height here, since it is the floor for
            // contentHeight.
            contentHeight = buttonY;
            // The panel height is estimated from the header menu plus three wrapped texts. The
            // first text is measured with the sample value "1000" filled in, so room is kept for a
            // four-digit count.
            int m = CanvasUtil.menuHeight(headerItems)
                + measureTextHeight(Resources.format(Resources.getText(203), new String[] { "1000" }))
                + measureTextHeight(Resources.getText(204))
                + measureTextHeight(Resources.getText(205));

            // Lines are wrapped 20 pixels narrower than the panel. measureTextHeight wraps 40
            // pixels narrower, so the measured height can differ from the drawn lines.
            textLinesA = CanvasUtil.wrapText(Resources.getText(204), Font.getFont(32, 0, 8), buttonX - 20);
            bottomHints = CanvasUtil.wrapText(Resources.getText(205), Font.getFont(32, 0, 8), buttonX - 20);

            // Place pour les deux barres de progression.
            m += barBackground.height() << 1;

            // Fixed 40-pixel allowance for padding between blocks, on top of the text lines and
            // the two bars.
            m += 40;

            // The summary panel is never shorter than the standard panel height buttonY.
            if (m > contentHeight)
            {
                contentHeight = m;
            }

            int headerHeight = m - CanvasUtil.menuHeight(headerItems);
            int h5 = contentHeight - CanvasUtil.menuHeight(headerItems);

            // Vertical offset that centres the taller summary panel. For a 320-pixel screen and
            // contentHeight 200, lastDelta is 60. If the content is taller than the screen, the
            // offset is negative.
            lastDelta = (Resources.screenHeight() - contentHeight) >> 1;
            panelTop = (Resources.screenHeight() - buttonY) >> 1;
            // The text block starts below the header and is centred in the space the header
            // leaves. The shift is half the difference between the final panel body height (h5)
            // and the measured body height (headerHeight). It is zero unless contentHeight was
            // raised to buttonY.
            cursorRow = lastDelta + CanvasUtil.menuHeight(headerItems) + (h5 - headerHeight >> 1);
            barMaxWidth = barFill.width();
            
            Object[] screen = new Object[30];
            CanvasUtil.initMenu(screen);
            gameOverScreen = screen;

            CanvasUtil.setLayout(screen, 1, 2, 3);
            CanvasUtil.setTitle(gameOverScreen, Resources.getText(185));
            CanvasUtil.setSpriteItem(gameOverScreen, 0, 1, null, new Sprite(Sprite.loadFrames(131143), true), 0);
            CanvasUtil.setTextItem(gameOverScreen, 1, 1, Resources.getText(186), (Image[]) null, 0);
            CanvasUtil.setMenuSize(gameOverScreen, buttonX, buttonY);
            CanvasUtil.setMenuOption(gameOverScreen, 7, 1);
            CanvasUtil.setMenuOption(gameOverScreen, 2, 0);
        }
        
        } catch(Exception e)
        {
        	
        }
    }
    
    private static int measureTextHeight(String title)
    {
        // Height is the wrapped line count times the height of fonts[0]. fonts must be set before
        // initScreens runs.
        return CanvasUtil.wrapText(title, Font.getFont(32,0,8), buttonX - 40).length * fonts[0].getHeight();
    }

    private static void sendPasscode(String code)
    {
        Hashtable params = new Hashtable();
        params.put("tok", token);
        if (code != null)
        {
            params.put("passcode", code);
        }
        // The passcode request always asks with "ia" true and the default parameters. The passcode
        // itself is sent only when it is non-null.
        params.put("ia", new Boolean(true));
        addDefaults(params);
        connection.send(10, params);
    }

    /**
     * Demande infos groupe.
     */


    private static void sendGroupList(int groups)
    {
        // Builds a comma-separated list of the "nm" values of every cached table whose "gid"
        // equals groups, and tags each matching table with a placeholder "td" entry. At least one
        // table must match: with none, the list stays empty and cutting off its last character
        // fails.
        Hashtable params = new Hashtable();
        params.put("tok", token);
        params.put("md", new Boolean(false));
        params.put("maxtop", new Integer(5));
        params.put("maxadj", new Integer(3));
        String[][] l4 = { { "empty" }, { Resources.getText(254) } };
        Hashtable hashtable;
        String list = "";
        // Hashtable enumeration order is unspecified, so the order of names in the list can differ
        // from run to run.
        for (Enumeration e = cacheA.keys(); e.hasMoreElements();)
        {
            String key = (String) e.nextElement();
            if (((Integer) (hashtable = (Hashtable) cacheA.get(key))
                .get("gid")).intValue() == groups)
            {
                hashtable.put("td", l4);
                list = list + hashtable.get("nm");
                list = list + ",";
            }
        }

        // Nettoie virgule finale
        params.put("table", list.substring(0, list.length() - 1));

        // The list sent here has its trailing comma removed. For tables "a" and "b" the loop
        // builds "a,b," and the request carries "a,b".
        connection.send(14, params);

    }

    /**
     * Demande extended status.
     */
    private static void sendStatus()
    {
        Hashtable params = new Hashtable();
        params.put("tok", token);
        // "ia" reflects online mode. The default parameters are added only when online.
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
        params.put("max", new Integer(0));
        params.put("sf", new Boolean(true));
        params.put("inv", new Boolean(true));
        params.put("inad", new Boolean(false));
    }

    private static void sendRequest(int requestType, boolean includeToken)
    {
        Hashtable params = new Hashtable();
        if (includeToken)
        {
            params.put("tok", token);
        }
        // Without includeToken, the request goes out with no parameters at all.
        connection.send(requestType, params);
    }

    private static void setStage(int stateid)
    {
        if (stateid == 20)
        {
            // Progress is committed before the refresh, so the refresh does not discard it. After
            // disposal, only the refresh runs.
            if (!disposed)
            {
                player.commitProgress(player.getProgress());
            }
            player.refresh();
        }
        // The new stage only takes effect through lockState. paintScreen draws nothing until that
        // lock is cleared.
        lockState = stateid;
    }

    private final static void updateTimer()
    {
        // Elapsed time builds up across frames from the shared clock delta.
        elapsed += GridBase.clock.getDelta();
        if (currentState == 1)
        {
            if (elapsed >= SPLASH_DELAY)
            {
                setStage(2);
                // Only the splash branch resets the timer. The connection timeout leaves elapsed
                // as it is.
                elapsed = 0;
            }
        }
        else
        {
            if (elapsed >= CONNECTION_TIMER)
            {
                // On connection timeout, progress restarts at zero and the game moves to stage 4.
                selectIndex = 0;
                setStage(4);
            }
        }
    }

    /**
     * Sauvegarde des préférences.
     */
    private final static void saveProgress()
    {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(stream);
        try
        {
            int id = Resources.getPreference();
            // The record holds a single int. loadProgress reads exactly one int back, so both
            // sides must keep the same layout.
            output.writeInt(id);

            // Write failures are ignored, and the previous record stays in place.
            Resources.saveRecord("set", stream.toByteArray());
        }
        catch (final Exception e)
        {
        }
    }

    /**
     * Chargement des préférences.
     */
    private final static void loadProgress()
    {
        try
        {
            byte[] data = Resources.loadRecord("set");
            // With no saved record, nothing changes and paused stays as it was.
            if (data != null)
            {
                ByteArrayInputStream stream = new ByteArrayInputStream(data);
                DataInputStream inputStream = new DataInputStream(stream);

                int id = inputStream.readInt();

                // The stored preference is applied at most once. paused is set after the first
                // successful read, even if it was already set.
                if (!paused)
                {
                    Resources.setPreference(id);

                    Resources.applyPreference(id);
                }
                paused = true;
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
            // Nothing is drawn while a stage change is pending, so no frame mixes old and new
            // state.
            return;
        }

        if ((currentState >= 20 && currentState <= 43)
            || currentState == 44)
        {
            // During network stages, the connection screen replaces normal drawing while the
            // request is not yet at status 3. In stage 44 it is always shown.
            if (connection != null && (currentState == 44 || connection.status < 3))
            {
                CanvasUtil.fillGradient(g, 0, 0, Resources.screenWidth(), Resources.screenHeight(), 0xbb7722, 0xa34411, 4);
                connection.render(g);
                return;
            }
        }
        switch (currentState)
        {
        case 0:
            // In stage 0 the progress value is selectIndex times ten. A value of 10 gives 100.
            drawProgress(g, selectIndex * 10, true);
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
                g.drawImage(backgroundImage, x, h >> 1, 3);
            }
            else
            {

                CanvasUtil.fillGradient(g, 0, 0, w, h, 0xbb7722, 0xa34411, 4);
                g.getFont().getHeight();
                int y = (h - backgroundImage2.getHeight()) >> 1;

                g.drawImage(backgroundImage2, x, y, 17);

            }
            break;
        // Jeu
        case 3:
            paintBoard(boardState, g);
            if ((((boolean[]) boardState[3])[4] && !isPreGame(boardState) && !hasPendingDialog(boardState))
                || delta > -barBackground.height() || boardPhase(boardState) == 43)
            {
                if ((!isPreGame(boardState) && !hasPendingDialog(boardState))
                    || boardPhase(boardState) == 43 || delta < -barBackground.height())
                {
                    if (delta < 0)
                    {
                        dirty = true;
                        // Once the bar is allowed to show, it snaps back to the top edge instead
                        // of sliding.
                        delta = 0;
                    }
                    // The capacity bar is drawn only while an item is active and no dialog is
                    // pending.
                    if (player.getActiveIndex() != -1 && !hasPendingDialog(boardState))
                    {
                        x = Resources.screenWidth() >> 1;
                        buttonOk.draw(g, x, delta);
                        barBackground.draw(g, x, delta);
                        int amount = player.getUsed();
                        int full = player.getCapacity();
                        int barWw = barFill.width();
                        // Width of the remaining-capacity bar, scaled to the fill sprite. For a
                        // 100-pixel fill, capacity 10 and 3 used, rest is 100 * 7 / 10 = 70.
                        // Capacity must be non-zero. The clip below limits the fill sprite to that
                        // width.
                        int rest = barWw * (full - amount) / full;
                        g.setClip(x - barFill.pivotX(), 0, rest, buttonOk.height());
                        barFill.draw(g, x, delta);
                        g.setClip(0, 0, Resources.screenWidth(), Resources.screenHeight());
                        buttonCancel.draw(g, x, delta);
                    }
                }
                else
                {
                    // Barre masquée hors de l'écran.
                    dirty = true;
                    // Parks the bar one pixel above its full height, so it sits fully off screen.
                    // This also satisfies the delta < -height test above.
                    delta = -barBackground.height() - 1;
                }
            }

            break;
        case 4:
        case 6:
        case 7:
        case 8:
            // Loading progress is measured over 206 steps. A selectIndex of 103 shows 50.
            drawProgress(g, selectIndex * 100 / 206, false);
            animating = true;
            break;
        case 5:
        case 11:
            g.setColor(0xffffff);
            g.fillRect(0, 0, Resources.screenWidth(), Resources.screenHeight());
            if (frames[frameIndex] != null)
            {
                CanvasUtil.drawMenu(frames[frameIndex], g, 0, 0);
            }

            break;
        case 9:
            if (renderer != null)
            {
                if (boardState != null
                    && renderer.getState() == 5)
                {
                    paintBoardFrame(boardState, g);
                }
                renderer.paintOverlay(g);
            }
            break;
        case 10:
            if (renderer.getStepCount() > 0)
            {
                // Progress is scaled to the renderer's own step count. The guard avoids dividing
                // by zero when there are no steps.
                drawProgress(g, selectIndex * 100 / renderer.getStepCount(), false);
            }
            animating = true;
            break;
        case 12:
            paintBoardFrame(boardState, g);
            InfoPanel.paint(g);
            break;
        case 13:
            int px = (Resources.screenWidth() - buttonX) >> 1;
            int py = (Resources.screenHeight() - buttonY) >> 1;

            CanvasUtil.dimScreen(g);
            CanvasUtil.fillGradient(g, px, py, buttonX, buttonY, 0x9ea876, 0xc0c233, 4);

            CanvasUtil.drawFrame(g, px, py, buttonX, buttonY, 0);

            CanvasUtil.drawMenu(itemCache, g, px, py);
            break;
        case 14:
            px = (Resources.screenWidth() - buttonX) >> 1;
            py = (Resources.screenHeight() - buttonY) >> 1;

            CanvasUtil.dimScreen(g);
            CanvasUtil.fillGradient(g, px, py, buttonX, buttonY, 0x9ea876, 0xc0c233, 4);

            CanvasUtil.drawFrame(g, px, py, buttonX, buttonY, 0);

            CanvasUtil.drawMenu(levelScreen, g, px, py);

            break;
        case 15:
            px = (Resources.screenWidth() - buttonX) >> 1;
            py = (Resources.screenHeight() - buttonY) >> 1;

            CanvasUtil.dimScreen(g);
            CanvasUtil.fillGradient(g, px, py, buttonX, buttonY, 0x9ea876, 0xc0c233, 4);

            CanvasUtil.drawFrame(g, px, py, buttonX, buttonY, 0);

            CanvasUtil.drawMenu(alertScreen, g, px, py);
            break;

        case 16:
            px = (Resources.screenWidth() - buttonX) >> 1;
            py = lastDelta;

            CanvasUtil.dimScreen(g);
            g.setColor(0xb2b74e);
            g.fillRect(px, py, buttonX, contentHeight);

            CanvasUtil.drawFrame(g, px, py, buttonX, contentHeight, 0);

            CanvasUtil.drawMenu(headerItems, g, px, py);
            py = cursorRow;

            g.setColor(0);

            String msg = Resources.format(Resources.getText(203), new String[] { pageCount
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

            if (levelUp)
            {
                g.setColor(0);

                for (int i = 0, len = textLinesA.length; i < len; i++)
                {
                    CanvasUtil.drawText(fonts, g, textLinesA[i], px, py);
                    py += fonts[0].getHeight() + 2;
                }

                int completed = minScroll;
                // Bar width in proportion to (maxScroll - minScroll) / maxScroll. For barMaxWidth
                // 120, maxScroll 40 and minScroll 10, the width is 120 * 30 / 40 = 90. maxScroll
                // must be non-zero.
                int width = barMaxWidth * (maxScroll - completed) / maxScroll;

                barBackground.draw(g, px + barBackground.pivotX(), py);

                g.setClip(px, py, width, barBackground.height());
                barFill.draw(g, px + barBackground.pivotX(), py);
                g.setClip(0, 0, Resources.screenWidth(), Resources.screenHeight());
                buttonCancel.draw(g, xmax, py);

                py += barBackground.height() + 10;
            }

            if (!board.isDone())
            {
                g.setColor(0);
                for (int i = 0; i < bottomHints.length; i++)
                {
                    CanvasUtil.drawText(fonts, g, bottomHints[i], px, py);
                    py += fonts[0].getHeight() + 2;
                }

                int spent = board.getSpent();

                // Spent slots are taken out of both the remaining count and the total. For
                // barMaxWidth 120, maxSlot 50, minSlot 10 and spent 10, the width is 120 * 30 / 40
                // = 90. maxSlot must differ from spent.
                int width = barMaxWidth * (maxSlot - minSlot - spent) / (maxSlot - spent);

                barBackground.draw(g, px + barBackground.pivotX(), py);

                g.setClip(px, py, width, barBackground.height());
                barFill.draw(g, px + barBackground.pivotX(), py);
                g.setClip(0, 0, Resources.screenWidth(), Resources.screenHeight());

                buttonHelp.draw(g, xmax, py);

            }

            break;

        case 17:
            CanvasUtil.fillGradient(g, 0, 0, Resources.screenWidth(), Resources.screenHeight(), 0xb57126, 0x974407, 4);
            px = (Resources.screenWidth() - buttonX) >> 1;
            py = panelTop;

            g.setColor(0xb2b74e);
            g.fillRect(px, py, buttonX, buttonY);

            CanvasUtil.drawFrame(g, px, py, buttonX, buttonY, 0);

            CanvasUtil.drawMenu(dialogItems, g, px, py);

            break;
        case 18:
            CanvasUtil.dimScreen(g);
            px = (Resources.screenWidth() - buttonX) >> 1;
            py = panelTop;

            g.setColor(0xb2b74e);
            g.fillRect(px, py, buttonX, buttonY);

            CanvasUtil.drawFrame(g, px, py, buttonX, buttonY, 0);

            CanvasUtil.drawMenu(gameOverScreen, g, px, py);
            break;
        case 19:
            px = (Resources.screenWidth() - buttonX) >> 1;
            py = (Resources.screenHeight() - buttonY) >> 1;

            paintBoard(boardState, g);

            CanvasUtil.fillGradient(g, px, py, buttonX, buttonY, 0x9ea876, 0xc0c233, 4);

            CanvasUtil.drawFrame(g, px, py, buttonX, buttonY, 0);

            CanvasUtil.drawMenu(footerItems, g, px, py);

            break;
        case 56:
            g.setColor(0xffffff);
            g.fillRect(0, 0, Resources.screenWidth(), Resources.screenHeight());
            if (dialogState.loaded && !dialogState.closed)
            {
                if (dialogState.content != null)
                {
                    CanvasUtil.drawMenu(dialogState.content, g, 0, 0);
                }
            }
            break;
        case 57:
            px = (Resources.screenWidth() - buttonX) >> 1;
            py = (Resources.screenHeight() - buttonY) >> 1;

            CanvasUtil.dimScreen(g);
            CanvasUtil.fillGradient(g, px, py, buttonX, buttonY, 0x9ea876, 0xc0c233, 4);

            CanvasUtil.drawFrame(g, px, py, buttonX, buttonY, 0);

            CanvasUtil.drawMenu(fieldHolder, g, px, py);
            break;
        case 58:
            drawProgress(g, selectIndex, false);
            break;
        }
    }

 

    /**
     * Enregistrement des commandes.
     */
    private final static void registerCommands()
    {
        Resources.addCommand(0, 2, null, 0);
        Resources.addCommand(1, 3, null, 0);
        Resources.addCommand(2, 4, null, 0);
        Resources.addCommand(3, 5, null, 1);
        Resources.addCommand(4, 6, null, 1);
        Resources.addCommand(5, 7, null, 2);
        Resources.addCommand(6, 8, null, 3);
        Resources.addCommand(7, 9, null, 2);
        Resources.addCommand(8, 10, null, 4);
        // Only this command carries an asset. All others pass null.
        Resources.addCommand(9, 11, Resources.getCommandAsset(65563), 2);
        Resources.addCommand(10, 12, null, 2);
        Resources.addCommand(11, 13, null, 2);
        Resources.addCommand(12, 14, null, 0);
        Resources.addCommand(13, 15, null, 2);
        Resources.addCommand(15, 17, null, 0);
        Resources.addCommand(14, 18, null, 0);

        // Id 102 shares command slot 3 with id 1.
        Resources.addCommand(102, 3, null, 0);

        Resources.addCommand(29, 19, null, 0);
        Resources.addCommand(30, 20, null, 0);

        // The command with id 20 is registered only when help or the second exit is allowed.
        if (allowExit2 || hasHelp)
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
        // error becomes true once a message dialog has been queued. Level progression is then
        // skipped for this update.
        boolean error = false;
        if (player.hasMessages())
        {
            String[] oids = player.getMessages();
            String statusMsg = new String();
            boolean update = false;
            for (int i = 0; i < oids.length; i++)
            {
                if (oids[i] != null && oids[i].length() > 0)
                {
                    
                    // The literal "\\n" puts a backslash and an 'n' into the string, not a line
                    // break. Each non-empty message becomes one "- " entry.
                    statusMsg += "\\n- " + oids[i];
                    update = true;
                }
            }
            if (update)
            {
                // A trailing line break follows the last listed message.
                String msg = statusMsg + "\\n";
                // Text 168 or 169 is chosen depending on whether a bonus is pending.
                if (!player.hasBonus())
                {
                    String srcMsg =
                        Resources.getText(168);
                    CanvasUtil.setTextItem(itemCache, 1, 1,
                        Resources.format(srcMsg, new String[] { msg }), (Image[]) null, 0);
                }
                else
                {
                    String srcMsg =
                        Resources.getText(169);
                    CanvasUtil.setTextItem(itemCache, 1, 1,
                        Resources.format(srcMsg, new String[] { msg }), (Image[]) null, 0);
                }
                // The menu is resized after the text changes so the new message fits.
                CanvasUtil.setMenuSize(itemCache, buttonX, buttonY);

                setStage(13);
                error = true;
            }
            // When no item is active and the board is done, warned is set so this case is only
            // flagged.
            if (player.getActiveIndex() == -1 && board.isDone())
            {
                warned = true;
            }
        }

        // Any bonus is cleared on every update, after it has been used to pick the message text.
        if (player.hasBonus())
        {
            player.clearBonus();
        }

        if (!error)
        {
            // Progression is decided only when the board is not done and no item is active.
            // Otherwise the game goes straight to stage 10.
            if (!board.isDone()
                && player.getActiveIndex() == -1)
            {
                if (board.isWon())
                {
                    // In fast play outside mode 1, the level is not advanced here. The last level
                    // goes to stage 14 and other levels go to stage 10.
                    if (fastPlay && gameMode != 1)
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
                        // Otherwise the next level is loaded: the level number rises by one, a
                        // reload is flagged, and loading restarts through stage 4.
                        board.setLevel(board.getLevel() + 1);

                        advanced = true;

                        needsReload = true;
                        setStage(4);
                    }
                }
                else
                {
                    if (fastPlay)
                    {
                        // In a lost round, the alert shows the required amount, with the wording
                        // chosen by fastPlay.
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
                    // The alert is resized after its text changes.
                    CanvasUtil.setMenuSize(alertScreen, buttonX, buttonY);
                    // With noPrompt set, the alert is skipped and the game moves directly to stage
                    // 10.
                    if (!noPrompt)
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
}
