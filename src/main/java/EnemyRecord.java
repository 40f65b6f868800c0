/*
 * A goal of killing targetCount enemies of one kind: hit adds a kill, and isDone holds once killed
 * reaches targetCount. read builds a record from kind and target bytes with type 0, while save and
 * load carry only killed.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

public class EnemyRecord extends Record{
	public byte kind;
	public byte killed;				//Record Data
	public byte targetCount;
	
	public EnemyRecord(byte slot,byte kind,byte targetCount){
		super(slot);
		this.kind=kind;
		this.targetCount=targetCount;
	}
	
	public String toString(){
		if(MainCanvas.infoTableD==null)MainCanvas.infoTableD=new ConfigFile("/enemy.info");
		// kind starts at 1, so kind 1 names Enemy.typeNames[0].
		StringBuffer text=new StringBuffer("击败["+MainCanvas.infoTableD.getString("e"+Enemy.typeNames[kind-1]+".name")+"] "+killed+"/"+targetCount);
		if(isDone())text.append(" √");
		return text.toString();
	}
	
	public static EnemyRecord read(DataInputStream in)throws Exception{
		return new EnemyRecord((byte)0,in.readByte(),in.readByte());
	}
	
	public void hit(){
		killed++;
	}
	
	public void load(DataInputStream in)throws Exception{		
		killed=in.readByte();
	}
	
	public void save(DataOutputStream out)throws Exception{
		out.writeByte(killed);
	}
	
	public boolean isDone(){
		return killed>=targetCount;
	}
}
