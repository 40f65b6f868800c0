import java.io.DataInputStream;
import java.io.DataOutputStream;

public class EnemyRecord extends Record{
	public byte kind;
	public byte hp;				//Record Data
	public byte maxHp;
	
	public EnemyRecord(byte slot,byte kind,byte maxHp){
		super(slot);
		this.kind=kind;
		this.maxHp=maxHp;
	}
	
	public String toString(){
		if(MainCanvas.infoTableD==null)MainCanvas.infoTableD=new ConfigFile("/enemy.info");
		StringBuffer text=new StringBuffer("击败["+MainCanvas.infoTableD.getString("e"+Enemy.typeNames[kind-1]+".name")+"] "+hp+"/"+maxHp);
		if(isDone())text.append(" √");
		return text.toString();
	}
	
	public static EnemyRecord read(DataInputStream in)throws Exception{
		return new EnemyRecord((byte)0,in.readByte(),in.readByte());
	}
	
	public void hit(){
		hp++;
	}
	
	public void load(DataInputStream in)throws Exception{		
		hp=in.readByte();
	}
	
	public void save(DataOutputStream out)throws Exception{
		out.writeByte(hp);
	}
	
	public boolean isDone(){
		return hp>=maxHp;
	}
}
