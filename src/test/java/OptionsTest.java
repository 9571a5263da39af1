import static org.junit.Assert.assertEquals;

import java.lang.reflect.Proxy;

import org.junit.Test;

/** Options, the player's name and avatar, the music volume, and the save record across starts. */
public class OptionsTest {
    /**
     * Short names that keep the key sequences readable.
     */
    static final int D = Emu.DOWN, R = Emu.RIGHT, F = Emu.FIRE;

    static void keys(int... codes) throws Exception {
        for (int c : codes) {
            Emu.key(c);
        }
    }

    /** Main menu › options (page 7). */
    static void openOptions() throws Exception {
        // A pause first, so the main menu is ready for the keys.
        Thread.sleep(500);
        keys(D, D, D, F);
        assertEquals(7, Emu.waitFor("menuPage", 7, 2000));
        Thread.sleep(300);
    }

    static int save(int i) throws Exception {
        return ((Number) Emu.call(null, "getSaveByte", i)).intValue();
    }

    @Test
    public void optionsAreReadBackAfterARestartAndResetClearsTheRecords() throws Exception {
        Emu.startAtMenu();
        // Volume two steps up, plain background and hints switched, then controls A to B.
        openOptions();
        keys(D, R, R, D, D, D, R, D, R, D, F);
        assertEquals(8, Emu.waitFor("menuPage", 8, 2000));
        Thread.sleep(300);
        keys(R, F);
        assertEquals(7, Emu.waitFor("menuPage", 7, 2000));
        Emu.stop();

        Emu.start(false);
        assertEquals(2, Emu.waitFor("screen", 2, 3000));
        assertEquals(true, Emu.get("swapRotation"));
        assertEquals(2, Emu.i("musicVolume"));
        assertEquals(true, Emu.get("clearBackground"));
        assertEquals(2, Emu.i("helpDeclineCount"));
        // A ranking entry set directly, to have a record to clear. No to the question keeps it.
        Emu.call(null, "setSaveInt", 157, 500);
        openOptions();
        keys(D, D, D, F);
        assertEquals(4, Emu.waitFor("menuState", 4, 2000));
        // Soft1 answers no, and fire on the same item asks the question again.
        keys(Emu.SOFT1, F);
        assertEquals(500, Emu.call(null, "getSaveInt", 157));
        assertEquals(4, Emu.waitFor("menuState", 4, 2000));
        keys(F);
        // Yes clears the ranking int at 157.
        assertEquals(0, Emu.call(null, "getSaveInt", 157));
        assertEquals(0, save(307) + save(11));
        // Bytes 0 to 9 (controls 6, volume 8) survive.
        assertEquals(1, save(6));
        assertEquals(2, save(8));
        Emu.stop();
    }

    @Test
    public void aNewNameAndAvatarAreShownAndKeptAndBackCancelsTheName() throws Exception {
        Emu.startAtMenu();
        openOptions();
        keys(D, D, F);
        assertEquals(13, Emu.waitFor("screen", 13, 2000));
        // PLAYER is full: a seventh character replaces the sixth; the last cell erases it.
        keys(F);
        assertEquals("PLAYEA", Emu.get("nameBuffer").toString());
        // Left moves to the last cell, which erases; soft2 accepts the name.
        keys(Emu.LEFT, F, Emu.SOFT2);
        assertEquals(14, Emu.waitFor("screen", 14, 2000));
        assertEquals("PLAYE", Emu.get("playerName"));
        keys(R, F);
        assertEquals(2, Emu.waitFor("screen", 2, 2000));
        assertEquals(1, Emu.i("avatarIndex"));
        Thread.sleep(300);
        keys(F);
        assertEquals(13, Emu.waitFor("screen", 13, 2000));
        // A character is typed and then back is pressed: the name stays PLAYE, as the asserts
        // below show.
        keys(F, Emu.SOFT1);
        assertEquals(2, Emu.waitFor("screen", 2, 2000));
        assertEquals("PLAYE", Emu.get("playerName"));
        Emu.stop();

        Emu.start(false);
        assertEquals(2, Emu.waitFor("screen", 2, 3000));
        assertEquals("PLAYE", Emu.get("playerName"));
        assertEquals(1, Emu.i("avatarIndex"));
        Emu.stop();
    }

