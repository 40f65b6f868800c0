/*
 * Runs a scene change as a three-phase state machine that the main loop drives through update and
 * render. In phase 1 the old scene is painted while a black band grows from the screen centre. In
 * phase 2 a random tip and a progress bar are shown while the old scene is released and the next
 * one is loaded. In phase 3 the new scene is painted while the band shrinks, after which
 * MainCanvas.screenState becomes the next scene and phase returns to 0. The enter methods refuse
 * to start while screenState already shows a transition, so one set of static fields serves one
 * change at a time.
 */
import javax.microedition.lcdui.Graphics;

/**
 * 游戏场景切换控制类 1.画面渐变切换 2.显示进度条及提示文字
 */
public class GameFlow implements Runnable {
	public static GameFlow instance;
	public static int currentScene;
	public static int nextScene;
	private static int curtainHeight;
	private static byte curtainSpeed;
	/**
	 * 0 idle, 1 closing, 2 loading, 3 opening; update and render switch on this value.
	 */
	public static byte phase;
	/**
	 * Counts from 0 to 10, and renderTip scales the bar by tenths.
	 */
	private static int loadProgress = 0; // 进度条

	private static boolean loadDone;
	public static int nextParam;
	private static byte param;
	private static byte mapEntryPoint;
	/**
	 * Both set to -1 mark a map entered by entry point rather than by coordinates; see
	 * enterNextScene.
	 */
	public static byte paramX,paramY;
	private static String[] tips;
	private static int tipIndex;
	private static String currentTip;

	private static long startTime;
	private static long elapsed;

	public GameFlow() {
		instance = this;
	}

	public static void beginTransition() {
		instance = new GameFlow();
		phase = 0;
		curtainHeight = 0;
		// Narrowed to byte, so this expects Screen.height / 6 to stay within 127. Example: height
		// 320 gives 53, so the band passes 320 after seven frames and takes seven more to reach 0.
		curtainSpeed = (byte)(Screen.height / 6);	//分6次完成
		loadProgress = 0;
		loadDone = false;
		if (tips == null) {
			tips = MainCanvas.tacticInfo.getStringArray("tips");
		}
		// The tips are loaded once and kept, and a new one is picked for each transition.
		tipIndex = MainCanvas.randomInt(0, tips.length - 1);
		currentTip = tips[tipIndex];
		startTime = System.currentTimeMillis();
	}

	public static void resetPhase() {
		phase = 0;
		nextParam = 0;
		param = 0;
	}

	public static void enterSceneAt(int scene, byte nextParam,
			int nextScene, byte param, int x, int y) {
		// Ignored while a transition is already showing, so repeated calls during one change don't
		// restart it.
		if (MainCanvas.screenState != MainCanvas.SCREEN_GAMEFLOW) {
			paramX = (byte)x;
			paramY = (byte)y;
			MainCanvas.screenState = MainCanvas.SCREEN_GAMEFLOW;
			beginTransition();
			currentScene = scene;
			GameFlow.nextScene = nextScene;
			GameFlow.nextParam = nextParam;
			GameFlow.param = param;
			// Must come after beginTransition, which resets phase to 0.
			phase = 0x01;
		}
	}

	public static void enterSceneFaded(int scene, byte nextParam,
			int nextScene, byte param, byte entryPoint) {
		if (MainCanvas.screenState != MainCanvas.SCREEN_GAMEFLOW) {
			mapEntryPoint=entryPoint;
			paramX=paramY=-1;	//表示不是进入主场景界面初始化
			MainCanvas.screenState = MainCanvas.SCREEN_GAMEFLOW;
			beginTransition();
			currentScene = scene;
			GameFlow.nextScene = nextScene;
			GameFlow.nextParam = nextParam;
			GameFlow.param = param;
			phase = 0x01;
		}
	}
	public static void enterScene(int scene, byte nextParam, int nextScene,
			byte param) {
		if (MainCanvas.screenState != MainCanvas.SCREEN_GAMEFLOW) {
			MainCanvas.screenState = MainCanvas.SCREEN_GAMEFLOW;
			beginTransition();
			currentScene = scene;
			GameFlow.nextScene = nextScene;
			GameFlow.nextParam = nextParam;
			GameFlow.param = param;
			phase = 0x01;
		}
	}

	public static void render(Graphics g) {
		switch (GameFlow.phase) {
		case 1:
			renderScene(currentScene, g);
			renderCurtain(g);
			break;
		case 2:
			renderTip(g);
			break;
		case 3:
			renderScene(nextScene, g);
			renderCurtain(g);
			break;
		}
	}

	private static void renderTip(Graphics g) {
		MainCanvas.clearScreen(g, Screen.width, Screen.height);
		// Scene 3 is the exit target, so only the cleared screen is shown for it.
		if (nextScene != 3) {
			int width = Screen.charWidth * 8;
			// The tip is wrapped seven characters per line, so a 15-character tip needs (15+6)/7 =
			// 3 lines, plus 6 pixels for the bar.
			int height = Screen.lineHeight * ((currentTip.length() + 6) / 7)
					+ 6;
			int x = Screen.width / 2 - width / 2;
			int y = Screen.height / 2 - height / 2;
			MainCanvas.drawFramedPanel(g, x, y, width, height);
			MainCanvas.drawTextSimple(g, currentTip, 7,0, x
					, y+1, 0, 3558183, false, 0);
			//进度条
			g.setClip(0, 0, Screen.width, Screen.height);
			g.setColor(3558183);
			g.fillRect(x, y + height - 5, width, 4);
			g.setColor(16246726);
			// Example: width 96 and progress 5 fill 5*94/10 = 47 pixels.
			g.fillRect(x + 1, y + height - 4, loadProgress
					* (width - 2) / 10, 2);
		}
	}

