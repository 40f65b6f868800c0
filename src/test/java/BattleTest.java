import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Battles on the field: a random one (turns, attacks, skills, buffs, a defeat), 山贼's battle won, and a random one after it. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest
{
    private static Enemy chosen;

    private interface Check
    {
        boolean ok() throws Exception;
    }

    private static Enemy[] enemies()
    {
        return BattleScene.enemies;
    }

    /** Ticks until the condition holds; a player's command menu on the way is answered with an attack. */
    private static void play(Check done) throws Exception
    {
        for (int i = 0; !done.ok(); i++)
        {
            assertTrue("battle state " + BattleScene.state, i < 3000);
            if (BattleScene.state == 2)
            {
                GameDriver.press(GameDriver.FIRE);
                GameDriver.press(GameDriver.FIRE);
            }
            else
            {
                GameDriver.tick();
            }
        }
    }

    /** On p's turn: Skill, entry e of its list, fire; the target select shows. */
    private static void skill(final PlayerUnit p, int e) throws Exception
    {
        play(() -> BattleScene.state == 2 && BattleScene.currentActor == p);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        for (int i = 0; i < e; i++)
        {
            GameDriver.press(GameDriver.DOWN);
        }
        GameDriver.press(GameDriver.FIRE);
        assertEquals(4, BattleScene.state);
    }

    /** Sets every enemy's hp to set (if above 0); returns their sum. */
    private static int hp(int set)
    {
        int sum = 0;
        for (int i = 0; i < enemies().length; i++)
        {
            enemies()[i].hp = (set > 0) ? set : enemies()[i].hp;
            sum += enemies()[i].hp;
        }
        return sum;
    }

    private static Buff buff(Actor a, int type)
    {
        for (int i = 0; i < a.buffs.length; i++)
        {
            if (a.buffs[i] != null && a.buffs[i].buffType == type)
            {
                return a.buffs[i];
            }
        }
        return null;
    }

    private static Record entry(int quest)
    {
        return GameDriver.questOf(quest).entries[0];
    }

    /** A floating number of this value and type is on the screen. */
    private static boolean shown(int value, int type) throws Exception
    {
        int[][] numbers = (int[][]) GameDriver.field(BattleScene.class, "numbers");
        for (int i = 0; i < numbers.length; i++)
        {
            if (numbers[i][4] > 0 && numbers[i][2] == value && numbers[i][3] == type)
            {
                return true;
            }
        }
        return false;
    }

    /** Loads the game's dice: each roll gives the next of the values in turn (none: fair dice again). */
    private static void dice(final int... values) throws Exception
    {
        java.lang.reflect.Field f = MainCanvas.class.getDeclaredField("random");
        f.setAccessible(true);
        f.set(null, (values.length == 0) ? new Random() : new Random()
        {
            private int i;

            public int nextInt()
            {
                return values[i++ % values.length];
            }
        });
    }

    /** Walks the field's row to and fro until a battle starts (the dice loaded as it sets up); returns the steps. */
    private static int walkToBattle(int... roll) throws Exception
    {
        PlayerUnit p = MainCanvas.players[0];
        int key = GameDriver.RIGHT, x = p.tileX, steps = 0;
        MainCanvas.instance.keyPressed(key);
        for (int i = 0; MainCanvas.screenState == 7; i++)
        {
            assertTrue(i < 2000);
            GameDriver.tick();
            steps += (p.tileX != x) ? 1 : 0;
            x = p.tileX;
            if ((key == GameDriver.RIGHT) ? x >= 26 : x <= 3)
            {
                MainCanvas.instance.keyReleased(key);
                GameDriver.tick();
                key = (x <= 3) ? GameDriver.RIGHT : GameDriver.LEFT;
                MainCanvas.instance.keyPressed(key);
            }
        }
        dice(roll);
        MainCanvas.instance.keyReleased(key);
        GameDriver.waitFor(5);
        dice();
        return steps;
    }

    /** Random battle: quests 1 and 2 taken, 21-29 steps on the field start it; the field's kinds on the right, the party on the left. */
    @Test
    public void a_aRandomBattleStartsAfterStepsOnTheField() throws Exception
    {
        GameDriver.newGame();
        GameDriver.closeDialogs();
        GameDriver.walk(GameDriver.UP, 2);
        for (int q = 0; q < 3; q++)
        {
            GameDriver.press(GameDriver.FIRE);
            GameDriver.closeDialogs();
        }
        assertTrue(entry(1) instanceof EnemyRecord && entry(2) instanceof EnemyHunt);
        GameDriver.walk(GameDriver.RIGHT, 12);
        GameDriver.walk(GameDriver.UP, 1);
        GameDriver.walk(GameDriver.RIGHT, 1);
        GameDriver.waitFor(7);
        int steps = walkToBattle();
        assertTrue("steps " + steps, steps >= 21 && steps <= 30);
        assertTrue(enemies().length >= 1 && enemies().length <= 4);
        byte[] list = Camera.enemyTypes[2];
        for (int i = 0; i < enemies().length; i++)
        {
            assertTrue(enemies()[i].type == list[0] || enemies()[i].type == list[1] || enemies()[i].type == list[2]);
            assertTrue(enemies()[i].posX > MainCanvas.players[0].posX && enemies()[i].posX > MainCanvas.players[1].posX);
        }
    }

    /** Turns: each tick every gauge fills by its speed, the first full one (players first) acts; a player's menu stops time. */
    @Test
    public void b_theFirstFullGaugeGetsTheTurnAndAPlayersTurnShowsTheMenu() throws Exception
    {
        int n = 2 + enemies().length;
        Actor[] all = new Actor[n];
        System.arraycopy(MainCanvas.players, 0, all, 0, 2);
        System.arraycopy(enemies(), 0, all, 2, n - 2);
        while (BattleScene.state == 1)
        {
            int[] gauge = new int[n];
            for (int i = 0; i < n; i++)
            {
                gauge[i] = all[i].turnGauge;
            }
            GameDriver.tick();
            Actor first = null;
            for (int i = n - 1; i >= 0; i--)
            {
                assertEquals(gauge[i] + all[i].stats[5], all[i].turnGauge);
                first = (all[i].turnGauge >= 10000) ? all[i] : first;
            }
            assertTrue(first == BattleScene.currentActor);
        }
        play(() -> BattleScene.state == 2);
        int gauge = enemies()[0].turnGauge;
        GameDriver.ticks(5);
        assertTrue(BattleScene.state == 2 && BattleScene.currentActor instanceof PlayerUnit);
        assertEquals(gauge, enemies()[0].turnGauge);
    }

    /** Attack: the chosen enemy alone loses the attack value (stats[0]*3/10 at 90-110 %) less its 防御, shown, twice that on a 暴击; buff 14's evasion or 闪避 over 命中 shows a miss. */
    @Test
    public void c_anAttackHitsTheChosenEnemyForItsValueOrMisses() throws Exception
    {
        hp(5000);
        for (int i = 0; i < enemies().length; i++)
        {
            enemies()[i].stats[0] = 0;
        }
        int[] crit = {0, 100, 0, 0}, evasion = {0, 0, 10000, 0}, dodge = {0, 0, 0, 100};
        for (int c = 0; c < 4; c++)
        {
            play(() -> BattleScene.state == 2);
            PlayerUnit p = (PlayerUnit) BattleScene.currentActor;
            GameDriver.press(GameDriver.FIRE);
            GameDriver.press(GameDriver.UP);
            chosen = enemies()[enemies().length - 1];
            assertEquals(enemies().length - 1, BattleScene.targetIndex);
            chosen.evasion = evasion[c];
            chosen.stats[1] = 10;
            chosen.stats[7] = (short) (p.stats[8] + dodge[c]);
            p.stats[6] = (short) crit[c];
            int hp = chosen.hp, sum = hp(0);
            GameDriver.press(GameDriver.FIRE);
            assertEquals(11, BattleScene.state);
            play(() -> BattleScene.state == 1);
            int value = p.stats[0] * 3 / 10, dmg = hp - chosen.hp, times = (crit[c] > 0) ? 2 : 1;
            assertTrue(dmg + " of " + value, (c < 2) ? dmg >= (value * 9 / 10 - 10) * times && dmg <= (value * 11 / 10 - 10) * times && shown(dmg, 0) : dmg == 0);
            assertEquals(sum - dmg, hp(0));
        }
        chosen.evasion = 0;
        chosen.stats[7] = 0;
    }

    /** A skill with a cast time puts the gauge back by its time, pays its mp when it runs and hits its range: 横扫 all, 火球 one. */
    @Test
    public void d_aSkillWaitsItsCastTimeCostsItsMpAndHitsItsRange() throws Exception
    {
        for (int k = 0; k < 2; k++)
        {
            final PlayerUnit p = MainCanvas.players[k];
            Skill s = new Skill(p, (byte) k, 1, p.itemUsage[1]);
            skill(p, 0);
            GameDriver.press(GameDriver.UP);
            chosen = enemies()[BattleScene.targetIndex];
            int mp = p.mp;
            GameDriver.press(GameDriver.FIRE);
            assertEquals(10000 - s.duration + p.stats[5], p.turnGauge);
            assertEquals(s.skillKey, p.pendingSkill.skillKey);
            play(() -> BattleScene.state == 17 && BattleScene.currentActor == p);
            assertEquals(mp - s.cost, p.mp);
            int[] hp = new int[enemies().length];
            for (int i = 0; i < hp.length; i++)
            {
                hp[i] = enemies()[i].hp;
            }
            play(() -> BattleScene.state == 1);
            for (int i = 0; i < hp.length; i++)
            {
                assertEquals(s.skillKey + " on " + i, s.range == 5 || enemies()[i] == chosen, enemies()[i].hp < hp[i]);
            }
        }
    }

    /** An enemy on its turn attacks or uses a skill on a player, whose hp drops (the players' 闪避 at 0, so it can't miss). */
    @Test
    public void e_anEnemyActsOnAPlayer() throws Exception
    {
        for (int k = 0; k < 2; k++)
        {
            MainCanvas.players[k].stats[7] = 0;
        }
        play(() -> BattleScene.currentActor instanceof Enemy && BattleScene.state != 1 && BattleScene.targets[0] instanceof PlayerUnit);
        Actor target = BattleScene.targets[0];
        int hp = target.hp;
        play(() -> BattleScene.state == 1);
        assertTrue(target.hp < hp);
    }

    /** Buffs: 战吼's haste speeds the gauge and runs out after its time; 治愈 heals at each of the target's next two turns. */
    @Test
    public void f_buffsTickAndExpire() throws Exception
    {
        final PlayerUnit p = MainCanvas.players[0];
        skill(p, 1);
        GameDriver.press(GameDriver.FIRE);
        play(() -> BattleScene.state == 1);
        final Buff haste = buff(p, 12);
        assertTrue(haste.animation != null && haste.remaining == 3000 && buff(MainCanvas.players[1], 12) != null);
        int gauge = p.turnGauge;
        GameDriver.tick();
        assertEquals(gauge + p.stats[5] * (100 + haste.value) / 100, p.turnGauge);
        assertEquals(2900, haste.remaining);
        play(() -> !haste.active);
        assertEquals(0, haste.remaining);
        skill(MainCanvas.players[1], 1);
        GameDriver.press(GameDriver.FIRE);
        play(() -> buff(p, 1) != null && BattleScene.state == 1);
        Buff heal = buff(p, 1);
        p.hp = p.maxHp / 2;
        for (int turn = 1; turn <= 3; turn++)
        {
            play(() -> BattleScene.state == 2 && BattleScene.currentActor == p);
            assertEquals(Math.max(2 - turn, 0), heal.remaining);
            assertEquals(turn < 3, shown(-heal.value * p.maxHp / 100, 8));
            GameDriver.press(GameDriver.FIRE);
            GameDriver.press(GameDriver.FIRE);
        }
        assertFalse(heal.active);
    }

    /** Defeat: the last player down ends the battle; the party is back on the field, alive, at its start tile. */
    @Test
    public void g_aDefeatReturnsThePartyToTheMapAlive() throws Exception
    {
        MainCanvas.players[0].hp = 1;
        MainCanvas.players[1].hp = 1;
        play(() -> BattleScene.state == 21);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor(7);
        GameDriver.at(2, GameMap.startX, GameMap.startY);
        for (int k = 0; k < 2; k++)
        {
            assertTrue(MainCanvas.players[k].hp > 0 && MainCanvas.players[k].phase == 0);
        }
    }

    /** 山贼's battle fights kinds 1 and 3; won, the living get the levels' sum as exp (a level-up raises the stats), 山妖 counts for quest 1 up to its target, back where it began. */
    @Test
    public void h_theBanditsBattleIsWonForExpALevelAndAKill() throws Exception
    {
        GameDriver.walk(GameDriver.DOWN, 5);
        GameDriver.walk(GameDriver.RIGHT, 6);
        assertEquals(5, GameMap.talkingNpc.npcId);
        GameDriver.press(GameDriver.FIRE);
        while (GameDriver.number(GameMap.class, "selectedIndex") != 3)
        {
            GameDriver.press(GameDriver.DOWN);
        }
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor(5);
        assertTrue(enemies().length == 2 && enemies()[0].type == 1 && enemies()[1].type == 3);
        PlayerUnit p = MainCanvas.players[0], down = MainCanvas.players[1];
        p.hp = p.maxHp;
        p.exp = p.level * 50 - 1;
        down.hp = 0;
        int level = p.level, exp = down.exp, gained = enemies()[0].level + enemies()[1].level;
        short[] stats = (short[]) p.stats.clone();
        EnemyRecord kills = (EnemyRecord) entry(1);
        kills.killed = (byte) (kills.targetCount - 1);
        enemies()[1].type = 1;
        hp(1);
        play(() -> BattleScene.state == 20);
        assertEquals(level + 1, p.level);
        assertEquals(gained - 1, p.exp);
        assertTrue(p.stats[0] > stats[0] && p.stats[5] > stats[5]);
        assertEquals(exp, down.exp);
        assertEquals("two 山妖 down, the count stops at its target", kills.targetCount, kills.killed);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor(7);
        GameDriver.at(2, 7, 16);
        assertNull(GameMap.battleData);
    }

    /** A random battle after it draws from the field's list again (dice on its third kind, 鼠精); a roll under 50 % drops 鼠须 for quest 2. */
    @Test
    public void i_aRandomBattleAfterDrawsFromTheMapsListAndDropsAtItsPercent() throws Exception
    {
        GameDriver.walk(GameDriver.UP, 5);
        walkToBattle(149);
        PlayerUnit p = MainCanvas.players[0];
        int x = p.tileX, y = p.tileY;
        assertTrue(enemies().length == 2 && enemies()[0].type == Camera.enemyTypes[2][2] && enemies()[1].type == 2);
        EnemyHunt hunt = (EnemyHunt) entry(2);
        int whiskers = Item.getCount(hunt.item);
        hp(1);
        play(() -> hp(0) == 0);
        dice(50, 49);
        play(() -> BattleScene.state == 20);
        dice();
        assertEquals(50, hunt.percent);
        assertEquals(whiskers + 1, Item.getCount(hunt.item));
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor(7);
        GameDriver.at(2, x, y);
    }
}
