/*
 * Runs one battle from enter to finish: enter builds the party's battle state and the enemies,
 * update advances actors, floating numbers and the state machine once per tick, handleInput
 * answers the player's menus, and paint draws it all. Control moves through setState, which
 * restarts the per-state tick and step counters, and every action path ends in endAction, which
 * empties the actor's gauge and picks time, victory or defeat. The acting actor, skill, targets
 * and enemies are static and shared; menu positions, movement points and result lines are instance
 * fields. release frees the audio and images afterwards.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/*
 * The battle scene (screen state 5): the players on the left against up to four enemies on the
 * right. While state is 1 every gauge (Actor.turnGauge) fills; the first full one starts that
 * actor's turn: a queued skill runs, an enemy picks its own action, or a player chooses Attack or
 * Skill. States: 1 time runs, 2 command menu, 3 skill list, 4 target select, 11 attack, 12 return
 * home, 17 casting, 13 skill animation, 16 skill hits, 20 victory, 21 defeat.
 */
public class BattleScene
{
    /**
     * Two menu entries: index 0 attacks, index 1 opens the skill list, as handleInput tests
     * menuIndex against 0.
     */
    private static final String[] COMMANDS = {"\u653b\u51fb", "\u6280\u80fd"};
    /**
     * Animation action played for a normal attack; steps 2 and 4 of updateAttack wait for the
     * animation to leave it.
     */
    private static final int ATTACK_ACTION = 1;
    /**
     * Gauge bar position and width in pixels; a full gauge of 10000 maps to the whole BAR_W.
     */
    private static final int BAR_X = 20, BAR_W = 200;

    public static byte state;
    public static Actor currentActor;
    public static Skill currentSkill;
    /**
     * Six slots filled by resetSelection: a single target sits in slot 0, a side-wide range keeps
     * each living actor at its own index and leaves nulls elsewhere.
     */
    public static Actor[] targets;
    public static Enemy[] enemies;
    /**
     * Index into side() of the single target being chosen; paint and paintMenu read it only when
     * isSingle(targetRange).
     */
    public static int targetIndex;
    public static byte targetRange;
    public static ImageCache castingTexture, headIcons;
    /**
     * Jitter in pixels during skill hits, set in state 16 and added to the thrown object's y.
     */
    public static int shakeOffset;
    public static int[][] leftSlots = {{64, 175}, {40, 225}};
    /**
     * Its length, four, caps how many enemies enter creates.
     */
    public static int[][] rightSlots = {{172, 145}, {208, 180}, {168, 215}, {204, 250}};
    public static int statusGaugeWidth = 56;
    /**
     * Room for the three text rows paintMenu shows at most, plus 10 px of frame.
     */
    public static int menuHeight = Screen.lineHeight * 3 + 10;
    public static AudioPlayer bgmBattle, bgmWin;

    // Floating numbers: x, y, value (< 0 heals), type (0 attack, 1 skill, 2 miss, 8 buff tick), age (0 = free).
    private static int[][] numbers = new int[8][5];

    /**
     * Map type and tile to go back to after a win, and the map parameter each Enemy is built from.
     */
    private int retMap, retX, retY, mapIndex;
    /**
     * stateTick counts update calls since the last setState; step is updateAttack's sub-state;
     * dest and proj hold the approach point and the thrown object's position.
     */
    private int stateTick, step, destX, destY, projX, projY;
    private int menuIndex, skillIndex, skillCount;
    /**
     * 0 after Attack, 1 after a skill; decides where back leads from target select and which list
     * paintMenu shows.
     */
    private byte command;
    /**
     * Filled by buildSkills in step with skillNames; only the first skillCount entries are
     * current.
     */
    private Skill[] skillList = new Skill[20];
    private String[] skillNames = new String[20];
    private Animation skillAnim;
    private ImageCache skillImage;
    /**
     * Lines of the result panel painted in states 20 and 21.
     */
    private Vector results = new Vector();

    public BattleScene()
    {
    }

