/*
 * A six-tab status menu for two player characters. The tabs are stats and riding, equipment, bag,
 * talents, quests and system. open records the scene to return to and loads the shared images. On
 * each frame, handleInput sends key presses to the active tab's handler and update advances the
 * animations. paint then draws the same tab from the same static cursors. Each tab keeps its own
 * sub-state byte, which picks the overlay drawn and the input handler used. open must run before
 * paint or update, because both use images that open loads.
 */
import javax.microedition.lcdui.Graphics;

public class StatusPanel {

	public StatusPanel self = this;
	/**
	 * Sheet of tab icons; drawTabBar shows row i (26 px tall) of it for tab i.
	 */
	private static ImageCache statusIconImage;
	/**
	 * Active tab, 0 to 5. handleTabInput wraps it, and it picks the branch in both paint and
	 * handleInput.
	 */
	private static byte menuTab;
	private static byte mainState;
	private static byte equipState;
	/**
	 * Bag tab sub-state: 0 page column, 1 slot grid, 2 action menu, 3 character pick, 4 discard
	 * confirm, 5 locked page, 6 reset menu, 7 forge menu.
	 */
	private static byte panelState;
	/**
	 * Reset flow: 0 choose character, 1 choose what to reset, 2 done dialog.
	 */
	private static byte resetState;
	/**
	 * Which character (0 or 1) the reset item is applied to.
	 */
	private static byte pageCursor;
	private static byte resetCursor;
	/**
	 * Forge flow: 0 option menu, 1 item list, 2 done dialog, 3 bag-full dialog.
	 */
	private static byte dropState;
	/**
	 * selectedIndex indexes dropItems; selectedScroll is the on-screen row of that entry and is
	 * kept below visibleRows.
	 */
	private static byte selectedIndex;
	private static byte selectedScroll;
	/**
	 * Forge option: 0 reroll, 1 open a socket, 2 remove a gem, matching equipOptions.
	 */
	private static byte dropCursor;
	private static byte skillState;
	private static byte systemState;
	private static byte questState;
	/**
	 * Stat cursor over both characters, 0 to 9. Values 0 to 4 are the first character's five base
	 * stats and 5 to 9 the second's.
	 */
	private static byte talentCursor;
	private static byte roleCursor;
	/**
	 * Talent cell 0 to 19. The grid column is slotCursor / 4 and the row is slotCursor % 4.
	 */
	private static byte slotCursor;
	/**
	 * Equipment cursor 0 to 5. Odd values map to the first character and even values to the second
	 * (see drawEquip).
	 */
	private static byte equipCursor;
	private static byte questIndex;
	private static byte systemCursor;
	/**
	 * Bag page 0 to 3; pages at or beyond MainCanvas.bagPageCount are locked.
	 */
	private static byte bagRow;
	/**
	 * Absolute bag slot, bagRow * 20 + bagColumn. It is recomputed on grid moves and when a page
	 * is entered, so on the page column it still holds the last slot chosen.
	 */
	private static byte bagIndex;
	private static byte bagColumn;
	/**
	 * Action-menu entry. handleTargetInput also reads it to decide between equipping (0) and using
	 * (1).
	 */
	private static byte detailCursor;
	private static byte equipPickCursor;
	/**
	 * Enabled flags for whichever option menu is open, rebuilt by setDetailState. Disabled entries
	 * are drawn red and their confirm is ignored.
	 */
	private static boolean[] enabledFlags;
	/**
	 * Rows that fit in a scrolling list. paint sets it and handleForgeItemInput reads it to clamp
	 * selectedScroll.
	 */
	private static int visibleRows;
	/**
	 * Scene arguments given to open. They are passed back to GameFlow.enterSceneAt when the menu
	 * is left through handleTabInput or system entry 0.
	 */
	private static int sceneCode;
	private static int sceneArgB;
	private static int sceneArgC;
	/**
	 * One talent icon sheet per character index, loaded on first use by drawTalentCell.
	 */
	private static ImageCache[] cachedIcons;
	private static ImageCache talentIcon;
	private static ImageCache skillLevelIcon;
	private static boolean firstRun = true;
	private static byte frameTick;
	public static String[] statusLabels;
	public static final String[] resetOptions = { "属性点重置", "技能点重置" };
	public static final String[] equipOptions = { "天赋重掷", "打孔(最多2)", "扣取宝石" };
	/**
	 * Items matching the chosen forge filter, from Item.select. Entries are replaced in place by
	 * the forge operation's result.
	 */
	public static Item[] dropItems;
	private static ImageCache topBarImage;
	private static Animation clipAnim;
	private static ImageCache numberImage;
	private static ImageCache lifeBarImage;
	private static ImageCache magicBarImage;
	private static ImageCache addImage;
	private static Animation cursorSwordAnim;
	private static ImageCache[] playerBodyImages;
	private static ImageCache[] equipImages;
	private static ImageCache bagImage;
	private static Animation talentArrowAnim;
	private static ImageCache[] talentArrowImages;
	private static ImageCache skillHeadImage;

	/**
	 * Stores the return-scene arguments, loads the always-needed images and takes the character
	 * names for option menus. It resets menuTab to 0 but leaves every other cursor and sub-state
	 * as it was. Tab-specific images are not loaded here; switchTab loads them when their tab is
	 * entered. Because open starts on tab 0, equipment, bag and talent images exist before their
	 * tabs paint.
	 */
	public static void open(int a, int b, int c) {
		sceneCode = a;
		sceneArgB = b;
		sceneArgC = c;
		GameFlow.bumpProgress();
		if (statusIconImage == null)
			statusIconImage = ImageCache.load("/statusIcon.png");
		if (cachedIcons == null)
			cachedIcons = new ImageCache[3];
		if (talentIcon == null)
			talentIcon = ImageCache.load("/talentN.png");
		GameFlow.bumpProgress();
		statusLabels = (new String[] { MainCanvas.players[0].name,
				MainCanvas.players[1].name });
		topBarImage = ImageCache.load("/statusHighTop.png");
		clipAnim = new Animation("/statusHighClip.ani");
		numberImage = ImageCache.load("/statusNum.png");
		lifeBarImage = ImageCache.load("/lifeBar.png");
		magicBarImage = ImageCache.load("/magicBar.png");
		addImage = ImageCache.load("/add.png");
		cursorSwordAnim = new Animation("/cursorSword.ani");
		playerBodyImages = new ImageCache[2];
		playerBodyImages[0] = ImageCache.load("/statusHighPlayerBasic.png");
		playerBodyImages[1] = ImageCache.load("/statusHighPandaBasic.png");
		menuTab = 0;
	}

	/**
	 * Loads once on the first switch to the equipment tab. drawEquip reads both entries unchecked.
	 */
	private static void loadEquipImages() {
		if (equipImages == null) {
			equipImages = new ImageCache[2];
			equipImages[0] = ImageCache.load("/statusEquipPlayer.png");
			equipImages[1] = ImageCache.load("/statusEquipPanda.png");
		}
	}

	private static void loadBagImage() {
		if (bagImage == null) {
			bagImage = ImageCache.load("/statusHighBag.png");
		}
	}

	/**
	 * Five arrow sheets, indexed by the colour (paletteType 0 to 4) that drawTalentCell picks for
	 * each prerequisite arrow, plus the two-portrait head strip used by drawSkill.
	 */
	private static void loadTalentImages() {
		if (talentArrowAnim == null) {
			talentArrowAnim = new Animation("/talentArrow.ani");
			talentArrowImages = new ImageCache[5];
			for (byte i = 0; i < talentArrowImages.length; i++) {
				talentArrowImages[i] = ImageCache.load("/talentArrow" + i
						+ ".png");
			}
			skillHeadImage = ImageCache.load("/statusHighSkillHead.png");
		}
	}

	/**
	 * Sets panelState to the grid first, so the bag grid is what shows on return. It then enters
	 * scene 7 in the current map type at position 8,10.
	 */
	private static void showItemInfo() {
		panelState = 1;
		int[] pos = { 8, 10 };
		GameFlow.enterSceneAt(7, GameMap.mapType, 7, (byte) 0, pos[0], pos[1]);
	}

	/**
	 * Frees everything open and the tab loaders created and stores back whatever
	 * ImageCache.release or Animation.release returns. Lazily loaded images are checked for null
	 * because their tab may never have been opened. After this, paint and update must not run
	 * until open has been called again.
	 */
	public static void releaseImages() {
		if (cachedIcons != null) {
			for (int i = 0; i < cachedIcons.length; i++) {
				if (cachedIcons[i] != null) {
					cachedIcons[i] = ImageCache.release(cachedIcons[i]);
				}
			}
			cachedIcons = null;
		}

		talentIcon = ImageCache.release(talentIcon);
		statusIconImage = ImageCache.release(statusIconImage);

		for (int i = 0; i < 2; i++) {
			MainCanvas.players[i].releaseResources();
		}

		topBarImage = ImageCache.release(topBarImage);
		clipAnim = Animation.release(clipAnim);
		numberImage = ImageCache.release(numberImage);
		lifeBarImage = ImageCache.release(lifeBarImage);
		magicBarImage = ImageCache.release(magicBarImage);
		addImage = ImageCache.release(addImage);
		cursorSwordAnim = Animation.release(cursorSwordAnim);
		playerBodyImages[0] = ImageCache.release(playerBodyImages[0]);
		playerBodyImages[1] = ImageCache.release(playerBodyImages[1]);
		playerBodyImages = null;

		if (equipImages != null) {
			equipImages[0] = ImageCache.release(equipImages[0]);
			equipImages[1] = ImageCache.release(equipImages[1]);
			equipImages = null;
		}

		if (bagImage != null) {
			bagImage = ImageCache.release(bagImage);
		}

		if (talentArrowAnim != null) {
			talentArrowAnim = Animation.release(talentArrowAnim);
			for (byte i = 0; i < talentArrowImages.length; i++) {
				talentArrowImages[i] = ImageCache.release(talentArrowImages[i]);
			}
		}
		if (skillHeadImage != null) {
			skillHeadImage = ImageCache.release(skillHeadImage);
		}
	}

