/*
 * Runs the title menu as a set of sub-screens selected by screenState: a splash that asks about
 * sound, the main menu, options, help pages, about text, and the load and new-game save-slot
 * lists. enter loads images, animations and slot summaries and lays out the text windows, and exit
 * releases them. Between those calls the host calls handleInput, update and paint each frame, and
 * each of them dispatches on screenState. All state lives in static fields shared by these calls,
 * so values computed while painting, such as helpTextY, limit the next input step. Confirming a
 * slot, or the last menu entry, hands control to a GameFlow scene.
 */
import javax.microedition.lcdui.Graphics;

public class MenuScreen
{

	/**
	 * Sub-screen selector: 0 splash, 1 main menu, 2 options, 3 help, 4 about, 5 load list, 6
	 * new-game list; other values paint and handle nothing.
	 */
	public static int screenState;
	/**
	 * Within the new-game list, 0 means choosing a slot and 1 means the overwrite confirmation is
	 * open.
	 */
	private static int saveSubState;
	/**
	 * Splash step from 0 to 6; phase 3 is the only one that waits for input, and the phases
	 * without a case in updateIntro stay put.
	 */
	private static int introPhase;
	private static int introWidth;
	private static int introHeight;
	private static int introColor;
	private static ImageCache backgroundImage;
	private static int helpX;
	private static int helpY;
	private static int helpWidth;
	private static int helpHeight;
	private static int helpScrollY;
	private static int helpScrollMax;
	/**
	 * Bottom of the help text as computed by the last paint; handleHelpInput reads it to decide
	 * whether scrolling down is still allowed.
	 */
	private static int helpTextY;
	private static int helpPage;
	private static int helpPageCount;
	private static int aboutX;
	private static int aboutY;
	private static int aboutWidth;
	private static int aboutHeight;
	private static int aboutScrollY;
	private static int aboutScrollMax;
	private static int aboutTextY;
	/**
	 * Main-menu entry from 1 to 6, which also picks the strip shown from the options image.
	 */
	public static int menuSelection;
	private static int targetScrollY;
	private static int scrollY;
	private static final int menuBottomY;
	private static final int leftColumnX;
	private static final int topRowY;
	private static final int panelX;
	private static final int menuLabelY;
	/**
	 * Row in the save-slot lists, wrapped within 0 to 5 and shared by the load and new-game
	 * screens, because enter never resets it.
	 */
	private static byte selectedSlot;
	/**
	 * Confirmation choice: 0 overwrites the slot and 1 cancels.
	 */
	private static byte confirmChoice;
	private static byte optionIndex;
	private static byte optionCount;
	public static AudioPlayer bgmPlayer;
	/**
	 * Six save-slot summaries of ten bytes each. Byte 0 is the map number. Byte 1 is greater than
	 * zero when the slot holds data, and it is also the first character's drawn number. Character
	 * c's number sits at 1+3c and its face flag at 3+3c.
	 */
	public static byte[][] saveSlots;
	private static ImageCache[] faceImages;
	private static ImageCache skillLevelImage;
	private static final Point menuAnchor = new Point(120, 268);
	private static ImageCache scrollImage;
	private static String[] menuTexts;
	private static Animation[] menuAnimations;
	private static final short[][] animOffsets;