    public void enter(int x, int y)
    {
        retMap = GameMap.mapType;
        retX = x;
        retY = y;
        mapIndex = GameFlow.nextParam;
        // Loaded on the first battle and kept for later ones.
        if(MainCanvas.infoTableD == null)
        {
            MainCanvas.infoTableD = new ConfigFile("/enemy.info");
        }
        for(int i = 0; i < MainCanvas.players.length; i++)
        {
            PlayerUnit p = MainCanvas.players[i];
            p.initBattle();
            // A player entering with hp 0 starts fallen (phase 2), the same phase update gives
            // actors that drop during the battle.
            p.phase = (byte)((p.hp <= 0) ? 2 : 0);
            p.evasion = 0;
        }
        // A random battle gets a random count; a scripted one from GameMap.battleData gets one
        // enemy per entry, at most four.
        int count = MainCanvas.randomInt(1, rightSlots.length);
        if(GameMap.battleData != null)
        {
            count = Math.min(GameMap.battleData.length, rightSlots.length);
        }
        enemies = new Enemy[count];
        for(int i = 0; i < count; i++)
        {
            enemies[i] = new Enemy(mapIndex, (byte)i);
        }
        targets = new Actor[6];
        currentActor = null;
        currentSkill = null;
        shakeOffset = 0;
        // Freeing every number slot keeps numbers left from an earlier battle off the screen.
        for(int i = 0; i < numbers.length; i++)
        {
            numbers[i][4] = 0;
        }
        results.removeAllElements();
        // Time runs first; nobody acts until a gauge is full.
        setState((byte)1);
        castingTexture = ImageCache.load("/casting.png");
        if(MainCanvas.updatesEnabled)
        {
            bgmBattle = new AudioPlayer("/battleBGM.mid", "audio/midi", true, true);
            bgmBattle.play();
        }
    }

    /**
     * Every change restarts stateTick and step; since update increments stateTick before its
     * switch, the first tick in a new state sees 1.
     */
    public void setState(byte s)
    {
        state = s;
        stateTick = 0;
        step = 0;
        // Entering casting is where mp is paid, once per cast, for a chosen skill and a queued one
        // alike; currentActor and currentSkill must be set before. Example: 30 mp and cost 12
        // leave 18.
        if(s == 17)
        {
            currentActor.mp -= currentSkill.cost;
        }
    }

    public static void setSkill(Skill s)
    {
        currentSkill = s;
    }

    /**
     * Single range: the actor at targetIndex goes in slot 0. Otherwise each living actor keeps its
     * index, e.g. enemies 0 and 2 alive of three fill slots 0 and 2 and leave 1 null.
     */
    public void resetSelection()
    {
        targets = new Actor[6];
        Actor[] side = side();
        if(isSingle(targetRange))
        {
            targets[0] = side[targetIndex];
        }
        else
        {
            for(int i = 0; i < side.length && i < targets.length; i++)
            {
                if(isAlive(side[i]))
                {
                    targets[i] = side[i];
                }
            }
        }
    }

    public static void addDamage(Actor a, int value, byte type)
    {
        // Takes the first free slot; with all eight busy the number is dropped. Age 1 starts it at
        // the actor's head.
        for(int i = 0; i < numbers.length; i++)
        {
            if(numbers[i][4] == 0)
            {
                numbers[i][0] = a.posX;
                numbers[i][1] = headY(a);
                numbers[i][2] = value;
                numbers[i][3] = type;
                numbers[i][4] = 1;
                return;
            }
        }
    }