	private static void renderScene(int scene, Graphics g) {
		switch (scene) {
		case 0:
			TitleScene.paint(g);
			break;
		case 2:
			MenuScreen.paint(g);
			break;
		case 4:
			RollScreen.paint(g);
			break;
		case 5:
			MainCanvas.mainScene.paint(g);
			break;
		case 6:
			StatusPanel.paint(g);
			break;
		case 7:
			GameMap.paintMap(g);
			break;
		case 8:
			ShopPanel.render(g);
			break;
		case 9:
			SocketingScreen.paint(g);
		}
	}

	private static void renderCurtain(Graphics g) {
		g.setClip(0, 0, Screen.width, Screen.height);
		if (curtainHeight > 0) {
			g.setColor(0x000000);
			g.fillRect(0, Screen.height / 2 - curtainHeight / 2,
					Screen.width, curtainHeight);
		}
	}

	public static void update() {
		switch (phase) {
		case 1:
			updateScene(currentScene);
			curtainHeight += curtainSpeed;
			// Strictly greater, so the band has covered the whole screen before loading starts.
			if (curtainHeight > Screen.height) {
				phase++;
			}
			break;
		case 2:
			// loadDone stops the loading work from repeating. finishLoading sets it and advances
			// to phase 3 within this same call.
			if (!loadDone) {
				startTime = System.currentTimeMillis();
				// The watcher thread only swaps the tip text if loading runs past five seconds.
				new Thread(instance).start();
				releaseCurrentScene();
				enterNextScene();
			}
			break;
		case 3:
			updateScene(nextScene);
			curtainHeight -= curtainSpeed;
			if (curtainHeight <= 0) {
				// The band is gone, so control passes to the next scene's own screen state.
				MainCanvas.screenState = nextScene;
				resetPhase();
			}
			break;
		}
	}

	private static void updateScene(int scene) {
		switch (scene) {
		case 2:
			MenuScreen.update();
			break;
		case 7:
			GameMap.update();
			break;
		}
	}

	private static void releaseCurrentScene() {
		switch (currentScene) {
		case 5:
			MainCanvas.mainScene.release();
			break;
		case 2:
			MenuScreen.exit();
			break;
		case 7:
			GameMap.unload();
			break;
		case 8:
			ShopPanel.stopSound();
			break;
		case 4:
			RollScreen.release();
			break;
		case 0:
			TitleScene.release();
			break;
		case 6:
			StatusPanel.releaseImages();
			break;
		}
		// Collects after releasing, so the old scene's memory is free before the next one loads.
		System.gc();
	}

	private static void enterNextScene() {
		switch (nextScene) {
		case 2:
			MenuScreen.enter(currentScene);
			break;
		case 4:
			RollScreen.start(currentScene);
			break;
		case 5:
			MainCanvas.mainScene.enter(paramX, paramY);
			break;
		case 6:
			StatusPanel.open(nextParam, paramX, paramY);
			break;
		case 9:
			SocketingScreen.init(nextParam, paramX, paramY);
			break;
		case 7:
			// Only enterSceneFaded sets both to -1, which enters the map at an entry point.
			// Otherwise the map loads at the given coordinates.
			if (paramX == -1 && paramY == -1) {
				GameMap.enterMap(param,mapEntryPoint);
			} else {
				GameMap.loadMap(param,paramX,paramY);
			}
			break;
		case 8:
			ShopPanel.open(nextParam, paramX, paramY);
			break;
		case 3:
			gameMIDlet.exiting = true;
			break;
		}
		// For the exit target loading is never finished, so phase stays at 2.
		if (nextScene != 3) {
			finishLoading();
		}
	}

	public static void bumpProgress() {
		if (loadProgress < 10) {
			loadProgress++;
			// serviceRepaints forces the paint now, so loaders that call this between steps show
			// the bar moving while they block.
			MainCanvas.instance.repaint();
			MainCanvas.instance.serviceRepaints();
		}
	}

	public static void freeMemory() {
		System.gc();
	}

	public static void finishLoading() {
		// Fills the bar and paints it before phase 3 begins.
		loadProgress = 10;
		MainCanvas.instance.repaint();
		MainCanvas.instance.serviceRepaints();
		loadDone = true;
		phase++;
	}

	public void run() {
		boolean stop = false;
		while (!loadDone && !stop) {
			// Polls until loading finishes. After 5000 ms it replaces the tip once and stops.
			elapsed = System.currentTimeMillis() - startTime;
			if (elapsed > 5000) {
				stop = true;
				currentTip = "读取时间较长$请稍等,谢谢~";
			}
		}
	}
}