	/**
	 * Mode 0 opens on the sound-prompt splash; any other mode goes straight to the main menu and
	 * starts the looping MIDI only when MainCanvas.updatesEnabled is already set.
	 * GameFlow.bumpProgress is called between loading steps.
	 */
	public static void enter(int mode)
	{
		backgroundImage = ImageCache.load("/menuBack.png");
		GameFlow.bumpProgress();
		targetScrollY = menuBottomY;
		scrollY = menuBottomY;
		GameFlow.bumpProgress();
		switch(mode)
		{
		case 0:
			screenState = 0;
			break;

		default:
			screenState = 1;
			if(MainCanvas.updatesEnabled)
			{
				bgmPlayer = new AudioPlayer("/menuBGM.mid", "audio/midi", true, true);
				bgmPlayer.play();
			}
			break;
		}
		// Refreshes each slot summary from storage, so the load and new-game lists show the
		// current saves.
		for(byte i = 0; i < saveSlots.length; i++)
		{
			MainCanvas.loadSlotSummary(i);
			GameFlow.bumpProgress();
		}

		introPhase = 0;
		introWidth = 0;
		introHeight = 1;
		introColor = 0;
		menuSelection = 1;
		GameFlow.bumpProgress();
		// The help and about windows both span the screen less 16 pixels wide and 28 tall,
		// centred. The scroll maximum is the text's top position, one title line below the window
		// top.
		helpWidth = Screen.width - 16;
		helpHeight = (Screen.height - 16) - 12;
		helpX = Screen.width / 2 - helpWidth / 2;
		helpY = Screen.height / 2 - helpHeight / 2;
		helpScrollMax = (helpY + Screen.lineHeight) + 2;
		helpScrollY = helpScrollMax;
		helpPageCount = MainCanvas.systemInfo.getCount("help.sum");
		optionCount = (byte)MainCanvas.systemInfo.getCount("menuRes.optionSum");
		aboutWidth = Screen.width - 16;
		aboutHeight = (Screen.height - 16) - 12;
		aboutX = Screen.width / 2 - aboutWidth / 2;
		aboutY = Screen.height / 2 - aboutHeight / 2;
		aboutScrollMax = (aboutY + Screen.lineHeight) + 2;
		aboutScrollY = aboutScrollMax;
		menuAnimations = new Animation[2];
		menuAnimations[0] = new Animation("/menuLeft.ani");
		menuAnimations[1] = new Animation("/menuRight.ani");
		// Weather particles are configured only when screen effects are on; paint and update check
		// the same flag before using them.
		if(Screen.effectsEnabled)
			WeatherEffects.configure(5, 50, true, false, 0, 0, Screen.width * 2, 0, 0, 0, Screen.width, Screen.height);
		GameFlow.bumpProgress();
		scrollImage = ImageCache.load("menuOptions.png");
		// Six labels, one per menu entry in the same order as menuSelection.
		menuTexts = (new String[] {
			"\u65b0\u5efa\u6e38\u620f", "\u8bfb\u53d6\u73a9\u5bb6", "\u6e38\u620f\u5e2e\u52a9", "\u6e38\u620f\u8bbe\u5b9a", "\u5173\u4e8e\u6211\u4eec", "\u9000\u51fa\u6e38\u620f"
		});
	}

	/**
	 * Undoes enter. The face and skill-level images may have been loaded lazily by paintSaveSlots,
	 * so they are released here too. The music player is released only when the sound flag is set,
	 * which assumes a player exists whenever that flag is on.
	 */
	public static void exit()
	{
		for(byte i = 0; i < menuAnimations.length; i++)
			menuAnimations[i] = Animation.release(menuAnimations[i]);

		menuAnimations = null;
		WeatherEffects.reloadImages();
		backgroundImage = ImageCache.release(backgroundImage);
		for(int i = 0; i < faceImages.length; i++)
			faceImages[i] = ImageCache.release(faceImages[i]);

		skillLevelImage = ImageCache.release(skillLevelImage);
		if(MainCanvas.updatesEnabled)
		{
			bgmPlayer.release();
			bgmPlayer = null;
		}
		scrollImage = ImageCache.release(scrollImage);
	}

	public static void paint(Graphics graphics)
	{
		graphics.setClip(0, 0, Screen.width, Screen.height);
		// Anchor 33 is HCENTER|BOTTOM, so the background is centred on the bottom edge of the
		// screen.
		graphics.drawImage(backgroundImage.image, Screen.width / 2, Screen.height, 33);
		if(Screen.effectsEnabled)
			WeatherEffects.draw(graphics);
		for(byte i = 0; i < menuAnimations.length; i++)
			menuAnimations[i].drawAt(graphics, null, animOffsets[i][0], animOffsets[i][1]);

		// The background, weather and side animations are drawn first for every state, and the
		// sub-screen is drawn on top.
		switch(screenState)
		{
		case 0:
			paintSplash(graphics);
			break;

		case 1:
			paintMainMenu(graphics);
			break;

		case 2:
			paintOptions(graphics);
			break;

		case 3:
			paintHelp(graphics);
			break;

		case 4:
			paintAbout(graphics);
			break;

		case 5:
			paintLoad(graphics);
			break;

		case 6:
			paintNewGame(graphics);
			break;
		}
	}

