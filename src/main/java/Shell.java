/*
 * A MIDlet that shows a GameState screen and runs a timer task which polls request fields on that
 * game, acts on them and clears them. Each tick handles soft-key changes through refreshCommands,
 * music through playSfx, vibration, a pending alert and a quit request, then repaints and paces
 * frames to at least 60 ms apart. Soft-key presses flow the other way: commandAction sets flags on
 * the game for it to read. The ticker does nothing until startApp has tried to load the five MIDI
 * players and set tickTarget.
 */
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public class Shell extends MIDlet implements CommandListener {

	Player tune1Player = null;
	Player tune2Player = null;
	Player tune3Player = null;
	Player tune4Player = null;
	Player tune5Player = null;

	Player currentPlayer = null;

	private Display display;

	private Timer timer;

	private TimerTask ticker;

	// the game the ticker drives; stays null until the game is fully set up
	private GameState tickTarget = null;

	Command leftCommand, rightCommand;

	/**
	 * -1 means no commands have been added yet, so refreshCommands has nothing to remove on its
	 * first call.
	 */
	int commandsShown=-1;

	public final GameState game;

	public Alert alert;

	public int started=0;

	long lastTick = 0L;

	long now;

	long elapsed;

	public int status=0;


	public Shell()
	{


		timer = new Timer();

        ticker = new TimerTask()
        {
            public final void run()
            {
							 	
								// The timer is scheduled before display and game are assigned, so
								// this check keeps run away from them until startApp finishes.
								if (tickTarget!=null) {
							
								if ( game.commandsChanged!=0) {
									game.commandsChanged=0;
									refreshCommands();
									commandsShown=1;
								}
	
								// Every handled code first stops the current tune, then starts
								// one; -1 and -2 only stop. Code 1 loops tune1 without end (loop
								// count -1) and is skipped while tune1 is already current, so
								// repeating the request does not restart it.
								if (game.musicRequest!=0) {
	
								if (game.musicRequest==-1 || game.musicRequest==-2) {
									
									// music off
									playSfx(-1, null, 1);
								}
								
								if (game.musicRequest==-3) {			
									playSfx(-1, null, 1);
									playSfx(2, tune2Player, 1);
								}								
		
								if (game.musicRequest==1 && currentPlayer!=tune1Player) {
									playSfx(-1, null, 1);
									playSfx(1, tune1Player, -1);
								}			
								
								if (game.musicRequest==2) {
									playSfx(-1, null, 1);
									playSfx(3, tune3Player, 1);
								}
								if (game.musicRequest==3) {
									playSfx(-1, null, 1);
									playSfx(2, tune2Player, 1);
								}
								if (game.musicRequest==4) {
									playSfx(-1, null, 1);
									playSfx(3, tune3Player, 1);
								}
	
								if (game.musicRequest==100) {
									playSfx(-1, null, 1);
									playSfx(2, tune2Player, 1);
								}
								if (game.musicRequest==101) {
									playSfx(-1, null, 1);
									playSfx(3, tune3Player, 1);
								}		
								if (game.musicRequest==102) {
									playSfx(-1, null, 1);
									playSfx(4, tune4Player, 1);
								}
								if (game.musicRequest==103) {
									playSfx(-1, null, 1);
									playSfx(5, tune5Player, 1);
								}
								
								if (game.musicRequest==104) {
									playSfx(-1, null, 1);
									playSfx(3, tune3Player, 1);
								}	
								if (game.musicRequest==105) {
									playSfx(-1, null, 1);
									playSfx(2, tune2Player, 1);
								}

								// Cleared after handling so each request acts once; codes with no
								// branch are dropped.
								game.musicRequest=0;
	
								}




								if (game.vibrateRequest!=0) {
	
									if (game.vibrationEnabled!=0) {
										// The request is multiplied by 128 ms; for example, a
										// request of 3 vibrates for 384 ms.
										vibrate(game.vibrateRequest<<7);
									}
	
	
									game.vibrateRequest=0;
	
								}

								if (game.pendingAlert!=null) {
	
									// showing an alert
									alert=game.pendingAlert;
									display.setCurrent(alert);

									// Once shown, the alert dismisses itself after 5 seconds.
									alert.setTimeout(5000);
									
									game.pendingAlert=null;
								}
	

								if (game.quitRequested!=0) {
	
									// time to quit
									destroyApp(false);
									 notifyDestroyed();
	
								}
	

								tickTarget.repaint();

								// keep at least 60 ms between frames
								now = System.currentTimeMillis();
								elapsed = (now-lastTick);
								// For example, if 25 ms have passed since the last frame, the task
								// sleeps 35 ms. The time is then read again so that lastTick marks
								// the real end of this frame.
								if (elapsed<60) {
									try {
										Thread.sleep(60-elapsed);
									} catch (Exception e) {
									}

								now = System.currentTimeMillis();
								
								}
								lastTick=now;

							}
            }

        };


		
		// java.util.Timer uses fixed delay here, so each run starts 10 ms after the previous one
		// ends, plus any pacing sleep.
		timer.schedule(ticker, 0, 10); // start immediately, 1/100 second ticks

		display = Display.getDisplay(this);

        game = new GameState();

		game.soundAvailable=1;

		game.vibrationAvailable=1;

		game.version=this.getAppProperty("MIDlet-Version");

		// initial settings
		game.devStage=9; game.devStageLimit=9;

			game.devDifficulty=10;

			game.devLeaderCount=9;

			game.devStartRoom=27;
			game.devHealth=15;
			game.devMaxHealth=15;

			game.devDragonLeaders=5;

			game.devUnlockMask=253;

			game.devCheats=1; game.devSkipIntro=1;
			game.devGold=40;

		game.init();

    }

	public void startApp() {

		// already been here
		if (started!=0) return;

		started=1;
		display.setCurrent(game);

        game.setCommandListener(this);

		try {

			// If any load fails, the later players stay null and soundAvailable becomes 0, so
			// playSfx returns before it touches a player.
			tune1Player =  Manager.createPlayer(game.getClass().getResourceAsStream("/tune1.mid"), "audio/midi");

			tune2Player =  Manager.createPlayer(game.getClass().getResourceAsStream("/tune2.mid"), "audio/midi");

			tune3Player =  Manager.createPlayer(game.getClass().getResourceAsStream("/tune3.mid"), "audio/midi");

			tune4Player =  Manager.createPlayer(game.getClass().getResourceAsStream("/tune4.mid"), "audio/midi");

			tune5Player =  Manager.createPlayer(game.getClass().getResourceAsStream("/tune5.mid"), "audio/midi");


		} catch (Exception e) {

			// oops, no sound
			game.soundAvailable=0;

			// complain
			System.out.println("couldnt load the samples - no sound available");

		}

		// Assigned last, so the ticker starts only after the players have been tried.
		tickTarget = game;

	}

	public void pauseApp() {
		game.onPause();
	}

	public void destroyApp(boolean unconditional) {
	System.out.println("And relax...");
		timer.cancel();

		// release the players; any may be null if loading failed
		Player[] players={tune1Player, tune2Player, tune3Player, tune4Player, tune5Player};
		for (int i=0; i<5; i++) if (players[i]!=null) players[i].close();
	}

	public void commandAction(Command c, Displayable s) {

		int ctype=c.getCommandType();

		// refreshCommands gives the left soft key Command.BACK and the right one Command.EXIT
		if (ctype==Command.BACK) {
			System.out.println("Command.OK - lsk");
			game.leftKeyPressed=1;
		}

		if (ctype==Command.EXIT) {
			System.out.println("Command.ITEM - rsk");

			// Each rightKeyMode value matches the label that refreshCommands put on the right key.
			// Mode 2 opens the menu, and modes 4 and 6 request screens 13 and 1.
			if (game.rightKeyMode==2) game.menuKeyPressed=1;
			
			if (game.rightKeyMode==4) game.requestedScreen=13;
			if (game.rightKeyMode==6) game.requestedScreen=1;

		}



	}

	// a null player stops whatever is playing; otherwise plays p when sound and music are on
	public void playSfx(int s, Player p, int loops) {

		// tuneIndex is recorded even when stopping or when sound is off.
		game.tuneIndex=s;

		if (p==null) {

			if (currentPlayer!=null) stopPlayer(currentPlayer);
			currentPlayer=null;
			return;
		}


		if (game.soundAvailable==0 || game.musicEnabled==0) return;

		try {
			
			if (currentPlayer!=null) {
				
				currentPlayer.stop();
				// When the same player is replayed, it is only stopped and stays realized. A
				// different previous player is deallocated to free its resources.
				if (currentPlayer!=p) {
					currentPlayer.deallocate();
				}
			}
			
			if (currentPlayer!=p) {
				p.realize();
			}
			
			p.setLoopCount(loops);
			p.start();
			
			currentPlayer=p;
			
			
		} catch (Exception e) {

			// oops
			System.out.println("sfx error " + e.toString());

		}

	}


	/**
	 * MediaException from stop or deallocate is swallowed, so callers are not interrupted by a
	 * failed release.
	 */
	public static final void stopPlayer(Player p) {

		try {
			p.stop();
			p.deallocate();
		} catch (MediaException e) {

			// ignore
		}

	}


	public void vibrate(int millis) {

	// Exceptions from the device vibration call are ignored, so a failure here never stops the
	// ticker.
	if (game.vibrationAvailable==0) return;
			try {

				display.vibrate(millis);

			} catch (Exception e) {

			}

	}

	public void refreshCommands() {

		// The old pair is removed before the new pair is added, so the screen keeps exactly two
		// soft-key commands.
		if (commandsShown!=-1) {
			game.removeCommand(leftCommand);
			game.removeCommand(rightCommand);
		}

		// Blank labels are the default for modes with no branch. The types BACK and EXIT are what
		// commandAction uses to tell the keys apart.
		leftCommand=new Command(" ", Command.BACK, 2);
		rightCommand=new Command(" ", Command.EXIT, 3);

		// left soft key
		if (game.leftKeyMode==1) {
			leftCommand=new Command("OK", Command.BACK, 2);
		}
		if (game.leftKeyMode==3) {
			leftCommand=new Command(game.texts[1], Command.BACK, 2);
		}

		// right soft key
		if (game.rightKeyMode==2) {
			rightCommand=new Command(game.texts[2], Command.EXIT, 3);
		}
		if (game.rightKeyMode==4) {
			rightCommand=new Command(game.texts[3], Command.EXIT, 3);
		}
		if (game.rightKeyMode==6) {
			rightCommand=new Command(game.texts[4], Command.EXIT, 3);
		}

		game.addCommand(leftCommand);
		game.addCommand(rightCommand);

	}


}
