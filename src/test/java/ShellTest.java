/*
 * Runs the Shell MIDlet in a headless MicroEmulator and checks that soft-key commands, game-action
 * keys and pause move GameState between screens, change play state, and start or stop tunes and
 * vibration. Before each test the emulator's device is wrapped so vibrate calls are recorded.
 * After each command, tick waits for Shell to act on the requests GameState leaves. Tests read and
 * set package fields of both classes directly to force cases such as a last dragon leader or a
 * single leader left.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Proxy;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

public class ShellTest {

	Shell shell;
	GameState game;
	int vibrated;

	@Before
	public void start() throws Exception {
		Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "Shell"});
		shell=(Shell) MIDletBridge.getCurrentMIDlet();
		game=shell.game;
		// records each vibration on its way to the emulator's device
		Device device=DeviceFactory.getDevice();
		// The proxy forwards every call to the original device unchanged and only records the
		// duration passed to vibrate.
		DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(), new Class[] {Device.class}, (p, m, a) -> {
			if (m.getName().equals("vibrate")) vibrated=(Integer) a[0];
			return m.invoke(device, a);
		}));
		// Gives the launch time to reach the menu before any test asserts on it.
		tick();
	}

	@After
	public void stop() {
		shell.destroyApp(true);
	}

	void tick() throws Exception {
		// A fixed wait; assertions after a command assume Shell has handled it within this time.
		Thread.sleep(300);
	}

	void left() throws Exception {
		shell.commandAction(shell.leftCommand, game);
		tick();
	}

	void right() throws Exception {
		shell.commandAction(shell.rightCommand, game);
		tick();
	}

	void key(int action) {
		game.keyPressed(game.getKeyCode(action));
	}

	void fightLastDragonLeader(int stage) throws Exception {
		game.stage=stage;
		// With one dragon leader left, the next fight brings dragons to zero, so the stage is
		// either cleared or, at the stage limit, the game is won.
		game.dragons=1;
		left();
	}

	// dismisses the alert
	void back() throws Exception {
		// Making the canvas current again takes the alert off the display.
		Display.getDisplay(shell).setCurrent(game);
		tick();
	}

	@Test
	public void startShowsMenuWithSoftKeysAndTitleTune() {
		assertEquals(1, game.screen);
		assertEquals("OK", shell.leftCommand.getLabel());
		assertEquals("Map", shell.rightCommand.getLabel());
		assertSame(shell.tune1Player, shell.currentPlayer);
		assertEquals(1, game.tuneIndex);
	}

	@Test
	public void softKeysSwitchScreens() throws Exception {
		// Only with devSkipIntro at zero does init open the intro screen, 0, rather than the menu.
		game.devSkipIntro=0;
		game.init();
		tick();
		assertEquals(0, game.screen);
		left();
		assertEquals(1, game.screen);
		right();
		assertEquals(13, game.screen);
		assertEquals("Back", shell.rightCommand.getLabel());
		right();
		assertEquals(1, game.screen);
		left();
		assertEquals(2, game.screen);
		assertEquals("Fight", shell.leftCommand.getLabel());
		assertEquals("Menu", shell.rightCommand.getLabel());
		assertEquals(5, game.tuneIndex);
		right();
		assertEquals(1, game.screen);
		assertSame(shell.tune1Player, shell.currentPlayer);
	}

	@Test
	public void menuSwitchesMusicAndVibrationAndQuits() throws Exception {
		// DOWN moves the highlight from Play to Music, so OK turns music off and no player
		// remains.
		key(Canvas.DOWN);
		left();
		assertEquals(0, game.musicEnabled);
		assertNull(shell.currentPlayer);
		key(Canvas.UP);
		left();
		assertNull(shell.currentPlayer);
		right();
		key(Canvas.DOWN);
		left();
		assertSame(shell.tune1Player, shell.currentPlayer);

		key(Canvas.DOWN);
		left();
		assertEquals(0, game.vibrationEnabled);
		key(Canvas.UP);
		key(Canvas.UP);
		left();
		left();
		assertEquals(0, game.vibrateRequest);
		assertEquals(0, vibrated);

		// no sound: the music item is gone, and no tune starts
		game.soundAvailable=0;
		shell.pauseApp();
		right();
		right();
		assertNull(shell.currentPlayer);
		key(Canvas.UP);
		left();
		assertNotSame(shell, MIDletBridge.getCurrentMIDlet());
	}

	@Test
	public void fightBeatsDragonLeaderAndLosesLeader() throws Exception {
		left();
		left();
		assertEquals(49, game.gold);
		assertEquals(28, game.room);
		assertEquals(4, game.dragons);
		assertEquals(5, game.health);
		assertEquals(256, vibrated);
		assertEquals(3, game.tuneIndex);

		left();
		assertEquals(8, game.leaders);
		assertEquals(15, game.health);
		assertEquals(2, game.tuneIndex);
		assertTrue(shell.alert.isShown());
		// Waits out the alert so the display returns to the canvas by itself.
		Thread.sleep(5000);
		tick();
		assertTrue(game.isShown());
	}

	@Test
	public void fightClearsStageWinsAndLoses() throws Exception {
		left();
		fightLastDragonLeader(3);
		assertEquals(4, game.stage);
		assertEquals(5, game.dragons);
		assertEquals(3, game.tuneIndex);
		assertTrue(shell.alert.isShown());
		back();

		fightLastDragonLeader(9);
		assertEquals(1, game.over);
		assertEquals(2, game.tuneIndex);
		back();
		// Once the game is over, the left key has a blank label and a fight changes nothing.
		assertEquals(" ", shell.leftCommand.getLabel());
		int gold=game.gold;
		left();
		assertEquals(gold, game.gold);

		right();
		// Play from the menu after a lost or won game starts a new game from the initial settings.
		left();
		assertEquals(0, game.over);
		assertEquals(9, game.leaders);
		// With one leader and one health, the next fight costs the last leader and ends the game.
		game.leaders=1;
		game.health=1;
		left();
		assertEquals(1, game.over);
		assertEquals(0, game.leaders);
		assertTrue(shell.alert.isShown());
	}

	@Test
	public void mapRefusesLockedStageUnlessCheats() throws Exception {
		right();
		// DOWN highlights stage 2, whose unlocked bit is clear, so OK only alerts unless devCheats
		// is set.
		key(Canvas.DOWN);
		game.devCheats=0;
		left();
		assertEquals(13, game.screen);
		assertTrue(shell.alert.isShown());
		back();
		game.devCheats=1;
		left();
		assertEquals(2, game.screen);
		assertEquals(2, game.stage);
		assertEquals(4, game.tuneIndex);
	}

	@Test
	public void pauseBringsMenuSilent() throws Exception {
		left();
		shell.pauseApp();
		tick();
		assertEquals(1, game.screen);
		assertNull(shell.currentPlayer);
		assertEquals(-1, game.tuneIndex);
	}
}