	public static void paintOptions(Graphics graphics)
	{
		MainCanvas.clearScreen(graphics, Screen.width, Screen.height);
		// Rows are seven characters wide with a pitch of lineHeight+1, and the block is centred as
		// if it had three rows, whatever optionCount is.
		int i = Screen.charWidth * 7;
		int j = Screen.height / 2 - ((Screen.lineHeight + 2) * 3) / 2;
		for(int k = 0; k < optionCount; k++)
		{
			String s = k != 0 ? "" : "Option";
			MainCanvas.drawPanel(graphics, Screen.width / 2 - i / 2, j + k * (Screen.lineHeight + 1), i, Screen.lineHeight);
			boolean flag = true;
			StringBuffer stringbuffer = new StringBuffer();
			// Only row 0 is tied to a real setting, the sound flag. Other rows keep the default
			// and show "on".
			switch(k)
			{
			case 0:
				flag = MainCanvas.updatesEnabled ? true : false;
				break;
			}
			if(flag)
				stringbuffer.append(MainCanvas.systemInfo.getString("MenuRes.on"));
			else
				stringbuffer.append(MainCanvas.systemInfo.getString("MenuRes.off"));
			stringbuffer.append(']');
			MainCanvas.drawText(graphics, (new StringBuffer()).append(MainCanvas.systemInfo.getString((new StringBuffer()).append("menuRes.option").append(k).toString())).append(stringbuffer).toString(), 99, 0, (Screen.width / 2 - i / 2) + 2, j + k * (Screen.lineHeight + 1) + 1, 0, 0x364b27, false, 0);
		}

		// The highlight frame is drawn over the row at optionIndex, using the same geometry as the
		// rows.
		MainCanvas.drawButtonFrame(graphics, Screen.width / 2 - i / 2, j + optionIndex * (Screen.lineHeight + 1), i, Screen.lineHeight, screenState, 2, false, true, null);
		MainCanvas.drawRightSoftKey(graphics);
	}

	public static void paintHelp(Graphics graphics)
	{
		MainCanvas.clearScreen(graphics, Screen.width, Screen.height);
		int i = helpY;
		MainCanvas.drawWindow(graphics, helpX, i, helpWidth, helpHeight);
		// Page titles and bodies use one-based keys, so helpPage 0 reads "help.t1" and "help.c1".
		MainCanvas.drawText(graphics, MainCanvas.systemInfo.getString((new StringBuffer()).append("help.t").append(helpPage + 1).toString()), 99, 17, helpX + helpWidth / 2, i + 1, 0, 0x364b27, false, 0);
		// The left and right triangles appear only when an earlier or later page exists.
		if(helpPage > 0)
			MainCanvas.drawBrownTri(graphics, helpX + 3, i + Screen.lineHeight / 2, 2);
		if(helpPage < helpPageCount - 1)
			MainCanvas.drawBrownTri(graphics, (helpX + helpWidth) - 4, i + Screen.lineHeight / 2, 3);
		i += Screen.lineHeight + 1;
		MainCanvas.drawArrows(graphics, (helpX + helpWidth) - 5, i + 2, helpHeight - Screen.lineHeight - 5);
		MainCanvas.drawBoxOutline(graphics, helpX, i, helpWidth, helpHeight - Screen.lineHeight - 1, "");
		helpTextY = helpScrollY;
		String s = MainCanvas.systemInfo.getString((new StringBuffer()).append("help.c").append(helpPage + 1).toString());
		// Records where the text ends: the start row plus the line pitch times one more than what
		// drawTextLayout returns. handleHelpInput compares this against the window bottom.
		helpTextY += (Screen.lineHeight + 1) * (1 + MainCanvas.drawTextLayout(graphics, s, helpWidth / Screen.charWidth - 1, 0, helpX + 1, helpTextY, 1, helpX, helpY + Screen.lineHeight, helpWidth, helpHeight - Screen.lineHeight, 0x364b27, false, 0));
		MainCanvas.drawRightSoftKey(graphics);
	}

	private static void paintAbout(Graphics graphics)
	{
		MainCanvas.clearScreen(graphics, Screen.width, Screen.height);
		int i = aboutY;
		MainCanvas.drawWindow(graphics, aboutX, i, aboutWidth, aboutHeight);
		MainCanvas.drawText(graphics, MainCanvas.systemInfo.getString("about.t"), 99, 17, aboutX + aboutWidth / 2, i + 1, 0, 0x364b27, false, 0);
		i += Screen.lineHeight + 1;
		MainCanvas.drawArrows(graphics, (aboutX + aboutWidth) - 5, i + 2, aboutHeight - Screen.lineHeight - 5);
		MainCanvas.drawBoxOutline(graphics, aboutX, i, aboutWidth, aboutHeight - Screen.lineHeight - 1, "");
		aboutTextY = aboutScrollY;
		String s = MainCanvas.systemInfo.getString("about.1");
		// Same end-of-text bookkeeping as the help page, used by handleAboutInput to stop
		// scrolling down.
		aboutTextY += (Screen.lineHeight + 1) * (1 + MainCanvas.drawTextLayout(graphics, s, aboutWidth / Screen.charWidth - 1, 0, aboutX + 1, aboutTextY, 1, aboutX, aboutY + Screen.lineHeight, aboutWidth, aboutHeight - Screen.lineHeight, 0x364b27, false, 0));
		MainCanvas.drawRightSoftKey(graphics);
	}

