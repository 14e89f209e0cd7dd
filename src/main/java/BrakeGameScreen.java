/*
 * Runs a straight-line braking race on a fixed 176x208 play area. paint dispatches on the
 * inherited screen state, and in race state 4 each frame reads keys, moves both cars, follows the
 * player with the camera and draws road, cars and countdown. Loading runs one loadStageAssets step
 * per paint until step 12 sets loadingDone; resetRace then seeds both cars from the stat tables
 * and the chosen track. The player brakes on a key press and the AI brakes once it passes a
 * computed y. When both scores are non-zero the result updates the shared GameUtil.saveData
 * counter and story stages, and a key press moves on to state 5 or the lost screen.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BrakeGameScreen extends GameScreen{
	//图片
	FrameSprite[][]  carSprites = new FrameSprite[2][5];
	FrameSprite[][]  zCarSprites = new FrameSprite[2][5];
	FrameSprite[][]  hCarSprites = new FrameSprite[2][5];
	FrameSprite burstSprite = null;
	FrameSprite[] lightSprites = new FrameSprite[3];
	Image[] backImages = new Image[2];
	Image[] roadImages = new Image[2];
	Image[] resultImages = new Image[3];	
	Image[] hudImages=new Image[2];
	//其他
	int startOffset;
	int lightTimer = 0;
	byte resultTimer = 0;
	byte failTimer = 0;
	/**
	 * Frames of burst animation left for the player [0] and the AI [1]. A crash sets twice
	 * burstSprite.frameCount, and drawCars counts it down once per drawn frame.
	 */
	byte[] burstTimers = new byte[2];
	byte carType;
	//计算
	byte bgPage,raceState;
	int cameraY;
	/**
	 * Car states for both cars: 0 accelerates, 1 brakes with a growing brake, 2 shows the crash
	 * burst, 3 slides sideways while slowing to a stop.
	 */
	byte leftCarState;
	byte rightCarState;
	/**
	 * World pixels. Cars move up toward smaller y and stop at the wall at y=45.
	 */
	int leftCarY,leftCarX;
	int rightCarY,rightCarX;	
	/**
	 * Columns: start speed (also start slide speed), speed cap, acceleration (also the final
	 * brake), first brake, brake step. Rows are indexed by carType, 0 to 4.
	 */
	final int[][] playerCarStats =  //player
{{  0, 1500,  60,  16,  2},
 {  0, 1600,  50,  10,  2},
 {  0, 1700,  56,  12,  2},
 {  0, 1800,  60,  15,  2},
 {  0, 2000,  70,  20,  4}
};  
/**
 * Rows are indexed by selectedIndex, so only tracks 0 to 2 have AI stats.
 */
final int[][] aiCarStats =  //AI
{{  0, 1600,  56,  10,  2},
 {  0, 1700,  56,  12,  2},
 {  0, 1800,  60,  15,  2}
};
/**
 * Speeds are in hundredths of a pixel per frame. A position moves by speed / 100, so a speed of
 * 1500 moves 15 px per frame.
 */
int leftSlideSpeed;
int leftSpeed;
int leftSpeedCap;
int leftAccel;
int leftBrake;
int leftBrakeStep;

int rightSlideSpeed;
int rightSpeed;
int rightSpeedCap;
int rightAccel;
int rightBrake;
int rightBrakeStep;
/**
 * roadStartY is the top of the white band drawn on the road, and roadHeight its thickness. The AI
 * starts braking once its y is at or below rightFinishY.
 */
int roadStartY;
int roadHeight;
int rightFinishY;
boolean leftFinished;
boolean rightFinished;
/**
 * Set per track when a win comes with the counter at the track's threshold. drawStory reads it to
 * skip that track's dialog.
 */