    public void update()
    {
        // Actors share one index, players first and then enemies, as actor(i) maps it.
        int total = MainCanvas.players.length + enemies.length;
        for(int i = 0; i < total; i++)
        {
            actor(i).update();
        }
        // An actor reaching hp 0 is marked fallen once and its queued skill dropped, so no cast
        // completes for the dead.
        for(int i = 0; i < total; i++)
        {
            Actor a = actor(i);
            if(a.hp <= 0 && a.phase != 2)
            {
                a.phase = 2;
                a.pendingSkill = null;
            }
        }
        // Each number lives 12 ticks: age runs 1 to 12 and the slot frees when it would reach 13.
        for(int i = 0; i < numbers.length; i++)
        {
            if(numbers[i][4] > 0 && ++numbers[i][4] > 12)
            {
                numbers[i][4] = 0;
            }
        }
        stateTick++;
        switch(state)
        {
            case 1:
                // Players are scanned before enemies and only the first full living gauge starts a
                // turn this tick, so a tie goes to the lower index.
                for(int i = 0; i < total; i++)
                {
                    if(isAlive(actor(i)) && actor(i).turnGauge >= 10000)
                    {
                        startTurn(actor(i));
                        break;
                    }
                }
                break;
            case 11:
                updateAttack();
                break;
            case 12:
                // The attacker walks back home and the action ends on arrival.
                if(moveTo(currentActor, currentActor.homeX, currentActor.homeY))
                {
                    endAction();
                }
                break;
            case 17:
                // The casting pose holds until stateTick 9, then the skill animation begins.
                if(stateTick > 8)
                {
                    setState((byte)13);
                }
                break;
            case 13:
                // On the first tick the animation loads at the first target; a file of "-1" or no
                // target leaves skillAnim null, which moves to state 16 on this same tick.
                if(stateTick == 1)
                {
                    String[] files = currentSkill.animFiles;
                    Actor t = firstTarget();
                    if(!"-1".equals(files[0]) && t != null)
                    {
                        skillAnim = new Animation(files[0]);
                        if(files.length > 1)
                        {
                            skillImage = ImageCache.load(files[1]);
                        }
                        skillAnim.setActionAt(0, t.posX, t.posY);
                    }
                }
                if(skillAnim != null)
                {
                    skillAnim.advance();
                }
                // Once animIndex reads -1, or nothing was loaded, the hits follow.
                if(skillAnim == null || skillAnim.animIndex == -1)
                {
                    setState((byte)16);
                }
                break;
            case 16:
                // Ticks 1 to 5 alternate +2 on odd and -2 on even ticks, then 0.
                shakeOffset = (stateTick < 6) ? (stateTick & 1) * 4 - 2 : 0;
                // Hits land once on tick 1; the action ends after tick 9, while the numbers still
                // float.
                if(stateTick == 1)
                {
                    applyHits(currentActor, currentSkill);
                }
                if(stateTick > 8)
                {
                    endAction();
                }
                break;
        }
    }

    /**
     * Called from state 1 for a full gauge. Buffs of every type but 4 run their effect first, then
     * hp is tested again because those effects ran after the alive check; the turn then goes to a
     * queued skill, the enemy's own choice, or the player's menu.
     */
    private void startTurn(Actor a)
    {
        currentActor = a;
        // Evasion is the actor's own until its next turn: buff 14 sets it to 10000 here.
        a.evasion = 0;
        for(int i = 0; i < a.buffs.length; i++)
        {
            if(a.buffs[i] != null && a.buffs[i].active && a.buffs[i].buffType != 4)
            {
                a.buffs[i].applyEffect();
            }
        }
        if(a.hp <= 0)
        {
            endAction();
        }
        else if(a.pendingSkill != null)
        {
            // setState(17) reads currentSkill.cost, so the queued skill must be current by then.
            a.startSkill();
            setState((byte)17);
        }
        else if(a instanceof Enemy)
        {
            ((Enemy)a).useSkill();
            if(state == 1)
            {
                // The enemy queued a cast-time skill; its gauge now counts the cast.
                currentActor = null;
                currentSkill = null;
            }
        }
        else
        {
            // The menu opens on Attack each turn.
            menuIndex = 0;
            setState((byte)2);
        }
    }