	private static void paintSaveSlots(Graphics graphics, int mode)
	{
		MainCanvas.clearScreen(graphics, Screen.width, Screen.height);
		// Panel width is five characters plus 74 pixels. Rows are 18 pixels tall on a 23-pixel
		// pitch, so the six rows are centred with k = height/2 - 69.
		int i = Screen.charWidth * 5 + 2 + 24 + 48;
		int j = 23;
		int k = Screen.height / 2 - (j * 6) / 2;
		String s = null;
		switch(mode)
		{
		case 5:
			s = "Load";
			break;

		case 6:
			s = "Create";
			break;
		}
		for(int l = 0; l < 6; l++)
		{
			String s1 = l != 0 ? "" : s;
			MainCanvas.drawPanel(graphics, Screen.width / 2 - i / 2, k + l * j, i, 18);
			String s2;
			int i1;
			int j1;
			if(saveSlots[l][1] > 0)
			{
				s2 = MainCanvas.tacticInfo.getString((new StringBuffer()).append("map").append(saveSlots[l][0]).append(".name").toString());
				i1 = 20;
				j1 = Screen.width / 2 - i / 2 + 2;
				int k1 = 20;
				// Face images sit 40 pixels left of the panel's right edge, and the second one is
				// 20 pixels further right than the first.
				int l1 = (Screen.width / 2 + i / 2) - k1 * 2;
				for(int i2 = 0; i2 < 2; i2++)
				{
					// A character's face and number are drawn only when its flag byte is exactly
					// 1; face images load on first use.
					if(saveSlots[l][1 + i2 * 3 + 2] != 1)
						continue;
					if(faceImages[i2] == null)
						faceImages[i2] = ImageCache.load((new StringBuffer()).append("dataFace").append(i2).append(".png").toString());
					int j2 = faceImages[i2].image.getWidth();
					// Clips to the 18-pixel row so a tall face image is cut off. Anchor 36
					// (LEFT|BOTTOM) lines the face up with the row's bottom edge.
					graphics.setClip((l1 - j2 / 2) + i2 * k1, k + l * j, j2, 18);
					graphics.drawImage(faceImages[i2].image, (l1 - j2 / 2) + i2 * k1, k + l * j + 18, 36);
					if(skillLevelImage == null)
						skillLevelImage = ImageCache.load("/numSkillLevel.png");
					// The character's number is drawn with the digit-strip image just right of its
					// face.
					MainCanvas.drawImageNumber(graphics, skillLevelImage.image, true, saveSlots[l][1 + i2 * 3], 24, (l1 + j2 / 2 + i2 * k1) - 3, k + l * j, 1, 2, 0, false, null);
				}

			} else
			{
				// Empty slots show a centred "no data" label, which is why the anchor and x change
				// here.
				s2 = MainCanvas.systemInfo.getString("menuRes.noData");
				i1 = 17;
				j1 = Screen.width / 2;
			}
			MainCanvas.drawText(graphics, s2, 99, i1, j1, k + l * j, 0, 0x364b27, false, 0);
		}

		MainCanvas.drawButtonFrame(graphics, Screen.width / 2 - i / 2, k + selectedSlot * j, i, 18, screenState, mode, false, true, null);
		MainCanvas.drawRightSoftKey(graphics);
	}

	private static void paintNewGame(Graphics graphics)
	{
		paintSaveSlots(graphics, 6);
		// The confirmation is drawn over the slot list only while saveSubState is 1.
		switch(saveSubState)
		{
		case 1:
			paintConfirm(graphics);
			break;
		}
		MainCanvas.drawRightSoftKey(graphics);
	}

