/*
 * A timed effect one actor puts on another in battle. The constructor reads settings for its type
 * from MainCanvas.buffInfo under the key "buff" plus the type number, then calls loadAssets, which
 * for visible buffs loads the image and places the animation at the target. applyEffect changes
 * hp, mp, threat or evasion by type. update advances the animation and clears active when
 * remaining runs out. Time type 0 spends one unit per applyEffect call, and time type 1 loses 100
 * per update while BattleScene.state is 1.
 */
import javax.microedition.lcdui.Graphics;

public class Buff{
	public String buffKey;
	public byte buffType;		//Save Data
	public int duration;
	public int value;
	public boolean active=true;
	
	public Animation animation;
	public int remaining;
	public long startTime;

		
	public Actor owner;
	public Actor target;
	public boolean visible;
	public String aniPath;
	public String imgPath;
	public int[] offset;
	public byte timeType;
	public ImageCache image;
		
	public String name;
	public String[] info;
	
	public Buff(byte buffType,Actor owner,Actor target,int value,int duration){
		this.owner=owner;
		this.target=target;
		this.value=value;
		this.duration=duration;
		remaining=duration;
		this.buffType=buffType;
		buffKey="buff"+buffType;
		
		// getInt yields -1 for a missing key, so the buff is shown only when its visible setting
		// is absent; any other stored number hides it.
		if(MainCanvas.buffInfo.getInt(buffKey+".visible")!=-1)visible=false;
		else visible=true;
		
		aniPath=MainCanvas.buffInfo.getString(buffKey+".ani");
		if(aniPath==null)aniPath=buffKey+".ani";
		imgPath=MainCanvas.buffInfo.getString(buffKey+".img");
		if(imgPath==null)imgPath=buffKey+".png";
		offset=MainCanvas.buffInfo.getIntArray(buffKey+".offset");
		timeType=(byte)MainCanvas.buffInfo.getInt(buffKey+".timeType");

		name=MainCanvas.buffInfo.getString(buffKey+".name");
		info=MainCanvas.buffInfo.getStringArray(buffKey+".info");
		
		startTime=System.currentTimeMillis();
		
	    loadAssets();
	}
	
	public void loadAssets(){
		if(visible){
			image=ImageCache.load("/"+imgPath);
			animation=new Animation("/"+aniPath);
			
			byte attachSite=0;
			int x=target.posX;
			int y=target.posY;
			// offset holds a flag and then x and y shifts; a flag of 1 starts from the target's
			// first eye point instead of its position.
			if(offset[0]==1){
				x+=target.eye[attachSite*2+0];
				y+=target.eye[attachSite*2+1];
			}
			x+=offset[1];
			y+=offset[2];
			animation.setActionAt(0,x,y);
		}
	}
	
	public void applyEffect(){
		switch(buffType){
		case 1:
		case 10:{
			// Heals value percent of maxHp, at least 1: value 5 with maxHp 300 gives 15.
			int value=this.value*target.maxHp/100;
			if(value==0)value=1;
			target.hp+=value;
			if(target.hp>target.maxHp)target.hp=target.maxHp;
			BattleScene.addDamage(target,-value,(byte)8);
			break;
		}
		case 7:
			// Damage is value percent of the owner's stats[2], at least 1: stats[2] of 40 at value
			// 50 gives 20.
			int damage=owner.stats[2]*this.value/100;
			if(damage==0)damage=1;
			target.hp-=damage;
			if(target instanceof Enemy){
				((Enemy)target).addThreat(damage,owner);
			}
			BattleScene.addDamage(target,damage,(byte)8);
			if(target.hp<0)target.hp=0;
			break;
		case 8:    //raise the weight of slot 1
			if(target instanceof Enemy){
				int weight=0;
				switch(owner.attackType){
				case 0:
					weight=owner.stats[0]*3/10;
					break;
				case 1:
				default:
					weight=owner.stats[2]*3;
					break;
				}
				
				// Finds the top threat among active, living players; slot 1 is raised to it and
				// then weight is added, so slot 1 leads by weight.
				int smax=0;
				int index=0;
				for(int i=0;i<((Enemy)target).threat.length;i++){
					if(((Enemy)target).threat[i]>smax&&MainCanvas.players[i].active&&MainCanvas.players[i].hp>0){
						smax=((Enemy)target).threat[i];
						index=i;
					}
				}
				if(index!=1)((Enemy)target).threat[1]=smax;
				((Enemy)target).threat[1]+=weight;
			}
			break;
		case 15:    //lower the weight of slot 1
			{
				int weight=0;
				switch(owner.attackType){
				case 0:
					weight=owner.stats[0]*3/10;
					break;
				case 1:
				default:
					weight=owner.stats[2]*3;
					break;
				}
				
				// The cast is unchecked, so target must be an Enemy here. Slot 1 drops to the
				// lowest living threat minus weight: threats {40,90,20} with weight 15 leave 5.
				int smax=99999;
				int index=0;
				for(int i=0;i<((Enemy)target).threat.length;i++){
					if(((Enemy)target).threat[i]<smax&&MainCanvas.players[i].active&&MainCanvas.players[i].hp>0){
						smax=((Enemy)target).threat[i];
						index=i;
					}
				}
				if(index!=1)((Enemy)target).threat[1]=smax;
				((Enemy)target).threat[1]-=weight;
			}
			break;
		case 9:
		case 11:
			target.mp+=value;
			if(target.mp>target.maxMp)target.mp=target.maxMp;
			break;
		case 16:
			target.hp+=value;
			if(target.hp>target.maxHp)target.hp=target.maxHp;
			BattleScene.addDamage(target,-value,(byte)8);
			break;
		case 14:			//miss
			target.evasion=10000;
			break;
		}
		// A missing timeType reads as -1, so neither this switch nor update counts it down.
		switch(timeType){
		case 0:
			remaining--;
			break;
		case 1:
			break;
		}
	}
	
	public void drawLabel(Graphics g,int x,int y,int x2){
		if(name!=null){
			int c=0;
			// An info[0] of "0" draws green and anything else red, so info must be present
			// whenever name is.
			if(info[0].equals("0"))c=0<<16|117<<8|0;
			else c=192<<16|0<<8|0;
			MainCanvas.drawText(g,name,99,0,x,y,0,c,false,0);
			MainCanvas.drawGauge(g,false,remaining,duration,x+Screen.labelWidth+2,y+(Screen.lineHeight-6)/2,x2-(Screen.labelWidth+2),6,c,54<<16|75<<8|39);
		}
	}
	
	public void update(){
		if(animation!=null)animation.advance();
		switch(timeType){
		case 0:
			if(remaining<=0)active=false;
			break;
		case 1:
			if(BattleScene.state==1&&active){
				// duration uses the same units, so 3000 lasts 30 updates in state 1.
				remaining-=100;
				if(remaining<=0){
					remaining=0;
					active=false;
				}
			}
			break;
		}
	}
	
	public void draw(Graphics g){
		if(animation!=null)animation.draw(g,image.image);
	}
}