	/**
	 * Frame entry point: clears the screen, draws the top bar, recomputes visibleRows and draws
	 * the active tab. The right soft key is drawn last so it sits above every tab's overlays.
	 */
	public static void paint(Graphics g) {
		g.setClip(0, 0, Screen.width, Screen.height);
		g.setColor(0x00E3F6EF);
		g.fillRect(0, 0, Screen.width, Screen.height);
		g.drawImage(topBarImage.image, 0, 0, 0);
		// baseY starts at Screen.top, so the list-row formula below reduces to (panelHeight - 28 -
		// lineHeight - infoHeight) / (lineHeight + 6). For example, with panelHeight 300,
		// lineHeight 16 and infoHeight 60: 196 / 22 = 8 rows.
		int baseY = Screen.top;
		// number of list rows that fit between the tab bar and the footer
		visibleRows = (Screen.panelHeight
				- (baseY + 28 + Screen.lineHeight - Screen.top)
				- Item.infoHeight)
				/ (Screen.lineHeight + 6);
		switch (menuTab) {
		case 0:
			drawRide(g, baseY);
			break;
		case 1:
			drawEquip(g, baseY);
			break;
		case 2:
			drawBag(g, baseY);
			break;
		case 3:
			drawSkill(g, baseY);
			break;
		case 4:
			drawQuest(g, baseY);
			break;
		case 5:
			drawSystem(g, baseY);
			break;
		default:
			break;
		}
		MainCanvas.drawRightSoftKey(g);
	}

	/**
	 * Draws the active tab's icon, clipped to a 26x26 box 28 px apart per tab. The sheet is
	 * shifted up by i * 26 so that row i appears inside the box.
	 */
	private static void drawTabBar(Graphics g, int baseY, int state, int mode) {
		for (byte i = 0; i < 6; i++) {
			g.setClip(5 + i * 28, 10, 26, 26);

			if (menuTab == i) {
				g.drawImage(statusIconImage.image, 5 + i * 28, 10 - i * 26, 0);
			}
		}
	}

	/**
	 * System tab: state 0 draws the tab bar and the centred menu, while states 1 and 2 hand the
	 * whole screen to MenuScreen's help and options pages.
	 */
	private static void drawSystem(Graphics g, int baseY) {
		switch (systemState) {
		case 0:
			drawTabBar(g, baseY, systemState, 0);
			baseY += 20;
			drawSystemMenu(g, baseY);
			break;
		case 1:
			MenuScreen.paintHelp(g);
			break;
		case 2:
			MenuScreen.paintOptions(g);
			break;
		default:
			break;
		}
	}

	/**
	 * Lists occupied quest slots, one row each; empty slots take no row, so gaps close up. A quest
	 * gets " √" when isComplete is true and none of its entries is an NpcTalk. The quest at
	 * questIndex is drawn highlighted. The detail or abandon overlay is drawn last, on top of the
	 * list.
	 */
	private static void drawQuest(Graphics g, int baseY) {
		drawTabBar(g, baseY, questState, 0);
		baseY += 40;
		MainCanvas.drawWindow(g, Screen.left, baseY,
				Screen.panelWidth, Screen.panelHeight - baseY);
		MainCanvas.drawText(g,
				MainCanvas.systemInfo.lookup("status.quest"), 99, 17,
				Screen.left + Screen.panelWidth / 2, baseY, 0, 0x00364B27, false,
				0);
		baseY += Screen.lineHeight + 1;
		for (byte i = 0; i < PlayerUnit.units.length; i++) {
			if (PlayerUnit.units[i] != null) {
				StringBuffer strBuffer = new StringBuffer();
				strBuffer.append(PlayerUnit.units[i].title);
				if (PlayerUnit.units[i].isComplete()) {
					int hasTalk = 0;
					for (byte b1 = 0; b1 < PlayerUnit.units[i].entries.length; b1++) {
						if (PlayerUnit.units[i].entries[b1] instanceof NpcTalk) {
							hasTalk = 1;
							break;
						}
					}
					if (hasTalk == 0) {
						strBuffer.append(" √");
					}
				}
				if (questIndex == i) {
					MainCanvas.drawTextTag(g, strBuffer.toString(),
							Screen.left + 1, baseY, questState, 0, true,
							false, true);
				} else {
					MainCanvas.drawText(g, strBuffer.toString(), 99, 0,
							Screen.left + 1, baseY, 0, 0x00364B27, false, 0);
				}
				baseY += Screen.lineHeight;
			}
		}
		switch (questState) {
		case 1:
			drawQuestAbandon(g);
			break;
		case 2:
			drawQuestConfirm(g);
			break;
		default:
			break;
		}
	}

	private static void drawQuestAbandon(Graphics g) {
		PlayerUnit.units[questIndex].draw(g, true);
		MainCanvas.drawLabel(g, "放弃任务", true);
	}

	private static void drawQuestConfirm(Graphics g) {
		PlayerUnit.units[questIndex].draw(g, true);
		MainCanvas.drawDialog(g, "确认放弃此任务?");
		MainCanvas.drawLabel(g, "确认放弃", true);
	}

	/**
	 * Draws systemSum buttons centred vertically in the space below baseY. For example, with
	 * panelHeight 300, baseY 20, h 22 and count 4: startY = 20 + (300 - 20 - 88) / 2 = 116. The
	 * selection frame is drawn after all buttons at row systemCursor.
	 */
	private static void drawSystemMenu(Graphics g, int baseY) {
		int count = MainCanvas.systemInfo.lookupInt("status.systemSum");
		int panelW = Screen.charWidth * 7;
		int h = Screen.lineHeight + 6;
		int startY = baseY + (Screen.panelHeight - baseY - h * count) / 2;
		for (int i = 0; i < count; i++) {
			String label;
			if (i == 0) {
				label = "System";
			} else {
				label = "";
			}
			MainCanvas.drawPanel(g, Screen.width / 2 - panelW / 2,
					startY + i * h, panelW, Screen.lineHeight);
			MainCanvas.drawText(g,
					MainCanvas.systemInfo.lookup("status.system" + i), 99, 17,
					Screen.width / 2, startY + i * h + 1, 0, 0x00364B27, false,
					0);
		}
		MainCanvas.drawButtonFrame(g, Screen.width / 2 - panelW / 2, startY
				+ systemCursor * h, panelW, Screen.lineHeight, systemState, 0,
				false, true, null);
	}

	/**
	 * Draws both characters' equipment columns and a detail box for the slot under equipCursor.
	 */
	private static void drawEquip(Graphics g, int baseY) {
		drawTabBar(g, baseY, equipState, 0);
		int panelY = baseY + 40;

		g.setClip(0, 0, Screen.width, Screen.height);
		g.drawImage(equipImages[0].image, 20, panelY, 0);
		g.drawImage(equipImages[1].image, 117, panelY + 27, 0);

		for (byte i = 0; i < 2; i++) {
			drawEquipSlots(g, MainCanvas.players[i], 6 + 118 * i, 111 - 19 * i);
		}
		int playerIdx;
		int slotIdx;
		// odd cursor values belong to the first character, even ones to the second
		switch (equipCursor) {
		case 1:
		case 3:
		case 5:
			playerIdx = 0;
			slotIdx = (equipCursor - 1) / 2;
			break;
		default:
			playerIdx = 1;
			slotIdx = equipCursor / 2;
			break;
		}
		drawItemBox(g, MainCanvas.players[playerIdx].effects[slotIdx], 25, 224);
	}

	/**
	 * One 39 px row per equipment slot. Each row gets a cell tinted by grade, then the selection
	 * frame if it is the cursor's slot, then the item.
	 */
	private static void drawEquipSlots(Graphics g, PlayerUnit unit, int startX,
			int startY) {
		for (byte i = 0; i < unit.effects.length; i++) {
			MainCanvas.drawCell(g, startX, startY + i * 39, 110, Screen.lineHeight,
					unit.effects[i].getDisplayGrade(false, true) + 1);
			int column;
			if (unit.kind == 0) {
				column = 1;
			} else {
				column = 0;
			}
			// column is 1 for kind 0 and 0 otherwise. A kind-0 unit with cursor 3 matches 3 % 2 ==
			// 1 and slot (3 + 1) / 2 - 1 = 1. Another kind with cursor 4 matches slot (4 + 1) / 2
			// = 2, the same slot drawEquip resolves.
			if (column == equipCursor % 2 && i == (equipCursor + 1) / 2 - column) {
				MainCanvas.drawButtonFrame(g, startX, startY + i * 39, 110,
						Screen.lineHeight, equipState, 0, false, true, null);
			}
			unit.effects[i].drawItem(g, startX + 5, startY + 1 + i * 39, 0, 0,
					true, 0, true);
		}
	}

	/**
	 * Draws a 28x10 label taken from row tagIndex of clipAnim's sheet, then value in the number
	 * font 32 px to the right. Style 0 is drawn as style 6.
	 */
	private static void drawNumberTag(Graphics graphics, int tagIndex, int value,
			int style, int x, int y) {
		graphics.setClip(x, y, 28, 10);
		graphics.drawImage(clipAnim.data.sheet.image, x, y - tagIndex * 10, 0);
		x += 32;
		if (style == 0) {
			style = 6;
		}
		MainCanvas.drawImageNumber(graphics, numberImage.image, false, value, 0,
				x, y + 2, 0, 7, style, false, null);
	}