	private static void paintConfirm(Graphics graphics)
	{
		String as[] = new String[2];
		as[0] = MainCanvas.systemInfo.getString("menuRes.reSave");
		as[1] = MainCanvas.systemInfo.getString("menuRes.cancel");
		boolean aflag[] = new boolean[2];
		aflag[0] = true;
		aflag[1] = true;
		// Both entries are enabled. The highlight follows confirmChoice, and saveSubState is
		// passed as the menu's state.
		StatusPanel.drawOptionMenu(graphics, as, aflag, confirmChoice, saveSubState, 1);
		MainCanvas.drawRightSoftKey(graphics);
	}

	private static void paintLoad(Graphics graphics)
	{
		paintSaveSlots(graphics, 5);
		MainCanvas.drawRightSoftKey(graphics);
	}

	private static void paintSplash(Graphics graphics)
	{
		graphics.setClip(0, 0, Screen.width, Screen.height);
		graphics.setColor(0);
		// Black box centred on screen that grows and shrinks through introWidth and introHeight.
		graphics.fillRect(Screen.width / 2 - introWidth / 2, Screen.height / 2 - introHeight / 2, introWidth, introHeight);
		// The sound prompt shows only from fade-in (2) through fade-out (4), drawn in introColor,
		// which steps from black to white.
		if(introPhase >= 2 && introPhase <= 4)
			MainCanvas.drawText(graphics, MainCanvas.systemInfo.getString("MenuRes.soundTxt"), 20, 17, Screen.width / 2, Screen.height / 2 - Screen.lineHeight / 2, 1, introColor, false, 0);
		// The soft-key labels appear only in phase 3, the one phase that handleSplashInput
		// answers.
		if(introPhase == 3)
		{
			MainCanvas.drawLeftSoftKey(graphics);
			MainCanvas.drawRightSoftKey(graphics);
		}
	}

	private static void paintMainMenu(Graphics graphics)
	{
		int i = scrollImage.image.getWidth();
		// The options image holds six stacked entries; only the selected one is shown
		int j = scrollImage.image.getHeight() / 6;
		int k = Screen.width / 2 - i / 2;
		// The window is one strip tall and sits two pixels above the screen bottom, centred
		// horizontally.
		int l = (Screen.height - 2) - j;
		graphics.setClip(k, l, i, j);
		// Shifting the image up by (menuSelection-1) strips shows entry 1 as strip 0 and entry 6
		// as strip 5.
		graphics.drawImage(scrollImage.image, k, l - (menuSelection - 1) * j, 0);
	}

	/**
	 * Moves scrollY halfway to targetScrollY each frame, by at least one pixel, so it lands
	 * exactly. For example, from 0 to 10 it goes 5, 7, 8, 9, 10.
	 */
	private static void easeScroll()
	{
		if(scrollY < targetScrollY)
		{
			int i = (targetScrollY - scrollY) / 2;
			if(i < 1)
				i = 1;
			scrollY += i;
		}
		if(scrollY > targetScrollY)
		{
			int j = (scrollY - targetScrollY) / 2;
			if(j < 1)
				j = 1;
			scrollY -= j;
		}
	}

	// Splash box grows, fades the sound prompt in, waits for an answer, then fades and shrinks
	private static void updateIntro()
	{
		switch(introPhase)
		{
		case 0:
			expandWidth();
			break;

		case 1:
			expandHeight();
			break;

		case 2:
			fadeIn();
			break;

		case 4:
			fadeOut();
			break;

		case 5:
			shrinkHeight();
			break;

		case 6:
			shrinkWidth();
			break;
		}
	}

	private static void expandWidth()
	{
		// Grows by a quarter of the screen width per frame, clamps and moves to phase 1. A
		// 240-pixel screen takes four frames at 60 pixels each.
		introWidth += Screen.width / 4;
		if(introWidth >= Screen.width)
		{
			introWidth = Screen.width;
			introPhase = 1;
		}
	}

	private static void expandHeight()
	{
		// The height target is one text line plus 8 pixels, reached in quarter steps. With
		// lineHeight 12 it goes 1, 6, 11, 16, then 21, clamped to 20.
		introHeight += (Screen.lineHeight + 8) / 4;
		if(introHeight >= Screen.lineHeight + 8)
		{
			introHeight = Screen.lineHeight + 8;
			introPhase = 2;
		}
	}

	private static void fadeIn()
	{
		// Adds 0x444444 per frame, 0x444444, 0x888888, 0xCCCCCC, and the fourth step passes
		// 0xFFFFFF and clamps to white. Phase 3 then waits for the player's answer.
		introColor += 0x444444;
		if(introColor >= 0xffffff)
		{
			introColor = 0xffffff;
			introPhase = 3;
		}
	}

