import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A new game played on the maps: arrival, walking, exits, the world map's gate and the field's chest. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapTest
{
    /**
     * Reloads the summary of the current save slot so that its entry 0 can be compared with the
     * map just entered; test c expects every crossing to save.
     */
    private static int savedMap() throws Exception
    {
        MainCanvas.loadSlotSummary(MainCanvas.saveSlot);
        return MenuScreen.saveSlots[MainCanvas.saveSlot][0];
    }

    @Test
    public void a_newGameRollsTheIntroAndLandsInTheTown() throws Exception
    {
        GameDriver.newGame();
        // The new party is a Player2 leader and an Archer follower, with no funds, 10 in bag slot
        // 0 and 5 in slot 1.
        assertEquals(2, MainCanvas.players.length);
        assertTrue(MainCanvas.players[0] instanceof Player2 && MainCanvas.players[1] instanceof Archer);
        assertEquals(0, MainCanvas.funds);
        assertEquals(10, MainCanvas.slots[0].count);
        assertEquals(5, MainCanvas.slots[1].count);
        GameDriver.ticks(10);
        GameDriver.at(1, 16, 15);
        // The arrival talk is 13. closeDialogs fires up to 30 times until GameMap.menuState is 0,
        // and the intro quest 31 then sits in the first log slot.
        assertEquals(13, TalkDialog.talkId);
        GameDriver.closeDialogs();
        assertEquals(31, PlayerUnit.units[0].questId);
    }

    @Test
    public void b_wallsStopTheLeaderAndTheSecondFollows() throws Exception
    {
        // The follower's pixel x is taken before the walk, so that the later comparison shows it
        // moved left behind the leader.
        int followerX = MainCanvas.players[1].pixelX;
        // From column 16, fifteen steps left reach column 1. A further step leaves the leader
        // there because column 0 is blocked.
        GameDriver.walk(GameDriver.LEFT, 15);
        GameDriver.at(1, 1, 15);
        assertTrue(MainCanvas.players[1].pixelX < followerX);
        assertTrue(Camera.cameraX == 0);
        GameDriver.walk(GameDriver.LEFT, 1);
        GameDriver.at(1, 1, 15);
        // canMoveTo takes pixel coordinates at tile centres, tile*16+8: column 0 on row 15 is (8,
        // 248), which is blocked, and column 1 is (24, 248), which is open.
        assertFalse(Camera.canMoveTo(8, 15 * 16 + 8));
        assertTrue(Camera.canMoveTo(16 + 8, 15 * 16 + 8));
        GameDriver.walk(GameDriver.RIGHT, 15);
        GameDriver.at(1, 16, 15);
        assertTrue(Camera.cameraX > 0);
    }

    @Test
    public void c_sideExitsJoinTownAndFieldAndSave() throws Exception
    {
        // The route is up to row 13, right to column 28 and up to row 12. One step right from
        // there crosses onto the field at (1, 11).
        GameDriver.walk(GameDriver.UP, 2);
        GameDriver.walk(GameDriver.RIGHT, 12);
        GameDriver.walk(GameDriver.UP, 1);
        GameDriver.at(1, 28, 12);
        GameDriver.walk(GameDriver.RIGHT, 1);
        // walk stops as soon as Camera.mapId changes, so waitFor(7) lets the transition finish
        // back on the map screen.
        GameDriver.waitFor(7);
        GameDriver.at(2, 1, 11);
        assertEquals(2, savedMap());
        GameDriver.walk(GameDriver.LEFT, 1);
        GameDriver.waitFor(7);
        GameDriver.at(1, 28, 11);
        assertEquals(1, savedMap());
    }

    @Test
    public void d_worldMapFromTheTownAndItsGateBack() throws Exception
    {
        // The steps retrace test c to (16, 15). Eight steps down then leave the town by its south
        // side onto the world map at (8, 10).
        GameDriver.walk(GameDriver.DOWN, 2);
        GameDriver.walk(GameDriver.LEFT, 12);
        GameDriver.walk(GameDriver.DOWN, 2);
        GameDriver.at(1, 16, 15);
        GameDriver.walk(GameDriver.DOWN, 8);
        GameDriver.waitFor(7);
        GameDriver.at(0, 8, 10);
        // One step up puts the leader on the town's gate, which sets currentMapId to 1. Fire there
        // enters the town at (15, 22).
        GameDriver.walk(GameDriver.UP, 1);
        assertEquals(1, Camera.currentMapId);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor(7);
        GameDriver.at(1, 15, 22);
    }

    @Test
    public void e_theFieldHasWeatherAndDecorations() throws Exception
    {
        // Jumps straight to the field at tile (19, 6) without walking. Test f relies on the leader
        // standing there.
        GameFlow.enterSceneAt(7, (byte) -1, 7, (byte) 2, 19, 6);
        GameDriver.waitFor(7);
        GameDriver.at(2, 19, 6);
        assertEquals(2, GameDriver.field(WeatherEffects.class, "type"));
    }

    /**
     * Reads the emitter's private particle array and returns slot 0. A change in that object's
     * identity shows the particle was freed and replaced.
     */
    private static Particle first(ParticleEmitter emitter) throws Exception
    {
        java.lang.reflect.Field particles = ParticleEmitter.class.getDeclaredField("particles");
        particles.setAccessible(true);
        return ((Particle[]) particles.get(emitter))[0];
    }

    /** The town's clouds fly to a random point on the far side and are replaced once there. */
    @Test
    public void ea_aParticleArrivesOnAStraightLineAndALongLifeLasts() throws Exception
    {
        ImageCache cloud = ImageCache.load("/cloud.png");
        ParticleEmitter level = new ParticleEmitter(cloud, 1, 1, new Rect(0, 5, 1, 1), false, new Rect(20, 5, 1, 1), true, 2, 0, 0, 0, true, 1, false);
        level.start();
        Particle p = first(level);
        // Updates run at most 30 times and stop as soon as slot 0 holds a different particle. The
        // target is 20 pixels along the same row.
        for (int i = 0; i < 30 && first(level) == p; i++)
        {
            level.updateParticles();
        }
        assertTrue("arrived and freed", first(level) != p);
        // Takes a far target and a 200 among its arguments. Its first particle must survive 150
        // updates unchanged.
        ParticleEmitter slow = new ParticleEmitter(cloud, 1, 1, new Rect(0, 5, 1, 1), false, new Rect(200, 50, 1, 1), true, 1, 0, 200, 0, false, 1, false);
        slow.start();
        p = first(slow);
        for (int i = 0; i < 150; i++)
        {
            slow.updateParticles();
        }
        assertTrue("alive before its 200 ticks", first(slow) == p);
    }

    @Test
    public void eb_aRecolouredImageIsKeptApartFromThePlainOne()
    {
        ImageCache plain = ImageCache.load("/cloud.png");
        // A recoloured load must be a separate image, while a path with or without the leading
        // slash returns the same cached entry.
        assertTrue(plain.image != ImageCache.loadRecolored("/cloud.png").image);
        assertTrue(plain == ImageCache.load("cloud.png"));
    }

    @Test
    public void f_theFieldsChestGivesOneItemOnceAndNotIntoAFullBag() throws Exception
    {
        // Every free bag slot now holds a potion. Fire at the chest must then leave its flag,
        // eventFlags[2][0], at 0.
        Item[] bag = GameDriver.fillBag();
        GameDriver.press(GameDriver.FIRE);
        assertEquals(0, Camera.eventFlags[2][0]);
        MainCanvas.slots = bag;
        // After the real bag is put back, one fire uses exactly one free slot and sets the flag to
        // 1.
        int free = Item.freeSlots();
        GameDriver.press(GameDriver.FIRE);
        assertEquals(free - 1, Item.freeSlots());
        assertEquals(1, Camera.eventFlags[2][0]);
        // A second opening gives nothing, because the flag is already 1.
        GameDriver.press(GameDriver.FIRE);
        assertEquals(free - 1, Item.freeSlots());
    }
}