	/**
	 * Draws the effect text of an item's detail box, chosen by kind. Kinds up to 4 list each
	 * effect with a positive value as a label and number, and each filled socket in a second
	 * column 78 px right. Kind 7 shows socket 1's extra name plus level, coloured by its quality.
	 * Kind 8 shows fixed info text, kind 11 its quest text, and any other kind shows info text
	 * with eff0 filled in for its level.
	 */
	private static void drawItemEffects(Graphics graphics, Item item, int offsetX, int offsetY) {
		if (item.kind <= 4) {
			for (int i = 0; i < item.effects.length; i++) {
				if (item.effects[i][0] > 0) {
					int effectType;
					// Kind 2 effect types are looked up per level, for example level 3 reads the
					// key typeNames[2] + "2.eff0Type". Other kinds share one key per effect index.
					if (item.kind == 2) {
						effectType = MainCanvas.itemInfo.lookupInt(Item.typeNames[2] + (item.level - 1)
								+ ".eff" + i + "Type");
					} else {
						effectType = MainCanvas.itemInfo.lookupInt(Item.typeNames[item.kind] + ".eff"
								+ i + "Type");
					}
					drawNumberTag(graphics, effectType,
							item.effects[i][0],
							item.effects[i][1], offsetX, offsetY + i * 12);
				}
			}
			if (item.sockets != null) {
				for (int i = 0; i < item.sockets.length; i++) {
					if (item.sockets[i][1] > 0) {
						// Socket rows are [type, value, style] with a 1-based type, so type - 1
						// selects the label row.
						drawNumberTag(graphics,
								item.sockets[i][0] - 1,
								item.sockets[i][1],
								item.sockets[i][2], offsetX + 78, offsetY
										+ i * 12);
					}
				}
			}
		} else if (item.kind == 7) {
			if (item.sockets != null && item.sockets[1][1] > 0) {
				int effType = item.sockets[1][0];
				int effLevel = item.sockets[1][1];
				int effTypeI = item.sockets[1][2];
				MainCanvas.drawText(graphics,
						MainCanvas.itemInfo.lookupLines("extraName")[effType - 1]
						+ effLevel, 99, 0, offsetX, offsetY, 0,
						Item.colorQuality[effTypeI], false, 0);
			}
		} else if (item.kind == 8) {
			MainCanvas.drawTextSimple(graphics,
					MainCanvas.itemInfo.lookup(Item.typeNames[item.kind] + ".info"), 7,
					0, offsetX, offsetY, 0, 0x00364B27, false, 0);
		} else if (item.kind == 11) {
			MainCanvas.drawTextSimple(graphics, item.questDesc, 7, 0, offsetX,
					offsetY, 0, 0x00364B27, false, 0);
		} else {
			String info = MainCanvas.itemInfo.lookup(Item.typeNames[item.kind] + ".info");
			info = Item.replaceTag(Item.typeNames[item.kind] + (item.level - 1),
					info, "eff0");
			MainCanvas.drawTextSimple(graphics, info, 9, 0, offsetX, offsetY, 0,
					0x00364B27, false, 0);
		}
	}

	/**
	 * Draws the 187x65 detail frame. The contents are drawn only for a non-null item with quality
	 * above 0. Slots emptied by this class are refilled with new Item(), and this check leaves
	 * such a slot as an empty frame.
	 */
	private static void drawItemBox(Graphics graphics, Item item, int x, int y) {
		MainCanvas.drawFramedPanel(graphics, x, y, 187, 65);
		if (item != null && item.quality > 0) {
			clipAnim.setPosition(x + 64, y);
			clipAnim.drawFrames(graphics, null, 1);
			item.drawItem(graphics, x + 93, y + 2, 0, 17, true, 0, true);
			item.drawPrice(graphics, x + 186, y, 2);
			item.drawSockets(graphics, x, y + 26, false, 0);
			drawItemEffects(graphics, item, x + 32, y + 27);
		}
	}

	/**
	 * Bag tab: the funds line, four page tabs, the 5x4 grid of the current page, the detail box
	 * for bagIndex and then any panelState overlay.
	 */
	private static void drawBag(Graphics g, int baseY) {
		drawTabBar(g, baseY, panelState, 0);
		int baseX = 21;
		baseY += 45;
		g.setClip(0, 0, Screen.width, Screen.height);
		g.drawImage(MainCanvas.coinSilverImage.image, baseX, baseY + Screen.lineHeight / 2,
				6);
		MainCanvas.drawText(g, "" + MainCanvas.funds, 99, 0, baseX + 13, baseY,
				0, 0x00364B27, false, 0);
		int rowY = baseY + (Screen.lineHeight + 5);
		baseX += 2;

		// Unlocked pages use palette 0 and the top 21 px row of bagImage; locked pages use palette
		// 1 and the second row.
		for (byte i = 0; i < 4; i++) {
			int paletteIdx;
			int clipY;
			if (MainCanvas.bagPageCount > i) {
				paletteIdx = 0;
				clipY = 0;
			} else {
				paletteIdx = 1;
				clipY = 1;
			}
			MainCanvas.drawCell(g, baseX, rowY + i * 31, 21, 21, paletteIdx);
			g.setClip(baseX, rowY + i * 31, 21, 21);
			g.drawImage(bagImage.image, baseX, rowY + i * 31 - clipY * 21, 0);
		}

		baseX += 31;
		MainCanvas.drawFramedPanel(g, baseX + 1, rowY + 1, 1, 112);
		baseX += 12;
		// The grid is drawn only for an unlocked page. Cell i sits at column i % 5 and row i / 5,
		// so slot 7 is drawn in column 2, row 1.
		if (bagRow < MainCanvas.bagPageCount) {
			for (byte i = 0; i < 20; i++) {
				Item item = MainCanvas.slots[bagRow * 20 + i];
				int iconIndex;
				if (item == null) {
					iconIndex = 0;
				} else {
					iconIndex = item.getDisplayGrade(false, true) + 1;
				}
				MainCanvas.drawCell(g, baseX + i % 5 * 31, rowY + i / 5 * 31,
						21, 21, iconIndex);
				if (item != null) {
					item.drawIcon(g, baseX + i % 5 * 31 - 1, rowY + i / 5 * 31 - 1);
				}
			}
			// The grid frame follows bagColumn and is 2 px larger on each side than the 21 px
			// cell.
			MainCanvas.drawButtonFrame(g, baseX + bagColumn % 5 * 31 - 2,
					rowY + bagColumn / 5 * 31 - 2, 25, 25, panelState, 1,
					true, true, null);
		}
		// The page frame is labelled with the one-based page number, for example bagRow 2 shows
		// "包裹3".
		MainCanvas.drawButtonFrame(g, 21, rowY + bagRow * 31 - 2, 25, 25,
				panelState, 0, false, true, "包裹" + (bagRow + 1));
		drawItemBox(g, MainCanvas.slots[bagIndex], 25, 220);
		switch (panelState) {
		case 2:
			drawItemDetail(g);
			break;
		case 3:
			drawTargetMenu(g);
			break;
		case 4:
			drawAbandonConfirm(g);
			break;
		case 5:
			drawNothing(g);
			break;
		case 6:
			drawResetMenu(g);
			break;
		case 7:
			drawForgePanel(g);
			break;
		default:
			break;
		}
	}

	private static void drawNothing(Graphics g) {
	}

	/**
	 * Reset item overlay: first the character list, then the two reset kinds, then a completion
	 * dialog.
	 */
	private static void drawResetMenu(Graphics g) {
		switch (resetState) {
		case 0:
			drawOptionMenu(g, statusLabels, new boolean[] { true, true },
					pageCursor, resetState, 0);
			break;
		case 1:
			drawOptionMenu(g, resetOptions, new boolean[] { true, true },
					resetCursor, resetState, 1);
			break;
		case 2:
			MainCanvas.drawDialog(g, "重置完成!");
			break;
		default:
			break;
		}
	}

	/**
	 * Forge item overlay. State 1 covers the whole screen with a prompt for the chosen option and
	 * the filtered item list, which starts below the prompt bar.
	 */
	private static void drawForgePanel(Graphics g) {
		switch (dropState) {
		case 0:
			drawOptionMenu(g, equipOptions, new boolean[] { true, true, true },
					dropCursor, dropState, 0);
			break;
		case 1: {
			MainCanvas.drawButton(g, 4, 4, Screen.width - 8, Screen.height - 8, false);
			MainCanvas.drawButton(g, 8, 8, Screen.width - 16, Screen.lineHeight, true);
			String prompt;
			switch (dropCursor) {
			case 0:
				prompt = "请选择要重掷天赋的装备";
				break;
			case 1:
				prompt = "请选择要打孔的装备";
				break;
			default:
				prompt = "请选择要扣取宝石的装备";
				break;
			}
			MainCanvas.drawText(g, prompt, 99, 0, 10, 9, 0, 0, false, 0);
			SocketingScreen.paintList(g, 8 + Screen.lineHeight + 6, dropItems, selectedIndex,
					selectedScroll, dropState, 1);
			break;
		}
		case 2:
			MainCanvas.drawDialog(g, "处理完成!");
			break;
		case 3:
			MainCanvas.drawDialog(g, "物品已满");
			break;
		default:
			break;
		}
	}

	/**
	 * A centred box five characters wide with the discard question in red and the left soft key to
	 * confirm.
	 */
	private static void drawAbandonConfirm(Graphics g) {
		int w = Screen.charWidth * 5;
		int h = Screen.lineHeight;
		int x = Screen.width / 2 - w / 2;
		int y = Screen.height / 2 - h / 2;
		MainCanvas.drawFramedBox(g, x, y, w, h);
		MainCanvas.drawText(g, MainCanvas.systemInfo.lookup("status.abandonConfirm"),
				99, 0, x, y, 0, 0x00C00000, false, 0);
		MainCanvas.drawLeftSoftKey(g);
	}

	/**
	 * Draws a centred, framed list as wide as its widest item plus 4 px. For example, items of
	 * width 40 and 56 give width 60, and x = Screen.width / 2 - 30. Unselected items are drawn in
	 * the normal colour when their flag is set and in red otherwise. The selected item is drawn
	 * last through drawTextTag, which receives its flag. flags must have at least items.length
	 * entries and selected must be a valid index.
	 */
	public static void drawOptionMenu(Graphics g, String[] items,
			boolean[] flags, int selected, int arg3, int arg4) {
		int width = 0;
		for (int i = 0; i < items.length; i++) {
			int itemW = MainCanvas.font.stringWidth(items[i]) + 4;
			if (itemW > width)
				width = itemW;
		}
		int height = Screen.lineHeight * items.length;
		int x = Screen.width / 2 - width / 2;
		int y = Screen.height / 2 - height / 2;
		MainCanvas.drawFramedPanel(g, x - 4, y - 4, width + 8, height + 8);
		for (int i = 0; i < items.length; i++) {
			if (i != selected) {
				int color;
				if (flags[i]) {
					color = 0x00364B27;
				} else {
					color = 0x00c00000;
				}
				int w = MainCanvas.font.stringWidth(items[i]);
				MainCanvas.drawText(g, items[i], 99, 0, x + width / 2 - w / 2, y
						+ i * Screen.lineHeight, 0, color, false, 0);
			}
		}
		int w2 = MainCanvas.font.stringWidth(items[selected]);
		MainCanvas.drawTextTag(g, items[selected],
				x + width / 2 - w2 / 2, y + selected * Screen.lineHeight,
				arg3, arg4, flags[selected], false, true);
	}

