import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DCGrid extends GridBase
{
	private static String[] labels;
	public static int gameMode;
	private static Sprite barBackground;
	private static Sprite barFill;
	private static Sprite buttons_sprite;
	private static Sprite buttonExit;
	public static StageChain stageChain;
	private static Attempts attempts_;
	
	private static int cafeId;
	private static Sprite[] itemIcons; //attributes Sprites
	
	private static Hashtable lookupTable;
	public static boolean hasHelp;
	private static boolean allowExit2;
	public static boolean fastPlay;
	/**
	 * item id -> Vector of item name and icon index
	 */
	public static Hashtable itemInfo;
	private static int barMaxWidth;

	public static Sprite[] sprites;
	public static int[] buffer;
	public static int[] levelValues;
	
	public static int buttonX; 
	public static int buttonY; 
	private static Image cachedImage;
	private static boolean dirty2;
	
	// Screen and item-list builders.
	private static void _bu(Object[] choice, int _sw) {
    	// Each call replaces choice[10] with a fresh table of 108 slots, so every screen not
    	// rebuilt by the chosen _sw is dropped; -1 rebuilds all groups and 2 to 7 rebuild a single
    	// group.
    	choice[10]=new Object[108][];
    	if ((_sw==-1)||(_sw==2))
    	{   
    		fillItemRows(choice);
    	}
    	
		if ((_sw==-1)||(_sw==4))
		{
			((Object[][]) choice[10])[85]=_sc(0, 5, 175);
			CanvasUtil.addItem(((Object[][]) choice[10])[85], 0, 0, Resources.getString(222), null, 516);
			((Object[][]) choice[10])[48]=createItemList(0);
	    	if (fastPlay)
	    	{
		    	CanvasUtil.addItem(((Object[][]) choice[10])[85], 1, 0, Resources.getString(177), null, 86);
		    	
		    	((Object[][]) choice[10])[86]=_sc(0, 2+attempts_.getLevelCount(), 0);
		    	CanvasUtil.setTitle(((Object[][]) choice[10])[86], Resources.getString(202));
		    	CanvasUtil.addItem(((Object[][]) choice[10])[86], 0, 0, Resources.getString(206), null, 48);
		    	
				if (attempts_.hasDifficulties())
				{
					// The loop starts at 1 because level 0 is the current level, already listed at
					// slot 48; level i is stored at slot i+48, which keeps every level inside the
					// 108-slot table only while getLevelCount stays at 60 or below.
					for (int i=1;i<attempts_.getLevelCount();i++) //do not consider base difficulty 
					{
						if (attempts_.getLevel(i).getItemCount()>0)
						{
			    			CanvasUtil.addItem(((Object[][]) choice[10])[86], i, 0, 
			    					attempts_.getLevel(i).getName(), null, i+48);
							((Object[][]) choice[10])[i+48]=createItemList(i);							
						}
					}
				}
				
				CanvasUtil.setOption(((Object[][]) choice[10])[86], 0, 0);
				CanvasUtil.setOption(((Object[][]) choice[10])[86], 5, 1);
				CanvasUtil.setPosition(((Object[][]) choice[10])[86], buttonX, buttonY);
	    	}
	    	else
	    	{
	    		CanvasUtil.addItem(((Object[][]) choice[10])[85], 1, 0, Resources.getString(206), null, 48);
	    	}
	    	
	    	if (fastPlay==true && gameMode!=1)
	    	{
				CanvasUtil.addItem(((Object[][]) choice[10])[85], 2, 0, Resources.getString(201), 
						null, 511);
	    	}
	    	
			CanvasUtil.setOption(((Object[][]) choice[10])[85], 0, 0);
			CanvasUtil.setOption(((Object[][]) choice[10])[85], 5, 1);
			CanvasUtil.setPosition(((Object[][]) choice[10])[85], buttonX, buttonY);
		}
		
    	if ((_sw==-1)||(_sw==3))
    	{
    		((Object[][]) choice[10])[68]=_sc(0, 8, 158);
    		
			if (fastPlay)
			{
				if (gameMode==1)
				{
					// The condition is true both when userId is null and when it is non-empty, so
					// the entry is hidden only for an empty userId.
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
					CanvasUtil.setPosition(((Object[][]) choice[10])[97], buttonX, buttonY);
					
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
					CanvasUtil.setPosition(((Object[][]) choice[10])[93], buttonX, buttonY);
					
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
					CanvasUtil.setPosition(((Object[][]) choice[10])[96], buttonX, buttonY);
					
					CanvasUtil.addItem(((Object[][]) choice[10])[68], 4, 0, Resources.getString(127), null, 504);
					CanvasUtil.addItem(((Object[][]) choice[10])[68], 5, 0, Resources.getString(126), null, 66);

					((Object[][]) choice[10])[66]=_sc(0, 2, 126);
					CanvasUtil.addField(((Object[][]) choice[10])[66], 0, 1, "", Resources.getString(130), 24);
					CanvasUtil.setOption(((Object[][]) choice[10])[66], 1, 0);
					CanvasUtil.setOption(((Object[][]) choice[10])[66], 5, 1);
					CanvasUtil.addItem(((Object[][]) choice[10])[66], 1, 0, Resources.getString(126), null, 503);
					CanvasUtil.setPosition(((Object[][]) choice[10])[66], buttonX, buttonY);
					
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
    			CanvasUtil.setTitle(((Object[][]) choice[10])[69], attempts_.getShopTitle());
    		}
    		else
    		{
    			CanvasUtil.setTitle(((Object[][]) choice[10])[69], Resources.getString(213));
    		}
    		
    		//count consumable attempts
    		int tempTokens=attempts_.getTokens();
    		
    		//Create the image to be drawn
    		Image tokensImage = Image.createImage((buttons_sprite.getWidth()+2)*5, buttons_sprite.getHeight()+3);
    		
    			Graphics g=tokensImage.getGraphics();
    				g.setColor(0xb2b74e);
    				g.fillRect(0,0,tokensImage.getWidth(),tokensImage.getHeight());
    		
    				int iconStartX=buttons_sprite.getOffsetX();
    				// Five icon slots are always drawn: filled ones up to the token count and
    				// buttonExit for the rest, so a count above 5 still shows only five.
    				for(int i=0; i<5; i++)
    				{        	
    					if (i<tempTokens)
    						buttons_sprite.draw(g, iconStartX, 0);
    					else buttonExit.draw(g, iconStartX, 0);
    					
    					iconStartX +=buttons_sprite.getWidth()+2;

    				}
    				    		
    			CanvasUtil.addItem(((Object[][]) choice[10])[69], 2, 1, null, new Image[]{tokensImage}, 0);

    		//Increases level
    		if (tempTokens<5)
        	{
    			CanvasUtil.addItem(((Object[][]) choice[10])[69], 3, 1, Resources.getString(212), null, 0);
    			
        		Image progressImage = Image.createImage(barBackground.getWidth()+2, barBackground.getHeight()+3);
        		// progressW first holds the progress gained since the base, then is rescaled to a
        		// fill width in pixels. Example: barMaxWidth 100, threshold 40, gained 10 gives
        		// 100*(40-10)/40 = 75, so the bar shows what is still missing, not what was
        		// gained.
        		int progressW=(attempts_.getProgress()-attempts_.getProgressBase());
        		
        		// The threshold comes from buffer when difficulties apply outside mode 1, and from
        		// levelValues otherwise. Both are indexed by the token count, which is below 5
        		// here, so each array needs at least five entries, and a zero entry would divide
        		// by zero.
        		if (gameMode!=1 && attempts_.hasDifficulties())
        			progressW=barMaxWidth
        				*(buffer[tempTokens]-progressW)/buffer[tempTokens];
        		else progressW=
        			barMaxWidth
        			*(levelValues[tempTokens]-progressW)/levelValues[tempTokens];
        		   		
    			Graphics b3=progressImage.getGraphics();
        			b3.setColor(0xb2b74e);
        			b3.fillRect(0,0,progressImage.getWidth(),progressImage.getHeight());
        		
        			barBackground.draw(b3, barBackground.getOffsetX(), 0);
        			// The clip cuts barFill to progressW pixels; it has to be set after the
        			// background is drawn and before the fill, otherwise the whole background
        			// would be clipped too.
        			b3.setClip(0, 0, progressW, barBackground.getHeight());
        			barFill.draw(b3, barBackground.getOffsetX(), 0);
        		
        		CanvasUtil.addItem(((Object[][]) choice[10])[69], 4, 1, null, new Image[]{progressImage}, 0);
        	}
    		
    		
    		if (gameMode!=1)
    		{
    			CanvasUtil.addItem(((Object[][]) choice[10])[69], 5, 1, 
    					Resources.format(Resources.getString(211), new String[]{attempts_.levelsLabel}), null, 0);
    			//PRICE BOX
				CanvasUtil.addItem(((Object[][]) choice[10])[69], 6, 1, Resources.getString(268), null, 0);
				CanvasUtil.setOption(((Object[][]) choice[10])[69], 29, 0);	
    		}
			
    		
    		CanvasUtil.setOption(((Object[][]) choice[10])[69], 5, 1);
			CanvasUtil.setPosition(((Object[][]) choice[10])[69], buttonX, buttonY);
			
			if (allowExit2)
			{
				CanvasUtil.addItem(((Object[][]) choice[10])[68], 6, 0, Resources.getString(27), null, 507);
			}
    		
    		CanvasUtil.setOption(((Object[][]) choice[10])[68], 0, 0);
    		CanvasUtil.setOption(((Object[][]) choice[10])[68], 5, 1);
    		CanvasUtil.setPosition(((Object[][]) choice[10])[68], buttonX, buttonY);
		}
		if ((_sw==-1)||(_sw==6)) //League menu
		{
			((Object[][]) choice[10])[75]=_sc(0, 13, 152);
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
    		// Only the first three title and description pairs are read; the -2 entries that
    		// follow are never reached. A pair is listed only when its description is non-null and
    		// non-empty, and it goes to slot i+26.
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
		    	    	CanvasUtil.setPosition(((Object[][]) choice[10])[i+26], buttonX, buttonY);
	    			}	    			
	    		}
    		}
    		CanvasUtil.addSpriteItem(((Object[][]) choice[10])[75], 10, 0, Resources.getString(153), sprites[175], 23);
    	    	
    		if (fastPlay)
    		{
    			((Object[][]) choice[10])[23]=createPanel(153, 154, 0, 5);
    		}
    		else
    		{
    			((Object[][]) choice[10])[23]=createPanel(153, 155, 0, 5);
    		}
    		
    		if (fastPlay)
    		{
	    		CanvasUtil.addSpriteItem(((Object[][]) choice[10])[75], 12, 0, Resources.getString(156), sprites[175], 25);    		
	    		((Object[][]) choice[10])[25]=createPanel(156, 157, 0, 5);
    		}
    		
    		CanvasUtil.setPosition(((Object[][]) choice[10])[75], buttonX, buttonY);	    	
    		CanvasUtil.setOption(((Object[][]) choice[10])[75], 0, 0);
    		CanvasUtil.setOption(((Object[][]) choice[10])[75], 5, 1);

		}
		if ((_sw==-1)||(_sw==5))
		{
			Object[] v;
			addFooter(v=_sc(0, 20, 36));
			
			CanvasUtil.addSpriteItem(v, 8, 0, Resources.getString(45), sprites[180], 37);
			if (fastPlay)
			{
				((Object[][]) choice[10])[37]=createPanel(24,46,2,7);
			}
			else
			{
				//Only background
				((Object[][]) choice[10])[37]=createPanel(24,47,2,7);
			}
			// The refresh runs after the footer and panel are built, before the screen is
			// positioned.
			CanvasUtil.refresh();
			
			CanvasUtil.setPosition(v, buttonX, buttonY);
			CanvasUtil.setOption(v, 0, 0);	
			CanvasUtil.setOption(v, 5, 1);
			((Object[][]) choice[10])[78]=v;
		}
		if ((_sw==-1)||(_sw==7))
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
    		
    		// The help image is loaded once and reused on later rebuilds.
    		if (cachedImage==null)
    			cachedImage=Resources.getImage(65566);    		
    		
			CanvasUtil.addItem(screen, 1, 1, 
					null, new Image[]{cachedImage}, 0);
			CanvasUtil.addItem(screen, 2, 1, 
					Resources.getString(124), null, 0);
			
			CanvasUtil.setOption(screen, 5, 1);
			CanvasUtil.setPosition(screen, buttonX, buttonY);
			((Object[][]) choice[10])[17]=screen;
		}
		// The dialog group is built only once, while the stage chain is incomplete and slot 36 is
		// still empty; a full rebuild clears slot 36 first, so the group is created again in that
		// case.
		boolean dirtyt=(!stageChain.isComplete() && ((Object[][]) choice[10])[36]==null);
		if (dirtyt)
		{
			((Object[][]) choice[10])[36]=createPanel(146, 147, 1, 5);
			((Object[][]) choice[10])[16]=_sc(0, 3, 110);			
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
			// halved, which places the dialog at mid-height above the softkeys.
			int y=Resources.getScreenHeight()-Resources.getSoftkeyHeight()>>1;
			CanvasUtil.addEntry(((Object[][]) choice[10])[16], 1, 
			Resources.getString(111), 
			null, 
			options, 
			null, 
			0x1f4);
			CanvasUtil.setPosition(((Object[][]) choice[10])[16], buttonX, y);
			
			CanvasUtil.setOption(((Object[][]) choice[10])[16], 4, 0);
			CanvasUtil.setOption(((Object[][]) choice[10])[16], 10, 1);

			
			if (fastPlay)
			{
				//QUESTIONS
				((Object[][]) choice[10])[0x5a]=_sc(0, 1, 0xbb);
			
			CanvasUtil.addField(((Object[][]) choice[10])[0x5a], 0, 0, null,  
					Resources.getString(173), 12);
			CanvasUtil.setPosition(((Object[][]) choice[10])[0x5a], buttonX, buttonY);
			CanvasUtil.setOption(((Object[][]) choice[10])[0x5a], 3, 0);
			CanvasUtil.setOption(((Object[][]) choice[10])[0x5a], 5, 1);			
			
				((Object[][]) choice[10])[0x50]=_sc(0, 2, 0xb3);
				CanvasUtil.addItem(((Object[][]) choice[10])[0x50], 0, 0, 
					Resources.getString(180), null, 16);
				CanvasUtil.addItem(((Object[][]) choice[10])[0x50], 1, 0, 
						Resources.getString(181), null, 0x53);
				
				CanvasUtil.setPosition(((Object[][]) choice[10])[0x50], buttonX, buttonY);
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
				// The + binds before <<, so the offset is (softkey height + 4) * 2. Example: a
				// softkey height of 20 places the screen 48 pixels above the bottom.
				CanvasUtil.setPosition(((Object[][]) choice[10])[0x53], buttonX, Resources.getScreenHeight()-(Resources.getSoftkeyHeight()+4<<1));

				// This is the only screen activated during the build, so it becomes the current
				// one whenever this block runs.
				CanvasUtil.activate(((Object[][]) choice[10])[0x53]);
			}
		}
		
		
		
		((Object[][]) choice[10])[46]=createPanel(38, 39, 2, 7);
		// The win and lose panels are built only in fast play, and skipped when difficulties apply
		// outside mode 1.
		if ((fastPlay==true)&&!(attempts_.hasDifficulties()&&(gameMode!=1)))
		{
			((Object[][]) choice[10])[40]=createPanel(148, 149, 2, 7);
			((Object[][]) choice[10])[41]=createPanel(148, 150, 2, 7);
		}
		((Object[][]) choice[10])[65]=createPanel(217, -1, 1, 0);
		
		if ((fastPlay==true)&&(dirty2==true))
		{
			((Object[][]) choice[10])[76]=createPanel(171, 172, 2, 7);
			((Object[][]) choice[10])[77]=_sc(0, 2, 174);
			CanvasUtil.addField(((Object[][]) choice[10])[77], 0, 0, "", Resources.getString(208), 20);
			CanvasUtil.addItem(((Object[][]) choice[10])[77], 1, 0, Resources.getString(207), null, 504);
			CanvasUtil.setOption(((Object[][]) choice[10])[77], 1, 0);
			CanvasUtil.setOption(((Object[][]) choice[10])[77], 5, 1);
			CanvasUtil.setPosition(((Object[][]) choice[10])[77], buttonX, buttonY);
		}
		if (fastPlay)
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
		CanvasUtil.setPosition(((Object[][]) choice[10])[99], buttonX, buttonY);
		
		CanvasUtil.setOption(((Object[][]) choice[10])[99], 15, 0);
		
		CanvasUtil.setOption(((Object[][]) choice[10])[99], -1, 1);
		