    private void updateAttack()
    {
        // A normal attack on targets[0] by step: 0 choose where to stand, 1 move and start the
        // attack action, 2 wait for the hit frame, 3 fly a thrown object, 4 wait for the action to
        // end, then state 12 goes home.
        Actor a = currentActor;
        Actor t = targets[0];
        switch(step)
        {
            case 0:
                destX = a.posX;
                destY = a.posY;
                // Without a throw animation the attacker closes in and stops 40 px on its own side
                // of the target: right of it for an enemy, left for a player. With one it attacks
                // from where it stands.
                if(a.throwAnim == null)
                {
                    destX = t.posX + ((a instanceof Enemy) ? 40 : -40);
                    destY = t.posY;
                }
                step = 1;
                // falls through
            case 1:
                if(moveTo(a, destX, destY))
                {
                    a.battleAnim.setActionAt(ATTACK_ACTION, a.posX, a.posY);
                    step = 2;
                }
                break;
            case 2:
                // The hit comes when the action reaches part hitFrames[0], or at once if the
                // animation has already left the attack action.
                if(a.battleAnim.animIndex != ATTACK_ACTION || a.battleAnim.partIndex >= a.hitFrames[0])
                {
                    if(a.throwAnim == null)
                    {
                        applyHits(a, null);
                        step = 4;
                    }
                    else
                    {
                        projX = a.posX;
                        projY = a.posY;
                        a.throwAnim.setActionAt(0, projX, projY);
                        // Restarting stateTick makes it count the flight from 1.
                        stateTick = 0;
                        step = 3;
                    }
                }
                break;
            case 3:
                // The thrown object's animation loops by restarting action 0 whenever it reads -1.
                a.throwAnim.advance();
                if(a.throwAnim.animIndex == -1)
                {
                    a.throwAnim.setAction(0);
                }
                // Flight in ticks, at least 1 so the division is safe. The path is linear: from x
                // 64 to 172 over 4 ticks gives 91, 118, 145, 172, with the hit on tick 4.
                int flight = (a.throwFrame > 0) ? a.throwFrame : 1;
                projX = a.posX + (t.posX - a.posX) * stateTick / flight;
                projY = a.posY + (t.posY - a.posY) * stateTick / flight;
                if(stateTick >= flight)
                {
                    applyHits(a, null);
                    step = 4;
                }
                break;
            case 4:
                if(a.battleAnim.animIndex != ATTACK_ACTION)
                {
                    setState((byte)12);
                }
                break;
        }
    }

    /**
     * Closes half the remaining distance per call with integer division and snaps once both axes
     * are within 3 px, returning true then. From 0 to 100: 50, 75, 87, 93, 96, 98, then 100.
     */
    private static boolean moveTo(Actor a, int x, int y)
    {
        a.posX += (x - a.posX) / 2;
        a.posY += (y - a.posY) / 2;
        if(Math.abs(x - a.posX) < 4 && Math.abs(y - a.posY) < 4)
        {
            a.posX = x;
            a.posY = y;
            return true;
        }
        return false;
    }

    // A normal attack (s == null) hits targets[0] only; a skill hits every target.
    private static void applyHits(Actor src, Skill s)
    {
        // A skill visits all six slots; empty slots and fallen actors are skipped.
        for(int i = 0; i < ((s == null) ? 1 : targets.length); i++)
        {
            Actor t = targets[i];
            if(t == null || !isAlive(t))
            {
                continue;
            }
            // Misses and damage happen only across sides; a skill on its own side just gives its
            // buffs.
            if((t instanceof Enemy) != (src instanceof Enemy))
            {
                // Buff 14's evasion is a sure miss; otherwise the target's 闪避 less the attacker's
                // 命中 is the miss chance in percent.
                if(MainCanvas.randomInt(0, 9999) < t.evasion || MainCanvas.randomInt(0, 99) < t.stats[7] - src.stats[8])
                {
                    addDamage(t, 0, (byte)2);
                    continue;
                }
                // The attack value is the threat Buff.java:96-104 gives the same actor.
                int dmg = ((src.attackType == 0) ? src.stats[0] * 3 / 10 : src.stats[2] * 3) * MainCanvas.randomInt(90, 110) / 100;
                // effect0 is a percentage of the base. Worked through: physical, stats[0] 200 and
                // a roll of 100 give 60; effect0 150 makes 90; a defense of 10 leaves 80; a
                // critical roll makes 160.
                if(s != null && s.effect0 > 0)
                {
                    dmg = dmg * s.effect0 / 100;
                }
                // 防御 lowers a physical hit, 法防 any other; 暴击 is the chance in percent of a double hit.
                dmg -= (src.attackType == 0) ? t.stats[1] : t.stats[3];
                // The floor of 1 comes before the critical roll, so a critical hit does at least
                // 2.
                if(dmg < 1)
                {
                    dmg = 1;
                }
                if(MainCanvas.randomInt(0, 99) < src.stats[6])
                {
                    dmg *= 2;
                }
                // hp stops at 0; the next update marks the actor fallen.
                t.hp -= dmg;
                if(t.hp < 0)
                {
                    t.hp = 0;
                }
                // Enemies record threat from the attacker using the final damage, after defense
                // and the critical roll.
                if(t instanceof Enemy)
                {
                    ((Enemy)t).addThreat(dmg, src);
                }
                addDamage(t, dmg, (byte)((s == null) ? 0 : 1));
            }
            // Buffs follow each landed hit and each same-side target; a miss skipped them with
            // continue above.
            if(s != null)
            {
                for(int j = 0; j < s.causedBuffIds.length; j++)
                {
                    // Ids are parsed per target; 0 or below adds nothing. Each buff takes the
                    // duration at its own index, or the last one when that list is shorter: three
                    // ids with durations {5, 8} give 5, 8, 8.
                    int id = Integer.parseInt(s.causedBuffIds[j]);
                    if(id > 0)
                    {
                        t.addBuff((byte)id, src, s.effect1, s.buffDurations[Math.min(j, s.buffDurations.length - 1)]);
                    }
                }
            }
        }
    }