	/**
	 * Builds the character-pick labels from the names taken at open. For an hp item (kind 5) or an
	 * mp item (kind 6), each label shows that character's current/max value, such as "name
	 * 30/100".
	 */
	private static void drawTargetMenu(Graphics g) {
		String[] labels = new String[MainCanvas.players.length];
		for (byte i = 0; i < labels.length; i++) {
			labels[i] = statusLabels[i];
		}
		switch (MainCanvas.slots[bagIndex].kind) {
		case 5:
			for (int i = 0; i < labels.length; i++) {
				labels[i] = labels[i] + " " + MainCanvas.players[i].hp + "/"
						+ MainCanvas.players[i].maxHp;
			}
			break;
		case 6:
			for (int i = 0; i < labels.length; i++) {
				labels[i] = labels[i] + " " + MainCanvas.players[i].mp + "/"
						+ MainCanvas.players[i].maxMp;
			}
			break;
		default:
			break;
		}
		drawOptionMenu(g, labels, enabledFlags, equipPickCursor, panelState, 3);
	}

	/**
	 * Action menu whose entries come from status.itemDetail and whose flags come from
	 * setDetailState(2).
	 */
	private static void drawItemDetail(Graphics g) {
		drawOptionMenu(g,
				MainCanvas.systemInfo.lookupLines("status.itemDetail"),
				enabledFlags, detailCursor, panelState, 2);
	}

	/**
	 * Talent tab. Both portraits come from one strip shifted 21 px per character. The frame marks
	 * roleCursor. The point count, grid and info panel for slotCursor are drawn only when that
	 * character is active.
	 */
	private static void drawSkill(Graphics g, int baseY) {
		drawTabBar(g, baseY, skillState, 0);
		int baseX = 24;
		int headY = 53;
		for (byte i = 0; i < 2; i++) {
			MainCanvas.drawCell(g, baseX, headY + i * 75, 21, 63, 1);
			g.setClip(baseX, headY + i * 75, 21, 63);
			g.drawImage(skillHeadImage.image, baseX - i * 21, headY + i * 75, 0);
		}
		MainCanvas.drawButtonFrame(g, baseX - 2, headY + roleCursor * 75 - 2,
				25, 67, skillState, 0, false, true, null);
		baseX += 34;
		if (MainCanvas.players[roleCursor].active) {
			MainCanvas.drawText(g,
					MainCanvas.systemInfo.lookup("status.skillPoint")
					+ " " + MainCanvas.players[roleCursor].talentPoints,
					99, 0, baseX, headY - 2, 0, 0, false, 0);
		}
		headY += 18;
		if (MainCanvas.players[roleCursor].active) {
			drawTalentGrid(g, baseX, headY);
		}
		MainCanvas.drawFramedPanel(g, 26, 204, 187, 99);
		if (MainCanvas.players[roleCursor].active) {
			drawSkillInfo(g, roleCursor, slotCursor, 26, 204, 187, true);
		}
	}

	/**
	 * Shows a skill's name, its description with numbers filled in, and any unmet prerequisites.
	 * The name wraps at width / charWidth characters and the description at one character fewer.
	 * The description's returned line count moves y down past it. Missing prerequisites are joined
	 * into one red line, for example entries {3,2} and {7,1} give "需要：" + name3 + "2," + name7 +
	 * "1".
	 */
	public static void drawSkillInfo(Graphics g, int unitIndex, int skillId, int x, int y, int width,
			boolean drawName) {
		String skillKey = Skill.skillPrefixes[unitIndex] + skillId;
		String name = null;
		if (drawName) {
			name = MainCanvas.infoTableE.lookup(skillKey + ".name");
		}
		String info = getSkillDescription(skillKey);
		if (name != null) {
			MainCanvas.drawTextSimple(g, name, width / Screen.charWidth, 0, x, y, 0, 0x00007500, false, 0);
			y += Screen.lineHeight;
		}
		if (info != null) {
			int lines = MainCanvas.drawTextSimple(g, info, width
					/ Screen.charWidth - 1, 0, x, y, 0, 0x00364B27, false, 0);
			y += Screen.lineHeight * lines;
			byte[][] skills = MainCanvas.players[unitIndex].missingPrerequisites(skillId);
			if (skills != null) {
				StringBuffer sb = new StringBuffer("需要：");
				for (byte i = 0; i < skills.length; i++) {
					if (i > 0) {
						sb.append(",");
					}
					sb.append(Skill.skillName(
							MainCanvas.players[unitIndex].kind, skills[i][0]));
					sb.append(skills[i][1]);
				}
				MainCanvas.drawTextSimple(g, sb.toString(), width
						/ Screen.charWidth, 0, x, y, 0, 0x00c90000, false, 0);
			}
		}
	}

	/**
	 * Returns null when the skill has no info text. Otherwise it fills eff0 and then eff1.
	 */
	private static String getSkillDescription(String skillKey) {
		String info = MainCanvas.infoTableE.lookup(skillKey + ".info");
		if (info != null) {
			info = replaceEffectPlaceholder(skillKey, replaceEffectPlaceholder(skillKey, info, "eff0"), "eff1");
		}
		return info;
	}

	/**
	 * Replaces the first occurrence of placeholder with base + increment * level. The level comes
	 * from the talent under roleCursor and slotCursor, not from skillKey. For example, values
	 * {5,3} at level 2 turn "deals eff0" into "deals 11". If the text contains the placeholder,
	 * the table must hold skillKey + "." + placeholder.
	 */
	private static String replaceEffectPlaceholder(String skillKey, String info, String placeholder) {
		int idx = info.indexOf(placeholder);
		if (idx != -1) {
			String s = info.substring(0, idx);
			int[] val = MainCanvas.infoTableE.getIntArray(skillKey + "." + placeholder);
			// base value plus per-level increment times the current talent level
			int v = val[0] + val[1] * MainCanvas.players[roleCursor].itemUsage[slotCursor];
			String rest = info.substring(idx + placeholder.length(), info.length());
			return s + v + rest;
		}
		return info;
	}

	/**
	 * The 20 cells run down each column first, 33 px apart. For example, cell 9 is column 2, row
	 * 1, at x + 68, y + 35. The cursor frame appears only while skillState is 1, placed 2 px up
	 * and left so it surrounds the cell.
	 */
	private static void drawTalentGrid(Graphics g, int x, int y) {
		for (int i = 0; i < 20; i++) {
			drawTalentCell(g, i, x + 2 + 33 * (i / 4), y + 2 + 33 * (i % 4));
		}
		if (skillState == 1) {
			MainCanvas.drawButtonFrame(g, x + 33 * (slotCursor / 4), y + 33
					* (slotCursor % 4), 25, 25, skillState, 1, true, true, null);
		}
	}

	/**
	 * Draws one talent cell if the table has info for it. Cells at level 0 use palette 1 and the
	 * locked icon. Learned cells use a per-character palette for rows 0 to 1 and rows 2 to 3, and
	 * row cellIndex of the character's icon sheet. The level number is drawn only once
	 * prerequisites are met, in style 1 when the level has reached its cap. One arrow is drawn per
	 * prerequisite, coloured 0 while that prerequisite is short of its level.
	 */
	private static void drawTalentCell(Graphics g, int cellIndex, int x, int y) {
		if (MainCanvas.infoTableE
				.lookup(Skill.skillPrefixes[MainCanvas.players[roleCursor].kind]
				                            + cellIndex + ".info") != null) {
			int paletteIndex;
			if (MainCanvas.players[roleCursor].itemUsage[cellIndex] == 0) {
				paletteIndex = 1;
			} else if (roleCursor == 0) {
				if (cellIndex % 4 < 2) {
					paletteIndex = 3;
				} else {
					paletteIndex = 5;
				}
			} else if (cellIndex % 4 < 2) {
				paletteIndex = 4;
			} else {
				paletteIndex = 2;
			}
			MainCanvas.drawCell(g, x, y, 21, 21, paletteIndex);
			if (cachedIcons[roleCursor] == null) {
				cachedIcons[roleCursor] = ImageCache.load("talent"
						+ roleCursor + ".png");
			}
			g.setClip(x, y, 21, 21);
			if (MainCanvas.players[roleCursor].itemUsage[cellIndex] == 0) {
				g.drawImage(talentIcon.image, x, y, 0);
			} else {
				g.drawImage(cachedIcons[roleCursor].image, x, y
						- cellIndex * 21, 0);
			}
			if (MainCanvas.players[roleCursor].missingPrerequisites(cellIndex) == null) {
				if (skillLevelIcon == null) {
					skillLevelIcon = ImageCache
							.load("/numSkillLevel.png");
				}
				byte skillLevel = MainCanvas.players[roleCursor].itemUsage[cellIndex];
				int maxSkillLevel = MainCanvas.infoTableE
						.lookupInt(Skill.skillPrefixes[MainCanvas.players[roleCursor].kind]
								+ cellIndex + ".cap");
				// A cap of -1 from lookupInt is treated as 10, the same default
				// handleSkillSlotInput applies.
				if (maxSkillLevel == -1) {
					maxSkillLevel = 10;
				}
				int numberStyle = 0;
				if (skillLevel >= maxSkillLevel) {
					numberStyle = 1;
				}
				MainCanvas.drawImageNumber(g, skillLevelIcon.image, true,
						skillLevel, 24, x + 19, y + 16, 1, 2, numberStyle, false,
						null);
			}
			byte[][] requirements = Skill.preSkills(MainCanvas.players[roleCursor].kind, cellIndex);
			if (requirements != null) {
				for (byte i = 0; i < requirements.length; i++) {
					int paletteType;
					if (MainCanvas.players[roleCursor].itemUsage[requirements[i][0]] < requirements[i][1]) {
						paletteType = 0;
					} else if (roleCursor == 0) {
						if (requirements[i][0] % 4 < 2) {
							paletteType = 2;
						} else {
							paletteType = 4;
						}
					} else if (requirements[i][0] % 4 < 2) {
						paletteType = 3;
					} else {
						paletteType = 1;
					}
					// arrow frame depends on where the required talent lies in the grid
					int dir = 0;
					// With index = column * 4 + row: -4 is the same row one column left, -1 the
					// cell above, +1 the cell below, -8 two columns left, -3 one column left and a
					// row down, -5 one column left and a row up. Any other offset keeps frame 0.
					if (requirements[i][0] == cellIndex - 4) {
						dir = 0;
					} else if (requirements[i][0] == cellIndex - 1) {
						dir = 1;
					} else if (requirements[i][0] == cellIndex + 1) {
						dir = 2;
					} else if (requirements[i][0] == cellIndex - 8) {
						dir = 3;
					} else if (requirements[i][0] == cellIndex - 3) {
						dir = 4;
					} else if (requirements[i][0] == cellIndex - 5) {
						dir = 5;
					}
					talentArrowAnim.setPosition(x + 10, y + 10);
					talentArrowAnim.drawFrames(g,
							talentArrowImages[paletteType].image, dir);
				}
			}
		}
	}

