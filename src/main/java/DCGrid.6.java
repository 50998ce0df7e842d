import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import javax.microedition.lcdui.Image;

public class DCGrid extends BaseCanvas
{

    private static final byte MENU_OPTION_COUNT = 14;

    private static String[] levelNames;

    public static int playMode;

    public static StageChain player;

    private static Board board;

    private static Hashtable namePool;

    private static int stateCounter;

    public static boolean hasHelp;

    private static boolean soundEnabled;
    private static boolean musicEnabled;

    private static int storedIndex;

    public static Sprite[] sprites;
    private static byte[] entryIds;

    public static int buttonX;
    public static int buttonY;

    private static byte[] fontData;

    private static boolean pendingNotice;


    private static void buildMainMenu(Object[] s)
    {
        // There are two fixed rows, Resources.getText(138) and Resources.getText(210), plus one
        // for each name; with 3 names there are 5 rows and the fixed rows sit at 3 and 4.
        int optionCount = 2;
        if (((String[]) s[7]) != null)
        {
            optionCount = 2 + ((String[]) s[7]).length;
        }


        ((Object[][]) s[10])[67] = createScreen(0, optionCount, 134);


        if (((String[]) s[7]) != null)
        {
            // A row whose name matches the board is left empty instead of shifting the others, so
            // row i always holds name i.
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
        CanvasUtil.setBounds(((Object[][]) s[10])[67], buttonX, buttonY);

        ((Object[][]) s[10])[89] = createScreen(0, 2, -1);
        CanvasUtil.setText(((Object[][]) s[10])[89], Resources.getText(207));

        CanvasUtil.setItemWithNote(((Object[][]) s[10])[89], 0, 0, "", Resources.getText(208), 24);

        CanvasUtil.setItem(((Object[][]) s[10])[89], 1, 0, Resources.getText(207), (Image[])null, 504);


        CanvasUtil.setOption(((Object[][]) s[10])[89], 0, 0);
        CanvasUtil.setOption(((Object[][]) s[10])[89], 5, 1);
        CanvasUtil.setBounds(((Object[][]) s[10])[89], buttonX, buttonY);
    }


    private static void fillItemRows(Object[] s)
    {
        // The saved cursor array is kept across rebuilds and only made the first time it is
        // needed.
        if (((int[]) s[0]) == null)
        {
            s[0] = new int[5];
        }

        int[] itemIndex = new int[5];

        // Screens 11 to 15 hold one row each for categories 0 to 4; isRowIndex tests this same
        // range.
        for (int rowIndex = 11; rowIndex < 16; rowIndex++)
        {
            ((Object[][]) s[10])[rowIndex] = createScreen(0, 15, 0);
            CanvasUtil.setText(((Object[][]) s[10])[rowIndex], StageChain.getLabel(rowIndex - 11));
        }


        // Within a category, positions start at 1, because the counter is raised before its first
        // use.
        for (int index = 0; index < StageChain.getStageCount(); index++)
        {
            String itemName = player.getStageName(index);

            if (itemName.length() > 0)
            {
                // The id is used as an index into a five-slot array, so it must lie in 0 to 4.
                int cat = player.getStageId(index);

                itemIndex[cat]++;

                // Stages after the previous stage get sprite 159 and are set to state 1.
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
                        // When an entry is the chosen slot of its category, its position is saved
                        // as that category's cursor and it gets sprite 158.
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
            // The top margin centers the space above the bar; for example, a height of 320 with a
            // bar of 40 gives 140.
            final int margin = ((Resources.getHeight() - Resources.getBarHeight()) >> 1);
            CanvasUtil.setBounds(((Object[][]) s[10])[rowIndex], buttonX, margin);
            CanvasUtil.setOption(((Object[][]) s[10])[rowIndex], 0, 0);
            CanvasUtil.setOption(((Object[][]) s[10])[rowIndex], 10, 1);
        }
    }


    private static Object[] createScreen(int mode, int rowCount, int titleTextId)
    {
        Object[] screen = new Object[30];

        CanvasUtil.init(screen);
        CanvasUtil.configure(screen, mode, rowCount, 0);

        // Passing -1 as the title id leaves the screen without a title.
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

                    // Slot 0 is never read from the stream and stays 0, so the default stage
                    // treats it as empty; the stream must hold 181 ints.
                    for (int i = 1; i < 182; i++)
                    {
                        ((int[]) s[1])[i] = dis.readInt();
                    }

                    dis.close();
                }
                catch(IOException ioe)
                {

                }


                // State 3 entries are dropped and reset to 0, so the mark calls below can flag
                // them again.
                for (int i = 0; i < sprites.length; i++)
                {
                    if (((byte[]) s[2])[i] == 3)
                    {
                        sprites[i] = null;
                        ((byte[]) s[2])[i] = 0;
                    }
                }


                StageChain.fillBounds(s);

                // Marking only promotes state 0, so calling it twice or on an entry a second time
                // leaves the first state in place.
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
                fontData = Resources.readBytes(196699);

                s[12] = new Sprite[26];

                ((Sprite[]) s[12])[0] = new Sprite(Sprite.loadFrames(131167), false);
                ((Sprite[]) s[12])[0].applyData(fontData, 0);

                ((Sprite[]) s[12])[1] = new Sprite(Sprite.loadFrames(131173), false);
                ((Sprite[]) s[12])[1].applyData(fontData, 3);

                ((Sprite[]) s[12])[2] = new Sprite(Sprite.loadFrames(-1), false);
                ((Sprite[]) s[12])[2].applyData(fontData, 10);

                ((Sprite[]) s[12])[7] = new Sprite(Sprite.loadFrames(131174), false);
                ((Sprite[]) s[12])[7].applyData(fontData, 5);

                ((Sprite[]) s[12])[8] = new Sprite(Sprite.loadFrames(131174), false);
                ((Sprite[]) s[12])[8].applyData(fontData, 4);

                ((Sprite[]) s[12])[9] = new Sprite(Sprite.loadFrames(196652), false);
                ((Sprite[]) s[12])[9].applyData(fontData, 7);

                ((Sprite[]) s[12])[10] = new Sprite(Sprite.loadFrames(196652), false);
                ((Sprite[]) s[12])[10].applyData(fontData, 8);
                break;

            case 2:
                DCGrid.board.loadSprites(sprites);

                ((Sprite[]) s[12])[4] = new Sprite(Sprite.loadFrames(131176), false);
                ((Sprite[]) s[12])[4].applyData(fontData, 6);

                ((Sprite[]) s[12])[25] = new Sprite(Sprite.loadFrames(131178), false);
                ((Sprite[]) s[12])[25].applyData(fontData, 9);

                ((Sprite[]) s[12])[3] = new Sprite(Sprite.loadFrames(131180), false);
                ((Sprite[]) s[12])[3].applyData(fontData, 2);

                ((Sprite[]) s[12])[5] = new Sprite(Sprite.loadFrames(131182), false);
                ((Sprite[]) s[12])[5].applyData(fontData, 1);

                ((Sprite[]) s[12])[6] = new Sprite(Sprite.loadFrames(131182), false);
                ((Sprite[]) s[12])[6].applyData(fontData, 11);
                break;

            default:
                // Stages 3 to 184 map to sprite indexes 0 to 181; for example, stage 160 loads
                // index 157.
                if (stage < 185)
                {
                    int index = stage - 3;

                    // Skips entries without a resource until one is loaded or the table ends
                    do
                    {
                        // Zero and -1 both count as "no resource" here, so the inner -1 test below
                        // can never be true and only the skip path runs for those entries.
                        if (((int[]) s[1])[index] != -1 && ((int[]) s[1])[index] != 0)
                        {
                            if (((int[]) s[1])[index] == -1)
                            {
                                sprites[index] = null;
                                return stage + 1;
                            }

                            // These entries are built with the same frame set three times; a 173
                            // gets true as the second constructor argument.
                            if (index == 158 || index == 171 || index == 170 || index == 179 || index == 169 || index == 178 || index == 175
                                    || index == 174 || index == 176 || index == 172 || index == 168 || index == 167 || index == 173
                                    || index == 180 || index == 181 || index == 177 || index == 158 || index == 159 || index == 160)
                            {
                                // Only entries marked available (1) or locked (4) are built; any
                                // other state costs one stage and loads nothing.
                                if (((byte[]) s[2])[index] != 1 && ((byte[]) s[2])[index] != 4)
                                {
                                    return stage + 1;
                                }

                                if (sprites[index] == null)
                                {
                                    short[] srcFrames = Sprite.loadFrames(((int[]) s[1])[index]);
                                    sprites[index] = new Sprite(new short[][]
                                    {
                                        srcFrames, srcFrames, srcFrames
                                    }, index == 173);
                                }

                                // A loaded available entry becomes 2 and a loaded locked entry 5,
                                // so a later pass sees neither 1 nor 4 and does not load it twice.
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

                        // An empty entry is cleared and the loop moves straight on, so one call
                        // can pass many empty entries but loads at most one sprite.
                        stage++;
                        sprites[index] = null;
                        index = stage - 3;
                    }
                    while (stage != 185);

                    // Reaching 185 here returns 185 rather than 186, so the final setup step still
                    // runs on the next call.
                    return stage;
                }

                // This step runs once every sprite index has been passed, so the menus built below
                // can rely on sprites such as 165.
                player.getWidth();
                final int marginl = (player.getWidth() >> 1) + 5;

                ((int[]) s[4])[9] = marginl;

                buildMenus(s, -1);

                buildEntryList(s);

                // A stored value of -1 is replaced with 1000, and flag 4 is set only in that case.
                if (((int[]) s[4])[1] == -1)
                {
                    ((boolean[]) s[3])[4] = true;
                    ((int[]) s[4])[1] = 1000;
                }

                ((int[]) s[4])[3] = 0;
                // Entry 0 is made active, so the entry list must already be built by the call
                // above.
                CanvasUtil.activate(((Object[][]) s[11])[((int[]) s[4])[3]]);

                // The second availability test always holds inside the first.
                if (board.isAvailable())
                {

                    if (board.isAvailable())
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

                        CanvasUtil.setBounds((Object[]) s[5], Resources.getWidth(), Resources.getHeight());
                    }


                    ((boolean[]) s[3])[1] = true;
                    ((int[]) s[4])[6] = 10000;
                }

                break;
        }

        return stage + 1;
    }


    private static void buildEntryList(Object[] s)
    {
        int itemCount = 0;
        // The array is sized for 14 ids, and the largest id used here is 9.
        byte[] itemIds = new byte[MENU_OPTION_COUNT];

        if (hasHelp)
        {
            itemIds[itemCount++] = 9;
        }

        itemIds[itemCount++] = 0;
        itemIds[itemCount++] = 3;
        itemIds[itemCount++] = 2;

        if (soundEnabled)
        {
            itemIds[itemCount++] = 8;
        }

        itemIds[itemCount++] = 5;
        itemIds[itemCount++] = 4;
        itemIds[itemCount++] = 6;
        itemIds[itemCount++] = 7;

        // The list is cut to its real length, which is 7 when help and sound are both off and 9
        // when both are on.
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

        if (soundEnabled)
        {
            listItems[8] = Resources.getText(27);
        }

        if (hasHelp)
        {
            listItems[9] = Resources.getText(28);
        }

        final int lineWidth = Resources.getWidth() / 3;


        // By default the width is two thirds of the screen; for example, 240 gives 160, which is
        // then limited so that room for two copies of sprite 165 remains.
        int entryWidth = (lineWidth << 1);

        if (sprites[165] != null)
        {
            entryWidth = Math.min(entryWidth, Resources.getWidth() - (sprites[165].getWidth() << 1));
        }
        else
        {
            // Without sprite 165 the width is the screen less a sixteenth; for example, 240 gives
            // 225.
            entryWidth = Resources.getWidth() - (Resources.getWidth() >> 4);
        }

        // One more slot is allocated than there are entries, and the last slot stays null.
        s[11] = new Object[entryIds.length + 1][];

        for (int i = 0; i < entryIds.length; i++)
        {
            Object[] entry = new Object[30];
            CanvasUtil.init(entry);
            ((Object[][]) s[11])[i] = entry;

            CanvasUtil.configure(((Object[][]) s[11])[i], 2, 1, 1);

            CanvasUtil.setText(((Object[][]) s[11])[i], listItems[entryIds[i]]);

            CanvasUtil.setBounds(((Object[][]) s[11])[i], entryWidth, 100);
        }
    }


    public static final void markAvailable(Object[] pool, int index)
    {
        // Indexes outside 1 to 181 are ignored, and only entries still in state 0 become
        // available.
        if (index > 0 && index < 182 && ((byte[]) pool[2])[index] == 0)
        {
            ((byte[]) pool[2])[index] = 1;
        }
    }


    private static void markLocked(Object[] s, int i)
    {
        // This uses the same range and state-0 rule as markAvailable but sets state 4.
        if (i > 0 && i < 182 && ((byte[]) s[2])[i] == 0)
        {
            ((byte[]) s[2])[i] = 4;
        }
    }

    private static void selectEntry(Object[] s, int id, boolean instant)
    {
        ((int[]) s[4])[1] = 1001;

        if (player.isUnlocked())
        {
            // A tick of 0 means it has not been set yet, so the current day count is stored.
            if (player.getTick() == 0)
            {
                player.setTick(daysSinceEpoch());
            }

            if (player.getTick() != daysSinceEpoch())
            {
                daysSinceEpoch();
            }
        }

        if (!instant)
        {
            // Unless the selection is instant, the id is looked up in entryIds; if it is not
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


    private static boolean isRowIndex(int rowIndex)
    {
        if (rowIndex >= 11 && rowIndex <= 15)
        {
            return true;
        }

        return false;
    }


    private static void resolveResult(Object[] s)
    {
        ((boolean[]) s[3])[0] = false;

        final int entryIndex = ((int[]) s[4])[3];

        final byte entryId = entryIds[entryIndex];

        // Screens are cleared and rebuilt for the chosen entry before the target state is set.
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

                player.resetProgress();
                ((int[]) s[4])[1] = 11;
                return;

            case 3:
                if (!player.isUnlocked())
                {
                    ((int[]) s[4])[1] = 36;
                    return;
                }

                if (!soundEnabled && !musicEnabled)
                {
                    ((int[]) s[4])[1] = 69;
                    return;
                }

                if (playMode == 1)
                {
                    ((int[]) s[4])[1] = 68;
                    return;
                }

                // The notice is shown only once, because the flag is cleared when it is used.
                if (pendingNotice)
                {
                    ((int[]) s[4])[1] = 76;
                    pendingNotice = false;
                    return;
                }

                if (!board.isAvailable())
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
                // Entry 8 is selected again through an id lookup, which overwrites the target set
                // by that call with a mode of 3.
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
}