    private void endAction()
    {
        // The acting gauge empties and boostAfterAttack runs even if the action was cut short by
        // the actor's hp reaching 0.
        if(currentActor != null)
        {
            currentActor.turnGauge = 0;
            currentActor.boostAfterAttack();
        }
        currentActor = null;
        currentSkill = null;
        shakeOffset = 0;
        skillAnim = Animation.release(skillAnim);
        skillImage = ImageCache.release(skillImage);
        // Enemies are checked first, so if both sides fall in one action it counts as a win.
        if(!sideAlive(enemies))
        {
            victory();
        }
        else if(!sideAlive(MainCanvas.players))
        {
            if(bgmBattle != null)
            {
                bgmBattle.pause();
            }
            results.addElement("\u6218\u6597\u5931\u8d25");
            setState((byte)21);
        }
        else
        {
            setState((byte)1);
        }
    }

    private void victory()
    {
        if(bgmBattle != null)
        {
            bgmBattle.pause();
        }
        if(MainCanvas.updatesEnabled)
        {
            bgmWin = new AudioPlayer("/winBGM.mid", "audio/midi", true, false);
            bgmWin.play();
        }
        // Exp is the sum of enemy levels, e.g. levels 3 and 5 give 8 to each living player; fallen
        // players get none, and a line is added for each addExp that reports a level-up.
        int exp = 0;
        for(int i = 0; i < enemies.length; i++)
        {
            exp += enemies[i].level;
        }
        results.addElement("\u6218\u6597\u80dc\u5229");
        results.addElement("\u7ecf\u9a8c+" + exp);
        for(int i = 0; i < MainCanvas.players.length; i++)
        {
            PlayerUnit p = MainCanvas.players[i];
            if(isAlive(p) && p.addExp((short)exp))
            {
                results.addElement(p.name + "\u5347\u7ea7");
            }
        }
        // For every enemy and every entry of every non-null unit, a matching unfinished kill
        // record counts one, and a matching unfinished hunt rolls against its percent; a drop is
        // listed only if Item.add accepts it.
        for(int i = 0; i < enemies.length; i++)
        {
            for(int q = 0; q < PlayerUnit.units.length; q++)
            {
                if(PlayerUnit.units[q] == null)
                {
                    continue;
                }
                Record[] entries = PlayerUnit.units[q].entries;
                for(int e = 0; e < entries.length; e++)
                {
                    if(entries[e] instanceof EnemyRecord && ((EnemyRecord)entries[e]).kind == enemies[i].type && !entries[e].isDone())
                    {
                        entries[e].hit();
                    }
                    else if(entries[e] instanceof EnemyHunt)
                    {
                        EnemyHunt hunt = (EnemyHunt)entries[e];
                        if(hunt.enemyIndex == enemies[i].type && !hunt.isDone() &&
                            MainCanvas.randomInt(0, 99) < hunt.percent && Item.add(hunt.item, 1))
                        {
                            results.addElement("\u83b7\u5f97 " + hunt.item.getName());
                        }
                    }
                }
            }
        }
        setState((byte)20);
    }

