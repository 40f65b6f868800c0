/*
 * Quest objective to meet an NPC or to hand it an item. Only the done byte is saved and restored,
 * in the order in which Quest.readState and writeState call load and save. The item, when there is
 * one, is given and taken one at a time.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

public class NpcTalk extends Record{
	public byte npcId;
	public byte itemId;
	public byte done;
	public Item item;
	//NPC交谈事件
	
	public NpcTalk(byte type,byte npcId,byte itemId){
		super(type);
		this.npcId=npcId;
		this.itemId=itemId;
		// Only positive ids get an item, and giveDeliveryItem and finish do nothing without one.
		if(itemId>0){
			item=new Item(itemId);
		}
		// Starts as done until load restores the saved byte.
		done=1;
	}

	public String toString() {
		String npcname=MainCanvas.tacticInfo.getString(new StringBuffer().append("npc").append(npcId).append(".name").toString());
		StringBuffer sb=new StringBuffer();
		// With an item the text names the item and the NPC; without one it describes a meeting.
		if(itemId!=0){
			sb.append("\u5c06[").append(item.getName()).append("]\u4ea4\u7ed9").append(npcname);// "交付物品"
		}else{
			sb.append("\u4e0e[").append(npcname).append("]\u4f1a\u9762");// "和npcname会面"
		}
			
		return sb.toString();
	}

	/**
	 * 读取NPC编号和交付物品。
	 */
	public static NpcTalk read(DataInputStream dis) throws Exception {
		// The type is fixed at 2, and the NPC id comes before the item id.
		return new NpcTalk((byte)2,dis.readByte(), dis.readByte());
	}

	/**
	 * 在这里只读取flag记录，从存储的记录中读取。
	 */
	public void load(DataInputStream dis) throws Exception {
		this.done = dis.readByte();
	}

	public void save(DataOutputStream dos) throws Exception {
		dos.writeByte(this.done);
	}

	public void hit() {
		this.done = (byte)0x01;
	}

	public boolean isDone() {
		if (done == 1) {
			return true;
		}
		return false;
	}
	public void giveDeliveryItem(){
		if(item!=null){
			Item.add(item, 1);
		}
	}
	public void finish(){
		if(item!=null){
			Item.consumeItems(item, 1);
		}
	}

}