	/**
	 * Stats tab: both character panels, 115 px tall with a 16 px gap. In state 0 the left label
	 * names the other movement mode, the one key 0 switches to. State 2 shows the dialog that
	 * handleCharacterInput opens when riding cannot be toggled.
	 */
	private static void drawRide(Graphics g, int baseY) {
		drawTabBar(g, baseY, mainState, 0);
		baseY += 39;
		int h = 115;
		for (int i = 0; i < 2; i++) {
			drawCharacterPanel(g, MainCanvas.players[i], 9, baseY + i
					* (h + 16), 223, h);
		}
		switch (mainState) {
		case 0:
			if (PlayerUnit.rideMode) {
				MainCanvas.drawLabel(g, "步行", true);
				break;
			}
			MainCanvas.drawLabel(g, "骑乘", true);
			break;
		case 2:
			MainCanvas.drawDialog(g,
					MainCanvas.systemInfo.lookup("status.rideBBX"));
			MainCanvas.drawLeftSoftKey(g);
			MainCanvas.drawRightSoftKey(g);
			break;
		default:
			break;
		}
	}

	/**
	 * Draws the hp and mp bars, base stats, derived stats with bonuses and free points, and
	 * returns its fixed width of 112.
	 */
	private static int drawCharacterStats(Graphics g, PlayerUnit unit,
			int paramX, int paramY) {
		int baseX = paramX;
		int baseY = paramY;
		clipAnim.setPosition(paramX, paramY);
		clipAnim.drawFrames(g, null, 0);
		// The clip width scales with the current value. For example, an 80 px bar at hp 30 of 120
		// shows 20 px. maxHp and maxMp of 0 would make this integer division throw.
		g.setClip(baseX + 15, baseY, lifeBarImage.image.getWidth() * unit.hp
				/ unit.maxHp, lifeBarImage.image.getHeight());
		g.drawImage(lifeBarImage.image, baseX + 15, baseY, 0);
		MainCanvas.drawArrowValue(g, numberImage, unit.hp, unit.maxHp, 20,
				baseX + 22, baseY + 2, 7, 0);
		baseY += 13;
		g.setClip(baseX + 15, baseY, magicBarImage.image.getWidth() * unit.mp
				/ unit.maxMp, magicBarImage.image.getHeight());
		g.drawImage(magicBarImage.image, baseX + 15, baseY, 0);
		MainCanvas.drawArrowValue(g, numberImage, unit.mp, unit.maxMp, 20,
				baseX + 22, baseY + 2, 7, 0);
		baseY += 19;
		baseX += 16;
		for (byte i = 0; i < unit.baseStats.length; i++)
			MainCanvas.drawImageNumber(g, numberImage.image, false,
					unit.baseStats[i], 0, baseX, baseY + 2 + i * 12, 0, 7, 6,
					false, null);
		baseX += 52;
		for (byte i = 0; i < 7; i++) {
			// The '+' goes after the printed number: drawImageNumber's return value is multiplied
			// by a tenth of the number strip's width.
			int plusX = baseX + MainCanvas.drawImageNumber(g, numberImage.image,
					false, unit.derivedStats[i], 0, baseX, baseY + 2 + i * 12, 0,
					7, 6, false, null) * (numberImage.image.getWidth() / 10);
			// Clears the bar clip set above so the plus sign is not cut off.
			g.setClip(0, 0, Screen.width, Screen.height);
			g.drawImage(addImage.image, plusX, baseY + 4 + i * 12, 0);
			plusX += 6;
			// The bonus printed after '+' is stats[i] minus derivedStats[i], drawn in style 1.
			MainCanvas.drawImageNumber(g, numberImage.image, false,
					unit.stats[i] - unit.derivedStats[i], 0, plusX, baseY
							+ 2 + i * 12, 0, 7, 1, false, null);
		}
		int labelX = paramX + 16;
		baseY += 65;
		MainCanvas.drawImageNumber(g, numberImage.image, false,
				unit.statPoints, 0, labelX, baseY + 2, 0, 7, 3, false, null);
		// The sword cursor appears only on the panel that owns talentCursor, beside row
		// talentCursor % 5.
		if (unit == MainCanvas.players[0] && talentCursor < 5
				|| unit == MainCanvas.players[1] && talentCursor >= 5) {
			cursorSwordAnim.drawAt(g, null, paramX + 14, paramY + 42
					+ talentCursor % 5 * 12);
		}
		return 112;
	}

	/**
	 * Draws the body image chosen by unit.kind, then the level and an experience value out of
	 * level * expPlus. For example, level 4 with expPlus 50 shows exp/200. Returns the header
	 * width of 106.
	 */
	private static int drawCharacterHeader(Graphics g, PlayerUnit unit,
			int offsetX, int offsetY) {
		offsetY -= 1;
		g.setClip(0, 0, Screen.width, Screen.height);
		g.drawImage(playerBodyImages[unit.kind].image, offsetX, offsetY, 0);
		int w = 106;
		offsetX += 36;
		offsetY += 93;
		MainCanvas.drawImageNumber(g, numberImage.image, false, unit.level, 0,
				offsetX, offsetY, 0, 7, 0, false, null);
		offsetY += 13;
		int nextExp = unit.level * MainCanvas.playerInfo.lookupInt("expPlus");
		MainCanvas.drawArrowValue(g, numberImage, unit.exp, nextExp, 20,
				offsetX, offsetY, 7, 6);
		return w;
	}

	/**
	 * The first character's panel puts stats on the left and the header at x + 112 + 5. The
	 * second's puts the header first and the stats at x + 106, so the two panels mirror each
	 * other.
	 */
	private static void drawCharacterPanel(Graphics g, PlayerUnit unit,
			int paramX, int paramY, int paramW, int h) {
		MainCanvas.drawFramedPanel(g, paramX, paramY, paramW, h);
		int x = paramX;
		if (unit == MainCanvas.players[0]) {
			int headerX = x + drawCharacterStats(g, unit, x, paramY);
			headerX += 5;
			drawCharacterHeader(g, unit, headerX, paramY);
		} else {
			int statsX = x + drawCharacterHeader(g, unit, x, paramY);
			drawCharacterStats(g, unit, statsX, paramY);
		}
	}

	/**
	 * Per-frame animation tick. The sword cursor advances every frame and is held on action 0.
	 * Character tactic animations advance on every second frame: frameTick goes 1, then 2,
	 * triggers and resets to 0. They are held on action 1. The map's quest marker also advances
	 * each frame.
	 */
	public static void update() {
		cursorSwordAnim.advance();
		if (cursorSwordAnim.animIndex != 0)
			cursorSwordAnim.setAction(0);
		frameTick++;
		if (frameTick >= 2) {
			for (int i = 0; i < MainCanvas.players.length; i++) {
				if (MainCanvas.players[i].tactic != null) {
					MainCanvas.players[i].tactic.advance();
					if (MainCanvas.players[i].tactic.animIndex != 1)
						MainCanvas.players[i].tactic.setAction(1);
				}
			}
			frameTick = 0;
		}
		if (GameMap.questPosAnim != null) {
			GameMap.questPosAnim.advance();
			if (GameMap.questPosAnim.animIndex != 1) {
				GameMap.questPosAnim.setAction(1);
			}
		}
	}

	/**
	 * Sends input to the handler of the active tab. Each handler switches on that tab's sub-state.
	 */
	public static void handleInput() {
		switch (menuTab) {
		case 0:
			handleRideInput();
			break;
		case 1:
			handleEquipInput();
			break;
		case 2:
			handleBagInput();
			break;
		case 3:
			handleSkillInput();
			break;
		case 4:
			handleQuestInput();
			break;
		case 5:
			handleSystemInput();
			break;
		default:
			break;
		}
	}

	private static void handleRideInput() {
		switch (mainState) {
		case 0:
			handleCharacterInput();
			break;
		case 2:
			handleRideDeniedInput();
			break;
		default:
			break;
		}
	}

	/**
	 * Either key 0 or key 1 closes the riding dialog.
	 */
	private static void handleRideDeniedInput() {
		if (MainCanvas.pressedKeys.isPressed(0)) {
			mainState = 0;
		} else if (MainCanvas.pressedKeys.isPressed(1)) {
			mainState = 0;
		}
	}

	private static void handleSkillInput() {
		switch (skillState) {
		case 0:
			handleSkillPageInput();
			break;
		case 1:
			handleSkillSlotInput();
			break;
		default:
			break;
		}
	}

	/**
	 * Handles tab switching first, then keys 3 and 4 toggle roleCursor between 0 and 1. Key 2
	 * enters the grid only for an active character, matching drawSkill, which hides the grid
	 * otherwise.
	 */
	private static void handleSkillPageInput() {
		handleTabInput();
		if (MainCanvas.pressedKeys.isPressed(3)) {
			roleCursor--;
			if (roleCursor < 0)
				roleCursor = 1;
		} else if (MainCanvas.pressedKeys.isPressed(4)) {
			roleCursor++;
			if (roleCursor > 1)
				roleCursor = 0;
		} else if (MainCanvas.pressedKeys.isPressed(2)
				&& MainCanvas.players[roleCursor].active) {
			skillState = 1;
		}
	}

