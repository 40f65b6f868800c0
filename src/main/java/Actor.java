/*
 * Holds the battle state shared by every combatant: stats, hit points, buffs, animations and a
 * queued skill. refreshStats turns the five base stats into derived stats and copies them to
 * stats. setType resets buffs and slot stats, then calls configure so subclasses can fill in the
 * rest. In battle, setSkill stores a skill, an adjusted percent and the resolved targets, and
 * startSkill later hands them to BattleScene. update runs every tick: it raises turnGauge in state
 * 1, drives the casting, buff, effect and tomb animations, and after a short delay copies hp and
 * mp into the shown values.
 */
import javax.microedition.lcdui.Graphics;

public abstract class Actor {
    public byte tier;
    public byte level;
    public int exp;
    public String name;
    public byte mode;
    public short[] baseStats = new short[5];
    public short[] derivedStats = new short[10];
    public short[] stats = new short[10];
    public byte attackType;
    /**
     * Offset tables indexed by attackType (0 to 2). They are added to stats 6, 7 and 8 in refreshStats,
     * and any other attackType throws an index exception there.
     */
    public static final byte[] statOffsetA = new byte[]{ 0, 5, 2 };
    public static final byte[] statOffsetB = new byte[]{ 2, 3, 2 };
    public static final byte[] statOffsetC = new byte[]{ 2, 2, 5 };
    public static final byte[][] levelThresholds = new byte[][]
            {
                    new byte[]{ 0, 1, 1, 11, 25 },
                    new byte[]{
                            2, 7, 19, 45, 80
                    },
                    new byte[]{ 13, 31, 67, 85, 96 },
                    new byte[]{ 46, 80, 93, 99, 99 },
                    new byte[]{ 100, 100, 100, 100, 100 }
            };
    public short baseHp;
    public short baseAttack;
    public short hpMax;
    public short maxHp;
    public short mpMax;
    public short maxMp;
    public short calcMp;
    public short[][] slotStats;
    public byte animIndex;
    public Animation battleAnim;
    public ImageCache battleImage;
    public Animation castAnim;
    public int shownHp;
    public int shownMp;
    public int hp;
    public int mp;
    /**
     * Counter that fillTurnGauge raises each battle tick, capped at 10000. setSkill restarts it at 10000
     * minus the skill percent, and setType seeds it randomly.
     */
    public short turnGauge;
    public int[] rawStats;
    public static final int[][] mpGaugeColors =
            new int[][]{
                    new int[]{
                            0x5d5dff, 0x01015a
                    },
                    new int[]{
                            0x5d5dff, 0x01015a
                    },
                    new int[]{ 0x5d5dff, 0x01015a } };
    /**
     * Four slots. addBuff reuses an empty or inactive slot, otherwise the one with the oldest
     * startTime.
     */
    public Buff[] buffs = new Buff[4];
    public Skill pendingSkill;
    private Actor[] skillTargets;
    public int[] activeBuffIds;
    /**
     * When this is 2, update holds tombAnim on action 1.
     */
    public byte phase = 0;
    /**
     * 0 means idle. boostAfterAttack sets it to 1, and update counts it up; once it passes 5, the
     * shown hp and mp snap back to the real values.
     */
    private byte shownValueTimer;
    public Animation effectAnim;
    public ImageCache shadowSprite;
    public int posX;
    public int posY;
    public int lane;
    public int row;
    public int col;
    public Animation tombAnim;
    public byte sideFlag;
    public byte size;
    public byte slot;
    public int homeX;
    public int homeY;
    public int[] hitFrames;
    public int[] eye;
    public int evasion;
    public Animation throwAnim;
    public ImageCache throwImage;
    public int throwFrame;

