/**
 * A player unit of kind 0 that passes its overlay part list and remap pairs to PlayerUnit.
 * initNewGame sets level 1, loads base stats from player0.inParaB, recomputes stats, fills hp and
 * mp, equips items 0, 3 and 2, and resets itemUsage so that only entries 1 and 2 are 1. The
 * modifier methods apply the effect0 of skills 4, 8 and 11 when their itemUsage level is above
 * zero, and updateTactic picks the tactic animation by rideMode.
 */
public class Player2 extends PlayerUnit{
	public static final byte[] battleOverlayParts={0,1,2,3,4,5,6,7,8,14};
	public static final byte[][] battlePartRemaps=
		new byte[][]{
			new byte[]{9,0},
			new byte[]{10,0},
	};
	
	public Player2(byte id){
		super(id, battleOverlayParts, battlePartRemaps);
		kind=0;
	}

	public int initNewGame(){
		active=true;
		facing=1;
		level=1;
		phase=0;
		statPoints=0;
		attackType=0;
		baseStats=MainCanvas.playerInfo.getShortArray("player0.inParaB");
		computeStats();
		refreshStats();
		hp=maxHp;mp=maxMp;
		effects[0]=new Item((byte)0,1,false);
		effects[1]=new Item((byte)3,1,false);
		effects[2]=new Item((byte)2,1,false);
		recalcStats();
		level=1;
		for(byte i=0;i<itemUsage.length;i++){
			itemUsage[i]=0;
		}
		itemUsage[0x1]=0x1;
		itemUsage[0x2]=0x1;
		return 1;
	}
	
	public byte getType(){
		return 0;
	}
	
	public int[] applyModifiers(int[] bonus){
		final int skillId=4;
		if(itemUsage[skillId]>0){
			Skill skill=new Skill(this,(byte)0,skillId,itemUsage[skillId]);
			bonus[0]+=bonus[0]*skill.effect0/100;
		}
		return bonus;
	}
	
	public int applyPassiveBonuses(){
		final int skillId=8;
		if(itemUsage[skillId]>0){
			Skill skill=new Skill(this,(byte)0,skillId,itemUsage[skillId]);
			stats[7]+=skill.effect0;
		}
		final int skillId2=11;
		if(itemUsage[skillId2]>0){
			Skill skill=new Skill(this,(byte)0,skillId2,itemUsage[skillId2]);
			stats[2]+=stats[2]*skill.effect0/100;
		}
		return 1;
	}
	
	public void updateTactic(){
		if(rideMode)tactic=new Animation("/playerRideTactic.ani");
		else tactic=new Animation("/playerTactic.ani");
	}
}