    @Test
    public void aNameIsSavedAsSixCharactersLessThirtyTwo() throws Exception {
        Emu.start(true);
        Emu.call(null, "setSaveString", 0, "AB_.1234");
        // Eight characters go in and only six are kept.
        assertEquals("AB_.12", Emu.call(null, "getSaveString", 0));
        // Each character is stored as its code less 32, so 'A' (65) is stored as 33.
        assertEquals('A' - 32, save(0));
        Emu.call(null, "setSaveString", 0, "AB");
        // The byte after a two-character name reads 0, and the name reads back as AB with no
        // padding.
        assertEquals(0, save(2));
        assertEquals("AB", Emu.call(null, "getSaveString", 0));
        Emu.stop();
    }

    @Test
    public void theMusicFollowsPauseAndTheVolumeLevel() throws Exception {
        Emu.startAtMenu();
        // Volume 1, set directly; an arcade game plays the music, pause stops it, resume restarts.
        Emu.set("musicVolume", 1);
        Emu.set("appliedVolume", 1);
        Thread.sleep(500);
        keys(D, F);
        assertEquals(2, Emu.waitFor("menuPage", 2, 2000));
        keys(D, F);
        assertEquals(4, Emu.waitFor("screen", 4, 5000));
        Thread.sleep(300);
        // Music is playing once arcade play has started.
        assertEquals(true, Emu.call(null, "isPlaying"));
        // A call pauses; the resume restarts the music, so no later call starts it again.
        Emu.call(Emu.screen, "hideNotify");
        Emu.call(Emu.screen, "showNotify");
        assertEquals(5, Emu.waitFor("screen", 5, 2000));
        // After hideNotify and showNotify the game sits in the pause menu (5), with the music
        // stopped.
        assertEquals(false, Emu.call(null, "isPlaying"));
        Thread.sleep(300);
        keys(F);
        assertEquals(4, Emu.waitFor("screen", 4, 2000));
        assertEquals(true, Emu.call(null, "isPlaying"));
        // The resume clears musicResumeState to 0.
        assertEquals(0, Emu.i("musicResumeState"));
        // The emulator's VolumeControl keeps no level: a Player that records state and level.
        final int[] s = {300, -1};
        ClassLoader cl = Emu.cls("GameScreen").getClassLoader();
        Object vc = Proxy.newProxyInstance(cl, new Class<?>[] {Emu.cls("javax.microedition.media.control.VolumeControl")},
                (p, m, a) -> m.getName().equals("setLevel") ? s[1] = (Integer) a[0] : 0);
        Emu.set("player", Proxy.newProxyInstance(cl, new Class<?>[] {Emu.cls("javax.microedition.media.Player")}, (p, m, a) -> {
            String n = m.getName();
            s[0] = n.equals("start") ? 400 : n.equals("stop") ? 300 : s[0];
            // long-returning methods get 0L, since a null for a primitive return fails.
            return n.equals("getState") ? s[0] : n.equals("getControl") ? vc : m.getReturnType() == long.class ? 0L : null;
        }));
        Emu.set("musicVolume", 3);
        Emu.call(null, "playMusic");
        assertEquals(400, s[0]);
        // Volume 3 sets level 99 and volume 2 sets 66: 33 per step.
        assertEquals(99, s[1]);
        Emu.set("musicVolume", 2);
        Emu.call(null, "applyVolume");
        assertEquals(66, s[1]);
        Emu.set("musicVolume", 0);
        Emu.call(null, "applyVolume");
        // Volume 0 stops the player rather than only lowering the level.
        assertEquals(300, s[0]);
        Emu.stop();
    }
}