    /**
     * Derives the stats from level, attackType and baseStats, then overwrites stats with them. Any
     * bonus added to stats earlier, such as in a subclass's applyPassiveBonuses, is discarded and
     * must be reapplied after this call.
     */
    public void refreshStats()
    {
        switch (attackType)
        {
            case 0:

                // Example: level 1 and baseStats[0] 30 give (3 + 60 - 20) * 8 = 344.
                derivedStats[0] = (short) ((level * 3 + baseStats[0] * 2 - 20) * 8);
                break;

            case 1:

                // Kind 1 ignores level: baseStats[0] 30 gives (30 - 20) * 10 = 100. Any other kind
                // leaves derivedStats[0] as it was.
                derivedStats[0] = (short) ((baseStats[0] - 20) * 10);
                break;

            default:

                break;
        }

        derivedStats[1] = (short) (baseStats[1] * 2);
        derivedStats[2] = (short) (baseStats[2] * 2);
        derivedStats[3] = (short) (baseStats[3] * 2);
        derivedStats[4] = baseStats[4];
        derivedStats[5] = (short) (100 + level + baseStats[1] * 4);
        // Integer division by level * 2, so level must be non-zero. Example: level 2 and
        // baseStats[1] 8 give 40 / 4 = 10, plus the kind's offset.
        derivedStats[6] = (short) (statOffsetA[attackType] + baseStats[1] * 5 / (level * 2));
        derivedStats[7] = (short) (statOffsetB[attackType] + baseStats[1] * 5 / (level * 2));
        derivedStats[8] = (short) (statOffsetC[attackType] + baseStats[1] * 5 / (level * 2));

        // derivedStats[9] is never assigned here, so its current value is copied unchanged.
        for (int i = 0; i < derivedStats.length; ++i) stats[i] = derivedStats[i];

    }

    /**
     * Must run before update, which uses castAnim and tombAnim unguarded. configure runs after
     * castAnim exists, so subclasses can rely on it.
     */
    public void setType(byte i)
    {
        attackType = i;

        buffs = new Buff[4];

        animIndex = -1;

        turnGauge = (short) MainCanvas.randomInt(0, 8000);

        slotStats = new short[10][3];

        // castAnim is created only once per actor and survives later setType calls, while tombAnim
        // below is rebuilt every time.
        if (castAnim == null) castAnim = new Animation("casting.ani");

        configure();

        tombAnim = new Animation("/tomb.ani");

    }

    public abstract void configure();

    /**
     * Frees the shadow and body images and releases tombAnim, storing whatever each call returns
     * back into the field. castAnim and the other animations are left alone.
     */
    public void releaseResources()
    {
        shadowSprite = ImageCache.release(shadowSprite);
        battleImage = ImageCache.release(battleImage);
        tombAnim = Animation.release(tombAnim);
    }

    public void paint(Graphics g)
    {
    }

    /**
     * Queues skill for startSkill and sets turnGauge to 10000 minus percent. Player2 and Archer
     * actors with itemUsage[7] above zero first lose effect0 percent of percent, with a floor of
     * 100. Example: percent 1000 and effect0 20 give 1000 - 200 = 800, so turnGauge becomes 9200.
     */
    public void setSkill(Skill skill, int percent, Actor[] target)
    {

        pendingSkill = skill;
        if (this instanceof Player2)
        {
            int parryPercent = 0;
            int index = 7;
            if (((Player2) this).itemUsage[index] > 0)
            {

                // Player2 reads this passive as skill type 0, while the Archer branch below uses
                // type 1 for the same index.
                Skill parrySkill = new Skill(this, (byte) 0, index, ((Player2) this).itemUsage[index]);

                parryPercent = percent * parrySkill.effect0 / 100;

                percent -= parryPercent;

                if (percent < 100) percent = 100;
            }
        }
        else if (this instanceof Archer)
        {
            int parryPercent = 0;
            int index = 7;
            if (((Archer) this).itemUsage[index] > 0)
            {

                Skill parrySkill = new Skill(this, (byte) 1, index, ((Archer) this).itemUsage[index]);

                parryPercent = percent * parrySkill.effect0 / 100;

                percent -= parryPercent;

                if (percent < 100) percent = 100;
            }
        }
        turnGauge = (short) (10000 - percent);

        // Targets keep their positions, so target may hold at most six entries. An entry is kept
        // only if it is the same object as a player or an enemy; any other entry leaves its slot
        // null.
        skillTargets = new Actor[6];
        for (int i = 0; i < target.length; i++)
        {
            if (target[i] == null) continue;
            for (int j = 0; j < MainCanvas.players.length; ++j)
            {
                if (target[i] == MainCanvas.players[j])
                {
                    skillTargets[i] = MainCanvas.players[j];
                    break;
                }
            }
            // The enemies search runs second, so if an actor is in both arrays the enemies entry
            // is the one stored.
            for (int j = 0; j < BattleScene.enemies.length; ++j)
            {
                if (target[i] == BattleScene.enemies[j])
                {
                    skillTargets[i] = BattleScene.enemies[j];
                    break;
                }
            }
        }
        if (target != null)
        {
            System.out.print("set SkillTarget: ");
            for (int i = 0; i < target.length; i++)
            {

                if (target[i] == null) continue;

                System.out.print(target[i].name + ", ");
            }
        }

    }

