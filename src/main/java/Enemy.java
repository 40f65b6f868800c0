/*
 * Builds one battle enemy and runs its turn logic. The constructor picks a 1-based type, and load
 * reads every per-type value from MainCanvas.infoTableD under keys built as "e" + typeNames[type -
 * 1] + suffix. Each update advances the animation, chooses the next action and picks the target
 * again from the threat weights. useSkill turns that target and the skill table into BattleScene's
 * current skill, range and state, and addThreat raises weights from player damage so later updates
 * can switch target.
 */
import javax.microedition.lcdui.Graphics;

public class Enemy extends Actor
{
  public byte type;
  public static final String[] typeNames = { "Lamaster", "LuShu", "XingXing", "XingXingKing", "Zheng", "YuQiang", "Wolf", "Ghost", "Soul", "Skeleton", "SkeletonNaga", "LamasterSoul", "HeiWuChang", "BaiWuChang", "Zumbie", "ZumbieR", "SheBiShi", "RuYue", "HuaShe", "JuMang" };

  /**
   * Weight per player slot: it starts at 1, the first target gets 2, addThreat adds damage, and
   * pickTarget sets dead players to -1.
   */
  public int[] threat;

  public Skill[] skills;
  public PlayerUnit target;
  /**
   * One row per skill: [0] is the trigger kind (0 = chance roll, 3 = chance roll below an HP
   * threshold), [1] is the HP threshold percent used by kind 3, and [2] is the chance percent.
   */
  public byte[][] skillParams;
  public byte attack;

  public Enemy(int mapIndex, byte index)
  {
    slot = index;
    boolean validType = false;
    // A non-negative battleData entry for this slot fixes the type; otherwise, or when there is no
    // battle data, a random type for the map is drawn.
    if (GameMap.battleData != null)
      if (GameMap.battleData[index] >= 0) {
        validType = true;
        type = GameMap.battleData[index];
      }
    if (!validType) {
      type = randomType(mapIndex);
    }
    load(mapIndex, type, index);
  }

  public static byte randomType(int mapIndex)
  {
    byte type = 1;
    switch (mapIndex)
    {
    default:
      int length = Camera.enemyTypes[mapIndex].length;
      type = Camera.enemyTypes[mapIndex][MainCanvas.randomInt(0, length - 1)];
    }

    return type;
  }

