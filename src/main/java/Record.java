import java.io.DataInputStream;
import java.io.DataOutputStream;

public abstract class Record{
	public byte slot;			//Combine Data
	
	public Record(byte slot){
		this.slot=slot;
	}
	
	public abstract void save(DataOutputStream out)throws Exception;
	
	public abstract void load(DataInputStream in)throws Exception;
	
	public abstract void hit();
	
	public abstract boolean isDone();
}