    /**
     * Must follow setSkill. It hands the queued skill and targets to BattleScene and clears
     * pendingSkill; skillTargets is shared with BattleScene.targets, not copied.
     */
    public void startSkill()
    {
        BattleScene.setSkill(pendingSkill);
        BattleScene.targets = skillTargets;
        pendingSkill = null;
        if (skillTargets != null)
        {
            System.out.print("start Skilling: ");
            for (int i = 0; i < skillTargets.length; i++)
            {
                if (skillTargets[i] == null) continue;
                System.out.print(skillTargets[i].name + ", ");
            }
        }
    }

    public void update()
    {

        switch (BattleScene.state)
        {
            case 1:

                // Regeneration runs only while the battle is in state 1.
                fillTurnGauge();

                break;

            default:

                break;
        }

        castAnim.advance();
        // check if casting
        if (pendingSkill != null ||
                (BattleScene.state == 17 && this == BattleScene.currentActor))
        {
            // The casting action starts only when no action is playing (index -1), so a running
            // cast is not restarted every tick.
            if (castAnim.animIndex == -1) castAnim.setAction(0);
        }

        for (int i = 0; i < buffs.length; i++)
        {
            if (buffs[i] != null) buffs[i].update();
        }
        // From 1, this reaches 6 after five more ticks and then resets to 0.
        if (shownValueTimer > 0)
        {
            ++shownValueTimer;
            if (shownValueTimer > 5)
            {
                shownValueTimer = 0;
                shownHp = hp;
                shownMp = mp;
            }
        }

        if (effectAnim != null) effectAnim.advance();
        tombAnim.advance();
        // The index check means setAction(1) is called once, not every tick.
        if (phase == 2 && tombAnim.animIndex != 1)
        {
            tombAnim.setAction(1);
        }

    }

    /**
     * Adds stats[5] to turnGauge each tick, adjusted by active buffs. Type 12 adds its value
     * percent, type 13 subtracts it with a floor of 1, and type 4 stops growth for this tick and
     * triggers its effect. Example: a base of 120 with a type 12 buff of 50 adds 180.
     */
    private void fillTurnGauge()
    {
        // Actors with hp 0 or below never advance.
        if (hp > 0)
        {
            if (turnGauge < 10000)
            {
                boolean pause = false;
                int increment = stats[5];
                for (int i = 0; i < buffs.length; i++)
                {
                    if (buffs[i] == null || !buffs[i].active) continue;
                    switch (buffs[i].buffType)
                    {
                        case 12:
                        {
                            increment += stats[5] * buffs[i].value / 100;
                            break;
                        }
                        case 13:
                        {
                            increment -= stats[5] * buffs[i].value / 100;
                            // The floor is checked after each type 13 buff, so a later type 12
                            // buff can still raise the total.
                            if (increment <= 0) increment = 1;
                            break;
                        }
                        case 4:
                        {
                            pause = true;
                            buffs[i].applyEffect();
                            break;
                        }

                    }
                }
                if (!pause) turnGauge += increment;
            }
            else turnGauge = 10000;
        }

    }

    /**
     * Scans in order and takes the first empty or inactive slot. If all four are active, it
     * replaces the one with the earliest startTime, with slot 0 as the fallback. It always returns
     * true.
     */
    public boolean addBuff(byte id, Actor attacker, int value, int time)
    {

        int index = 0;
        long startTime = System.currentTimeMillis();
        for (int i = 0; i < buffs.length; i++)
        {
            if (buffs[i] == null || (buffs[i] != null && !buffs[i].active))
            {
                index = i;
                startTime = System.currentTimeMillis();
                break;
            }
            else if (buffs[i].startTime < startTime)
            {
                startTime = buffs[i].startTime;
                index = i;
            }
        }

        buffs[index] = new Buff(id, attacker, this, value, time);

        return true;

    }

    /**
     * Nudges the shown values (mp up by 5; hp up for PlayerUnit and down for others) and starts
     * shownValueTimer, so update restores the real values a few ticks later.
     */
    public void boostAfterAttack()
    {
        shownMp += 5;
        if (this instanceof PlayerUnit) shownHp += 5;
        else shownHp -= 5;
        shownValueTimer = 1;
        if (this instanceof Player2)
        {
            // skillLevel comes from itemUsage[10]. At level 0 there is no roll; otherwise a roll
            // below effect0 sets turnGauge to 9900.
            Skill golden = new Skill((Player2) this, (byte) 0, 10, ((PlayerUnit) this).itemUsage[10]);
            if (golden.skillLevel > 0)
                if (MainCanvas.randomInt(0, 99) < golden.effect0) turnGauge = 9900;
        }
    }

}
