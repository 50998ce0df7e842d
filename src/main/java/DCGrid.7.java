public class DCGrid extends GridBase
{
	private static int previousState;
	public static int gameMode;
	public static boolean busy;
	public static StageChain player;
	private static Attempts attempts;
	private static int frameCounter;
	private static int selectionOffset;
	private static String statusText;
	private static int subMenuPhase;
	private static String hotLabel;
	private static String hotCode;
	private static boolean confirmGhost;
	private static boolean addLimit;
	private static boolean fastPlay;
	private static String lastMessage;
	private static int frameDelta;
	private static int timerValue;
	public static int currentCell;
	private static int hintCount;
	public static Sprite sprites[];
	private static String enteredText;
	private static boolean noteSectionDirty;
	private static boolean graded;
	private static boolean attemptPending;


	// Applies a pending screen change, handles what the current screen delivered
	// and returns the resulting action code.
	private static int runStep( Object[] buttons, int keyCode )
	{
	
		// A screen change is pending only while slot 1 of buttons[4] is not -1. Slot 1 is reset to
		// -1 at the end of this block, so each request is applied exactly once.
		if ( ((int[])buttons[4])[1] != -1 )
		{
			
			int tempCode = ((int[])buttons[4])[1];
			// The old screen is saved before slot 0 is overwritten, so the row cleanup below can
			// still see which screen is being left.
			int prevCode = ((int[])buttons[4])[0];
			
			((int[])buttons[4])[0] = ((int[])buttons[4])[1];

			// leaving a row screen releases the flagged stages of that row
			if ( isRowIndex( prevCode ) && tempCode != 104 && tempCode != 99 )
			{
				for ( int stage = 0; stage < StageChain.getStageCount(); stage++ )
				{
					// Row screens map to stage slots by subtracting 11. For example, screen 13
					// owns slot 2.
					if ( player.getStageSlot( stage ) == prevCode - 11 && StageChain.isFlagged( stage ) )
					{
						CanvasUtil.removeEntry( ((Object[][])buttons[10])[prevCode], stage );
						StageChain.setFlag( stage, false );
					}
				}
			}
		
			if ( ((int[])buttons[4])[0] == 1001 )
			{
				// Flag 2 of buttons[3] makes sure a finished attempt raises hintCount only once,
				// however often screen 1001 is re-entered.
				if ( (attempts.isOver() )
					&& ((boolean[])buttons[3])[2] == false )
				{
					((boolean[])buttons[3])[2] = true;
					
					// hintCount stops at 5 here. Only the redirect below can push it to 6.
					if ( hintCount < 5 )
						hintCount++;
				}
				// At exactly 5 hints the info screen 102 is shown in place of 1001. hintCount then
				// becomes 6, so this redirect fires only once.
				if ( hintCount == 5 && subMenuPhase == 0 )
				{
					((int[])buttons[4])[0] = 102;
					hintCount++;
				}
				else
				{
					CanvasUtil.refresh( ((Object[][])buttons[11])[((int[])buttons[4])[3]] );
					
					Resources.clearScreen();
					Resources.setCursor( 0, 0 );
					Resources.setCursor( 6, 0 );
				}
			}
			else {
				if ( ((int[])buttons[4])[0] != prevCode && ((((int[])buttons[4])[0] == 78)||((((int[])buttons[4])[0] == 37))||(((int[])buttons[4])[0] == 79)) )
				{
					Resources.stopAll();
				}
			}
		
			// Codes of 1000 and above are not indices into buttons[10]. They are handled in the
			// else branch further down.
			if ( ((int[])buttons[4])[0] < 1000 )
			{
				
				// Flag 0 of buttons[3] marks a screen that is only being returned to. In that case
				// it is not prepared again, and the flag is cleared unless the target is 78 or the
				// last action was 2.
				if ( ((boolean[])buttons[3])[0] == false)
				{
					CanvasUtil.prepare( ((Object[][])buttons[10])[((int[])buttons[4])[0]] );
				}
				else {
					if (  ((int[])buttons[4])[0] != 78
						&& ((int[])buttons[4])[5] != 2 )
					{
						((boolean[])buttons[3])[0] = false;
					}
				}
				CanvasUtil.refresh( ((Object[][])buttons[10])[((int[])buttons[4])[0]] );
				
				if ( ((int[])buttons[4])[1] == 90 )
				{
					CanvasUtil.setActive( ((Object[][])buttons[10])[((int[])buttons[4])[0]], true );
				}
				else {
					if ( CanvasUtil.isActive( ((Object[][])buttons[10])[((int[])buttons[4])[0]] ) == true )
					{
						CanvasUtil.setActive( ((Object[][])buttons[10])[((int[])buttons[4])[0]],true );
					}
				}
			}
			
			((int[])buttons[4])[1] = -1;
		}
			
		if ( ((int[])buttons[4])[0] < 1000 )
		{
			// A non-null delivery means the screen produced input, so the return-only flag is
			// cleared.
			int[] deliver;
			
			if ( (deliver=CanvasUtil.poll( ((Object[][])buttons[10])[((int[])buttons[4])[0]], frameDelta )) != null ) {
				((boolean[])buttons[3])[0] = false;
			}
		
			// Delivery kind 0 is a button poke, with the button in deliver[1]. Kind 1, handled
			// further down, carries a value.
			if ( deliver != null && deliver[0] == 0 )
			{
				switch ( deliver[1] )
				{
					case 1:
						if ( ((int[])buttons[4])[0] == 7 )
						{
							((int[])buttons[4])[1] = 68;
						}
						else if ( ((int[])buttons[4])[0] == 36 )
						{
							if ( fastPlay )
							{
								((int[])buttons[4])[1] = 80;
							}
							else {
								((int[])buttons[4])[1] = 16;
							}
						}
						else if ( ((int[])buttons[4])[0] == 101 )
						{
							((int[])buttons[4])[4] = 22;
						}
						else if ( ((int[])buttons[4])[0] == 65 )
						{
							((int[])buttons[4])[1] = 1001;
						}
						else if ( ((int[])buttons[4])[0] == 83
							|| ((int[])buttons[4])[0] == 16
							|| ((int[])buttons[4])[0] == 82
							|| ((int[])buttons[4])[0] == 66
							|| ((int[])buttons[4])[0] == 89
							|| ((((int[])buttons[4])[0] >= 48 ) && ( (((int[])buttons[4])[0] <= 64) )) )
						{
							// these screens handle the poke themselves
						}
						else  {
							// Pokes on the screens listed just above do nothing here. Every other
							// screen falls back to selecting the current entry.
							selectEntry( buttons, ((int[])buttons[4])[3], true );
						}
						break;
					case 2:
						if ( ((int[])buttons[4])[0] == 46 )
						{
							GridBase.menu.armor = true;
						}
						else if ( ((int[])buttons[4])[0] == 19 )
						{
							requestScreen( buttons, 5 );
						}
						else if ( ((int[])buttons[4])[0] == 18 )
						{
							requestScreen( buttons, 5 );
						}
						else if ( ((int[])buttons[4])[0] == 47 )
						{
							Resources.showMessage( Resources.getString(-2), new String[]{attempts.title} );
							Resources.showMessage( Resources.getString(-2), new String[]{attempts.title} );
							selectEntry( buttons, 0, false );
							((int[])buttons[4])[4] = 2;
						}
						else if ( ((int[])buttons[4])[0] == 40 || ((int[])buttons[4])[0] == 41 || ((int[])buttons[4])[0] == 20 )
						{
							gameMode = 0;
							busy = false;
							((int[])buttons[4])[4] = 6;
						}
						else if ( ((int[])buttons[4])[0] == 37 )
						{
							// Dropping buttons[5] together with flag 1 closes any dialog, so
							// hasPendingDialog stops polling it.
							buttons[5] = null;
							((boolean[])buttons[3])[1] = false;
							((int[])buttons[4])[4] = 4;
						}
						else if ( ((int[])buttons[4])[0] == 76 )
						{
							((int[])buttons[4])[1] = 77;
						}
						else if ( ((int[])buttons[4])[0] == 102 )
						{
							buildInfoPanel( buttons );
							((boolean[])buttons[3])[3] = true;
							((int[])buttons[4])[1] = 93;
						}
					break;
					case 5:
					{
						((boolean[])buttons[3])[0] = true;
						if ( ((int[])buttons[4])[0] == 90 )
						{
							((int[])buttons[4])[1] = 16;
						}
						else if ( ((int[])buttons[4])[0] == 78 )
						{
							selectEntry( buttons, ((int[])buttons[4])[3], true );
							((int[])buttons[4])[4] = 21;
						}
						else {
							if ( ((((int[])buttons[4])[0] == 17 ) || ((int[])buttons[4])[0] == 75 )
							|| ((int[])buttons[4])[0] == 70 )
							{
								selectEntry( buttons, ((int[])buttons[4])[3], true );
							}
							else {
								if ( ((int[])buttons[4])[0] == 89 ) 
								{
									((int[])buttons[4])[1] = 67;
								}
								else {
									if ( fastPlay
										&& ( ((int[])buttons[4])[0] == 67||((int[])buttons[4])[0] == 82 
									       ||((int[])buttons[4])[0] == 69||((int[])buttons[4])[0] == 66
										) )
									{
										((int[])buttons[4])[1] = 68;
									}
									else {
										if ( fastPlay == false
											&& ((int[])buttons[4])[0] == 69 )
										{
											if ( addLimit == false )
											{
												selectEntry( buttons, ((int[])buttons[4])[3], true );
											}
											else {
												((int[])buttons[4])[1] = 68;
											}
										}
										else {
											if ( ((int[])buttons[4])[0] == 97
												|| ((int[])buttons[4])[0] == 98 )
											{
												((int[])buttons[4])[1] = 82;
											}
											else {
												if ( ((int[])buttons[4])[0] == 96 )
												{
													((int[])buttons[4])[1] = 97;
												}
												else {
													if ( ((int[])buttons[4])[0] == 93 )
													{
														if ( subMenuPhase == 0 )
														{
															if ( ((boolean[])buttons[3])[3] )
															{
																((boolean[])buttons[3])[3] = false;
																((int[])buttons[4])[1] = 102;
															}
															else {
																((int[])buttons[4])[1] = 82;
															}
														}
														else {
															((int[])buttons[4])[1] = 97;
														}
													}
													else {
														if (((int[])buttons[4])[0] == 23
														||((int[])buttons[4])[0] == 24
														||((int[])buttons[4])[0] == 25
														||((((int[])buttons[4])[0] >= 26) && ((((int[])buttons[4])[0] <= 35))))
														{
															((int[])buttons[4])[1] = 75;
														}
														else
														{
															if (((int[])buttons[4])[0] == 86 )
															{
																((int[])buttons[4])[1] = 85;
															}
															else if ( (((int[])buttons[4])[0] >= 48 ) && ( (((int[])buttons[4])[0] <= 64)) )
															{
																if ( fastPlay == true
																	&& gameMode != 1 )
																{
																	((int[])buttons[4])[1] = 86;
																}
																else {
																	((int[])buttons[4])[1] = 85;
																}
															}
															else if ( ((int[])buttons[4])[0] == 83 )
															{
																((int[])buttons[4])[1] = 80;
															}
															else if ( ((int[])buttons[4])[0] == 92 )
															{
																((int[])buttons[4])[1] = 91;
															}
															else if ( ((int[])buttons[4])[0] == 101 )
															{
																((int[])buttons[4])[1] = ((int[])buttons[4])[7];
															}
															else if ( ((int[])buttons[4])[0] == 91 )
															{
																((int[])buttons[4])[4] = 23;
																((int[])buttons[4])[1] = 85;
															}
															else {
																selectEntry( buttons, ((int[])buttons[4])[3], true );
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
						((int[])buttons[4])[1] = 46;
					break;
					case 7:
						if ( ((int[])buttons[4])[0] == 46 )
						{
							((int[])buttons[4])[1] = 1001;
						}
						else if ( ((int[])buttons[4])[0] == 37 )
						{
							((int[])buttons[4])[1] = 78;
						}
						else if ( ((int[])buttons[4])[0] == 19 || ((int[])buttons[4])[0] == 20 )
						{
							selectEntry( buttons, ((int[])buttons[4])[3], true );
							((int[])buttons[4])[4] = 20;
						}
						else if ( ((int[])buttons[4])[0] == 76 )
						{
							if ( player.isUnlocked() == false )
							{
								((int[])buttons[4])[1] = 36;
							}
							else if ( attempts.isOver() == false )
							{
								((int[])buttons[4])[1] = 41;
							}
						}
						else if ( ((int[])buttons[4])[0] == 102 )
						{
							((int[])buttons[4])[1] = 103;
						}
						else {
							if ( ((int[])buttons[4])[0] == 41 )
							{
								((int[])buttons[4])[4] = 20;
							}
							selectEntry( buttons, ((int[])buttons[4])[3], true );
						}
					break;
					case 12:
					case 13:
					{
						if ( ((int[])buttons[4])[0] == 45 )
							((int[])buttons[4])[1] = 41;
						else if ( ((int[])buttons[4])[0] == 82 )
							((int[])buttons[4])[1] = 97;
					}
					break;
					case 15:
						((boolean[])buttons[3])[0] = true;
						if ( ((int[])buttons[4])[0] == 99 )
						{
							if ( currentCell == 12 )
							{
								((int[])buttons[4])[4] = 3;
								((int[])buttons[4])[1] = ((int[])buttons[4])[2];
							}
							else if ( currentCell == 5 )
							{
								((int[])buttons[4])[4] = 17;
								((int[])buttons[4])[0] = 85;
								((int[])buttons[4])[1] = ((int[])buttons[4])[2];
								
								playRandomSound();
							}
							else {
								((int[])buttons[4])[1] = ((int[])buttons[4])[2];

								// No sound plays when returning to screens 78, 37, 79 or 105.
								if( ((int[])buttons[4])[2] != 78
									 && ((int[])buttons[4])[2] != 37
									 && ((int[])buttons[4])[2] != 79
									 && ((int[])buttons[4])[2] != 105   )
								{
									playRandomSound();
								}
							}
						}
					break;
					case 20:
					{
						String url;
						// The string "nolink" in resource 10 turns the link off.
						if ( ((int[])buttons[4])[0] == 70
							&& ( url = Resources.readString( 10 ) ).equals( "nolink" ) == false )
						{
							GridBase.openLink( url );
						}
					}
					break;
					case 29:
						requestScreen( buttons, 5 );
					break;
					case 102:
						if ( ((int[])buttons[4])[8] == 5 )
						{
							requestScreen( buttons, 5 );
						}
						else if ( ((int[])buttons[4])[8] == 6 )
						{
							gameMode = 0;
							busy = false;
							((int[])buttons[4])[4] = 6;
						}
					break;
					case 30:
					{
						// Only screen 82 breaks out of case 30. Every other screen falls through
						// to the handling of 10 and 28.
						if ( ((int[])buttons[4])[0] == 82 )
						{
							((int[])buttons[4])[1] = 93;
							break;
						}
					}
					// other screens take the same handling as 10 and 28
					case 10:
					case 28:
					{
						if ( ((int[])buttons[4])[0] == 16 )
						{
							if ( fastPlay )
							{
								// lastMessage is used once and then cleared, so the game is not
								// started twice from the same message.
								if ( lastMessage == null )
								{
									((int[])buttons[4])[1] = 90;
								}
								else {
									startGame( buttons, lastMessage );
									lastMessage = null;
									
									((int[])buttons[4])[4] = 18;
								}
							}
							else {
								player.unlock();

								fillItemRows( buttons );

								selectEntry( buttons, ((int[])buttons[4])[3], true );
							}
						}
						else {
							if ( isRowIndex( ((int[])buttons[4])[0] ) )
							{
								// Both fast-play branches need a changed selection and gameMode
								// other than 1. A finished attempt chooses 19, otherwise 20.
								if ( fastPlay
									&& player.isSelectionChanged()
									&& attempts.isOver()
									&& gameMode != 1 )
								{
									((int[])buttons[4])[1] = 19;
								}
								else if ( fastPlay
									&& player.isSelectionChanged()
									&& gameMode != 1 )
								{
									((int[])buttons[4])[1] = 20;
								}
								else {
									((int[])buttons[4])[4] = 20;
									selectEntry( buttons, ((int[])buttons[4])[3], true );
								}
							}
						}
					}
					break;
					default:
					break;
				}
			}
			
			if ( deliver != null && deliver[0] == 1 )
			{
				if ( ((int[])buttons[4])[0] >= 11
					&& ((int[])buttons[4])[0] <= 15 )
				{
					// Row screens 11 to 15 map to value slots 0 to 4.
					int valueIndex = ((int[])buttons[4])[0]-11;

					// A value is taken only if it does not exceed the player's previous stage and
					// differs from the slot's current value. Re-selecting the same stage changes
					// nothing.
					if ( deliver[1] <= player.getPreviousStage()
						&& deliver[1] != player.getSlot( valueIndex ) )
					{
						player.setSlot( valueIndex, deliver[1] );

						// The old sprite id must be read before slot 526 is overwritten with
						// mapID. Otherwise the old sprite could not be cleared.
						int oldID = ((int[])buttons[0])[((int[])buttons[4])[0]-11];

						int mapID = CanvasUtil.getCount( ((Object[][])buttons[10])[((int[])buttons[4])[0]] );

						// The new entry is placed at the row's current count, that is, after the
						// existing entries, and then the old one is blanked.
						CanvasUtil.swapSprite( ((Object[][])buttons[10])[((int[])buttons[4])[0]], mapID, sprites[158] );
						CanvasUtil.swapSprite( ((Object[][])buttons[10])[((int[])buttons[4])[0]], oldID, null );

						StageChain.setFlag( deliver[1], false );

						((int[])buttons[0])[((int[])buttons[4])[0]-11] = mapID;

						CanvasUtil.setValue( ((Object[][])buttons[10])[((int[])buttons[4])[0]], mapID );
						CanvasUtil.setBounds( ((Object[][])buttons[10])[((int[])buttons[4])[0]], CanvasUtil.getPosition(((Object[][])buttons[10])[((int[])buttons[4])[0]]), CanvasUtil.getHeight(((Object[][])buttons[10])[((int[])buttons[4])[0]]) );

						CanvasUtil.refresh( ((Object[][])buttons[10])[((int[])buttons[4])[0]] );
					}
				}
				else {
					switch ( ((int[])buttons[4])[0] )
					{
						case 16:
						{
							// Values 500 and 501 carry the level and the generation, read from
							// fields 1 and 0 of screen 16.
							if ( deliver[1] == 500 )
							{
								int newLevel = CanvasUtil.getNumber( ((Object[][])buttons[10])[16], 1 );
								
								player.setLevel( newLevel );
							}
							else if ( deliver[1] == 501 )
							{
								int newGeneration = CanvasUtil.getNumber( ((Object[][])buttons[10])[16], 0 );
	
								player.setGeneration( newGeneration );
							}
						}
						break;
						case 66:
							if ( deliver[1] == 503 )
							{
								requestScreen( buttons, 8 );
								((String[])buttons[9])[0] = CanvasUtil.getText( ((Object[][])buttons[10])[66], 0 );
							}
						break;
						case 67:
							if ( deliver[1] == 89 )
							{
								((int[])buttons[4])[1] = deliver[1];
							}
							else if ( deliver[1] == 505 )
							{
								requestScreen( buttons, 10 );
							}
							else {
								requestScreen( buttons, 9 );
								((String[])buttons[9])[0] = ((String[])buttons[8])[deliver[1]];
							}
						break;
						case 68:
						case 74:
							if ( deliver[1] == 504 )
							{
								// While busy, the screen that was left is stored in slot 7 and
								// screen 101 is shown. Poke 5 on 101 later returns to slot 7.
								if ( busy )
								{
									((int[])buttons[4])[7] = ((int[])buttons[4])[0];
									((int[])buttons[4])[1] = 101;
								}
								else {
									buildMainMenu( buttons );
									((int[])buttons[4])[1] = 67;
								}
							}
							else if ( addLimit && deliver[1] == 507 )
							{
								((int[])buttons[4])[1] = 68;
								((int[])buttons[4])[4] = 3;
							}
							else if ( deliver[1] == 513 )
							{
								buildInfoPanel( buttons );
								((int[])buttons[4])[1] = 82;
							}
							else if ( deliver[1] == 66 )
							{
								if ( busy )
								{
									((int[])buttons[4])[7] = ((int[])buttons[4])[0];
									((int[])buttons[4])[1] = 101;
								}
								else {
									((int[])buttons[4])[1] = deliver[1];
								}
							}
							else {
								((int[])buttons[4])[1] = deliver[1];
							}
						break;
						case 75:
							((int[])buttons[4])[1] = deliver[1];
						break;
						case 77:
							// Empty text is ignored, so action 6 never runs with blank input.
							if ( deliver[1] == 504 && CanvasUtil.getText( ((Object[][])buttons[10])[77], 0 ).length() > 0 )
							{
								requestScreen( buttons, 6 );
								enteredText = CanvasUtil.getText( ((Object[][])buttons[10])[77], 0 );
							}
						break;
						case 78:
							if ( deliver[1] == 102 )
							{
								// The same field value is both selected and played as the sound.
								Resources.selectSound( CanvasUtil.getNumber( ((Object[][])buttons[10])[78], 4 ) );
								Resources.playSound( CanvasUtil.getNumber( ((Object[][])buttons[10])[78], 4 ) );
								Resources.setSetting( 65556, 1 );
							}
							else if ( deliver[1] == 37 )
							{
								((int[])buttons[4])[1] = 37;
							}
							else {
								CanvasUtil.clear();
							}
						break;
						case 79:
						case 97:
							if ( deliver[1] == 515 )
							{
								if ( subMenuPhase == 2 )
								{
									((int[])buttons[4])[1] = 96;
								}
								else {
									requestScreen( buttons, 16 );
								}
							}
							else {
								((int[])buttons[4])[1] = deliver[1];
							}
						break;
						case 83:
							if ( deliver[1] == 509 )
							{
								((String[])buttons[9])[0] = CanvasUtil.getText( ((Object[][])buttons[10])[83], 0 );
								((String[])buttons[9])[1] = CanvasUtil.getText( ((Object[][])buttons[10])[83], 1 );
								((int[])buttons[4])[4] = 7;
								busy = false;
								graded = false;
							}
						break;
						case 85:
							if ( deliver[1] == 511 )
							{
								checkPrerequisites( buttons );
							}
							else if ( deliver[1] == 516 )
							{
								((int[])buttons[4])[1] = 85;
								((int[])buttons[4])[4] = 17;
							}
							else {
								((int[])buttons[4])[1] = deliver[1];
							}
						break;
						case 89:
							if ( deliver[1] == 504 && CanvasUtil.getText( ((Object[][])buttons[10])[89], 0 ).length() > 0 )
							{
								requestScreen( buttons, 9 );
								((String[])buttons[9])[0] = CanvasUtil.getText( ((Object[][])buttons[10])[89], 0 );
							}
						break;
						case 91:
							if ( deliver[1] == 512 )
							{
								requestScreen( buttons, 13 );
								((String[])buttons[9])[0] = "" + CanvasUtil.getCount( ((Object[][])buttons[10])[91] );
							}
						break;
						case 93:
							if ( deliver[1] == 510 )
							{
								((String[])buttons[9])[0] = CanvasUtil.getText( ((Object[][])buttons[10])[93], 0 );
								((int[])buttons[4])[4] = 11;
							}
						break;
						case 96:
							if ( deliver[1] == 514 )
							{
								((String[])buttons[9])[0] = player.getName();
								((String[])buttons[9])[1] = CanvasUtil.getText( ((Object[][])buttons[10])[96], 0 );
								((int[])buttons[4])[4] = 14;
							}
						break;
						default:
							// On other screens only a positive value counts as a screen request.
							// Zero or negative values are dropped.
							if ( deliver[1] > 0 )
							{
								((int[])buttons[4])[1] = deliver[1];
							}
						break;
					}
				}
			}

		}
		else {
			switch( ((int[])buttons[4])[0] )
			{
				case 1000:
				{
					String state = null;
					
					((int[])buttons[4])[8] = -1;
					
					if ( fastPlay && gameMode != 1 )
					{
						if ( attemptPending && attempts.isComplete() == false )
						{
							// A consumed attempt sets follow-up 5. Otherwise attempts are turned
							// off, and in both cases the counter is reset.
							if ( attempts.consume( true ) )
							{
								state = Resources.getString( 141 );
								Resources.getString( 19 );
								
								((int[])buttons[4])[8] = 5;
							}
							else {
								attempts.setEnabled( false );
							}
							
							attempts.reset();
						}
						
						// attemptPending is cleared even when no attempt was left, so this check
						// runs once per request.
						attemptPending = false;
					}
					
					// The hotCode path runs only if no attempt result has already set state.
					if ( state == null && confirmGhost )
					{
						confirmGhost = false;
						state = hotCode;
						
						if ( hotLabel != null )
						{
							((int[])buttons[4])[8] = 25;
						}
					}
					
					if ( fastPlay
						&& state == null
						&& player.isUnlocked()
						&& gameMode != 1
						&& attempts.isOver() == false
						&& (CanvasUtil.getFrame()%2)==0 )
					{
						Resources.getString( 225 );
						Resources.getString( 4 );
						
						((int[])buttons[4])[8] = 6;
					}

					selectEntry( buttons, 0, false );
					break;
				}
				case 1001:
				{
					// Screen 1001 polls the list in buttons[11] rather than buttons[10], picked by
					// entry index slot 3.
					CanvasUtil.poll( ((Object[][])buttons[11])[((int[])buttons[4])[3]], frameDelta );

					if ( noteSectionDirty )
					{
						resolveResult( buttons );
						
						noteSectionDirty = false;
					}
					break;
				}
				default:
					break;
			}
		}
		
		
		if ( hasPendingDialog( buttons ) )
		{			
			CanvasUtil.poll( (Object[])buttons[5], frameDelta );
			
			((int[])buttons[4])[6] -= keyCode;
			
			if ( ((int[])buttons[4])[6] <= 0 )
			{
				((boolean[])buttons[3])[1] = false;
			}
		}
		else {
			// With no dialog open, the sprite advances only while an attempt can be consumed.
			if ( attempts.consume( false ) )
			{
				sprites[173].advance( frameDelta );
			}
		}
		
		
		// A new action is latched into slot 5 and slot 4 is reset to 0. So a non-zero action is
		// returned for one frame, and the next frame returns 0. For example, setting 7 returns 7
		// once, then 0.
		if ( ((int[])buttons[4])[4] != ((int[])buttons[4])[5] )
		{
			((int[])buttons[4])[5] = ((int[])buttons[4])[4];
			((int[])buttons[4])[4] = 0;
	
			// Every action except 0, 2, 3 and 17 also sets the current screen to -1, so the caller
			// must pick the next screen.
			if ( ((int[])buttons[4])[5] != 3
				&& ((int[])buttons[4])[5] != 2
				&& ((int[])buttons[4])[5] != 0
				&& ((int[])buttons[4])[5] != 17 )
			{
				((int[])buttons[4])[0] = -1;
			}
		}

		// The caller gets the latched action, not slot 4.
		return ((int[])buttons[4])[5];
	}
	

}
