import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class GameState extends Canvas {

	// set by Shell
	public int soundAvailable, vibrationAvailable;
	public String version;

	// initial settings
	public int devStage, devStageLimit, devDifficulty, devLeaderCount, devStartRoom, devHealth, devMaxHealth;
	public int devDragonLeaders, devUnlockMask, devCheats, devSkipIntro, devGold;

	// soft keys pressed, and the tune Shell last chose
	public int leftKeyPressed, menuKeyPressed, requestedScreen, tuneIndex;

	// soft-key modes and requests, read and cleared by Shell
	public int commandsChanged, leftKeyMode, rightKeyMode;
	public String[] texts = {"Shell", "Fight", "Menu", "Map", "Back"};
	public int musicRequest, musicEnabled, vibrateRequest, vibrationEnabled, quitRequested;
	public Alert pendingAlert;

	// screen: 0 intro, 1 menu, 2 play, 13 stage map; sel the highlighted line
	int screen, sel;

	// play state; over is 1 once the game is lost or won
	int stage, room, health, gold, leaders, dragons, unlocked, over;

	// the menu's items shown: 0 play, 1 music, 2 vibration, 3 quit
	int[] menu = new int[4];

	int y;

	public void init() {
		musicEnabled=1;
		vibrationEnabled=1;
		newGame();
		show(devSkipIntro!=0 ? 1 : 0);
	}

	public void onPause() {
		show(1);
		musicRequest=-1;
	}

	// the player starts from the initial settings
	void newGame() {
		room=devStartRoom; health=devHealth; gold=devGold; leaders=devLeaderCount;
		unlocked=devUnlockMask; over=0;
		enter(devStage);
	}

	void enter(int s) {
		stage=s;
		dragons=devDragonLeaders;
		unlocked|=1<<(s-1);
		musicRequest=100+s%6;
	}

	// shows screen s and has Shell relabel the soft keys
	void show(int s) {
		screen=s; sel=0;
		leftKeyMode=1; rightKeyMode=0;
		if (s==1) rightKeyMode=4;
		if (s==2) { leftKeyMode=over!=0 ? 0 : 3; rightKeyMode=2; }
		if (s==13) rightKeyMode=6;
		if (s<2) musicRequest=1;
		commandsChanged=1;
	}

	// opens the play screen; s>0 enters stage s first
	void play(int s) {
		if (over!=0) newGame();
		if (s>0) enter(s);
		show(2);
		musicRequest=100+stage%6;
	}

	void say(String s) {
		pendingAlert=new Alert(texts[0], s, null, null);
	}

	void fight() {
		gold+=stage; room++; dragons--;
		health-=devDifficulty;
		vibrateRequest=2;
		musicRequest=2;
		if (health<=0) {
			leaders--; health=devMaxHealth;
			musicRequest=3; say("A leader is lost");
		}
		if (leaders<=0) {
			over=1; musicRequest=4; say("Game over");
		} else if (dragons<=0 && stage>=devStageLimit) {
			over=1; musicRequest=-3; say("You won");
		} else if (dragons<=0) {
			enter(stage+1); say("Stage cleared");
		}
		show(2);
	}

	// the left soft key: OK, or fight on the play screen
	void left() {
		if (screen==0) {
			show(1);
		} else if (screen==1) {
			int c=menu[sel];
			if (c==0) play(0);
			if (c==1) { musicEnabled^=1; musicRequest=musicEnabled!=0 ? 1 : -2; }
			if (c==2) vibrationEnabled^=1;
			if (c==3) quitRequested=1;
		} else if (screen==2) {
			if (over==0) fight();
		} else if ((unlocked>>sel&1)==0 && devCheats==0) {
			say("Stage locked");
		} else {
			play(sel+1);
		}
	}

	int items() {
		int n=0;
		for (int c=0; c<4; c++) {
			if ((c!=1 || soundAvailable!=0) && (c!=2 || vibrationAvailable!=0)) menu[n++]=c;
		}
		return n;
	}

	protected void keyPressed(int key) {
		int n=screen==1 ? items() : devStageLimit, a=getGameAction(key);
		if (screen!=1 && screen!=13) return;
		if (a==UP) sel=(sel+n-1)%n;
		if (a==DOWN) sel=(sel+1)%n;
	}

	void line(Graphics g, String s, boolean hi) {
		g.drawString((hi ? "> " : "  ")+s, 2, y, Graphics.TOP|Graphics.LEFT);
		y+=g.getFont().getHeight();
	}

	// takes the soft keys, then draws the screen as text
	protected void paint(Graphics g) {
		int n=items();
		if (leftKeyPressed!=0) { leftKeyPressed=0; left(); }
		if (menuKeyPressed!=0) { menuKeyPressed=0; show(1); }
		if (requestedScreen!=0) { show(requestedScreen); requestedScreen=0; }

		g.setColor(0);
		g.fillRect(0, 0, getWidth(), getHeight());
		g.setColor(0xffffff);
		y=2;
		line(g, texts[0]+(screen<2 ? " "+version : ""), false);
		if (screen==0) line(g, "OK to start", false);
		for (int i=0; screen==1 && i<n; i++) {
			String[] s={"Play", "Music "+(musicEnabled==0 ? "off" : "on, tune "+tuneIndex), "Vibration "+(vibrationEnabled!=0 ? "on" : "off"), "Quit"};
			line(g, s[menu[i]], sel==i);
		}
		if (screen==2) {
			line(g, "Stage "+stage+" of "+devStageLimit+", room "+room, false);
			line(g, "Health "+health+" of "+devMaxHealth+", gold "+gold, false);
			line(g, "Leaders "+leaders+", dragon leaders "+dragons, false);
		}
		for (int i=0; screen==13 && i<devStageLimit; i++) {
			line(g, "Stage "+(i+1)+((unlocked>>i&1)==0 ? " locked" : ""), sel==i);
		}
	}

}