	private static void fadeOut()
	{
		// Reverses the fade: 0xBBBBBB, 0x777777, 0x333333, and the fourth step goes negative and
		// clamps to black before phase 5.
		introColor -= 0x444444;
		if(introColor <= 0)
		{
			introColor = 0;
			introPhase = 5;
		}
	}

	private static void shrinkWidth()
	{
		// Last splash step. When the width reaches zero, control passes to the main menu, and
		// introPhase is left at 6.
		introWidth -= Screen.width / 4;
		if(introWidth <= 0)
		{
			introWidth = 0;
			screenState = 1;
		}
	}

	private static void shrinkHeight()
	{
		introHeight -= (Screen.lineHeight + 8) / 4;
		// Clamps at 1 rather than 0, the same height the box had when the intro began.
		if(introHeight <= 1)
		{
			introHeight = 1;
			introPhase = 6;
		}
	}

	public static void update()
	{
		// Only the splash and main menu have per-frame logic; the other sub-screens change only on
		// input.
		switch(screenState)
		{
		case 0:
			updateIntro();
			break;

		case 1:
			easeScroll();
			break;
		}
		if(Screen.effectsEnabled)
			WeatherEffects.update();
		for(byte i = 0; i < menuAnimations.length; i++)
		{
			menuAnimations[i].advance();
			// After advancing, any side animation whose animIndex is nonzero is set back to action
			// 0.
			if(menuAnimations[i].animIndex == 0)
				continue;
			menuAnimations[i].setAction(0);
		}

	}

	/**
	 * Every handler reads the same pressedKeys bit set. In these handlers bit 1 backs out, bit 2
	 * confirms, bits 3 and 4 step up and down, bits 5 and 6 turn help pages, and bit 0 accepts the
	 * sound prompt.
	 */
	public static void handleInput()
	{
		switch(screenState)
		{
		case 0:
			handleSplashInput(MainCanvas.pressedKeys);
			break;

		case 1:
			handleMenuInput(MainCanvas.pressedKeys);
			break;

		case 2:
			handleOptionsInput(MainCanvas.pressedKeys);
			break;

		case 3:
			handleHelpInput(MainCanvas.pressedKeys);
			break;

		case 4:
			handleAboutInput(MainCanvas.pressedKeys);
			break;

		case 5:
			handleLoadInput(MainCanvas.pressedKeys);
			break;

		case 6:
			handleNewGameInput(MainCanvas.pressedKeys);
			break;
		}
	}

	public static void handleOptionsInput(BitFlags kb)
	{
		// Bits 3, 4 and confirm-on-row-0 all flip the sound flag the same way. Music restarts only
		// when MainCanvas is in SCREEN_SIMPLESCENE, and a playing player is released when sound is
		// turned off.
		if(kb.isBitSet(3))
		{
			MainCanvas.updatesEnabled = !MainCanvas.updatesEnabled;
			if(MainCanvas.updatesEnabled)
			{
				if(MainCanvas.screenState == MainCanvas.SCREEN_SIMPLESCENE)
				{
					bgmPlayer = new AudioPlayer("/menuBGM.mid", "audio/midi", true, true);
					bgmPlayer.play();
				}
			} else
			if(bgmPlayer != null && bgmPlayer.playing)
				bgmPlayer.release();
		} else
		if(kb.isBitSet(4))
		{
			MainCanvas.updatesEnabled = !MainCanvas.updatesEnabled;
			if(MainCanvas.updatesEnabled)
			{
				if(MainCanvas.screenState == MainCanvas.SCREEN_SIMPLESCENE)
				{
					bgmPlayer = new AudioPlayer("/menuBGM.mid", "audio/midi", true, true);
					bgmPlayer.play();
				}
			} else
			if(bgmPlayer != null && bgmPlayer.playing)
				bgmPlayer.release();
		} else
		if(kb.isBitSet(1))
			screenState = 1;
		else
		if(kb.isBitSet(2))
			switch(optionIndex)
			{
			case 0:
				MainCanvas.updatesEnabled = !MainCanvas.updatesEnabled;
				if(MainCanvas.updatesEnabled)
				{
					if(MainCanvas.screenState == MainCanvas.SCREEN_SIMPLESCENE)
					{
						bgmPlayer = new AudioPlayer("/menuBGM.mid", "audio/midi", true, true);
						bgmPlayer.play();
					}
				} else
				if(bgmPlayer != null && bgmPlayer.playing)
					bgmPlayer.release();
				break;
			}
	}