  private void load(int mapIndex, byte type, byte index) {
    this.type = type;
    slot = index;

    name = MainCanvas.infoTableD.getString("e" + typeNames[(type - 1)] + ".name");

    super.setType((byte)MainCanvas.infoTableD.getInt("e" + typeNames[(type - 1)] + ".type"));
    attack = (byte)MainCanvas.infoTableD.getInt("e" + typeNames[(type - 1)] + ".atk");

    size = (byte)MainCanvas.infoTableD.getInt("e" + typeNames[(type - 1)] + ".size");
    if (size < 0)
      size = 0;
    String aniPath = MainCanvas.infoTableD.getString("e" + typeNames[(type - 1)] + ".ani");
    if (aniPath == null)
      aniPath = "/e" + typeNames[(type - 1)] + ".ani";
    battleAnim = new Animation(aniPath);

    posX = BattleScene.rightSlots[index][0];
    posY = BattleScene.rightSlots[index][1];

    homeX = BattleScene.rightSlots[index][0];
    homeY = BattleScene.rightSlots[index][1];

    battleAnim.setActionAt(0, posX, posY);

    switch (type)
    {
    default:
      byte m;
      if (hitFrames == null) {
        hitFrames = MainCanvas.infoTableD.getIntArray("e" + typeNames[(type - 1)] + ".hitFrame");
      }
      if (eye == null) {
        eye = MainCanvas.infoTableD.getIntArray("e" + typeNames[(type - 1)] + ".eye");
      }
      short[] paraB = MainCanvas.infoTableD.getShortArray("e" + typeNames[(type - 1)] + ".paraB");
      short[] paraM = MainCanvas.infoTableD.getShortArray("e" + typeNames[(type - 1)] + ".paraM");
      // Base level m is 10 for map type -1, the player's level for map types 15 to 17, and the map
      // level otherwise; level is drawn from m - 1 to m + 1 and clamped to at least 1, so m = 1
      // can give 0, which becomes 1.
      switch (GameMap.mapType)
      {
      case -1:
        m = 10;
        break;
      case 15:
      case 16:
      case 17:
        m = GameMap.playerLevel;
        break;
      default:
        m = GameMap.mapLevel;
      }
      level = (byte)MainCanvas.randomInt(m - 1, m + 1);
      if (level <= 0)
        level = 1;
      hp = (maxHp = (short)(calcStat(paraB, paraM, 0) * 3 / 2));
      mp = (maxMp = (short)(calcStat(paraB, paraM, 1) * 2 / 3));

      // Slots 0 to 8 come from para columns 2 to 10, with column 4 scaled by 7/5 and column 7 by
      // 2/3; stats refers to this same array.
      baseStats = new short[10];
      baseStats[0] = calcStat(paraB, paraM, 2);
      baseStats[1] = calcStat(paraB, paraM, 3);
      baseStats[2] = (short)(calcStat(paraB, paraM, 4) * 7 / 5);

      baseStats[3] = calcStat(paraB, paraM, 5);
      baseStats[4] = calcStat(paraB, paraM, 6);
      baseStats[5] = (short)(calcStat(paraB, paraM, 7) * 2 / 3);

      baseStats[6] = calcStat(paraB, paraM, 8);
      baseStats[7] = calcStat(paraB, paraM, 9);
      baseStats[8] = calcStat(paraB, paraM, 10);
      stats = baseStats;

      threat = new int[MainCanvas.players.length];
      for (m = 0; m < threat.length; m++) {
        threat[m] = 1;
      }
      // The first target is a random active player.
      do m = (byte)MainCanvas.randomInt(0, MainCanvas.players.length - 1); while (!MainCanvas.players[m].active);
      // The chosen player starts one point above the others, so pickTarget keeps it until damage
      // changes the weights; the loop above repeats until it draws an active player.
      threat[m] = 2;

      target = MainCanvas.players[m];

      int skillCount = MainCanvas.infoTableD.getInt("e" + typeNames[(type - 1)] + ".skillSum");
      if (skillCount <= 0)
        skillCount = 1;
      skills = new Skill[skillCount];
      skillParams = new byte[skillCount][3];
      // Skill level rises every five enemy levels, e.g. level 7 gives 7 / 5 + 1 = 2.
      int skillLevel = level / 5 + 1;
      for (int i = 0; i < skills.length; i++) {
        int[] skillData = MainCanvas.infoTableD.getIntArray("e" + typeNames[(type - 1)] + ".skillHigh" + i);
        if (skillData.length == 1) {
          skillData = MainCanvas.infoTableD.getIntArray("e" + typeNames[(type - 1)] + ".skill" + i);
        }
        skills[i] = new Skill(this, (byte)skillData[0], skillData[1], skillLevel);
        skillParams[i][0] = (byte)skillData[2];
        skillParams[i][1] = (byte)skillData[3];
        skillParams[i][2] = (byte)skillData[4];
      }
      break;
    }
  }

  private short calcStat(short[] paraB, short[] paraM, int idx)
  {
    // Integer math: paraB 20, paraM 10 and level 7 give 20 * 3 / 2 + 10 * 7 / 5 = 30 + 14 = 44.
    return (short)(paraB[idx] * 3 / 2 + paraM[idx] * level / 5);
  }

  public void paint(Graphics graphics)
  {
    if (phase < 2) {
      MainCanvas.drawShadow(graphics, posX, BattleScene.shakeOffset + posY, size);
      if (battleImage == null) {
        String imgPath = MainCanvas.infoTableD.getString("e" + typeNames[(type - 1)] + ".img");
        if (imgPath == null) {
          imgPath = "/e" + typeNames[(type - 1)] + ".png";
        }
        battleImage = ImageCache.load(imgPath);
      }
      battleAnim.drawAt(graphics, battleImage.image, posX, BattleScene.shakeOffset + posY);
      if (BattleScene.castingTexture != null) {
        castAnim.drawAt(graphics, BattleScene.castingTexture.image, posX, BattleScene.shakeOffset + posY);
      }
      for (int i = 0; i < buffs.length; i++) {
        if (buffs[i] != null) {
          buffs[i].draw(graphics);
        }
      }
    }
    tombAnim.drawAt(graphics, null, posX, BattleScene.shakeOffset + posY);
  }

  public void paintHead(Graphics graphics, int x, int y) {
    if (BattleScene.headIcons == null) {
      BattleScene.headIcons = ImageCache.load("/battleHead.png");
    }

    graphics.setClip(x, y, 12, 12);
    // Head icons are 12-pixel cells in one row; shifting the image left by (type + 1) * 12 shows
    // that cell in the clip, e.g. 24 pixels for type 1.
    graphics.drawImage(BattleScene.headIcons.image, x - (2 + type - 1) * 12, y, 0);
  }