if (hasHelp)
		{
			String link=Resources.getProperty(10);
			// A null property or the value "nolink" selects the help text without a link; any
			// other value selects the linked text and option 20.
			if (link==null || link.equals("nolink"))
			{

				((Object[][]) choice[10])[70]=createPanel(28, 35, 0, 5);
			}
			else 	((Object[][]) choice[10])[70]=createPanel(28, 29, 20, 5);
		}
    }
	
    public static void addFooter(Object[] screen)
    {
    	CanvasUtil.setFooter(screen, Resources.getString(41), sprites[176], Resources.getFooterText());
    }
	/**
	 * Builds a single-column panel holding the given title string. A datos of -1 means there is no
	 * body text, and a zero for either option skips setting it.
	 */
	private static Object[] createPanel(int titulo, int datos, int reddish, 
			int greenish)
	{
		Object[] m=_sc(1, 1, titulo);
		if (datos!=-1)
		{
			CanvasUtil.addItem(m, 0, 1, Resources.getString(datos), null, 0);
		}
		
    	CanvasUtil.setPosition(m, buttonX, buttonY);
    	
    	if (greenish!=0)
    	{
    		CanvasUtil.setOption(m, greenish, 1);
    	}
    	
    	if (reddish!=0)
    	{
    		CanvasUtil.setOption(m, reddish, 0);
    	}
    	
    	return m;
	}
	/**
	 * Builds the item list for level pasben, where 0 is the current level. It uses two columns,
	 * and a row is listed only for items with a positive amount.
	 */
	private static Object[] createItemList(int pasben)
	{

		Object[] matrix=new Object[30];
		CanvasUtil.init(matrix);
		
		// The count starts at 2 so an empty level can still be recognised later: rowCount==2 means
		// no item has a positive amount, which triggers the empty-list text on the current level.
		int rowCount=2;
		
		//two rows for every item the level holds
		if (itemInfo!=null)
		{
			Enumeration e=itemInfo.keys();
			
			// The second loop walks the same Hashtable keys in the same order as this one, so the
			// counted rows and the rows filled later stay consistent only while itemInfo is not
			// changed between the two passes.
			while(e.hasMoreElements())
			{					
				Integer item_id=(Integer)e.nextElement();
				Vector data=(Vector)itemInfo.get(item_id);
				if (data==null) continue;				
				
				int amt=attempts_.getLevel(pasben).getItemAmount(item_id);
				
				if (amt>0)
				{
					
					// Each listed item takes two rows, one for its icon and one for its name and
					// amount, so three items with stock give rowCount 8 and a grid height of 9.
					rowCount++;
					rowCount++;
				}					
			}
		}
		
		CanvasUtil.setGrid(matrix, 2, rowCount+1, 0);
		
		//Matrix header
		if (pasben==0) //Current 
		{
			CanvasUtil.setTitle(matrix, Resources.getString(206));
			if (rowCount==2)
			{
				CanvasUtil.addItem(matrix, 0, 1, Resources.getString(260), null, 0);				
			}			
		}

		else
		{
			CanvasUtil.setTitle(matrix, attempts_.getLevelTitle(pasben));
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
				// Auto-unboxing requires the second element of each itemInfo Vector to be an
				// Integer; a null there throws NullPointerException and any other type throws
				// ClassCastException.
				int iconId=(Integer)data.elementAt(1);
				
				int amt=attempts_.getLevel(pasben).getItemAmount(item_id);
							
				if (amt>0){
					
					// When the icon is missing, only the text row is added, so fewer rows are used
					// than were reserved and the grid keeps trailing empty rows.
					if (itemIcons[iconId]!=null)
					{						
						CanvasUtil.addSpriteItem(matrix, row++, 1, "", itemIcons[iconId], 0);							
					}
					
					
					{
						String listing=Resources.format(Resources.getString(161), 
								new String[]{item_name,""+amt});
						CanvasUtil.addItem(matrix, row++, 1, listing, null, 0);
					}						
				}
			}
		}
		
		CanvasUtil.setPosition(matrix, buttonX, buttonY);	
		CanvasUtil.setOption(matrix, 5, 1);
		
		return matrix;
	}
	}
