/**
 * 二进制布尔数组
 * 
 */
public class ByteFlags {
    private byte currentBit;
    
    public ByteFlags(){
        currentBit=0;
    }
    
    public ByteFlags(int _currentBit){
        setValue(_currentBit);
    }
    
    /**
     * 设置
     */
    public void setValue(int _currentBit){
        // Only the low 8 bits are kept, so 0x1C0 stores 0xC0.
        currentBit=(byte)_currentBit;
    }
    
    /**
     * 判断数组某位是否为1，或者0
     */
    public boolean isBitSet(int bitPoint){ //0-7
        if((currentBit>>bitPoint&1)==0)
            return false;
        return true;
    }
    
    /**
     * 设置标志位
     */
    public void setBit(int bitPoint,int v){
        if(v==0)
            currentBit=(byte)(~(~(v | 65534 ) << bitPoint) & currentBit);
        else
            currentBit=(byte)((v << bitPoint) | currentBit);
    }
    
    public String toString() {
        return "currentBit:"+currentBit;
    }
}