	/**
	 * Keys 3 and 4 move within a column and keys 5 and 6 across columns, wrapping. For example,
	 * cell 8 with key 3 goes to 11, cell 2 with key 5 to 18, and cell 17 with key 6 to 1. Key 2
	 * raises a talent if the cell exists, its prerequisites are met, it is below its cap (default
	 * 10) and a talent point remains. The stat chain then runs even if nothing was raised. Key 1
	 * leaves the grid.
	 */
	private static void handleSkillSlotInput() {
		// the talent grid is 5 columns of 4 rows, cursor wraps within each axis
		if (MainCanvas.pressedKeys.isPressed(3)) {
			if (slotCursor % 4 == 0) {
				slotCursor += 3;
			} else {
				slotCursor--;
			}
		} else if (MainCanvas.pressedKeys.isPressed(4)) {
			if (slotCursor % 4 == 3) {
				slotCursor -= 3;
			} else {
				slotCursor++;
			}
		} else if (MainCanvas.pressedKeys.isPressed(5)) {
			if (slotCursor < 4) {
				slotCursor += 16;
			} else {
				slotCursor -= 4;
			}
		} else if (MainCanvas.pressedKeys.isPressed(6)) {
			if (slotCursor > 15) {
				slotCursor -= 16;
			} else {
				slotCursor += 4;
			}
		} else if (MainCanvas.pressedKeys.isPressed(2)) {
			if (MainCanvas.infoTableE.lookup(Skill.skillPrefixes[MainCanvas.players[roleCursor].kind]
					+ slotCursor + ".info") != null) {
				int row = slotCursor / 4;
				byte currentSkillLevel = MainCanvas.players[roleCursor].itemUsage[slotCursor];
				int maxInfoSkillPoints = MainCanvas.infoTableE
						.lookupInt(Skill.skillPrefixes[MainCanvas.players[roleCursor].kind]
								+ slotCursor + ".cap");
				if (maxInfoSkillPoints == -1) {
					maxInfoSkillPoints = 10;
				}
				if (MainCanvas.players[roleCursor]
						.missingPrerequisites((int) slotCursor) == null
						&& currentSkillLevel < maxInfoSkillPoints
						&& MainCanvas.players[roleCursor].talentPoints > 0) {
					MainCanvas.players[roleCursor].itemUsage[slotCursor]++;
					MainCanvas.players[roleCursor].talentPoints--;
				}
				MainCanvas.players[roleCursor].computeStats();
				MainCanvas.players[roleCursor].refreshStats();
				MainCanvas.players[roleCursor].recalcStats();
				MainCanvas.players[roleCursor].applyPassiveBonuses();
			}
		} else if (MainCanvas.pressedKeys.isPressed(1)) {
			skillState = 0;
		}
	}

	/**
	 * Keys 3 and 4 cycle the cursor over ten stats. For example, cursor 7 means stat 2 of the
	 * second character. Key 2 spends one free point on that stat for an active character, then
	 * reruns the four-step stat recalculation in the same order used everywhere else in this
	 * class.
	 */
	private static void handleStatPointInput() {
		if (MainCanvas.pressedKeys.isPressed(3)) {
			talentCursor--;
			if (talentCursor < 0)
				talentCursor = 9;
		} else if (MainCanvas.pressedKeys.isPressed(4)) {
			talentCursor++;
			if (talentCursor > 9)
				talentCursor = 0;
		} else if (MainCanvas.pressedKeys.isPressed(2)) {
			int unitIndex;
			byte skillIndex;
			if (talentCursor < 5) {
				unitIndex = 0;
				skillIndex = talentCursor;
			} else {
				unitIndex = 1;
				skillIndex = (byte) (talentCursor - 5);
			}
			if (MainCanvas.players[unitIndex].active
					&& MainCanvas.players[unitIndex].statPoints > 0) {
				MainCanvas.players[unitIndex].baseStats[skillIndex]++;
				MainCanvas.players[unitIndex].statPoints--;
				MainCanvas.players[unitIndex].computeStats();
				MainCanvas.players[unitIndex].refreshStats();
				MainCanvas.players[unitIndex].recalcStats();
				MainCanvas.players[unitIndex].applyPassiveBonuses();
			}
		}
	}

	/**
	 * Key 0 toggles riding for both characters and lets each update its ride state when
	 * hintsEnabled is set. Otherwise it opens the dialog in state 2. Tab and stat keys are handled
	 * first in the same frame.
	 */
	private static void handleCharacterInput() {
		handleTabInput();
		handleStatPointInput();
		if (MainCanvas.pressedKeys.isPressed(0)) {
			if (MainCanvas.hintsEnabled) {
				PlayerUnit.rideMode = !PlayerUnit.rideMode;
				for (byte i = 0; i < MainCanvas.players.length; i++) {
					MainCanvas.players[i].updateRide();
				}
			} else {
				mainState = 2;
			}
		}
	}

	private static void handleEquipInput() {
		switch (equipState) {
		case 0:
			handleEquipPageInput();
			break;
		default:
			break;
		}
	}

	/**
	 * Keys 3 and 4 cycle equipCursor through 0 to 5 after tab handling.
	 */
	private static void handleEquipPageInput() {
		handleTabInput();
		if (MainCanvas.pressedKeys.isPressed(3)) {
			equipCursor--;
			if (equipCursor < 0)
				equipCursor = 5;
		} else if (MainCanvas.pressedKeys.isPressed(4)) {
			equipCursor++;
			if (equipCursor > 5)
				equipCursor = 0;
		} else if (MainCanvas.pressedKeys.isPressed(2)) {
		}
	}

	/**
	 * Sends bag input to the handler for the current panelState, the same numbering drawBag uses
	 * for overlays.
	 */
	private static void handleBagInput() {
		switch (panelState) {
		case 0:
			handleBagPageInput();
			break;
		case 1:
			handleBagGridInput();
			break;
		case 2:
			handleItemActionInput();
			break;
		case 3:
			handleTargetInput();
			break;
		case 4:
			handleAbandonConfirmInput();
			break;
		case 5:
			handleLockedBagInput();
			break;
		case 6:
			handleResetInput();
			break;
		case 7:
			handleForgeInput();
			break;
		default:
			break;
		}
	}

	/**
	 * Key 0 or key 1 closes the locked-page notice.
	 */
	private static void handleLockedBagInput() {
		if (MainCanvas.pressedKeys.isPressed(0)) {
			panelState = 0;
		} else if (MainCanvas.pressedKeys.isPressed(1)) {
			panelState = 0;
		}
	}

	/**
	 * All four pages can be selected, including locked ones. Key 2 on an unlocked page enters the
	 * grid at the column last used there. For example, bagRow 2 with bagColumn 7 gives slot 47. On
	 * a locked page it shows the notice.
	 */
	private static void handleBagPageInput() {
		handleTabInput();
		if (MainCanvas.pressedKeys.isPressed(3)) {
			bagRow--;
			if (bagRow < 0)
				bagRow = 3;
		} else if (MainCanvas.pressedKeys.isPressed(4)) {
			bagRow++;
			if (bagRow > 3)
				bagRow = 0;
		} else if (MainCanvas.pressedKeys.isPressed(2)) {
			if (bagRow < MainCanvas.bagPageCount) {
				bagIndex = (byte) (bagRow * 20 + bagColumn);
				panelState = 1;
			} else {
				panelState = 5;
			}
		}
	}

	/**
	 * Key 1 cancels back to the grid. Key 0 or key 2 discards the whole stack by replacing the
	 * slot with a new Item.
	 */
	private static void handleAbandonConfirmInput() {
		if (MainCanvas.pressedKeys.isPressed(1)) {
			panelState = 1;
		} else if (MainCanvas.pressedKeys.isPressed(0)
				|| MainCanvas.pressedKeys.isPressed(2)) {
			MainCanvas.slots[bagIndex] = null;
			MainCanvas.slots[bagIndex] = new Item();
			panelState = 1;
		}
	}

	/**
	 * bagColumn stays in 0 to 19. Keys 3 and 4 step a full row of 5 and keys 5 and 6 a single
	 * slot, wrapping around the page. For example, column 2 with key 3 becomes -3, then 17. Key 2
	 * opens the action menu only on a slot with quality above 0, and key 1 returns to the page
	 * column.
	 */
	private static void handleBagGridInput() {
		// each bag page holds 20 slots laid out 5 per row
		if (MainCanvas.pressedKeys.isPressed(3)) {
			bagColumn -= 5;
			if (bagColumn < 0)
				bagColumn = (byte) (20 + bagColumn);
			bagIndex = (byte) (bagRow * 20 + bagColumn);
		} else if (MainCanvas.pressedKeys.isPressed(4)) {
			bagColumn += 5;
			if (bagColumn >= 20)
				bagColumn -= 20;
			bagIndex = (byte) (bagRow * 20 + bagColumn);
		} else if (MainCanvas.pressedKeys.isPressed(5)) {
			bagColumn--;
			if (bagColumn < 0)
				bagColumn = (byte) (20 + bagColumn);
			bagIndex = (byte) (bagRow * 20 + bagColumn);
		} else if (MainCanvas.pressedKeys.isPressed(6)) {
			bagColumn++;
			if (bagColumn >= 20)
				bagColumn -= 20;
			bagIndex = (byte) (bagRow * 20 + bagColumn);
		} else if (MainCanvas.pressedKeys.isPressed(2)) {
			if (MainCanvas.slots[bagIndex] != null
					&& MainCanvas.slots[bagIndex].quality > 0) {
				setDetailState(2);
			}
		} else if (MainCanvas.pressedKeys.isPressed(1)) {
			panelState = 0;
		}
	}