	private static void handleAboutInput(BitFlags kb)
	{
		if(kb.isBitSet(3))
		{
			// Scrolling up moves the text down one line pitch at a time until it reaches its top
			// position, aboutScrollMax.
			if(aboutScrollY < aboutScrollMax)
				aboutScrollY += Screen.lineHeight + 1;
		} else
		if(kb.isBitSet(4))
		{
			// Scrolling down is allowed only while the text bottom from the last paint is still
			// below the window bottom minus 18, so it depends on paintAbout having run.
			if(aboutTextY > (aboutScrollMax + aboutHeight) - 18)
				aboutScrollY -= Screen.lineHeight + 1;
		} else
		if(kb.isBitSet(1))
			screenState = 1;
	}

	public static void handleHelpInput(BitFlags kb)
	{
		if(kb.isBitSet(3))
		{
			if(helpScrollY < helpScrollMax)
				helpScrollY += Screen.lineHeight + 1;
		} else
		if(kb.isBitSet(4))
		{
			// Same end-of-text test as the about screen, using helpTextY from the last paintHelp.
			if(helpTextY > (helpScrollMax + helpHeight) - 18)
				helpScrollY -= Screen.lineHeight + 1;
		} else
		if(kb.isBitSet(5))
		{
			if(helpPage > 0)
			{
				helpPage--;
				// Changing page resets the scroll so the new page starts at its top.
				helpScrollY = helpScrollMax;
			}
		} else
		if(kb.isBitSet(6))
		{
			if(helpPage < helpPageCount - 1)
			{
				helpPage++;
				helpScrollY = helpScrollMax;
			}
		} else
		if(kb.isBitSet(1))
			screenState = 1;
	}

	private static void handleLoadInput(BitFlags kb)
	{
		// These checks are not exclusive, so one input can both back out and move or confirm.
		if(kb.isBitSet(1))
			screenState = 1;
		if(kb.isBitSet(3))
		{
			selectedSlot--;
			if(selectedSlot < 0)
				selectedSlot = 5;
		}
		if(kb.isBitSet(4))
		{
			selectedSlot++;
			if(selectedSlot > 5)
				selectedSlot = 0;
		}
		// Only slots whose byte 1 is positive can be loaded. MainCanvas.saveSlot is set first
		// because loadSavedGame reads it. The scene starts at the Camera.mapId and MainCanvas
		// position read after the load.
		if(kb.isBitSet(2) && saveSlots[selectedSlot][1] > 0)
		{
			MainCanvas.saveSlot = selectedSlot;
			loadSavedGame();
			GameFlow.enterSceneAt(2, (byte)-1, 7, Camera.mapId, MainCanvas.posX, MainCanvas.posY);
		}
	}

	private static void handleNewGameInput(BitFlags kb)
	{
		switch(saveSubState)
		{
		case 0:
			handleNewGameSlotInput(kb);
			break;

		case 1:
			handleConfirmInput(kb);
			break;
		}
	}

	private static void handleNewGameSlotInput(BitFlags kb)
	{
		if(kb.isBitSet(1))
			screenState = 1;
		if(kb.isBitSet(3))
		{
			selectedSlot--;
			if(selectedSlot < 0)
				selectedSlot = 5;
		}
		if(kb.isBitSet(4))
		{
			selectedSlot++;
			if(selectedSlot > 5)
				selectedSlot = 0;
		}
		if(kb.isBitSet(2))
			if(saveSlots[selectedSlot][1] != 0)
			{
				saveSubState = 1;
			} else
			{
				MainCanvas.saveSlot = selectedSlot;
				startGame();
				GameFlow.enterScene(2, (byte)-1, 4, (byte)-1);
			}
	}

	private static void handleConfirmInput(BitFlags kb)
	{
		if(kb.isBitSet(1))
			saveSubState = 0;
		// The choice is clamped to 0 and 1 without wrapping, and it keeps its value between
		// confirmations.
		if(kb.isBitSet(3) && confirmChoice > 0)
			confirmChoice--;
		if(kb.isBitSet(4) && confirmChoice < 1)
			confirmChoice++;
		if(kb.isBitSet(2))
			switch(confirmChoice)
			{
			case 0:
				MainCanvas.saveSlot = selectedSlot;
				startGame();
				GameFlow.enterScene(2, (byte)-1, 4, (byte)-1);
				break;

			case 1:
				saveSubState = 0;
				break;
			}
	}