boolean[] trackWon=new boolean[3];
	
	public BrakeGameScreen(GameMIDlet app) {
		super(app);
		// trackRaced is indexed with trackWon's bounds, so it needs at least trackWon.length
		// entries.
		for(int j=0;j<trackWon.length;j++) {
			trackWon[j]=false;
			trackRaced[j]=false;
		}
	}

	public final void paint(Graphics graphics) {
		try {
			graphics.setFont(font);
			graphics.setClip(0, 0, 176, 208);
			switch (getState()) {
			case 3:
				drawMainMenu(graphics);
				graphics.setClip(0, 0, 176, 208);
				if (feeImage != null) {
					graphics.drawImage(feeImage, 0, 208 - feeImage.getHeight(), 20);
				}
				break;
			case 4:
				drawRaceState(graphics);
				break;
			case 5:
				drawCarSelect(graphics);
				break;
			case 6:
				drawHelp(graphics);
				break;
			case 7:
				drawOptions(graphics);
				break;
			case 8:
				drawShop(graphics);
				break;
			case 9:
				drawPause(graphics);
				break;
			case 1:
				drawLoading(graphics);
				break;
			case 11:
				drawSplashScreen(graphics);
				break;
			case 12:
				drawNewOrContinue(graphics);
				break;
			case 13:
				drawStory(graphics);
				break;
			case 14:
				drawLostScreen(graphics);
				break;
			case 15:
				drawSmsNotice(graphics);
				break;
			}
		} catch (Exception e) {
		} finally {
			// Clearing here in finally means a key press is seen by one frame only, even when
			// drawing throws.
			keyPressed = 0;
		}
		// Blacks out any screen area right of x=176 or below y=208.
		graphics.setClip(0, 0, getWidth(), getHeight());
		graphics.setColor(0);
		graphics.fillRect(176, 0, getWidth() - 176, getHeight());
		graphics.fillRect(0, 208, 176, getHeight() - 208);
	}

	/**
	 * Runs once per race, after loading. The stat fields must be filled before playerBrakeDistance
	 * and aiBrakeDistance, which read them, and startOffset must be chosen before rightFinishY
	 * uses it.
	 */
	private void resetRace() {
		carType = GameUtil.saveData[0];
		burstTimers[1] = burstTimers[0] = 0;
		resultTimer=failTimer = 40;
		// The cars start at y=1440, so a scroll of 1248 shows them at screen y 192. updateCamera
		// recomputes bgPage on every race frame.
		cameraY=1248;
		bgPage=6;
		leftScore=0;
		rightScore=0;
		// Raising state 3 resets lightTimer, so every race begins with the countdown.
		setRaceState((byte)3);
		
		leftCarY = 1440;
		leftCarX = 70;
		rightCarY = 1440;
		rightCarX = 110;
		leftSlideSpeed = playerCarStats[carType][0];
		leftSpeed = playerCarStats[carType][0];
		leftSpeedCap = playerCarStats[carType][1];
		leftAccel = playerCarStats[carType][2];
		leftBrake = playerCarStats[carType][3];
		leftBrakeStep = playerCarStats[carType][4];
		rightSlideSpeed = aiCarStats[selectedIndex][0];
		rightSpeed = aiCarStats[selectedIndex][0];
		rightSpeedCap = aiCarStats[selectedIndex][1];
		rightAccel = aiCarStats[selectedIndex][2];
		rightBrake = aiCarStats[selectedIndex][3];
		rightBrakeStep = aiCarStats[selectedIndex][4];
		// An options[1] value outside 0..2 leaves startOffset from the previous race.
		switch (GameUtil.options[1]) {
		case 0:
			startOffset = GameUtil.random(-30, 80);
			break;
		case 1:
			startOffset = GameUtil.random(-20, -70);
			break;
		case 2:
			startOffset = GameUtil.random(-10, -60);
			break;
		}
		// Example with carType 0: the player brake distance works out to 280, so the band starts
		// at y=325.
		roadStartY = 45 + playerBrakeDistance();
		rightFinishY = 45 + startOffset + aiBrakeDistance();
		roadHeight = 20;
		leftCarState = rightCarState = 0;
		leftFinished = rightFinished = false;
		crashed = false;
		loadTrackImages();
	}

	/**
	 * Nulls the same slots that loading steps 0 to 4 fill, so the next load builds them again.
	 */
	private void releaseRaceImages() {
		burstSprite = null;
		lightSprites[0] = lightSprites[1] = lightSprites[2] = null;
		for (int i = 0; i < 3; i++) {
			resultImages[i] = null;
		}
		for (int i = 0; i < 2; i++) {
			carSprites[i][1] =
			carSprites[i][2] =
			carSprites[i][3] =

			zCarSprites[i][1] =
			zCarSprites[i][2] =
			zCarSprites[i][3] = 

			hCarSprites[i][1] = 
			hCarSprites[i][2] = 
			hCarSprites[i][3] = null;
		}
		carSprites[0][0] =
		carSprites[0][4] = 

		zCarSprites[0][0] =
		zCarSprites[0][4] = 

		hCarSprites[0][0] = 
		hCarSprites[0][4] = null;
		this.hudImages[0] = null;
		this.hudImages[1] = null;
	}

	/**
	 * drawLoading calls this once per frame with a rising step. Steps 5 to 11 load nothing and
	 * only move the progress bar on, and step 12 sets loadingDone.
	 */
	private void loadStageAssets(int stage) {
		switch (stage) {
		case 0:
			burstSprite = new FrameSprite("/burst.png", 4, 16, 16);
			return;
		case 1:
			lightSprites[0] = new FrameSprite("/red.png", 3, 6, 6);
			lightSprites[1] = new FrameSprite("/yellow.png", 3, 6, 6);
			lightSprites[2] = new FrameSprite("/green.png", 3, 6, 6);
			return;
		case 2:
			for (int i = 0; i < 3; i++) {
				resultImages[i] = GameUtil.loadImage("/result" + i + ".png");
			}
			break;
		case 3:
			for (int i = 0; i < 2; i++) {
				carSprites[i][1] = new FrameSprite("/car" + i + "1.png", 1, 10, 16);
				carSprites[i][2] = new FrameSprite("/car" + i + "2.png", 1, 10, 16);
				carSprites[i][3] = new FrameSprite("/car" + i + "3.png", 1, 9, 18);

				zCarSprites[i][1] = new FrameSprite("/zcar" + i + "1.png", 1, 16, 16);
				zCarSprites[i][2] = new FrameSprite("/zcar" + i + "2.png", 1, 16, 16);
				zCarSprites[i][3] = new FrameSprite("/zcar" + i + "3.png", 1, 18, 17);

				hCarSprites[i][1] = new FrameSprite("/hcar" + i + "1.png", 1, 16, 10);
				hCarSprites[i][2] = new FrameSprite("/hcar" + i + "2.png", 1, 17, 10);
				hCarSprites[i][3] = new FrameSprite("/hcar" + i + "3.png", 1, 18, 9);
			}
			carSprites[0][0] = new FrameSprite("/car00.png", 1, 10, 16);
			carSprites[0][4] = new FrameSprite("/car04.png", 1, 11, 19);

			zCarSprites[0][0] = new FrameSprite("/zcar00.png", 1, 16, 16);
			zCarSprites[0][4] = new FrameSprite("/zcar04.png", 1, 18, 18);

			hCarSprites[0][0] = new FrameSprite("/hcar00.png", 1, 16, 10);
			hCarSprites[0][4] = new FrameSprite("/hcar04.png", 1, 19, 10);
			return;
		case 4:
			this.hudImages[0] = GameUtil.loadImage("/1p.png");
			this.hudImages[1] = GameUtil.loadImage("/cpu.png");
			break;
		case 12:
			loadingDone = true;
		}
	}

	/**
	 * Tracks 0 and 1 share road10.png. A selectedIndex other than 0 to 2 leaves both road images
	 * null. Background names join selectedIndex + 1 and k, so track 1 loads back20 and back21.
	 */
	private void loadTrackImages() {
		for (int i = 0; i < backImages.length; i++) {
			backImages[i] = null;
		}
		for (int j = 0; j < roadImages.length; j++) {
			roadImages[j] = null;
		}

		switch (selectedIndex) {
		case 0:
			roadImages[0] = GameUtil.loadImage("/road10.png");
			roadImages[1] = GameUtil.loadImage("/road11.png");
			break;
		case 1:
			roadImages[0] = GameUtil.loadImage("/road10.png");
			roadImages[1] = GameUtil.loadImage("/road21.png");
			break;
		case 2:
			roadImages[0] = GameUtil.loadImage("/road30.png");
			roadImages[1] = GameUtil.loadImage("/road31.png");
			break;
		}

		for (int k = 0; k < backImages.length; k++) {
			backImages[k] = GameUtil.loadImage("/back" + (selectedIndex + 1) + k + ".png");
		}
	}

	private void drawLoading(Graphics g) {

		// loading images
		if (loadingDone) {
			loadingStep = 0;
			resetRace();
			ready = true;
			setState((byte) 4);
			switch (selectedIndex) {
			case 0:
				bossImages[2] = bossImages[1] = bossImages[0] = null;
				System.gc();
				loadBossImages(0);
				break;
			case 1:
				bossImages[2] = bossImages[1] = bossImages[0] = null;
				System.gc();
				loadBossImages(1);
				break;
			case 2:
				bossImages[2] = bossImages[1] = bossImages[0] = null;
				System.gc();
				loadBossImages(2);
			}
			return;
		}
		loadStageAssets(loadingStep++);

		g.setColor(0x000000);
		g.fillRect(0, 0, 176, 208);
		g.setColor(0xFFFFF0);
		g.drawString("白色刹车带处按5键刹车", 88, 104, 1 | 16);
		
		g.setColor(0xffffff);
		// The bar grows 10 px per step up to step 10. Example: step 3 gives a width of 76, and
		// from step 10 on it stays at 146.
		g.fillRect(15, 175, (loadingStep > 10 ? 10 : loadingStep) * 10 + 46, 4);
		g.fillRect(14, 176, (loadingStep > 10 ? 10 : loadingStep) * 10 + 48, 2);
		GameUtil.drawOutlinedString(g, "读取中", 22, 155, 0xffffff, 0x000000, 4 | 16);
	}

	/**
	 * Returns true only when key code 18 was taken this frame and state 9 was entered, so the
	 * caller skips the rest of the race frame.
	 */
	private boolean handlePauseKey() {
		if (keyPressed == 0) {
			return false;
		}
		boolean flag = false;
		if (consumeKeyOnce((byte) 18)) {
			setState((byte) 9);
			flag = true;
		}
		return flag;
	}

	private void setRaceState(byte state) {
		raceState = state;
		switch (raceState) {
		case 3:
			lightTimer = 0;			
			break;
		}
	}

	/**
	 * failTimer drops every second frame, so 40 lasts about 80 frames. A key press or a zero timer
	 * writes a fresh save array, saves it and returns to state 3.
	 */
	private void drawLostScreen(Graphics g) {
		if (keyPressed != 0 || failTimer == 0) {
			ready = false;
			GameUtil.saveData = new byte[] {-1, 14, 0, 0, 0, 0};
			savePlayer();
			setState((byte) 3);
		}
		if (failTimer > 0) {
			GameUtil.drawBackground(g, 0);
			GameUtil.drawOutlinedString(g, "你失败了",
					88, 104, 0xffffff, 0x000000, 1 | 16);
		}
		if (failTimer > 10) {
			GameUtil.drawOutlinedString(g, "按任意键继续", 88, 188, 0xffffff, 0xff0000, 1 | 16);
		}
		if (GameUtil.frameCounter % 2 == 0) {
			failTimer--;
		}
	}

	// 玩家刹车距离
	private int playerBrakeDistance()
    { 
        int ret = 0; 
        int add = 0;
        int a = leftSpeedCap; 
        // Frames until the growing brake would reach acceleration. Example: (60 - 16) / 2 = 22.
        int b = (leftAccel - leftBrake) / leftBrakeStep; 
        for (byte i = 1; i <= b; i++) 
        { 
            a -= leftBrake + leftBrakeStep * i;
            ret += a; 
        } 
        // Whole full-brake frames left. Any speed below leftAccel is ignored.
        int c = a / leftAccel; 
        for (byte i = 1; i <= c; i++) 
        { 
            a -= leftAccel; 
            add += a; 
        } 
        return (ret + add) / 100; 
    } 

	// AI刹车距离
	private int aiBrakeDistance()
    { 
        int ret = 0; 
        int add = 0;
        int a = rightSpeedCap; 
        int b = (rightAccel - rightBrake) / rightBrakeStep; 
        for (byte i = 1; i <= b; i++) 
        { 
            a -= rightBrake + rightBrakeStep * i;
            ret += a; 
        } 
        int c = a / rightAccel; 
        for (byte i = 1; i <= c; i++) 
        { 
            a -= rightAccel; 
            add += a; 
        } 
        return (ret + add) / 100; 
    } 

	/**
	 * Checks for the state changes first, so braking starts on the same frame that the player's
	 * key or the AI's y threshold fires. The camera moves last, after both cars have moved.
	 */
	private void updateRace() {
		switch (leftCarState) {
		case 0:
			if (consumeKey((byte) 14)) {
				leftCarState = 1;
			}
			break;
		}

		switch (rightCarState) {
		case 0:
			if (rightCarY <= rightFinishY) rightCarState = 1;
			
			break;
		}
		movePlayerCar();
		moveAiCar();
		updateCamera();
	}

	/**
	 * While cameraY is above 20, the camera keeps the player at screen y 104 or lower. Near the
	 * top it drifts 2 px per frame to 0. Example: cameraY 300 gives bgPage 300 / 208 + 1 = 2.
	 */
	private void updateCamera() {
		if (cameraY > 20) {
			if (leftCarY - cameraY <= 104) {
				cameraY = leftCarY - 104;
			}
		} else if (cameraY > 0) {
			cameraY -= 2;
		}
		bgPage = (byte) (cameraY / 208 + 1);
	}

	private void movePlayerCar() {
		if (!leftFinished) {
			switch (leftCarState) {
			case 0:
				// Speed clamps one step early. Example: accel 60 with cap 1500 reaches 1440 on
				// frame 24, and since 1440 + 60 >= 1500 it is set to 1500.
				if ((leftSpeed += leftAccel) + leftAccel >= leftSpeedCap) leftSpeed = leftSpeedCap;
			
        break;
	    
			case 1:
				// Example: brake 16 with step 2 rises 18, 20, and so on. At 58, 58 + 2 >= 60, so
				// the brake becomes 60 and the car switches to sliding.
				if ((leftBrake += leftBrakeStep) + leftBrakeStep >= leftAccel) { leftBrake = leftAccel; leftCarState = 3; }
				 leftSpeed -= leftBrake; 
				break;
			case 3:                            //------ 刹车带 ------//
				if ((leftSlideSpeed += leftAccel) + leftAccel >= leftSpeedCap) leftSlideSpeed = leftSpeedCap;
				
				// The speed stops at 0 and never runs negative.
				if ((leftSpeed -= leftBrake) + leftBrake <= 0) {leftSpeed = 0;}
				// leftScore counts frames spent sliding at or past x=0.
				if (leftCarX <= 0) {leftScore++;}
			
				break; 
				
			}
			leftCarY -= leftSpeed / 100;
			// Reaching the wall while still in state 0 or 1 is a crash. A car already sliding in
			// state 3 just finishes.
			if (leftCarY <= 45) {       
				leftCarY = 45;
				switch (leftCarState) {
					case 0:
					case 1:                          //------ 刹车带 ------//
						burstTimers[0] = (byte) (burstSprite.frameCount * 2);
						leftCarState = 2;
						crashed = true;
						// The car slot in saveData[0] is set to -1.
						GameUtil.saveData[0] = -1;
						leftScore = -1;
						break;
				}
				leftFinished = true;
			}
			// The car slides left while in state 3 (slide speed grows there) and also in state 0
			// and 1, since leftSlideSpeed starts at the start speed from the stat table.
			leftCarX -= leftSlideSpeed / 100;
			
			// Below y=128 the car is clamped at x=48 and finishes. At or above y=128 it can keep
			// sliding left toward x=0.
			if (leftCarX < 48) {
				if (leftCarY > 128) {
					leftCarX = 48;
					leftFinished = true;
				}
			}
			// Any finish, a crash included, sets the score to -2 on this frame. Later frames skip
			// this block, so the value stays -2.
			if (leftFinished) {
				leftScore = -2;
			}
		}
	}

	/**
	 * AI counterpart of movePlayerCar, using rightScore in place of leftScore. It never touches
	 * crashed or saveData.
	 */
	private void moveAiCar() {
		if (!rightFinished) {
			switch (rightCarState) {
			case 0:
				if ((rightSpeed += rightAccel) + rightAccel >= rightSpeedCap) rightSpeed = rightSpeedCap;
			
        break;
				  
			case 1:
				if ((rightBrake += rightBrakeStep) + rightBrakeStep >= rightAccel) { rightBrake = rightAccel; rightCarState = 3; }
				 rightSpeed -= rightBrake; 
				break;
			case 3:                            //------ 刹车带 ------//
				if ((rightSlideSpeed += rightAccel) + rightAccel >= rightSpeedCap) rightSlideSpeed = rightSpeedCap;
				
				if ((rightSpeed -= rightBrake) + rightBrake <= 0) {rightSpeed = 0;}
				if (rightCarX <= 0) {rightScore++;}
			
				break; 
				
			}
			rightCarY -= rightSpeed / 100;
			if (rightCarY <= 45) {
				rightCarY = 45;
				switch (rightCarState) {
					case 0:
					case 1:                          //------ 刹车带 ------//
						burstTimers[1] = (byte) (burstSprite.frameCount * 2);
						rightCarState = 2;
						rightScore = -1;
				break;
				}
				rightFinished = true;
			}	
			rightCarX -= rightSlideSpeed / 100;
				
			if (rightCarX < 48) {
				if (rightCarY > 128) {
					rightCarX = 48;
					rightFinished = true;
				}
			}		
			if (rightFinished) {
				rightScore = -2;
			}
		}
	}

	private void drawWorld(Graphics g) {
		drawBackground(g);
		drawCars(g);
	}

	/**
	 * The road fill is grey on track 2 and blue-grey on the others. The white band and two road
	 * pages are drawn over it.
	 */
	private void drawBackground(Graphics g) {
		g.setColor(selectedIndex == 2 ? 0x666666 : 0x485871);
		g.fillRect(0, 0, 176, 208);

		g.setColor(0xffffff);
		g.fillRect(0, roadStartY - cameraY, 176, roadHeight);

		drawRoadRow(g, bgPage);
		drawRoadRow(g, (byte) (bgPage - 1));
	}

	/**
	 * Anchor 20 is TOP|LEFT and 24 is TOP|RIGHT, so bottomY is the top edge of the page on screen.
	 * Example: cameraY 300 places page 2 at 116 and page 1 at -92. Page 0 uses roadImages[1]
	 * alone.
	 */
	private void drawRoadRow(Graphics g, byte page) {
		int bottomY = page * 208 - cameraY;

		if (page < 1) {
			g.drawImage(roadImages[1], 0, bottomY, 20);
			return;
		}
		g.drawImage(backImages[0], 176, bottomY, 24);
		g.drawImage(backImages[1], 0, bottomY, 20);
		g.drawImage(roadImages[0], 0, bottomY, 20);
	}

	/**
	 * Each car's sprite follows its state. State 2 draws the burst only while its timer lasts, and
	 * after that the car is not drawn.
	 */
	private void drawCars(Graphics g) {
		switch (leftCarState) {
		case 0:
			carSprites[0][carType].draw(g, leftCarX, leftCarY - cameraY);
			break;
		case 1:
			zCarSprites[0][carType].draw(g, leftCarX, leftCarY - cameraY);
			break;
		case 2:
			if (burstTimers[0] > 0) {
				burstSprite.draw(g, leftCarX, leftCarY - cameraY);
				burstTimers[0]--;
			}
			break;
		case 3:
			hCarSprites[0][carType].draw(g, leftCarX, leftCarY - cameraY);
			break;
		}

		switch (rightCarState) {
		case 0:
			carSprites[1][selectedIndex + 1].draw(g, rightCarX, rightCarY - cameraY);
			break;
		case 1:
			zCarSprites[1][selectedIndex + 1].draw(g, rightCarX, rightCarY - cameraY);
			break;
		case 2:
			if (burstTimers[1] > 0) {
				burstSprite.draw(g, rightCarX, rightCarY - cameraY);
				burstTimers[1]--;
			}
			break;
		case 3:
			hCarSprites[1][selectedIndex + 1].draw(g, rightCarX, rightCarY - cameraY);
			break;
		}
		// 绘制1P/CPU标识
		g.setClip(0, 0, 176, 208);
		int bottomY;
		int y ;
		g.drawImage(hudImages[0], leftCarX - 14, leftCarY - cameraY - 40, 20);
		y = rightCarY - cameraY - 40;
		// Only the CPU label is kept on screen. Example: a y of 250 pins it to 208 minus its
		// height, and a negative y pins it to 0.
		if (y <= 0)
			bottomY = 0;
		else if (y >= 208)
			bottomY = 208 - hudImages[1].getHeight();
		else
			bottomY = y;
		g.drawImage(hudImages[1], rightCarX - 14, bottomY, 20);
	}

	/**
	 * Runs the race frame: pause check, music, world, countdown, then work chosen by raceState.
	 * clearKeys at the end drops any key input left from this frame.
	 */
	private void drawRaceState(Graphics g) {
		if (handlePauseKey()) {
			return;
		}
		if (GameUtil.options[0] == 0) {
			playMusic();
		}

		drawWorld(g);
		drawCountdown(g);
		switch (raceState) {
		case 0:
			if (keyPressed != 0) {
				setRaceState((byte) 3);
			}
			GameUtil.drawOutlinedString(g, "按任意键开始",88, 104, 0xffffff, 0xff0000, 1 | 16);
			break;
		case 1:
			updateRace();
			// The race ends once both scores are non-zero. leftScore < rightScore gives result 0,
			// equal gives 1, leftScore > rightScore gives 2.
			if (leftScore != 0 && rightScore !=0) {
				setRaceState((byte) 2);
				trackRaced[selectedIndex] = true;
				linesShown = 2;
				if (leftScore<rightScore)
				GameUtil.raceResult = 0;
				else  if (leftScore == rightScore && leftScore!=0)
				GameUtil.raceResult = 1;
				else  if (leftScore > rightScore)
				GameUtil.raceResult = 2;		

				// A loss without a crash costs 1 on track 0 and 2 on the others, never going below
				// 0. The drawn loss text names 1000 and 2000 in the same ratio.
				switch (GameUtil.raceResult) {
				case 0:
					if(!crashed){
	                   switch (selectedIndex) {
	                   case 0:
	                	   if(GameUtil.saveData[1] >= 1){GameUtil.saveData[1]--;}
	                	   else{GameUtil.saveData[1] =0;}
	                       break;
	                   case 1:
	                	   if(GameUtil.saveData[1] >= 2){GameUtil.saveData[1]-=2;}
	                	   else{GameUtil.saveData[1] =0;}
	                       break;
	                   case 2:
	                	   if(GameUtil.saveData[1] >= 2){GameUtil.saveData[1]-=2;}
	                	   else{GameUtil.saveData[1] =0;}
	                       break;
	                   }
					}
					break;
				// The threshold is checked before the gain. Example: on track 0 with a counter of
				// 8, saveData[3] is set if zero, the track is marked won, and the counter becomes
				// 10.
				case 2:
					switch (selectedIndex) {
						case 0:
							if(GameUtil.saveData[1] >= 8){
								if (GameUtil.saveData[3] == 0) {GameUtil.saveData[3] = 1;}
							trackWon[selectedIndex] = true;
							}
							GameUtil.saveData[1]+=2;
							break;
						case 1:
							if(GameUtil.saveData[1] >= 12){
								if (GameUtil.saveData[4] == 0) {GameUtil.saveData[4]  = 1;}
							trackWon[selectedIndex] = true;
							}
							GameUtil.saveData[1]+=4;
							break;
						case 2:
							if(GameUtil.saveData[1] >= 20){
								if (GameUtil.saveData[5] == 0) {GameUtil.saveData[5]  = -1;}
							trackWon[selectedIndex] = true;
							}
							GameUtil.saveData[1]+=4;
							break;
					}
					// The counter is capped at 99 after each win.
					if (GameUtil.saveData[1] >= 99){GameUtil.saveData[1] = 99;}
					break;
				}
			}
			break;
		case 2:
			resultTimer--;
			if (keyPressed != 0) {
				// Proceeds on a tie, when this track's story stage is 4 (no text is shown), or when
				// the text is exhausted. Otherwise the key pages the text.
				if (GameUtil.raceResult == 1 || GameUtil.saveData[selectedIndex + 2] == 4 || linesShown >= textLines.length) {
					linesShown = 2;
					switch (GameUtil.raceResult) {
					case 0:
						// A crash with a counter below 10 leads to the lost screen. The break
						// leaves only the inner result switch.
						if (crashed) {
							if (GameUtil.saveData[1] < 10) {
								failTimer = 40;
								setState((byte) 14);
								break;
							}
						savePlayer();
						selectedIndex = 3;
						setState((byte) 5);
						} else {
						savePlayer();
						setState((byte) 5);
						}
						break;

					case 1:
						if (crashed) {
							if (GameUtil.saveData[1] < 10) {
								failTimer = 40;
								setState((byte) 14);
								break;
							}
						// A tie with a crash sets this track's stage to 4, so its story text is
						// not shown again.
						GameUtil.saveData[selectedIndex + 2] = 4;
						savePlayer();
						selectedIndex = 3;
						setState((byte) 5);
						} else {
							savePlayer();
							setState((byte) 5);
						}
						break;
						
					case 2:
						// Repeats the win thresholds against the counter after the gain. Example:
						// track 0 with 6 before the win now holds 8, so this passes even though
						// the scoring check did not.
						switch (selectedIndex) {
						case 0:
							if(GameUtil.saveData[1] >= 8){
								if (GameUtil.saveData[3] == 0) {GameUtil.saveData[3] = 1;}
							GameUtil.saveData[selectedIndex + 2] = 4;
							trackWon[selectedIndex] = true;
							}
							break;
						case 1:
							if(GameUtil.saveData[1] >= 12){
								if (GameUtil.saveData[4] == 0) {GameUtil.saveData[4]  = 1;}
							GameUtil.saveData[selectedIndex + 2] = 4;
							trackWon[selectedIndex] = true;
							}
							break;
						case 2:
							if(GameUtil.saveData[1] >= 20){
								if (GameUtil.saveData[5] == 0) {GameUtil.saveData[5]  = -1;}	
							GameUtil.saveData[selectedIndex + 2] = 4;
							trackWon[selectedIndex] = true;
							}
							break;
						}
						savePlayer();
						setState((byte) 5);
						break;
					}
				} else {
					linesShown += 2;
				}

			}
			g.setClip(0, 0, 176, 208);
			switch (GameUtil.raceResult) {
			case 0:
				// Stage 4 shows the result image and loss text instead of the portrait and dialog.
				if (GameUtil.saveData[selectedIndex+2] != 4) {
				switch (GameUtil.saveData[selectedIndex+2]) {
				case 1:
					g.drawImage(bossImages[0], 12, 0, 20);
					break;
				case 2:
					g.drawImage(bossImages[1], 12, 0, 20);
					break;
				case 3:
					g.drawImage(bossImages[2], 12, 0, 20);
					break;
				}
					g.setColor(0xffffff);
					g.fillRect(8, 170, 160, 32);
					g.setColor(0x666666);
					g.drawRect(8, 170, 160, 32);
					g.setColor(0);
					// The 32 px clip shows two 14 px lines, so linesShown - 2 picks which pair is
					// visible.
					g.setClip(8, 170, 160, 32);
					textLines = GameUtil.wrapText(GameUtil.getText(selectedIndex,2), 12);
					for (byte b = 0; b + linesShown - 2 < textLines.length; b = (byte) (b + 1)) {
						g.drawString(textLines[b + linesShown - 2], 16, 174 + 14 * b, 20);
					}
				}
				if(GameUtil.saveData[selectedIndex+2] == 4){
						g.drawImage(resultImages[GameUtil.raceResult], 88, 104, 1 | 16);
						switch (selectedIndex) {
						case 0:
							g.drawString("损失金钱1000",
									88-(g.getFont().stringWidth("损失金钱1000"))/2,154, 20);
							break;
						case 1:
							g.drawString("损失金钱2000",
									88-(g.getFont().stringWidth("损失金钱2000"))/2,154, 20);
							break;
						case 2:
							g.drawString("损失金钱2000",
									88-(g.getFont().stringWidth("损失金钱2000"))/2,154, 20);
							break;
						}
				}	
					
				break;
			case 2:
				// The win text is picked from the counter band, and the stage only rises. Example:
				// track 0 with a counter of 6 picks text 4 and raises a stage of 0 or 1 to 2.
				if (GameUtil.saveData[selectedIndex+2] != 4) {
					switch (selectedIndex) {
					case 0:
						if (GameUtil.saveData[1] < 5) {
							textLines = GameUtil.wrapText(GameUtil.getText(selectedIndex,3), 12);
							if(GameUtil.saveData[selectedIndex+2] <=0){
							GameUtil.saveData[selectedIndex+2]=1;
							}
						} else if (GameUtil.saveData[1] >= 5 && GameUtil.saveData[1] < 8) {
							textLines = GameUtil.wrapText(GameUtil.getText(selectedIndex,4), 12);
							if(GameUtil.saveData[selectedIndex+2] <=1){
							GameUtil.saveData[selectedIndex+2]=2;
							}
						} else if (GameUtil.saveData[1] >= 8) {
							textLines = GameUtil.wrapText(GameUtil.getText(selectedIndex,5), 12);
							if(GameUtil.saveData[selectedIndex+2] <=2){
							GameUtil.saveData[selectedIndex+2]=3;
							}
						}
						break;
					case 1:
						if (GameUtil.saveData[1] < 10) {
							textLines = GameUtil.wrapText(GameUtil.getText(selectedIndex,3), 12);
							if(GameUtil.saveData[selectedIndex+2] <=0){
							GameUtil.saveData[selectedIndex+2]=1;}
						} else if (GameUtil.saveData[1] >= 10 && GameUtil.saveData[1] < 12) {
							textLines = GameUtil.wrapText(GameUtil.getText(selectedIndex,4), 12);
							if(GameUtil.saveData[selectedIndex+2] <=1){
							GameUtil.saveData[selectedIndex+2]=2;
							}
						} else if (GameUtil.saveData[1] >= 12) {
							textLines = GameUtil.wrapText(GameUtil.getText(selectedIndex,5), 12);
							if(GameUtil.saveData[selectedIndex+2] <=2){
							GameUtil.saveData[selectedIndex+2]=3;
							}
						}
						break;
					case 2:
						if (GameUtil.saveData[1] < 15) {
							textLines = GameUtil.wrapText(GameUtil.getText(selectedIndex,3), 12);
							if(GameUtil.saveData[selectedIndex+2] <=0){
							GameUtil.saveData[selectedIndex+2]=1;
							}
						} else if (GameUtil.saveData[1] >= 15 && GameUtil.saveData[1] < 20) {
							textLines = GameUtil.wrapText(GameUtil.getText(selectedIndex,4), 12);
							if(GameUtil.saveData[selectedIndex+2] <=1){
							GameUtil.saveData[selectedIndex+2]=2;
							}
						} else if (GameUtil.saveData[1] >= 20) {
							textLines = GameUtil.wrapText(GameUtil.getText(selectedIndex,5), 12);
							if(GameUtil.saveData[selectedIndex+2] <=2){
							GameUtil.saveData[selectedIndex+2]=3;
							}
						}
						break;
					}
					// Stages 1 to 3 select the portrait. Other values draw none.
					switch (GameUtil.saveData[selectedIndex+2]) {
					case 1:
						g.drawImage(bossImages[0], 12, 0, 20);
						break;
					case 2:
						g.drawImage(bossImages[1], 12, 0, 20);
						break;
					case 3:
						g.drawImage(bossImages[2], 12, 0, 20);
						break;
					}
					g.setColor(0xffffff);
					g.fillRect(8, 170, 160, 32);
					g.setColor(0x666666);
					g.drawRect(8, 170, 160, 32);
					g.setClip(8, 170, 160, 32);
					for (byte b = 0; b + linesShown - 2 < textLines.length; b = (byte) (b + 1)) {
						g.drawString(textLines[b + linesShown - 2], 16, 174 + 14 * b, 20);
					}
				}
				if(GameUtil.saveData[selectedIndex+2] == 4){
					g.drawImage(resultImages[GameUtil.raceResult], 88, 104, 1 | 16);
					switch (selectedIndex) {
					case 0:
						g.drawString("赢取金钱2000",
								88-(g.getFont().stringWidth("赢取金钱2000"))/2,154, 20);
						break;
					case 1:
						g.drawString("赢取金钱4000",
								88-(g.getFont().stringWidth("赢取金钱4000"))/2,154, 20);
						break;
					case 2:
						g.drawString("赢取金钱4000",
								88-(g.getFont().stringWidth("赢取金钱4000"))/2,154, 20);
						break;
					}
			}	
				break;
			
			case 1:
				g.drawImage(resultImages[GameUtil.raceResult],88, 104,1 | 16);
				break;
			}
			break;
		}

		clearKeys();
	}

	/**
	 * Each light holds 9 frames, and its frame index is the time in that light divided by 3.
	 * Example: lightTimer 13 picks yellow, frame (13 - 9) / 3 = 1. At 27 the race starts.
	 */
	private void drawCountdown(Graphics g) {
		g.setClip(0, 92, 176, 12);
		switch (raceState) {
		case 3:
			switch (lightTimer / 9) {
			case 0:
				lightSprites[0].drawFrame(lightTimer / 3, g, 76, 104);
				lightSprites[1].drawFrame(0, g, 88, 104);
				lightSprites[2].drawFrame(0, g, 100, 104);
				break;
			case 1:
				lightSprites[0].drawFrame(0, g, 76, 104);
				lightSprites[1].drawFrame((lightTimer - 9) / 3, g, 88, 104);
				lightSprites[2].drawFrame(0, g, 100, 104);
				break;
			case 2:
				lightSprites[0].drawFrame(0, g, 76, 104);
				lightSprites[1].drawFrame(0, g, 88, 104);
				lightSprites[2].drawFrame((lightTimer - 18) / 3, g, 100, 104);
				break;
			}
			if (++lightTimer >= 27) {
				setRaceState((byte) 1);
			}
			break;
		}
	}

	/**
	 * A key press pages the dialog by two lines. Once the text runs out, the next dialog entry is
	 * chosen, or loading of the race begins.
	 */
	private void drawStory(Graphics g) {
		if (keyPressed != 0) {
			if (!trackWon[selectedIndex] && linesShown < textLines.length) {
				linesShown += 2;
			} else {
				if (trackWon[selectedIndex]) {
					textLines = null;
					textDone = true;
				} else if (selectedIndex == 0 || (selectedIndex >= 1 && trackWon[selectedIndex-1] == true)) {
					if (trackRaced[selectedIndex]) {
						textDone = true;
						textLines = null;
					} else if (GameUtil.dialogCodes[selectedIndex][++dialogIndex] == 9) {
						textLines = null;
						textDone = true;
					} else {
						textLines = GameUtil.wrapText(GameUtil.getText(selectedIndex,dialogIndex), 12);
					}
				} else if (!trackWon[selectedIndex]) {
					// A locked track shows text (3,0) instead, and the screen stays in the story.
					textLines = GameUtil.wrapText(GameUtil.getText(3,0), 12);
				}
				// Frees the select and race pictures and starts loading the race. loadingDone stays
				// false until loading step 12.
				if (textDone) {
					releaseSelectImages();
					releaseRaceImages();
					loadingDone = false;
					setState((byte) 1);
					return;
				}
			}
		}
		// Draws the map with a sprite frame per track button, and the highlight over the selected
		// one.
		g.drawImage(selectBackground, 0, 0, 20);
		g.drawImage(shopImage, buttonPositions[3][0]-4, buttonPositions[3][1]+ 10, 20);
		for (int b = 0; b < mapSprite.frameCount; b++) {
			mapSprite.drawFrame(b, g, buttonPositions[b][0], buttonPositions[b][1]+ 10);
		}
		canMapSprite.draw(g, buttonPositions[selectedIndex][0], buttonPositions[selectedIndex][1]);

		// model and text box
		g.setClip(0, 0, 176, 208);
		switch (GameUtil.saveData[selectedIndex + 2]) {
		case 1:
			g.drawImage(bossImages[0], 12, 0, 20);
			break;
		case 2:
			g.drawImage(bossImages[1], 12, 0, 20);
			break;
		case 3:
			g.drawImage(bossImages[2], 12, 0, 20);
			break;
		}

		g.setColor(0xffffff);
		g.fillRect(8, 170, 160, 32);
		g.setColor(0x666666);
		g.drawRect(8, 170, 160, 32);
		g.setColor(0);
		g.setClip(8, 170, 160, 32);
		// Uses the same two-line window as the result text, set by linesShown.
		for (int b = 0;b + linesShown - 2 < textLines.length; b++) {
			g.drawString(textLines[b + linesShown - 2], 16, 174 + 14 * b, 20);
		}
	}

}
