/*
 * Quest objective that asks the player to gather a number of one item from one enemy type.
 * Progress is not kept in the record: isDone, toString and describe all read the current inventory
 * count through Item.getCount, addProgress grants the target amount and finish consumes it, so
 * load, save and hit have nothing to do.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

public class EnemyHunt extends Record {
	public byte enemyIndex; // 敌人种类
	public Item item; // 需要获取的物品
	public byte targetCount; // 需要获取的数目
	public byte percent; // 百分比，最大100

	public EnemyHunt(byte type,byte enemyIndex, byte itemId, byte count, byte percent) {
		super(type);
		this.enemyIndex = enemyIndex;
		this.item = new Item(itemId);
		this.targetCount = count;
		this.percent = percent;
		// Clamps the percentage to 100, since a byte could otherwise reach 127.
		if (this.percent > 100) {
			this.percent = 100;
		}
	}

	public String toString() {
		StringBuffer buff = new StringBuffer();
		short m = Item.getCount(this.item);
		// Loads the shared enemy table on first use. describe does the same, so either method can
		// be called first.
		if (MainCanvas.infoTableD == null) {
			MainCanvas.infoTableD = new ConfigFile("/enemy.info");
		}
		// enemyIndex is one-based here: index 3 picks typeNames[2], and the key is built as "e"
		// plus that name plus ".name".
		String enemyName=MainCanvas.infoTableD.getString(new StringBuffer().append("e").append(Enemy.typeNames[this.enemyIndex-1]).append(".name").toString());
		buff.append("\u4ece[").append(enemyName).append("]")
				.append("\u63a0\u593a[").append(this.item.getName())
				.append("] ")
				.append(m).append("/").append(this.targetCount);
		if (isDone()) {
			buff.append(" \u221a");
		}
		return buff.toString();
	}
	
	public String describe() {
		if (MainCanvas.infoTableD == null) {
			MainCanvas.infoTableD = new ConfigFile("/enemy.info");
		}
		short m = Item.getCount(this.item);
		StringBuffer buff = new
		StringBuffer(new StringBuffer().append("\u5bfb\u83b7[").append(
				item.getName()).append("] "
				).append(m).append("/").append(targetCount).toString());
		if (isDone()) {
			buff.append(" \u221a");// 完成
		}
		return buff.toString();
	}

	/**
	 * 读取敌人种类、物品、数目和百分比。
	 */
	public static EnemyHunt read(DataInputStream dis) throws Exception {
		// The type is fixed at 1, and the four bytes follow in constructor order: enemy, item id,
		// count, percent.
		return new EnemyHunt((byte)1,dis.readByte(), dis.readByte(), dis.readByte(),
				dis.readByte());
	}

	public void load(DataInputStream dis) {
	}

	public void save(DataOutputStream dos) {
	}

	public void hit() {
	}

	public boolean isDone() {
		// Done once the held count reaches the target, e.g. 5 held of 5 needed. Holding more than
		// needed still counts as done.
		if (Item.getCount(this.item) >= this.targetCount) {
			return true;
		}
		return false;
	}

	// 增加一定数量物品
	public void addProgress() {
		// Adds the full target amount at once, which on its own makes isDone true.
		Item.add(this.item, targetCount);
	}

	public void finish() {
		Item.consumeItems(this.item, targetCount);
	}
}
