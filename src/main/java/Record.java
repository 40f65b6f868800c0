/*
 * Base for recorded goals: subclasses save and load their state, count a hit and report
 * completion.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

public abstract class Record{
	public byte type;
	
	public Record(byte type){
		this.type=type;
	}
	
	public abstract void save(DataOutputStream out)throws Exception;
	
	public abstract void load(DataInputStream in)throws Exception;
	
	public abstract void hit();
	
	public abstract boolean isDone();
}
