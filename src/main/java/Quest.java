/*
 * Quest definition read from a /q<id>.quest resource and drawn as a paged window. The file holds
 * the title and header bytes, two description texts, the objective records each behind a type tag,
 * two short reward values and the reward items. The static readers peek at single header bytes by
 * skipping fields in that same order. Saved progress goes through writeState and readState per
 * objective and per reward item, so both must run over the same quest in the same order.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

//任务

public class Quest {
	
	public byte questId;
	public byte level;
	public String title;
	public byte highlight;		//1：高亮任务。0：正常任务。
	public byte repeatable;
	public byte prerequisiteId;
	public byte rewardGold;
	public byte rewardExp;
	public byte rewardItem;
	public byte acceptTalkId;
	public byte completeTalkId;
	public Record[] entries;
	public short rewardPoints;
	public short bonusPoints;
	public Item[] rewardItems;	
	public String[] textLines;	//描述，可分页
	public String[] altTextLines;	//描述，可分页
	public byte selectedIndex;

	/**
	 * Used by the static readers and the constructor only to reach getClass for resource lookup.
	 */
	public static Quest instance = new Quest();

	//读取指定任务文件中标题后的第三个字节
	public static byte readPrerequisite(int id) {
		// Skips the title, highlight and repeatable bytes. Any read failure returns 0.
		String fileName = new StringBuffer().append("/q").append(id).append(".quest").toString();
		InputStream is = instance.getClass().getResourceAsStream(fileName);
		DataInputStream dis = new DataInputStream(is);
		try {
			dis.readUTF();
			dis.readByte();
			dis.readByte();
			return dis.readByte();
		} catch (Exception ex) {
		} finally {
			try { dis.close(); } catch (Exception ex) { }
		}
		return 0;
	}
	
	/**
	 * Reads the second byte after the title, returning 0 on any read failure.
	 */
	public static byte readRepeatable(int id) {
		String fileName = new StringBuffer().append("/q").append(id).append(".quest").toString();
		InputStream is = instance.getClass().getResourceAsStream(fileName);
		DataInputStream dis = new DataInputStream(is);
		try {
			dis.readUTF();
			dis.readByte();
			return dis.readByte();
		} catch (Exception ex) {
		} finally {
			try { dis.close(); } catch (Exception ex) { }
		}
		return 0;
	}
	
		public static byte readHighlight(int id) {
		String fileName = new StringBuffer().append("/q").append(id).append(".quest").toString();
		InputStream is = instance.getClass().getResourceAsStream(fileName);
		DataInputStream dis = new DataInputStream(is);
		try {
			dis.readUTF();
			// The first byte after the title.
			return dis.readByte();
		} catch (Exception ex) {
		} finally {
			try { dis.close(); } catch (Exception ex) { }
		}
		return 0;
	}

	//用于创建任务，参数1-任务id,参数2-是否读取物品数据
	public Quest(int id, boolean all) {
		this.questId=(byte)id;
		String fileName = new StringBuffer().append("/q").append(id).append(".quest").toString();
		InputStream is = instance.getClass().getResourceAsStream(fileName);
		DataInputStream dis = new DataInputStream(is);
		try {
			title = dis.readUTF();
			highlight = dis.readByte();		//1高亮，0不高亮
			if (highlight == 1) {
				title = new StringBuffer().append("\u2605").append(title)
						.append("\u2605").toString();					//高亮的话，前后加上星号，五角星符号。
			}
			repeatable = dis.readByte();
			prerequisiteId = dis.readByte();
			rewardGold = dis.readByte();
			rewardExp = dis.readByte();
			rewardItem = dis.readByte();
			acceptTalkId = dis.readByte();
			completeTalkId = dis.readByte();
			level = dis.readByte();
			
			String acceptText = dis.readUTF();
			String completeText = dis.readUTF();
			
			// Each entry is a type tag followed by that record's own bytes: 0 EnemyRecord, 1
			// EnemyHunt, 2 NpcTalk.
			byte entryCount=dis.readByte();
			entries=new Record[entryCount];
			for (byte i =0; i < entries.length; i++) {
				switch(dis.readByte()){
				case 0:
					entries[i]=(EnemyRecord.read(dis));	//通过read直接返回数据赋给某个数组元素
					break;
				case 1:
					entries[i]=(EnemyHunt.read(dis));	
					break;
				case 2:
					entries[i]=(NpcTalk.read(dis));	
					break;
				}
			}

			rewardPoints = dis.readShort();
			bonusPoints = dis.readShort();

			byte itemCount = dis.readByte();
			this.rewardItems = new Item[itemCount];
			for (byte i = 0; i < this.rewardItems.length; i++) {
				// Without all, the item bytes are not read and placeholders are made instead.
				// Nothing later in the file is read, so the other fields still line up.
				if (all) {
					readRewardItem(dis, i);
				} else {
					this.rewardItems[i] = new Item();
				}
			}
			// Example: panel height 200, line height 16, two entries and one reward item give 200
			// - 16*6 - 12 = 92 pixels for the description.
			int len=GameMap.panelHeight-Screen.lineHeight*(1+entries.length+rewardItems.length+2)-12;		//算出描述区域的高度
			this.textLines = MainCanvas.splitText(acceptText, GameMap.panelWidth,
					len);
			this.altTextLines = MainCanvas.splitText(completeText, GameMap.panelWidth,
					len);
			this.selectedIndex = 0;

		} catch (Exception e) {
			// A parse failure is printed and leaves only the fields read so far.
			e.printStackTrace();
		} finally {
			try { dis.close(); } catch (Exception e) { }
		}
	}

	private void readRewardItem(DataInputStream dis, byte i) throws Exception {
		byte id = dis.readByte();
		byte count = dis.readByte();
		byte seed = dis.readByte();
		byte state=dis.readByte();
		//为0时随机生成
		if (count == 0) {
			// Item id 7 gets a random count from 1 to 10, and all others from 1 to 5.
			if (id == 7) {
				count = (byte)MainCanvas.randomInt(1, 10);
			} else {
				count = (byte)MainCanvas.randomInt(1, 5);
			}
		}
		if (seed == 0) {
			// Example: count 3 with seed 0 draws a seed from 16 to 20.
			seed = (byte)MainCanvas.randomInt(count * 5 + 1, count * 5 + 5);
		}
		switch (id) {
// Id 11 uses the single-argument constructor with the count.
case 11:
	this.rewardItems[i] = new Item(count);
	break;
default:
	this.rewardItems[i] = new Item(id, count, seed, false);	
	break;
		}
		if (state != 0) {
			this.rewardItems[i].setCount(state); //不要重造一个物品！直接改变状态就是了！
		}
	}

	public Quest() {
	}

	/**
	 * An empty objective list counts as complete.
	 */
	public boolean isComplete() {
		for (int i = 0; i < entries.length; i++) {
			if (!entries[i].isDone()) {
				return false;
			}
		}
		return true;
	}

	public void draw(Graphics g, boolean isActive) {
		short width = GameMap.panelWidth;
		short height = GameMap.panelHeight;
		int x = Screen.width / 2 - width / 2;
		int y = Screen.height / 2 - height / 2;
		MainCanvas.drawWindow(g, x, y, width, height);
		int startY = y ;					//从窗口y位置开始

		MainCanvas.drawText(g, title, 99, 17, x
				+ width / 2, startY, 0, 0,
				false, 0);
		startY += Screen.lineHeight+1;

		for (byte i = 0; i < entries.length; i++) {
			MainCanvas.drawText(g, new StringBuffer(entries[i].toString()).toString(), 99,
					0, x + 1, startY, 0, 29952,
					false, 0);
			startY += Screen.lineHeight;
		}
		MainCanvas.drawHighlightLine(g, x + 1, startY, x + width - 1, startY);
		startY += 2;
		boolean isReset = false;
		if (isActive) {
			// The two page arrays can differ in length, so an index valid for one may be out of
			// range for the other. In that case it is reset to the first page.
			if ((selectedIndex < 0) || (selectedIndex >= this.textLines.length)) {
				isReset = true;
			}
		} else {
			if ((selectedIndex < 0)
					|| (selectedIndex >= this.altTextLines.length)) {
				isReset = true;
			}
		}
		if (isReset) {
			selectedIndex = 0;
		}
		String text;
		if (isActive) {
			text = this.textLines[selectedIndex];
		} else {
			text = this.altTextLines[selectedIndex];
		}
		MainCanvas.drawTextSimple(g, text,width /Screen.charWidth, 0, x+1, startY, 0,3558183, false,0);

		byte len = (byte) (isActive ? this.textLines.length : this.altTextLines.length);
		// The arrows beside the window appear only when there is more than one page.
		if (len > 1) {
			MainCanvas.drawBrownTri(g, x - 2, y + height / 2, 2);
			MainCanvas.drawBrownTri(g, x + width + 1, y + height / 2, 3);
		}
		// The reward block is anchored at the bottom: one line for the points row plus one per
		// reward item, and 2 more pixels for the rule.
		startY = y + height - 1 - Screen.lineHeight * (rewardItems.length + 1) - 2;
		MainCanvas.drawNumberWithArrow(g, selectedIndex + 1, len,
				24, x + width - 1, startY - 2 - 4, 0);
		//画横线
		MainCanvas.drawHighlightLine(g, x + 1, startY, x + width - 1, startY);
		startY += 2;
		int tmpX=x+1;
		MainCanvas.drawText(g, "奖励", 99,
				0, tmpX, startY, 0,
				29952, false, 0);
		// Skips the two-character label plus an 8-pixel gap.
		tmpX +=Screen.charWidth * 2 + 8;
		// Resets the clip to the whole screen so an earlier clip can't cut off the icon.
		g.setClip(0, 0, Screen.width, Screen.height);
		// Anchor 6 is LEFT | VCENTER, which centres the icon on the text line.
		g.drawImage(MainCanvas.coinExpImage.image, tmpX, startY+Screen.lineHeight/2,6);
		tmpX += 12;
		String str = new StringBuffer().append("").append(this.rewardPoints).toString();
		MainCanvas.drawText(g, str, 99,
				0, tmpX, startY, 0,
				29952, false, 0);
		tmpX +=MainCanvas.font.stringWidth(str)+6;
		g.setClip(0, 0, Screen.width, Screen.height);
		g.drawImage(MainCanvas.coinSilverImage.image, tmpX, startY+Screen.lineHeight/2, 6);
		tmpX += 12;
		str = new StringBuffer().append("").append(this.bonusPoints).toString();
		MainCanvas.drawText(g, str, 99,
				0, tmpX, startY, 0,
				29952, false, 0);
		startY += Screen.lineHeight;
		for (byte i = 0; i < this.rewardItems.length; i++) {
			this.rewardItems[i].drawItem(g, x + 1, startY + Screen.lineHeight * i, width - 2, 0,
					true, 0, false, true);
		}

	}

	/**
	 * 移动选项
	 * 向左，选中选项向前移动，如果选项小于0则返回最后选项
	 * 向右，选中选项向后移动，如果选项大于最后一项则返回到第一项
	 * 循环切换
	 */
	public void moveSelection(String[] items) {
		// Bit 5 steps back and bit 6 steps forward, wrapping around: with 3 pages, back from 0
		// gives 2 and forward from 2 gives 0.
		if (MainCanvas.pressedKeys.isBitSet(5)) {
			this.selectedIndex = (byte)(this.selectedIndex - 1);
			if (this.selectedIndex < 0) {
				this.selectedIndex = (byte)(items.length - 1);
			}
		} else if (MainCanvas.pressedKeys.isBitSet(6)) {
			this.selectedIndex = (byte)(this.selectedIndex + 1);
			if (this.selectedIndex > items.length - 1) {
				this.selectedIndex = 0;
			}
		}
	}

	/**
	 * 加载状态
	 */
	public void readState(DataInputStream dis) throws Exception {
		// Reads in the order writeState writes: all objectives first, then all reward items.
		for (byte i = 0; i < this.entries.length; i++) {
			this.entries[i].load(dis);
		}
		for (byte i = 0; i < this.rewardItems.length; i++) {
			this.rewardItems[i].readFrom(dis);
		}
	}

	/**
	 * 保存状态
	 */
	public void writeState(DataOutputStream dos) throws Exception {
		for (byte i = 0; i < this.entries.length; i++) {
			this.entries[i].save(dos);
		}
		for (byte i = 0; i < this.rewardItems.length; i++) {
			this.rewardItems[i].save(dos);
		}
	}
}