	/**
	 * The menu length is the number of status.itemDetail lines. Entry 0 (equipping, enabled for
	 * kinds up to 4) goes to the character pick. Entry 1 (using, enabled for the other kinds)
	 * branches by kind: 8 shows item info, 9 opens the reset menu, 10 opens the forge menu, and
	 * anything else goes to the character pick. Entry 2 asks to confirm a discard. detailCursor is
	 * kept, because handleTargetInput reads it.
	 */
	private static void handleItemActionInput() {
		int length = MainCanvas.systemInfo.lookupLines("status.itemDetail").length;
		if (MainCanvas.pressedKeys.isPressed(3)) {
			detailCursor--;
			if (detailCursor < 0)
				detailCursor = (byte) (length - 1);
		} else if (MainCanvas.pressedKeys.isPressed(4)) {
			detailCursor++;
			if (detailCursor > length - 1)
				detailCursor = 0;
		} else if (MainCanvas.pressedKeys.isPressed(1)) {
			panelState = 1;
		} else if (MainCanvas.pressedKeys.isPressed(2)) {
			switch (detailCursor) {
			case 0:
				if (enabledFlags[0]) {
					setDetailState(3);
				}
				break;
			case 1:
				if (enabledFlags[1]) {
					if (MainCanvas.slots[bagIndex].kind == 8) {
						showItemInfo();
						break;
					}
					if (MainCanvas.slots[bagIndex].kind == 9) {
						panelState = 6;
						resetState = 0;
						pageCursor = 0;
						break;
					}
					if (MainCanvas.slots[bagIndex].kind == 10) {
						panelState = 7;
						dropState = 0;
						dropCursor = 0;
						break;
					}
					setDetailState(3);
				}
				break;
			case 2:
				if (enabledFlags[2]) {
					setDetailState(4);
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * count is the two characters, matching the length of enabledFlags. Key 1 rebuilds the action
	 * menu, and key 2 acts only on an enabled character.
	 */
	private static void handleTargetInput() {
		int count = 2;
		if (MainCanvas.pressedKeys.isPressed(3)) {
			equipPickCursor--;
			if (equipPickCursor < 0)
				equipPickCursor = (byte) (count - 1);
		} else if (MainCanvas.pressedKeys.isPressed(4)) {
			equipPickCursor++;
			if (equipPickCursor > count - 1)
				equipPickCursor = 0;
		} else if (MainCanvas.pressedKeys.isPressed(1)) {
			setDetailState(2);
		} else if (MainCanvas.pressedKeys.isPressed(2) && enabledFlags[equipPickCursor]) {
			Item item = MainCanvas.slots[bagIndex];
			PlayerUnit target = MainCanvas.players[equipPickCursor];
			switch (detailCursor) {
			case 0: {
				// swap the bag item with the matching equipment slot
				switch (MainCanvas.slots[bagIndex].kind) {
				case 0:
				case 1:
					MainCanvas.slots[bagIndex] = target.effects[0];
					target.effects[0] = item;
					break;
				case 2:
					MainCanvas.slots[bagIndex] = target.effects[2];
					target.effects[2] = item;
					break;
				case 3:
				case 4:
					MainCanvas.slots[bagIndex] = target.effects[1];
					target.effects[1] = item;
					break;
				default:
					break;
				}
				// Stats are rebuilt and clamped after the swap, because equipment feeds the
				// derived values and the maximum hp and mp.
				target.computeStats();
				target.refreshStats();
				target.recalcStats();
				target.applyPassiveBonuses();
				target.clampStats();
				panelState = 1;
				break;
			}
			case 1:
				switch (MainCanvas.slots[bagIndex].kind) {
				case 5:
					// hp (kind 5) or mp (kind 6) rises by the item's effect value and is capped at
					// the maximum.
					target.hp += item.effectValue;
					if (target.hp > target.maxHp) {
						target.hp = target.maxHp;
					}
					break;
				case 6:
					target.mp += item.effectValue;
					if (target.mp > target.maxMp) {
						target.mp = target.maxMp;
					}
					break;
				default:
					break;
				}
				// Each use takes one from the stack. The menu stays open while some remain, so the
				// same item can be used again. The last use empties the slot and returns to the
				// grid.
				item.setCount(item.count - 1);
				if (item.count <= 0) {
					setDetailState(1);
					MainCanvas.slots[bagIndex] = new Item();
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * In state 2 only key 2 is handled, closing the done dialog and returning to the grid.
	 */
	private static void handleResetInput() {
		switch (resetState) {
		case 0:
			handleResetTargetInput();
			break;
		case 1:
			handleResetTypeInput();
			break;
		case 2:
			if (MainCanvas.pressedKeys.isPressed(2)) {
				setDetailState(1);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Both the done dialog and the bag-full dialog return to the grid on key 2.
	 */
	private static void handleForgeInput() {
		switch (dropState) {
		case 0:
			handleForgeMenuInput();
			break;
		case 1:
			handleForgeItemInput();
			break;
		case 2:
		case 3:
			if (MainCanvas.pressedKeys.isPressed(2)) {
				setDetailState(1);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Picks the character to reset. Key 1 goes back to a freshly built action menu, and key 2
	 * moves on to choosing the reset kind.
	 */
	private static void handleResetTargetInput() {
		int count = 2;
		if (MainCanvas.pressedKeys.isPressed(3)) {
			pageCursor--;
			if (pageCursor < 0)
				pageCursor = (byte) (count - 1);
		} else if (MainCanvas.pressedKeys.isPressed(4)) {
			pageCursor++;
			if (pageCursor > count - 1)
				pageCursor = 0;
		} else if (MainCanvas.pressedKeys.isPressed(1)) {
			setDetailState(2);
		} else if (MainCanvas.pressedKeys.isPressed(2)) {
			resetState = 1;
		}
	}

	/**
	 * Keys 3 and 4 cycle the three options. Key 2 fills dropItems with Item.select using flag bit
	 * 1, 2 or 3 for the option. Gem removal first needs a free bag slot for the gem; without one
	 * the bag-full dialog is shown and no list is built.
	 */
	private static void handleForgeMenuInput() {
		int count = 3;
		if (MainCanvas.pressedKeys.isPressed(3)) {
			dropCursor--;
			if (dropCursor < 0)
				dropCursor = (byte) (count - 1);
		} else if (MainCanvas.pressedKeys.isPressed(4)) {
			dropCursor++;
			if (dropCursor > count - 1)
				dropCursor = 0;
		} else if (MainCanvas.pressedKeys.isPressed(1)) {
			setDetailState(2);
		} else if (MainCanvas.pressedKeys.isPressed(2)) {
			int bagFull = 0;
			switch (dropCursor) {
			case 0: {
				BitFlags filter = new BitFlags();
				filter.setBit(1, 1);
				dropItems = Item.select(filter);
				break;
			}
			case 1: {
				BitFlags filter = new BitFlags();
				filter.setBit(2, 1);
				dropItems = Item.select(filter);
				break;
			}
			case 2:
				if (Item.freeSlots() > 0) {
					BitFlags filter = new BitFlags();
					filter.setBit(3, 1);
					dropItems = Item.select(filter);
					break;
				}
				bagFull = 1;
				break;
			default:
				break;
			}
			if (bagFull == 0) {
				dropState = 1;
				selectedIndex = 0;
				selectedScroll = 0;
			} else {
				dropState = 3;
			}
		}
	}

	/**
	 * Key 3 moves up, lowering the scroll row to a floor of 0. Wrapping from the top lands on the
	 * last item with scroll at min(visibleRows, length) - 1. For example, 12 items and 8 rows take
	 * index 0 to index 11, row 7. Key 4 moves down with the scroll row capped at visibleRows - 1,
	 * and wraps to 0,0 past the end. Key 1 returns to the option menu. Key 0 or key 2 applies the
	 * chosen operation to the selected item.
	 */
	private static void handleForgeItemInput() {
		if (MainCanvas.pressedKeys.isPressed(3)) {
			if (dropItems.length > 0) {
				selectedIndex--;
				if (selectedScroll > 0) {
					selectedScroll--;
				}
				if (selectedIndex < 0) {
					selectedIndex = (byte) (dropItems.length - 1);
					if (visibleRows < dropItems.length) {
						selectedScroll = (byte) (visibleRows - 1);
					} else {
						selectedScroll = (byte) (dropItems.length - 1);
					}
				}
			}
		} else if (MainCanvas.pressedKeys.isPressed(4)) {
			selectedIndex++;
			if (selectedScroll < visibleRows - 1) {
				selectedScroll++;
			}
			if (selectedIndex >= dropItems.length) {
				selectedIndex = 0;
				selectedScroll = 0;
			}
		} else if (!MainCanvas.pressedKeys.isPressed(0)
				&& !MainCanvas.pressedKeys.isPressed(2)) {
			if (MainCanvas.pressedKeys.isPressed(1)) {
				dropState = 0;
			}
		} else if (dropItems != null && selectedIndex >= 0
				&& selectedIndex < dropItems.length
				&& dropItems[selectedIndex] != null) {
			switch (dropCursor) {
			case 0:
				dropItems[selectedIndex] = Item.rerollMainStone(dropItems[selectedIndex]);
				break;
			case 1:
				dropItems[selectedIndex] = Item.openHole(dropItems[selectedIndex]);
				break;
			case 2: {
				// A removed gem is put in the first empty bag slot, if there is one.
				int freeSlot = Item.findEmptySlot();
				if (freeSlot > -1) {
					MainCanvas.slots[freeSlot] = dropItems[selectedIndex].detachStone();
				}
				break;
			}
			default:
				break;
			}
			// Both characters are recalculated because the changed item may be one a character is
			// wearing.
			for (int i = 0; i < MainCanvas.players.length; i++) {
				MainCanvas.players[i].computeStats();
				MainCanvas.players[i].refreshStats();
				MainCanvas.players[i].recalcStats();
				MainCanvas.players[i].applyPassiveBonuses();
			}
			// One unit of the forge item is used up; an empty stack becomes a new Item.
			MainCanvas.slots[bagIndex].setCount(MainCanvas.slots[bagIndex].count - 1);
			if (MainCanvas.slots[bagIndex].count <= 0) {
				MainCanvas.slots[bagIndex] = new Item();
			}
			dropState = 2;
		}
	}

	/**
	 * Picks between resetting stats and resetting talents, then applies the reset to the character
	 * under pageCursor.
	 */
	private static void handleResetTypeInput() {
		int count = 2;
		if (MainCanvas.pressedKeys.isPressed(3)) {
			resetCursor--;
			if (resetCursor < 0)
				resetCursor = (byte) (count - 1);
		} else if (MainCanvas.pressedKeys.isPressed(4)) {
			resetCursor++;
			if (resetCursor > count - 1)
				resetCursor = 0;
		} else if (MainCanvas.pressedKeys.isPressed(1)) {
			setDetailState(2);
		} else if (MainCanvas.pressedKeys.isPressed(2)) {
			PlayerUnit target = MainCanvas.players[pageCursor];
			switch (resetCursor) {
			case 0: {
				byte type = target.kind;
				// Stats go back to the table defaults for the character's kind, with (level - 1) *
				// 5 free points. For example, level 6 regains 25.
				target.baseStats = MainCanvas.playerInfo.getShortArray("player" + type
						+ ".inParaB");
				target.statPoints = (short) ((target.level - 1) * 5);
				break;
			}
			case 1:
				// All 20 talent levels are cleared and level + 3 points are returned, one more for
				// a Player2. For example, level 6 gives 9, or 10 for a Player2.
				target.itemUsage = new byte[20];
				target.talentPoints = (byte) (target.level + 3);
				if (target instanceof Player2) {
					target.talentPoints++;
				}
				break;
			default:
				break;
			}
			target.computeStats();
			target.refreshStats();
			target.recalcStats();
			target.applyPassiveBonuses();
			target.clampStats();
			// As with potions, one unit of the reset item is used and an empty stack becomes a new
			// Item.
			MainCanvas.slots[bagIndex].setCount(MainCanvas.slots[bagIndex].count - 1);
			if (MainCanvas.slots[bagIndex].count <= 0) {
				MainCanvas.slots[bagIndex] = new Item();
			}
			resetState = 2;
		}
	}

	/**
	 * Central bag state change that also rebuilds enabledFlags. State 2 resets the action cursor
	 * and enables entry 0 for kinds up to 4 or entry 1 for other kinds; entry 2 is always enabled.
	 * State 3 resets the character cursor and enables characters by kind. States 0, 1 and 4 only
	 * set panelState.
	 */
	private static void setDetailState(int state) {
		switch (state) {
		case 0:
			panelState = 0;
			break;
		case 1:
			panelState = 1;
			break;
		case 2:
			panelState = 2;
			detailCursor = 0;
			enabledFlags = new boolean[3];
			if (MainCanvas.slots[bagIndex].kind <= 4) {
				enabledFlags[0] = true;
			} else {
				enabledFlags[1] = true;
			}
			enabledFlags[2] = true;
			break;
		case 3:
			panelState = 3;
			equipPickCursor = 0;
			enabledFlags = new boolean[MainCanvas.players.length];
			// Kinds 0 and 3 are enabled for the first character only, kinds 1 and 4 for the second
			// only, and kinds 2, 5 and 6 for both. Other kinds leave every character disabled.
			switch (MainCanvas.slots[bagIndex].kind) {
			case 0:
			case 3:
				enabledFlags[0] = true;
				break;
			case 1:
			case 4:
				enabledFlags[1] = true;
				break;
			case 2:
			case 5:
			case 6:
				enabledFlags[0] = true;
				enabledFlags[1] = true;
				break;
			default:
				break;
			}
			// Inactive characters are disabled whatever the item kind.
			for (int i = 0; i < MainCanvas.players.length; i++) {
				if (!MainCanvas.players[i].active) {
					enabledFlags[i] = false;
				}
			}
			break;
		case 4:
			panelState = 4;
			break;
		default:
			break;
		}
	}

	/**
	 * System tab input: the menu, or the help and options pages hosted by MenuScreen.
	 */
	private static void handleSystemInput() {
		switch (systemState) {
		case 0:
			handleSystemMenuInput();
			break;
		case 1:
			handleSystemSubInput();
			break;
		case 2:
			handleSystemSub2Input();
			break;
		default:
			break;
		}
	}

	/**
	 * Quest input: the list, then the detail view, then the abandon confirmation.
	 */
	private static void handleQuestInput() {
		switch (questState) {
		case 0:
			handleQuestListInput();
			break;
		case 1:
			handleQuestDetailInput();
			break;
		case 2:
			handleQuestAbandonInput();
			break;
		default:
			break;
		}
	}

	/**
	 * Key 1 backs out to the detail view. Key 0 or key 2 deletes the quest, lets every map NPC
	 * refresh its quest state and returns to the list. questIndex is left on the now-empty slot,
	 * and the list handler checks for null before opening it.
	 */
	private static void handleQuestAbandonInput() {
		if (MainCanvas.pressedKeys.isPressed(1)) {
			questState = 1;
		} else if (MainCanvas.pressedKeys.isPressed(0)
				|| MainCanvas.pressedKeys.isPressed(2)) {
			PlayerUnit.units[questIndex] = null;
			for (byte i = 0; i < GameMap.npcs.length; i++) {
				GameMap.npcs[i].updateQuestState();
			}
			questState = 0;
		}
	}

	/**
	 * The detail text scrolls every frame through moveSelection. Key 1 or key 2 closes it and key
	 * 0 asks to abandon.
	 */
	private static void handleQuestDetailInput() {
		PlayerUnit.units[questIndex].moveSelection(PlayerUnit.units[questIndex].textLines);
		if (!MainCanvas.pressedKeys.isPressed(1)
				&& !MainCanvas.pressedKeys.isPressed(2)) {
			if (MainCanvas.pressedKeys.isPressed(0)) {
				questState = 2;
			}
		} else {
			questState = 0;
		}
	}

	/**
	 * The cursor skips empty slots with a do-while. Without the all-empty check first, that loop
	 * would never find a non-null entry and would not end.
	 */
	private static void handleQuestListInput() {
		handleTabInput();
		int empty = 1;
		for (byte i = 0; i < PlayerUnit.units.length; i++) {
			if (PlayerUnit.units[i] != null) {
				empty = 0;
				break;
			}
		}
		if (empty == 0) {
			// skip empty quest entries while moving the cursor
			if (MainCanvas.pressedKeys.isPressed(3)) {
				do {
					questIndex--;
					if (questIndex < 0) {
						questIndex = (byte) (PlayerUnit.units.length - 1);
					}
				} while (PlayerUnit.units[questIndex] == null);
			} else if (MainCanvas.pressedKeys.isPressed(4)) {
				do {
					questIndex++;
					if (questIndex > PlayerUnit.units.length - 1) {
						questIndex = 0;
					}
				} while (PlayerUnit.units[questIndex] == null);
			} else if ((MainCanvas.pressedKeys.isPressed(2)
					|| MainCanvas.pressedKeys.isPressed(0))
					&& PlayerUnit.units[questIndex] != null) {
				questState = 1;
			}
		}
	}

	/**
	 * Key 1 returns to the system menu; every other key goes to MenuScreen's help handler.
	 */
	private static void handleSystemSubInput() {
		if (MainCanvas.pressedKeys.isPressed(1)) {
			systemState = 0;
			return;
		}
		MenuScreen.handleHelpInput(MainCanvas.pressedKeys);
	}

	/**
	 * Keys 3 and 4 cycle through systemSum entries. Entry 0 leaves to the scene saved by open, and
	 * entries 1 and 2 open help and options. Entry 3 saves settings and the game to the current
	 * slot, then unloads the map, frees character resources and enters scene 2. Each of those
	 * stages has its own try, so a failure in one does not stop the next. A save failure is
	 * printed; failures in the later stages are ignored.
	 */
	private static void handleSystemMenuInput() {
		handleTabInput();
		if (MainCanvas.pressedKeys.isPressed(3)) {
			systemCursor--;
			if (systemCursor < 0)
				systemCursor = (byte) (MainCanvas.systemInfo.lookupInt("status.systemSum") - 1);
		} else if (MainCanvas.pressedKeys.isPressed(4)) {
			systemCursor++;
			if (systemCursor > (byte) (MainCanvas.systemInfo.lookupInt("status.systemSum") - 1))
				systemCursor = 0;
		} else if (MainCanvas.pressedKeys.isPressed(2)) {
			switch (systemCursor) {
			case 0:
				GameFlow.enterSceneAt(6, (byte) -1, 7, (byte) sceneCode, sceneArgB, sceneArgC);
				break;
			case 1:
				systemState = 1;
				break;
			case 2:
				systemState = 2;
				break;
			case 3:
				try {
					System.gc();
					MainCanvas.saveSettings();
					MainCanvas.saveGame(MainCanvas.saveSlot);
				} catch (Exception e) {
					System.out.println("save failed: " + e);
				}
				try {
					GameFlow.nextScene = 2;
					GameMap.unload();
					for (int i = 0; i < MainCanvas.players.length; i++) {
						MainCanvas.players[i].releaseResources();
					}
				} catch (Exception e) {
				}
				try {
					GameFlow.enterScene(6, (byte) -1, 2, (byte) -1);
				} catch (Exception e) {
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Key 1 returns to the system menu; every other key goes to MenuScreen's options handler.
	 */
	private static void handleSystemSub2Input() {
		if (MainCanvas.pressedKeys.isPressed(1)) {
			systemState = 0;
			return;
		}
		MenuScreen.handleOptionsInput(MainCanvas.pressedKeys);
	}

	/**
	 * Keys 5 and 6 cycle menuTab through 0 to 5 and load that tab's images. Key 1 leaves the
	 * status screen for the scene saved by open. The calling handler still reads the same key
	 * state after this returns.
	 */
	private static void handleTabInput() {
		if (MainCanvas.pressedKeys.isPressed(5)) {
			menuTab--;
			if (menuTab < 0)
				menuTab = 5;
			switchTab();
		} else if (MainCanvas.pressedKeys.isPressed(6)) {
			menuTab++;
			if (menuTab > 5)
				menuTab = 0;
			switchTab();
		} else if (MainCanvas.pressedKeys.isPressed(1)) {
			GameFlow.enterSceneAt(6, (byte) -1, 7, (byte) sceneCode, sceneArgB, sceneArgC);
			return;
		}
	}

	/**
	 * Tabs 1 to 3 need images that open does not load. Each loader checks for null, so coming back
	 * to a tab does not load its images again.
	 */
	private static void switchTab() {
		switch (menuTab) {
		case 1:
			loadEquipImages();
			break;
		case 2:
			loadBagImage();
			break;
		case 3:
			loadTalentImages();
			break;
		default:
			break;
		}
	}
}