	/**
	 * Resets the run to its starting state: no funds, 26 by 10 cleared event flags, fresh quest
	 * flags, and two party members built and initialised. Every bag slot (20 per page) is filled
	 * with an empty Item, then the first two slots get starting items with counts 10 and 5.
	 */
	private static void startGame()
	{
		MainCanvas.funds = 0;
		Camera.eventFlags = new byte[26][10];
		PlayerUnit.finishedQuests = new BitFlags(1L);
		PlayerUnit.units = new Quest[8];
		MainCanvas.players = new PlayerUnit[MainCanvas.playerSum];
		MainCanvas.players[0] = new Player2((byte)0);
		MainCanvas.players[1] = new Archer((byte)1);
		MainCanvas.achievements = new BitFlags();
		for(int i = 0; i < MainCanvas.players.length; i++)
			MainCanvas.players[i].initNewGame();

		MainCanvas.slots = new Item[20 * MainCanvas.bagPageCount];
		for(int j = 0; j < 20 * MainCanvas.bagPageCount; j++)
			MainCanvas.slots[j] = new Item();

		MainCanvas.slots[0] = new Item((byte)5, 1, false);
		MainCanvas.slots[0].setCount(10);
		MainCanvas.slots[1] = new Item((byte)6, 1, false);
		MainCanvas.slots[1].setCount(5);
	}

	/**
	 * Builds the two party members and empty containers, then MainCanvas.loadGame fills them from
	 * the slot chosen in MainCanvas.saveSlot.
	 */
	public static void loadSavedGame()
	{
		MainCanvas.players = new PlayerUnit[MainCanvas.playerSum];
		MainCanvas.players[0] = new Player2((byte)0);
		MainCanvas.players[1] = new Archer((byte)1);
		System.out.println((new StringBuffer()).append("panda is null?").append(MainCanvas.players[1]).toString() == null);
		MainCanvas.slots = new Item[20 * MainCanvas.bagPageCount];
		PlayerUnit.units = new Quest[8];
		MainCanvas.loadGame(MainCanvas.saveSlot);
	}

	private static void handleMenuInput(BitFlags kb)
	{
		if(kb.isBitSet(3) && menuSelection > 1)
		{
			menuSelection--;
			// Each step moves the scroll target by one line less one pixel, and easeScroll eases
			// scrollY toward it.
			targetScrollY += Screen.lineHeight - 1;
		}
		if(kb.isBitSet(4) && menuSelection < 6)
		{
			menuSelection++;
			targetScrollY -= Screen.lineHeight - 1;
		}
		if(kb.isBitSet(2))
			switch(menuSelection)
			{
			case 1:
				screenState = 6;
				saveSubState = 0;
				break;

			case 2:
				screenState = 5;
				break;

			case 3:
				screenState = 3;
				break;

			case 4:
				screenState = 2;
				break;

			case 5:
				screenState = 4;
				break;

			case 6:
				// The last entry leaves the menu directly through GameFlow instead of opening a
				// sub-screen.
				GameFlow.enterScene(2, (byte)-1, 3, (byte)-1);
				break;
			}
	}

	private static void handleSplashInput(BitFlags kb)
	{
		switch(introPhase)
		{
		case 3:
			// Accepting turns sound on and starts the menu music; declining turns it off. Either
			// way the fade-out begins, and input is ignored in every other phase.
			if(kb.isBitSet(0))
			{
				MainCanvas.updatesEnabled = true;
				bgmPlayer = new AudioPlayer("/menuBGM.mid", "audio/midi", true, true);
				bgmPlayer.play();
				introPhase = 4;
			} else
			if(kb.isBitSet(1))
			{
				MainCanvas.updatesEnabled = false;
				introPhase = 4;
			}
			break;
		}
	}

	static 
	{
		// The scroll rest position is one text line less 2 pixels, plus 4 pixels, above the bottom
		// of the screen.
		menuBottomY = Screen.height - 4 - (1 * (Screen.lineHeight - 2));
		leftColumnX = Screen.width / 2 - 49;
		topRowY = Screen.height / 2 - 55;
		panelX = Screen.width / 2 - 15;
		menuLabelY = topRowY + 8;
		saveSlots = new byte[6][10];
		faceImages = new ImageCache[2];
		// Drawing positions for the two side animations, in the same order as menuAnimations.
		animOffsets = (new short[][] {
			{
				60, 195
			}, {
				171, 149
			}
		});
	}
}