  public void update()
  {
    super.update();
    battleAnim.advance();
    // animIndex -1 marks a finished action; the next one is pose 2 when a skill is pending or this
    // enemy acts in state 17, else pose 5 once phase is above 0, else idle pose 0.
    if (battleAnim.animIndex == -1) {
      if ((pendingSkill == null) && ((BattleScene.state != 17) || (this != BattleScene.currentActor))) {
        if (phase > 0)
          battleAnim.setActionAt(5, posX, posY);
        else
          battleAnim.setActionAt(0, posX, posY);
      }
      else {
        battleAnim.setActionAt(2, posX, posY);
      }
    }
    pickTarget();
  }

  // Targets the living player with the highest accumulated weight.
  private void pickTarget() {
    for (int i = 0; i < MainCanvas.players.length; i++) {
      if ((MainCanvas.players[i].active) && (MainCanvas.players[i].hp <= 0)) {
        threat[i] = -1;
      }
    }
    // Strict > keeps the lowest index on ties; with no active living player, slot 0 becomes the
    // target.
    int bestWeight = 0;
    int bestIndex = 0;
    for (int i = 0; i < threat.length; i++) {
      if ((MainCanvas.players[i].active) && (threat[i] > bestWeight) && (MainCanvas.players[i].hp > 0)) {
        bestWeight = threat[i];
        bestIndex = i;
      }
    }
    target = MainCanvas.players[bestIndex];
  }

  public void useSkill()
  {
    BattleScene.targets[0] = target;
    boolean hasSkill = false;

    // Each qualifying skill overwrites currentSkill, so the last skill in array order that passes
    // its check is the one used.
    for (int i = 0; i < skills.length; i++) {
      if (mp >= skills[i].cost)
        switch (skillParams[i][0]) {
        case 0:
          if (MainCanvas.randomInt(0, 99) < skillParams[i][2]) {
            hasSkill = true;
            BattleScene.currentSkill = skills[i];
          }
          break;
        case 3:
          // Kind 3 rolls only while HP is below the threshold percent of maxHp, e.g. maxHp 200 and
          // threshold 50 need hp under 100.
          if (hp >= maxHp * skillParams[i][1] / 100) break;
          if (MainCanvas.randomInt(0, 99) < skillParams[i][2]) {
            hasSkill = true;
            BattleScene.currentSkill = skills[i];
          }
          break;
        default:
          break;
        }
    }
    if (hasSkill) {
      // Ranges 1 and 5 centre the selection on this enemy's own slot; all other ranges centre it
      // on the target's slot.
      switch (BattleScene.currentSkill.range)
      {
      case 1:
      case 5:
        BattleScene.targetIndex = slot;
        break;
      default:
        BattleScene.targetIndex = target.slot;
      }

      BattleScene.targetRange = BattleScene.currentSkill.range;
      MainCanvas.mainScene.resetSelection();
      if (BattleScene.targets != null) {
        System.out.print("current under act sprite: ");
        for (int i = 0; i < BattleScene.targets.length; i++) {
          if (BattleScene.targets[i] != null)
            System.out.print(new StringBuffer().append(BattleScene.targets[i].name).append(", ").toString());
        }
        System.out.println("");
      }
      // Skills with a duration start at once in state 1 on BattleScene.targets; other skills go to
      // state 17, and no usable skill leads to state 11.
      if (BattleScene.currentSkill.duration > 0) {
        MainCanvas.mainScene.setState((byte)1);
        setSkill(BattleScene.currentSkill, BattleScene.currentSkill.duration, BattleScene.targets);
      }
      else {
        MainCanvas.mainScene.setState((byte)17);
      }
    } else {
      MainCanvas.mainScene.setState((byte)11);
    }
  }

  public void addThreat(int damage, Actor source) {
    if ((source instanceof PlayerUnit)) {
      // Damage from the player in slot 1 is cut by effect0 percent of a skill built from
      // itemUsage[4], e.g. 100 damage with effect0 20 adds 80.
      if ((source.slot == 1) && (((PlayerUnit)source).itemUsage[4] > 0)) {
        damage -= damage * new Skill(source, (byte)1, 4, ((PlayerUnit)source).itemUsage[4]).effect0 / 100;
      }
      threat[source.slot] += damage;
    }
  }

  public void configure() {
    // A throw entry with more than one value supplies an animation path, an image path and a frame
    // number, in that order.
    String[] throwData = MainCanvas.infoTableD.getStringArray("e" + typeNames[(type - 1)] + ".throw");

    if (throwData.length > 1) {
      throwAnim = new Animation(throwData[0]);
      throwImage = ImageCache.load(throwData[1]);
      throwFrame = Integer.parseInt(throwData[2]);
    }
  }
}
