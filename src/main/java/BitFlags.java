/**
 * 64位的位域工具类。
 * 用这种方式来管理状态。
 */
public class BitFlags {
	public BitFlags(){
		currentBit=0;
	}
	public BitFlags(long ll){
		setBits(ll);
	}
	public void setBits(long ll){
		currentBit=ll;
	}
	public long getBits(){
		return currentBit;
	}
	public boolean isBitSet(int position) {
		// Shifts the wanted bit down to position 0 and masks it. Java uses only the low six bits
		// of a long shift count, so position 64 reads bit 0 again. Example: bits 0b1010 at
		// position 1 give 1.
		int flag = (int) ((currentBit>>position)&0x01);
		if (flag == 0)
			return false;
		else
			return true;
	}
	/**
	 * Aliases of isBitSet, all reading the same bit.
	 */
	public boolean isPressed(int p) { return isBitSet(p); }
	public boolean isSet(int p) { return isBitSet(p); }
	public boolean contains(int p) { return isBitSet(p); }
	/** 设置某一位
	 * @param flag 0未选中，1选中
	 */
	public void setBit(int position, int flag) {
		// Zero clears the bit with an inverted mask. Any other flag is shifted and ORed in, so
		// only a flag of 1 sets exactly the one bit.
		if (flag == 0)
			currentBit = ~(1L << position) & currentBit;
		else
			currentBit = ((long) flag << position) | currentBit;
	}
	/** 清除所有位
	 */
	public void clear(){
		currentBit=0;
	}
	private long currentBit;
	/**
	 * Prints only the raw long value, e.g. "currentBit:5" for bits 0 and 2.
	 */
	public String toString() {
		return new StringBuffer("currentBit:")
				.append(currentBit).toString();
	}
}