    private void finish()
    {
        int x = retX, y = retY;
        // After a defeat every player returns with at least 1 hp and phase 0, placed at the map's
        // start tile instead of the battle's starting tile.
        if(state == 21)
        {
            for(int i = 0; i < MainCanvas.players.length; i++)
            {
                if(MainCanvas.players[i].hp <= 0)
                {
                    MainCanvas.players[i].hp = 1;
                }
                MainCanvas.players[i].phase = 0;
            }
            x = GameMap.startX;
            y = GameMap.startY;
        }
        // Cleared so the next battle is random unless a new one is set.
        GameMap.battleData = null;
        GameFlow.enterSceneAt(5, (byte)-1, 7, (byte)retMap, x, y);
    }

    public void handleInput()
    {
        BitFlags keys = MainCanvas.pressedKeys;
        // Keys 2 and 0 confirm, 1 goes back; 3 or 5 give dir -1, 4 or 6 give +1.
        boolean ok = keys.isPressed(2) || keys.isPressed(0);
        boolean back = keys.isPressed(1);
        int dir = (keys.isPressed(3) || keys.isPressed(5)) ? -1 : (keys.isPressed(4) || keys.isPressed(6)) ? 1 : 0;
        switch(state)
        {
            case 2:
                // Adding the length before the modulo keeps the index in range when stepping back
                // from 0: (0 - 1 + 2) % 2 = 1.
                menuIndex = (menuIndex + dir + COMMANDS.length) % COMMANDS.length;
                if(ok && menuIndex == 0)
                {
                    command = 0;
                    // Attack always uses range 1, a single enemy.
                    selectTarget((byte)1);
                }
                else if(ok)
                {
                    buildSkills((PlayerUnit)currentActor);
                    // With no usable skill the menu simply stays open.
                    if(skillCount > 0)
                    {
                        skillIndex = 0;
                        setState((byte)3);
                    }
                }
                break;
            case 3:
                // skillCount is above 0 here, since state 3 is only entered then.
                skillIndex = (skillIndex + dir + skillCount) % skillCount;
                if(ok)
                {
                    command = 1;
                    selectTarget(skillList[skillIndex].range);
                }
                else if(back)
                {
                    setState((byte)2);
                }
                break;
            case 4:
                // Only a single target can be moved; a side-wide range points at every living
                // actor.
                if(dir != 0 && isSingle(targetRange))
                {
                    targetIndex = nextLiving(targetIndex, dir);
                }
                if(ok)
                {
                    confirmTarget();
                }
                else if(back)
                {
                    setState((byte)((command == 0) ? 2 : 3));
                }
                break;
            case 20:
            case 21:
                if(ok)
                {
                    finish();
                }
                break;
        }
    }

    private void buildSkills(PlayerUnit p)
    {
        // One Skill per itemUsage slot above 0, built with that value; kept only when its range is
        // 0 or more and the player's mp covers its cost, with its name at the same index of
        // skillNames.
        skillCount = 0;
        for(int i = 0; i < p.itemUsage.length; i++)
        {
            if(p.itemUsage[i] > 0)
            {
                Skill s = new Skill(p, p.kind, i, p.itemUsage[i]);
                if(s.range >= 0 && p.mp >= s.cost)
                {
                    skillList[skillCount] = s;
                    skillNames[skillCount++] = Skill.skillName(p.kind, i);
                }
            }
        }
    }

    private void selectTarget(byte range)
    {
        targetRange = range;
        // Starts on the first living actor of the side, scanning from index 0.
        targetIndex = nextLiving(-1, 1);
        setState((byte)4);
    }

    private void confirmTarget()
    {
        resetSelection();
        if(command == 0)
        {
            setState((byte)11);
            return;
        }
        Skill s = skillList[skillIndex];
        // A skill with a duration is queued on the actor with the chosen targets and time runs
        // again; one without goes straight to casting, where setState pays its mp.
        if(s.duration > 0)
        {
            currentActor.setSkill(s, s.duration, targets);
            currentActor = null;
            setState((byte)1);
        }
        else
        {
            currentSkill = s;
            setState((byte)17);
        }
    }

    public void paint(Graphics g)
    {
        int w = Screen.width, h = Screen.height, lh = Screen.lineHeight;
        int statusH = lh + 20, total = MainCanvas.players.length + enemies.length;
        MainCanvas.clearScreen(g, w, h);
        int barY = statusH + 22;
        g.setColor(0x364b27);
        g.fillRect(BAR_X, barY, BAR_W, 2);
        for(int i = 0; i < total; i++)
        {
            Actor a = actor(i);
            if(isAlive(a))
            {
                // Head marker along the bar: gauge 5000 gives 20 + 100 - 6 = 114. Enemy heads hang
                // below the bar, player heads above.
                int hx = BAR_X + a.turnGauge * BAR_W / 10000 - 6;
                if(a instanceof Enemy)
                {
                    ((Enemy)a).paintHead(g, hx, barY + 3);
                }
                else
                {
                    ((PlayerUnit)a).paintHead(g, hx, barY - 13);
                }
            }
        }
        for(int i = 0; i < total; i++)
        {
            actor(i).paint(g);
        }
        // The thrown object is drawn only while it flies.
        if(state == 11 && step == 3)
        {
            currentActor.throwAnim.drawAt(g, currentActor.throwImage.image, projX, shakeOffset + projY);
        }
        if(skillAnim != null)
        {
            skillAnim.draw(g, (skillImage == null) ? null : skillImage.image);
        }
        for(int i = 0; i < numbers.length; i++)
        {
            int[] n = numbers[i];
            if(n[4] > 0)
            {
                // A miss shows its fixed text, a negative value shows as + with the amount; colors
                // follow the same order: miss grey, heal green, buff tick pink, others white.
                String text = (n[3] == 2) ? "\u95ea\u907f" : (n[2] < 0) ? "+" + (-n[2]) : String.valueOf(n[2]);
                int color = (n[3] == 2) ? 0xdddddd : (n[2] < 0) ? 0x60ff60 : (n[3] == 8) ? 0xffb0ff : 0xffffff;
                // Rises 2 px per tick of age, 24 px over its life.
                MainCanvas.drawText(g, text, 99, 1, n[0], n[1] - n[4] * 2, 0, color, true, 0);
            }
        }
        if(state == 4)
        {
            Actor[] side = side();
            for(int i = 0; i < side.length; i++)
            {
                // Pointers over the single chosen actor, or over every living one for a side-wide
                // range.
                if(isSingle(targetRange) ? i == targetIndex : isAlive(side[i]))
                {
                    MainCanvas.drawSelectTri(g, side[i].posX, headY(side[i]) - 8, 1);
                }
            }
        }
        else if(state == 2 || state == 3)
        {
            MainCanvas.drawSelectTri(g, currentActor.posX, headY(currentActor) - 8, 1);
        }
        for(int i = 0; i < MainCanvas.players.length; i++)
        {
            if(MainCanvas.players[i].active)
            {
                // One panel per active player, 111 px wide and 119 px apart.
                MainCanvas.drawFramedPanel(g, 5 + i * 119, 4, 111, statusH);
                MainCanvas.players[i].paintStatus(g, 5 + i * 119, 4, 111, statusH);
            }
        }
        if(state >= 2 && state <= 4)
        {
            paintMenu(g, w, h - menuHeight, lh);
        }
        if(state == 20 || state == 21)
        {
            // Panel centred vertically, one row per results line plus 6 px.
            int ph = results.size() * lh + 6, py = (h - ph) / 2;
            MainCanvas.drawFramedPanel(g, 40, py, w - 80, ph);
            for(int i = 0; i < results.size(); i++)
            {
                MainCanvas.drawText(g, (String)results.elementAt(i), 99, 1, w / 2, py + 3 + i * lh, 0, 0x364b27, false, 0);
            }
        }
    }

    // The command menu: commands or skills on the left, the buffs of the acting or selected actor on the right.
    private void paintMenu(Graphics g, int w, int y, int lh)
    {
        MainCanvas.drawFramedPanel(g, 5, y + 4, w - 10, menuHeight - 8);
        MainCanvas.drawRaisedSoftKey(g);
        boolean skills = (state == 3) || (state == 4 && command == 1);
        int count = skills ? skillCount : COMMANDS.length;
        int sel = skills ? skillIndex : menuIndex;
        // Three rows show at a time, keeping the selection on the last row once it passes row 2:
        // selection 5 shows 3, 4, 5.
        int top = (sel < 3) ? 0 : sel - 2;
        for(int r = 0; r < 3 && top + r < count; r++)
        {
            int ry = y + 5 + r * lh;
            MainCanvas.drawText(g, skills ? skillNames[top + r] : COMMANDS[top + r], 99, 0, 22, ry, 0, 0x364b27, false, 0);
            if(skills)
            {
                MainCanvas.drawText(g, String.valueOf(skillList[top + r].cost), 99, 8, 118, ry, 0, 0x364b27, false, 0);
            }
            if(top + r == sel)
            {
                MainCanvas.drawSelectTri(g, 14, ry + lh / 2, 3);
            }
        }
        // The buff column follows the single target under selection, otherwise the acting actor,
        // listing up to three buffs with time left.
        Actor shown = (state == 4 && isSingle(targetRange)) ? side()[targetIndex] : currentActor;
        for(int i = 0, r = 0; i < shown.buffs.length && r < 3; i++)
        {
            Buff b = shown.buffs[i];
            if(b != null && b.active && b.duration > 0)
            {
                b.drawLabel(g, 126, y + 5 + r * lh, w - 138);
                r++;
            }
        }
    }

    public void release()
    {
        if(bgmBattle != null)
        {
            bgmBattle.release();
            bgmBattle = null;
        }
        if(bgmWin != null)
        {
            bgmWin.release();
            bgmWin = null;
        }
        // actor(i) reads enemies, so this must run before enemies is cleared below.
        for(int i = 0; i < MainCanvas.players.length + enemies.length; i++)
        {
            Actor a = actor(i);
            a.releaseResources();
            a.battleAnim = Animation.release(a.battleAnim);
            a.throwAnim = Animation.release(a.throwAnim);
            a.throwImage = ImageCache.release(a.throwImage);
        }
        castingTexture = ImageCache.release(castingTexture);
        headIcons = ImageCache.release(headIcons);
        skillAnim = Animation.release(skillAnim);
        skillImage = ImageCache.release(skillImage);
        enemies = null;
        targets = null;
        currentActor = null;
        currentSkill = null;
        GameMap.battleData = null;
    }

    private static Actor actor(int i)
    {
        // Indices below the player count are players, the rest enemies in order.
        return (i < MainCanvas.players.length) ? (Actor)MainCanvas.players[i] : enemies[i - MainCanvas.players.length];
    }

    private static boolean isAlive(Actor a)
    {
        // A player not marked active counts as down whatever its hp.
        return a.hp > 0 && !(a instanceof PlayerUnit && !((PlayerUnit)a).active);
    }

    private static boolean sideAlive(Actor[] side)
    {
        for(int i = 0; i < side.length; i++)
        {
            if(isAlive(side[i]))
            {
                return true;
            }
        }
        return false;
    }

    // Range codes 0-5 name the enemies, 6-7 the players; 0, 1, 3 and 6 a single target.
    private static boolean isSingle(byte range)
    {
        return range == 0 || range == 1 || range == 3 || range == 6;
    }

    private static Actor[] side()
    {
        return (targetRange >= 6) ? (Actor[])MainCanvas.players : enemies;
    }

    private static int nextLiving(int from, int dir)
    {
        // Steps from from by dir with wrap for at most one round and returns the first living
        // index, or from if none; from 3 among four enemies with dir 1 checks 0 first.
        Actor[] side = side();
        int i = from;
        for(int n = 0; n < side.length; n++)
        {
            i = (i + dir + side.length) % side.length;
            if(isAlive(side[i]))
            {
                return i;
            }
        }
        return from;
    }

    private static Actor firstTarget()
    {
        // The lowest non-null slot; side-wide ranges may leave slot 0 empty.
        for(int i = 0; i < targets.length; i++)
        {
            if(targets[i] != null)
            {
                return targets[i];
            }
        }
        return null;
    }

    // Where pointers and floating numbers go: the actor's first eye point, or 48 px above its feet.
    private static int headY(Actor a)
    {
        return (a.eye != null && a.eye.length > 1) ? a.posY + a.eye[1] : a.posY - 48;
    }
}
