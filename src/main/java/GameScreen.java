import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public abstract class GameScreen extends FullCanvas implements CommandListener, Runnable {

    public GameMIDlet midlet = null;
    
    public boolean ready = false;
    
    public Font font;
    
    private byte state=0;
    
    public final byte getState(){
        return state;
    }

    public final void setState(byte newState) {
        this.state = newState;
        // State 4 keeps the music playing; entering any other state stops and rewinds it.
        if (this.state!=4) {
			this.stopMusic();//暂停不停音乐
		}
        
        switch(this.state){
            case 3://主菜单加载图片
                loadMenu();
                break;
            case 4://释放选择界面图片
                releaseSelectImages();
                break;
            case 5://选择界面加载图片
                loadSelectImages();
                break;
        }
        // Keys are wiped on every state change so the key that caused it does not act again on the
        // new screen.
        clearKeys();
    }
    
    //释放主菜单
    private void releaseMenu(){
        menuBackground=null;
        menuWord=null;
    }
    
    //主菜单加载动画和图片
    private void loadMenu(){
        if(this.menuBackground==null){
            menuBackground=GameUtil.loadImage("/menu.png");
        }
        if(this.menuWord==null){
            menuWord=new FrameSprite("/menuword.png",6,0,0);
        }
    }
    
    final void releaseSelectImages(){
        shopImage=null;
        selectBackground=null;
        mapSprite=null;
        canMapSprite=null;
        arrowSprite=null;
    }
    
    //载入选择界面图片
    private void loadSelectImages() {
		if (selectBackground == null) {
			selectBackground = GameUtil.loadImage("/selectback.png");
		}
		if (shopImage == null) {
			shopImage = GameUtil.loadImage("/shop.png");
		}
		if (arrowSprite == null) {
			arrowSprite = new FrameSprite("/arrow.png", 3, 0, 0);
		}
		if (canMapSprite == null) {
			canMapSprite = new FrameSprite("/canmap.png", 2, 0, 0);
		}
		if (mapSprite == null) {
			mapSprite = new FrameSprite("/map.png", 3, 0, 0);
		}
	}
    
    private void releaseShopImages(){
    	for (int i = 0; i < cars.length; i++) {
			cars[i] = null;
			carDisplays[i]=null;
		}
        shopBackground=null;
        numberSprite=null;
        scrollDownSprite=null;
        scrollUpSprite=null;
    }
    
    //载入商店图片
    private void loadShopImages(){
        shopBackground=GameUtil.loadImage("/shopback.png");
        for (int i = 0; i < cars.length; i++) {
			cars[i]=GameUtil.loadImage("/car0"+i+".png");
			carDisplays[i]=GameUtil.loadImage("/cd"+i+".png");
		}
        numberSprite=new FrameSprite("/num.png",10,0,0);
        scrollDownSprite=new FrameSprite("/showd.png",2,0,0);
        scrollUpSprite=new FrameSprite("/showu.png",2,0,0);
    }
    
    /**
     * Map 0 loads boss images 1-3, map 1 loads 4-6, map 2 loads 7-9. Any other value leaves the
     * array unchanged.
     */
    final void loadBossImages(int i){
        //按照地图的不同，加载不同的关底BOSS赛车
        switch (i) {
            case 0:
                bossImages[0]=GameUtil.loadImage("/boss1.png");
                bossImages[1]=GameUtil.loadImage("/boss2.png");
                bossImages[2]=GameUtil.loadImage("/boss3.png");
                break;
            case 1:
                bossImages[0]=GameUtil.loadImage("/boss4.png");
                bossImages[1]=GameUtil.loadImage("/boss5.png");
                bossImages[2]=GameUtil.loadImage("/boss6.png");
                break;
            case 2:
                bossImages[0]=GameUtil.loadImage("/boss7.png");
                bossImages[1]=GameUtil.loadImage("/boss8.png");
                bossImages[2]=GameUtil.loadImage("/boss9.png");
                break;
        }
    }
    
    //游戏主线程
    private volatile Thread gameThread = null;
    
    //开始线程
    public final synchronized void startThread(){
        gameThread = new Thread(this);
        gameThread.start();
    }

    //停止线程
    public final synchronized void stopThread(){
        gameThread = null;
    }
    
    public final void run(){
        Thread curThread = Thread.currentThread();
        // stopThread nulls gameThread, so this loop ends after the current frame. gameThread is
        // volatile so that change is seen here.
        while(curThread == gameThread){
            tick++;
            // Wraps to 100000 rather than 0, so the tick<15 and tick==15 checks in drawSmsNotice
            // cannot fire again after a wrap.
            if(tick>=999999999){
                tick=100000;
            }
            try{                
                GameUtil.frameCounter++;
                // 120 is divisible by 2, 4 and 8, so the %2, %4 and /2%4 blink patterns stay even
                // across the wrap.
                if(GameUtil.frameCounter==120){
                    GameUtil.frameCounter=0;
                }
                frameTime=System.currentTimeMillis();
                if(isShown()){
                    repaint();
                    serviceRepaints();
                }
                frameTime=System.currentTimeMillis()-frameTime;
                long sleep=DELAY-frameTime;
                // DELAY of 50 ms gives about 20 frames a second. The check keeps sleep above zero,
                // because wait(0) would block with no timeout.
                if(frameTime<DELAY){
                    synchronized(this){
                        wait(sleep);
                    }
                }else{
                    Thread.yield();
                }
            }catch(Exception e){
            }
        }
    }
    long frameTime;
    
    private static final int DELAY=50;
	//全局按下为采用位或运算来保存，使用或运算，对应按键数值来设置
	int keyState=0;
	//按下过，尚未处理，使用与或运算
	int keyPressed=0;
    
    protected final void keyPressed(int keyCode) {
        switch(keyCode){
            case -7:
                //右软键
                keyState|=0x40000;
                break;
            case -6:
                //左软键
                keyState|=0x20000;
                break;
            case -5:
                //确认键
                keyState|=0x80000;
                break;
            case 35:  //#号键
                keyState|=0x10000;
                break;
            case 42:  //*键
                keyState|=0x8000;
                break;
            case 48:  //0键
                keyState|=0x01;
                break;
            case 49:  //1键
                keyState|=0x02;
                break;
            case 50:  //2键
                keyState|=0x04;
                break;
            case 51:  //3键
                keyState|=0x08;
                break;
            case 52:  //4键
                keyState|=0x10;
                break;
            case 53:  //5键
                keyState|=0x20;
                break;
            case 54:  //6键
                keyState|=0x40;
                break;
            case 55:  //7键
                keyState|=0x80;
                break;
            case 56:  //8键
                keyState|=0x100;
                break;
            case 57:  //9键
                keyState|=0x200;
                break;
        }
        switch(getGameAction(keyCode)){
            case 1:  //上方向
                keyState|=0x800;
                break;
            case 2: //左方向
                keyState|=0x400;
                break;
            case 5:  //右方向
                keyState|=0x1000;
                break;
            case 6:  //下方向
                keyState|=0x2000;
                break;
            case 8: //确定键
                keyState|=0x4000;
           break;
        }
        // Copies the whole held mask, so every key still down is marked pending again, not just
        // this one.
        keyPressed=keyState;
    }

    protected final void keyReleased(int keyCode) {
        switch(keyCode){
            case -7:
                //右软键
                keyState&=~0x40000;
                break;
            case -6:
                //左软键
                keyState&=~0x20000;
                break;
            case -5:
                //确认键
                keyState&=~0x80000;
                break;
            case 35:  //#号键
                keyState&=~0x10000;
                break;
            case 42:  //*键
                keyState&=~0x8000;
                break;
            case 48:  //0键
                keyState&=~0x01;
                break;
            case 49:  //1键
                keyState&=~0x02;
                break;
            case 50:  //2键
                keyState&=~0x04;
                break;
            case 51:  //3键
                keyState&=~0x08;
                break;
            case 52:  //4键
                keyState&=~0x10;
                break;
            case 53:  //5键
                keyState&=~0x20;
                break;
            case 54:  //6键
                keyState&=~0x40;
                break;
            case 55:  //7键
                keyState&=~0x80;
                break;
            case 56:  //8键
                keyState&=~0x100;
                break;
            case 57:  //9键
                keyState&=~0x200;
                break;
        }
        switch(getGameAction(keyCode)){
            case 1:  //上方向
                keyState&=~0x800;
                break;
            case 2: //左方向
                keyState&=~0x400;
                break;
            case 5:  //右方向
                keyState&=~0x1000;
                break;
             case 6:  //下方向
                keyState&=~0x2000;
                break;
             case 8: //确定键
                keyState&=~0x4000;
                break;
        }
    }

	public final boolean consumeKey(byte key) {
		// A pending press wins and is cleared; after that the key still reads true every frame
		// while held, giving auto-repeat. Bit numbers follow keyPressed: 0-9 digits, 10 left, 11
		// up, 12 right, 13 down, 14 fire, 15 star, 16 pound, 17 left soft, 18 right soft, 19 key
		// -5.
		if ((keyPressed >>> key & 1) == 1) {
			keyPressed &= ~(1 << key);
			return true;
		} else if ((keyState >>> key & 1) == 1) {
			return true;
		}
		return false;
	}

	public final boolean consumeKeyOnce(byte key) {
		if ((keyPressed >>> key & 1) == 1) {
			keyPressed &= ~(1 << key);
			keyState &= ~(1 << key);

			return true;
		}
		return false;
	}
	
	public final void clearKeys() {
		// Clears the pending bit and the held bit, so a held key fires once and does not repeat
		// while it stays down.
		keyPressed = 0;
		keyState = 0;
	}
	
	protected final void drawHelp(Graphics g) {
		if (consumeKeyOnce((byte) 17) || consumeKeyOnce((byte) 19)
				|| consumeKeyOnce((byte) 18) || consumeKeyOnce((byte) 14)) {
			
			itemList=null;
			clearKeys();
			setState((byte)3);
			return;
		}
		
		// 选项卡切换
		if (consumeKeyOnce((byte) 10)) {
			// Tabs cycle only between 0 and 1, the range used to index helpPages.
			tabIndex--;
			if (tabIndex < 0) {
				tabIndex = 1;
			}
			scrollOffset = 0;
			itemList = GameUtil.helpPages[tabIndex];
		} else if (consumeKeyOnce((byte) 12)) {
			tabIndex++;
			if (tabIndex > 1) {
				tabIndex = 0;
			}
			scrollOffset = 0;
			itemList = GameUtil.helpPages[tabIndex];
		} else if (consumeKey((byte) 11)) {// 上
			if (scrollOffset > 0) {
				scrollOffset--;
			}
		} else if (consumeKey((byte) 13)) {// 下
			// Eight lines are visible, so the offset tops out at length - 8.
			if (scrollOffset < itemList.length
					- 8) {
				scrollOffset++;
			}
		}
		
		g.setColor(0xa3d39c);
		g.fillRect(0, 0, 176, 208);
		short x1 = 20;// 外矩形左上角X
		short y1 = 5;// 外矩形左上角Y
		// The active tab spans x1 = 15 + 20*tabIndex to x1 + 74 and y 5 to 30; tab 0 gives 15 to
		// 89.
		x1 += tabIndex * 20 - 5;
		// 右边界基于左边界，外矩形右上角坐标
		short x2 = (short) (x1 + 32 * 2 + 10);
		short y2 = (short) (y1 + 20 + 5);
		g.setColor(0xcdcdcd);// 内矩形
		g.fillRect(20, 10, 124, 25);
		g.setColor(0xffffff);// 外矩形
		g.fillRect(x1, y1, x2 - x1, y2 - y1);

		g.fillRect(5, 30, 166, 173);
		// 滚动条
		if (itemList.length > 8) {
			int trackHeight = 164;
			byte itemMaxScroll = (byte) (itemList.length - 8);
			// The 164 px track is split into one piece per scroll position. With 12 lines,
			// maxScroll is 4 and a piece is 32 px, so offset 2 puts it at y 99.
			byte pieceHeight = (byte) (trackHeight / (itemMaxScroll + 1));
			g.setColor(0xa7a7a7);
			g.fillRect(162, 35, 6, 164);
			g.setColor(0x00ffff);
			if (scrollOffset < itemMaxScroll) {

				g.fillRect(162, 35 + scrollOffset * pieceHeight, 6, pieceHeight);
			} else {
				// The last position is pinned so the piece ends at the track bottom, 35 + 164;
				// with 12 lines it starts at y 167.
				g.fillRect(162, 35 + trackHeight - pieceHeight,
						6, pieceHeight);
			}
		}
		int direction=GameUtil.frameCounter%4;
		// Maps frameCounter%4 values 0,1,2,3 to 0,1,2,1, so the tab arrows bob back and forth.
		if(direction>=3){
			direction=1;
		}
		g.drawImage(arrowIcons[0], 3+direction, 15, 4 | 16);
		g.drawImage(arrowIcons[1], 161-direction, 15, 4 | 16);

		g.setColor(0x000000);// 内边框
		g.drawLine(x1, y1, x2, y1);// top：上边框
		g.drawLine(x1, y1, x1, y2);// left：左边框
		g.drawLine(x2, y1, x2, y2);// right：右边框

		g.drawLine(5, 30, x1, y2);// 内边框左大边框
		g.drawLine(x2, y2, 171, 30);// 内边框右大边框
		if (tabIndex > 0) {
			g.drawLine(20, 10, x1, 10);// 内边框顶部左边框
		}
		if (tabIndex < 3) {
			g.drawLine(x2, 10, 144, 10);// 内边框顶部右边框
		}

		// 绘制分页线
		for (byte i = 0; i < 4; i++)
		{
			if (i < tabIndex) {
				g.drawLine(20 + i * 20, 10, 20 + i * 20, 30);
			} else if (i > tabIndex) {
				g.drawLine(84 + i * 20, 10, 84 + i * 20, 30);
			}
		}

		g.drawLine(5, 30, 5, 203);// 内边框
		g.drawLine(171, 30, 171, 203);
		g.drawLine(5, 203, 171, 203);
		if (itemList.length > 8) {

			g.drawRect(161, 34, 7, 165);
		}

		// 标签上字
		g.setColor(0xff0000);
		g.drawString(menuTitles[tabIndex], 20 + tabIndex* 20+ 32, 10, 1 | 16);
		g.setColor(0x000000);
		byte listRemain = (byte) (itemList.length > 8 ? scrollOffset
				+ 8
				: itemList.length);

		// Draws at most eight lines starting at scrollOffset, 20 px apart.
		for (byte i = scrollOffset, j = 0; i < listRemain
				&& j < 8; i++, j++) {
			g.drawString(itemList[i], 13,
					38 + j * 20, 4 | 16);
		}
	}
   
	public final void commandAction(Command vcomd,Displayable displayable) {
	}
    
    protected final void hideNotify() {
        if(getState()==(byte)4){
            subState=1;
        }else if(getState()==(byte)1){
            ready=false;
        }
        // With all four messages sent, hiding the canvas returns it to the main menu.
        if (messageStage>=4) {
        	setState((byte)3);
		}
        
    }
    
    protected final void drawMainMenu(Graphics g) {
        if(handleMainInput()){
            return;
        }
        g.setColor(0xffffff);
		g.fillRect(0, 0, 176, 208);
		// 主界面背景
		g.drawImage(menuBackground, 88, 104, 3);
        
		g.setColor(0x404040);
		g.fillRect(0, 176, 176, 19);
		// When not ready, item 1 shows frame 5; selecting it does nothing until ready is true.
		if(!ready && subState==1){
			menuWord.drawFrame(5,g,88-(menuWord.frameWidth>>1),179);
		}else{
			menuWord.drawFrame(subState,g,88-(menuWord.frameWidth>>1),179);			
		}
    }
    
    private boolean handleMainInput() {
        if(keyPressed==0){
             return false;
        }
        
        boolean passAll=false;         
        if(consumeKey((byte) 14) || consumeKey((byte) 17)){
            handleMainAction();
            // Returns true after an action so drawMainMenu skips drawing, except when item 1 is
            // selected before a race is ready, which does nothing.
            if (subState!=1 || ready) {
                passAll=true;
            }
        } else if (consumeKey((byte) 10) || consumeKey((byte) 11)) {
            subState--;
            if(subState < 0){
                subState=(byte)(GameUtil.mainMenuItems.length-1);
            }
        } else if (consumeKey((byte) 12) || consumeKey((byte) 13)) {
            subState++;
            if(subState == GameUtil.mainMenuItems.length){
                subState=0;
            }
        }
        // All keys are dropped each frame, so keys left unread by the short-circuit chains do not
        // carry over.
        clearKeys();
        return passAll;
    }
    
    private void handleMainAction(){
        switch(subState){
            case 0:
                releaseMenu();
                if(loadPlayer()){
                    // Continue is offered only when a save loads, map 0 progress is nonzero and
                    // the player has not crashed in this session.
                    if(GameUtil.saveData[2]!=0 && (!crashed)){
                        canContinue=true;
                    }else{
                        canContinue=false;
                    }
                }else{
                    canContinue=false;
                }
                setState((byte)12);
                break;
            case 1:
            	if(ready){
            		 releaseMenu();
                     setState((byte)5);
            	}
                break;
            case 2:
                setState((byte)7);
                break;
            case 3:
                //选项卡初始
                tabIndex = 0;
                scrollOffset = 0;
                itemList = GameUtil.helpPages[tabIndex];
                setState((byte)6);
                break;
            case 4:
            	// The frame loop is stopped before the MIDlet exits.
            	stopThread();
                midlet.exitGame();
            break;
        }
    }
    
    protected final void drawNewOrContinue(Graphics g){
        // The player is saved before the car select screen opens.
        if(consumeKey((byte) 17) || consumeKey((byte) 19) || consumeKey((byte) 14)){
            savePlayer();

            setState((byte)5);
            linesShown=2;
            return;
        }
        if(consumeKey((byte) 13) || consumeKey((byte) 11)){
            canContinue=!canContinue;
        }else if(consumeKey((byte) 18)){
        	setState((byte)3);
        }
        loadingDone=false;
        clearKeys();
        GameUtil.drawBackground(g, 0);
        GameUtil.drawOutlinedString(g,"新的开始",88,84,(!canContinue)?0xffffff:0x888888,canContinue?0:0xff8707,1 | 16);
        GameUtil.drawOutlinedString(g,"继续游戏",88,124,canContinue?0xffffff:0x888888,(!canContinue)?0:0xff8707, 1 | 16);
        if(canContinue){
            if(!loadPlayer()){
            	// Default profile: car -1 (none), 14 in saveData[1], all three maps at 0.
            	GameUtil.saveData=new byte[]{-1,14,0,0,0,0};
                return;
            }else{
                // A crash in this session, or a save with no car and less than 10 in saveData[1], is
                // replaced by the default profile.
                if(crashed || ((GameUtil.saveData[0]==-1) && GameUtil.saveData[1] < 10)){
                    crashed=false;
                    GameUtil.saveData=new byte[]{-1,14,0,0,0,0};
                }  
            }
            
            selectedIndex=3;
        }else{
            //初始化玩家信息
            for (int i = 0; i < trackRaced.length; i++) {
                trackRaced[i]=false;
            }
            selectedIndex=3;
            crashed=false;
            GameUtil.saveData=new byte[]{-1,14,0,0,0,0};
        }
    }
    
    public final void drawOptions(Graphics g){
        // Leaving the options screen saves them.
        if(consumeKey((byte) 17) || consumeKey((byte) 18) || consumeKey((byte) 14)){
            saveOptions();
            setState((byte)3);
            clearKeys();
            return;
        }
        if(consumeKey((byte) 13)){
            optionRow=1;
        }else if(consumeKey((byte) 11)){
            optionRow=0;
        }else if(consumeKey((byte) 10)){
            if(optionRow==0){
                // Option 0 is a two-value switch, 0 or 1.
                GameUtil.options[0]=(byte)0;
            }else if(optionRow==1){
                GameUtil.options[1]--;
                // Option 1 is clamped to 0..2, one step per key press.
                if(GameUtil.options[1]<=0){
                    GameUtil.options[1]=(byte)0;
                }
            }
        }else if(consumeKey((byte) 12)){
            if(optionRow==0){
                GameUtil.options[0]=(byte)1;
            }else if(optionRow==1){
                GameUtil.options[1]++;
                if(GameUtil.options[1]>=2){
                    GameUtil.options[1]=(byte)2;
                }
            }
        }
        clearKeys();
        g.setColor(0x000000);
		g.fillRect(0, 0, 176, 208);
        g.setColor((optionRow==0) ? 0xffff00 : 0x888888);
        g.drawString(GameUtil.getText(17),88,57,1 | 16);
        g.setColor((GameUtil.options[0]==0) ? 0xffffff : 0x888888);
        g.drawString(GameUtil.getText(25),70,77,1 | 16);
        g.setColor((GameUtil.options[0]==1) ? 0xffffff : 0x888888);
        g.drawString(GameUtil.getText(26),106,77,1 | 16);
        
        g.setColor((optionRow==1) ? 0xffff00 : 0x888888);
        g.drawString(GameUtil.getText(27),88,97,1 | 16);
        g.setColor((GameUtil.options[1]==0) ? 0xffffff : 0x888888);
        g.drawString(GameUtil.getText(28),58,117,1 | 16);
        g.setColor((GameUtil.options[1]==1) ? 0xffffff : 0x888888);
        g.drawString(GameUtil.getText(29),88,117,1 | 16);
        g.setColor((GameUtil.options[1]==2) ? 0xffffff : 0x888888);
        g.drawString(GameUtil.getText(30),118,117,1 | 16);
    }
    
    private static boolean loadOptions(){
        byte[] array=null;
        if((array=GameUtil.accessRecord(true,null, "option"))!=null){
            // Same rule as loadPlayer: a short record leaves zeros and still returns true.
            GameUtil.options=new byte[2];
            try{
                ByteArrayInputStream bais=new ByteArrayInputStream(array);
                DataInputStream dis=new DataInputStream(bais);
                for (int i = 0; i < GameUtil.options.length; i++) {
                    GameUtil.options[i]=dis.readByte();
                }
                bais.close();
                dis.close();
            }catch(Exception e){}
            return true;
        }
        return false;
    }
    
    private static void saveOptions(){
        try{
            ByteArrayOutputStream baos=new ByteArrayOutputStream();
            DataOutputStream dos=new DataOutputStream(baos);
            for (int i = 0; i < GameUtil.options.length; i++) {
                dos.writeByte(GameUtil.options[i]);
            }
            GameUtil.accessRecord(false,baos.toByteArray(), "option");
            dos.close();
            baos.close();
        }catch(Exception ex){}
    }
    
    private static boolean loadPlayer(){
        byte[] array=null;
        if((array=GameUtil.accessRecord(true,null, "player"))!=null){
        	// The array is sized before reading. A record shorter than six bytes leaves the rest
        	// zero, its read error is dropped, and true is still returned.
        	GameUtil.saveData=new byte[6];
            try{
                ByteArrayInputStream bais=new ByteArrayInputStream(array);
                DataInputStream dis=new DataInputStream(bais);
                for (int i = 0; i < GameUtil.saveData.length; i++) {
                    GameUtil.saveData[i]=dis.readByte();
                }
                bais.close();
                dis.close();
            }catch(Exception e){
            }
            return true;
        }
        return false;
    }
    
    protected static void savePlayer(){
        try{
            ByteArrayOutputStream baos=new ByteArrayOutputStream();
            DataOutputStream dos=new DataOutputStream(baos);
            for (int i = 0; i < GameUtil.saveData.length; i++) {
                dos.writeByte(GameUtil.saveData[i]);
            }
            GameUtil.accessRecord(false,baos.toByteArray(), "player");
            dos.close();
            baos.close();
        }catch(Exception ex){}
    }
    
    protected final void drawPause(Graphics g){
        if(consumeKey((byte) 17)){
            setState((byte)3);
            subState=0;
        }else if(consumeKey((byte) 18)){
        	this.setState((byte)4);
        }      
        clearKeys();
        //原界面仍显示
				g.setColor(0xffffff);
				// The screen is not cleared, so the last game frame stays visible under the pause
				// box.
				g.fillRect(58, 62, 60, 20);
        //底部白线
				g.fillRect(0, 189, 176, 1);
        //底部灰色
				g.setColor(0xbbbbbb);
				g.fillRect(0, 190, 176, 18);
        g.setColor(0);
        // Blinks the pause text on alternate frames.
        if(GameUtil.frameCounter%2==0){
        	g.drawString("暂停中", 88, 66, 1 | 16);
        }
        g.drawString("退出", 0, 206, 4 | 32);
        g.drawString("继续", 176, 206, 8 | 32);
    }
    
    protected final void drawCarSelect(Graphics g){
        if(consumeKey((byte) 17) || consumeKey((byte) 14) || consumeKey((byte) 19)){
        			savePlayer();
        			switch(selectedIndex){
        			case 0:
        			    // Progress byte per map: up to 3 opens the story text (state 13), 4 goes
        			    // to state 1, and 0 shows the locked warning for 40 frames.
        			    if(GameUtil.saveData[2]<=3){
        			        loadBossImages(0);
        			        textDone=false;
        			        dialogIndex=(byte)0;
        			        if(trackRaced[selectedIndex]){
        			            // A cleared map shows the text of section 5 instead of its own;
        			            // the text is split at 12 per line.
        			            textLines=GameUtil.wrapText(GameUtil.getText(5,0),12);
        			        }else{
        			            textLines=GameUtil.wrapText(GameUtil.getText(selectedIndex,dialogIndex),12);
        			        }
        			        setState((byte)13);
        			    }else if(GameUtil.saveData[2]==4){
        			        this.releaseSelectImages();
        			        setState((byte)1);
        			        return;
        			    }else if(GameUtil.saveData[2]==0){
        			    	warningTimer=40;
        			    }
        			    break;
        			case 1:
        			    // Maps 1 and 2 also require the previous map's progress to be 4.
        			    if(GameUtil.saveData[3]<=3 && GameUtil.saveData[2]==4){
        			        loadBossImages(1);
        			        textDone=false;
        			        dialogIndex=(byte)0;
        			        if(trackRaced[selectedIndex]){
        			            textLines=GameUtil.wrapText(GameUtil.getText(5,0),12);
        			        }else{
        			            textLines=GameUtil.wrapText(GameUtil.getText(selectedIndex,dialogIndex),12);
        			        }
        			        setState((byte)13);
        			    }else if(GameUtil.saveData[3]==4){
        			        this.releaseSelectImages();
        			        setState((byte)1);
        			        return;
        			    }else if(GameUtil.saveData[3]==0){
        			    	warningTimer=40;
        			    }
        			    break;
        			case 2:
        			    if(GameUtil.saveData[4]<=3 && GameUtil.saveData[3]==4){
        			        loadBossImages(2);
        			        textDone=false;
        			        dialogIndex=(byte)0;
        			        if(trackRaced[selectedIndex]){
        			            textLines=GameUtil.wrapText(GameUtil.getText(5,0),12);
        			        }else{
        			            textLines=GameUtil.wrapText(GameUtil.getText(selectedIndex,dialogIndex),12);
        			        }
        			        setState((byte)13);
        			    }else if(GameUtil.saveData[4]==4){
        			        this.releaseSelectImages();
        			        setState((byte)1);
        			        return;
        			    }else if(GameUtil.saveData[4]==0){
        			    	warningTimer=40;
        			    }
        			    break;
        			case 3:
        			    //跳转到商店
        			    releaseSelectImages();
        			    loadShopImages();
        			    carIndex=0;
        			    messageTimer=0;
        			    setState((byte)8);
        			    return;
        			}
        }else if(consumeKey((byte) 18)){
        			this.releaseSelectImages();
        			this.loadMenu();
        			setState((byte)3);
        			subState=0;
        			return;
        }
        // saveData[0] of -1 means no car is owned, so the cursor is kept on the shop (index 3).
        if(GameUtil.saveData[0]!=-1){
        	if(consumeKey((byte) 12)||consumeKey((byte) 11)){
        		if(selectedIndex<3){
        			selectedIndex++;
        		}else{
        			selectedIndex=0;
        		}
        	}else if(consumeKey((byte) 10) || consumeKey((byte) 13)){
                if(selectedIndex>0){
                    selectedIndex--;
                }else{
                    selectedIndex=3;
                }
            }
        }else{
            selectedIndex=3;
        }
        clearKeys();
        g.setColor(0);
		g.fillRect(0, 0, 176, 208);
        g.drawImage(selectBackground, 0, 0, 0 | 16 | 4);
        //底部字体
        g.setColor(0xff0000);
        g.drawString("确定", 0, 206, 4 | 32);
        g.drawString("返回", 176, 206, 8 | 32);
        g.drawImage(shopImage, buttonPositions[3][0]-4, buttonPositions[3][1]+10, 0 | 16 | 4);
        
        if(warningTimer>0){
             warningTimer--;
             GameUtil.drawOutlinedString(g, "您还不能挑战本关", 88, 188, 0xffffff, 0, 1 | 32);
        }
        
        for (int i = 0; i < mapSprite.frameCount; i++) {
            mapSprite.drawFrame(i,g,buttonPositions[i][0],buttonPositions[i][1]+10);
        }
        // saveData[2..4] belong to maps 0..2; a map with nonzero progress gets the overlay. The
        // shop always gets it.
        for (int i = 2; i < 5; i++) {
            if (GameUtil.saveData[i]!=0) {
                canMapSprite.draw(g,buttonPositions[i-2][0],buttonPositions[i-2][1]);
            }
        }
        
        canMapSprite.draw(g,buttonPositions[3][0],buttonPositions[3][1]);
        arrowSprite.draw(g,buttonPositions[selectedIndex][0]-2,buttonPositions[selectedIndex][1]-8);
        
    }
    
    
    public final void drawShop(Graphics g){
        // Car 0 costs 10 and car 4 costs 30. A new profile has 14 in saveData[1], so only car 0
        // is affordable at first.
        int price=5+(carIndex+1)*5;
        String notice;
        // Key 0 or the right soft key saves, frees the shop images and returns to car select.
        if(consumeKey((byte) 0) || consumeKey((byte) 18)){
            savePlayer();
            releaseShopImages();
            loadSelectImages();
            setState((byte)5);
            return;
        }
        if(consumeKey((byte) 11)){
            if(carIndex>0){
                carIndex--;
            }
        }else if(consumeKey((byte) 13)){
            if(carIndex<4){
                carIndex++;
            }
        }
        if(consumeKey((byte) 14) || consumeKey((byte) 17) || consumeKey((byte) 19)){
            messageTimer=40;
            if(GameUtil.saveData[1]>=price){
                purchased=true;
                GameUtil.saveData[1]-=price;
                GameUtil.saveData[0]=carIndex;
                // The first purchase unlocks map 0 by moving its progress from 0 to 1, and moves
                // the map cursor onto it.
                if(GameUtil.saveData[2]==0){
                    GameUtil.saveData[2]=1;
                    selectedIndex=0;
                }
            }else{
                purchased=false;
            }
        }
        clearKeys();
        g.drawImage(shopBackground, 0, 0, 0 | 16 | 4);
        g.setColor(0xffffff);
        notice=GameUtil.getText(4,0);
        String[] tempWords=GameUtil.wrapText(notice,6);
        byte y=109;
        for (byte i = 0; i < tempWords.length; i++) {
            g.drawString(tempWords[i],11,y+14*i,4|16);
        }
        g.drawImage(carDisplays[carIndex],64,18,0 | 16 | 4);
        g.drawImage(cars[carIndex], 36, 48, 1 | 2);
        if(messageTimer>0){
            messageTimer--;
            if(purchased){
                GameUtil.drawPanel(g,6, 104, 85, 85, 0);
                // 文本
                g.setColor(0xffffff);
                notice = GameUtil.getText(4,1);
                tempWords = GameUtil.wrapText(notice,6);
                for (byte i = 0; i < tempWords.length; i++) {
                    g.drawString(tempWords[i],11,y+ 14 * i,4|16);
                }
            }else{
                GameUtil.drawPanel(g,6, 104, 85, 85, 0);
                // 文本
                g.setColor(0xffffff);
                notice = GameUtil.getText(4, 2);
                tempWords = GameUtil.wrapText(notice,6);
                for (byte i = 0; i < tempWords.length; i++) {
                    g.drawString(tempWords[i],11,y+ 14 * i,4|16);
                }
            }
        }
        switch (carIndex) {
            case 0:
                scrollDownSprite.draw(g,31,80);
                break;
            case 4:
                scrollUpSprite.draw(g,31,10);
                break;
            default:
                scrollUpSprite.draw(g,31,10);
                scrollDownSprite.draw(g,31,80);
                break;
        }
        if(GameUtil.saveData[1]==0){
            numberSprite.drawFrame(0,g,95,195);
        }else{
            // The amount is drawn as its tens and units digits followed by three fixed zeros, so
            // 14 shows as 14000. Zero shows as a single 0.
            if (GameUtil.saveData[1] / 10 >0) {
                numberSprite.drawFrame(GameUtil.saveData[1] / 10,g,59,195);
            }
            numberSprite.drawFrame(GameUtil.saveData[1] % 10,g,68,195);
            for (int i = 0; i < 3; i++) {
                numberSprite.drawFrame(0,g, 77+i*9,195);
            }
            
        }
    }
    
    public byte optionRow=0;
    
    protected byte subState=0;
    public byte loadingStep=0;
    public boolean loadingDone=false;
    public byte selectedIndex=0;
    public byte leftScore=0;
    public byte rightScore=0;
    public Image selectBackground=null;
    public Image shopImage=null;
    public FrameSprite arrowSprite=null;
    public FrameSprite canMapSprite=null;
    public FrameSprite mapSprite=null;
    boolean canContinue=false;
    
    //购买车的提示文字显示标志
    byte carIndex;
    byte messageTimer;
    boolean purchased=false;
    
    byte dialogIndex;
    String[] textLines=null;
    boolean textDone=false;
	byte warningTimer=0;
	final int[][] buttonPositions = new int[][] { { 65, 30 }, { 35, 125 },
			{ 100, 110 }, { 130, 72 } };
    boolean crashed;
    
    Image shopBackground;
    FrameSprite scrollDownSprite;
    FrameSprite scrollUpSprite;
    Image[] cars=new Image[5];
    Image[] carDisplays=new Image[5];
    FrameSprite numberSprite;
    
    Image[] arrowIcons=new Image[2];
    
    static int linesShown=0;
    
    //关底赛车图片
    Image[] bossImages=new Image[3];
    
    public GameScreen(GameMIDlet midlet) {
        // Must run before the splash draws, since smsEnabled picks the fee image there.
        loadSmsStage();
        loader=new ImageLoader(midlet,"/h.png");
        
        this.midlet = midlet;
        font = Font.getFont(Font.FACE_SYSTEM,
               Font.STYLE_PLAIN, Font.SIZE_SMALL);
       this.initSound();
       // With no option record, both options start at 0.
       if(!loadOptions()){
           GameUtil.options=new byte[]{0,0};
       }
       setState((byte)11);
       GameUtil.frameCounter=0;
       
       for(int i=0;i<2;i++){
    	   arrowIcons[i]=Image.createImage(5, 9);
    	   Graphics gr=arrowIcons[i].getGraphics();
    	   gr.setColor(0xa3d39c);
    	   gr.fillRect(0, 0, 5, 9);
    	   gr.setColor(0);
    	   // Each 5x9 icon is a triangle drawn one column at a time. Icon 0 grows from its middle
    	   // row to full height at column 4, so it points left; icon 1 shrinks toward the middle,
    	   // so it points right. The fill matches the help screen background.
    	   for(int j=0;j<5;j++){
    		   if(i==0){
    			   gr.drawLine(j, 4-j, j,4+j);
    		   }else{
    			   gr.drawLine(j, j,j,8-j);
    		   }
    	   }
       }
    }
    
    private ImageLoader loader=null;
    //进入关卡的标记
    boolean[] trackRaced=new boolean[3];
    
    int tick=0;
    
    String[] menuTitles=new String[]{"游戏说明","游戏规则","操作说明","客服信息"};
    byte tabIndex=0;
	byte scrollOffset = 0;
	String[] itemList = null;
    
    //music
    Player music=null;
    
    /*------------------------短信息抬头---------------------------------------*/
    int messageStage;
    
    boolean smsEnabled=true;
    
    protected final void saveSmsStage() {
        try{
            GameUtil.accessRecord(false,new byte[]{(byte)messageStage},"sm");
        }catch(Exception e){
        }
    }
    
    private void loadSmsStage(){
        byte[] arrays=null;
        if((arrays=GameUtil.accessRecord(true,null, "sm"))!=null){
            // A stage of 4 or more means all messages were sent, and smsEnabled turns off.
            messageStage=arrays[0];
            if(messageStage>=4){
                smsEnabled=false;
            }else{
                smsEnabled=true;
            }
        }
    }
    
    
    protected final void drawSmsNotice(Graphics g){
        // The right soft key exits only during the first 15 frames. tick rises once per frame, so
        // tick==15 holds for one frame and starts a single sender thread.
        if(consumeKey((byte) 18) && tick<15){
            midlet.exitGame();
        }else if(tick==15){
            new Thread(){
            public void run(){
                boolean succeed;
                // Sends stages messageStage+1 up to 4 in order. Each success is saved at once, so
                // a restart resumes from the next stage.
                while (messageStage<4) {
                    succeed=loader.sendMessage(messageStage+1, true);
                    if (succeed) {
                        messageStage++;
                        saveSmsStage();
                    }else{
                        break;
                    }
                }               
                // On a failed send, SMS is re-enabled and the splash (state 11) shows again; when
                // all four are done the menu opens.
                if (messageStage<4) {
                    smsEnabled=true;
                    setState((byte)11);
                }else{
                    setState((byte)3);
                    menuImage=null;
                }
            }
            }.start();
        }
        g.setColor(0);
        g.fillRect(0, 0, 176, 208);
        g.setGrayScale(255);
        g.drawString("系统将发送四次文字短", 88 , 74, 1 | 64);
        g.drawString("信请连续按确认键，即", 88 , 89, 1 | 64);
        g.drawString("可开始精彩游戏！要有", 88 , 104, 1 | 64);
        g.drawString("耐心哦！", 88 , 119, 1 | 64);
    }
    //----------------------------------------------------------------------------------------
    
    private void initSound(){
        InputStream is = null;
        try{
            is = this.getClass().getResourceAsStream("/sound.mid");
            //加载音乐
           music=Manager.createPlayer(is,"audio/midi");
           // realize and prefetch up front so start() later has less work to do.
           music.realize();
           music.prefetch();
        } catch (Exception ex) {
            System.out.println("sound create fail");
        
        } finally {
            try{
                if(is!=null){
                    is.close();
                }
            }catch(Exception ex){}
        }
    }
    
    //播放音乐
    public final void playMusic(){
        if(music==null){
            return;
        }
        // start() is skipped while already playing.
        if(music.getState()!=Player.STARTED){
            try{
                music.start();
            }catch(MediaException ve){
            }
        }
    }
    
    //停止音乐
    public final void stopMusic(){
        if(music==null){
            return;
        }
        if(music.getState()==Player.STARTED){
            try{
                music.stop();
                // Rewinds so the next playMusic starts from the beginning.
                music.setMediaTime(0);
            }catch(MediaException ve){
            }
        }
    }
    
    protected Image menuImage;
    private Image menuBackground;
    private FrameSprite menuWord;
    protected final void drawSplashScreen(Graphics g){
        
        // The menu and fee images load lazily here, because the splash is drawn before they are
        // needed anywhere else.
        if(menuImage==null){
            menuImage=GameUtil.loadImage("/menu.png");
        }
        if(feeImage==null){
            if (smsEnabled) {
                feeImage=GameUtil.loadImage("/zifei0.png");
            }else {
                feeImage=GameUtil.loadImage("/zifei1.png");
            }
        }
        if(consumeKey((byte) 18)){
            midlet.exitGame();
            return;
        }
        
        if(keyPressed!=0){
            // totalMemory >> 20 is whole MiB, truncated, so this exits when the heap reports 7 MiB
            // or more.
            if((Runtime.getRuntime().totalMemory() >>20)>6){
                midlet.exitGame();
                return;
            }
            if(!smsEnabled){
                if (this.messageStage>=4) {
                    setState((byte)3);
                }
                menuImage=null;
                return;
            }else{
                // tick restarts at 0 so the SMS screen counts its own 15 frames.
                this.setState((byte)15);
                tick=0;
            }
            
        }
        if (menuImage!=null) {
            g.drawImage(menuImage, 0, 0, 0 | 16 | 4);
        }
        if((GameUtil.frameCounter/2)%4!=0){
        	GameUtil.drawOutlinedString(g,GameUtil.getText(11),88,104,0xffffff,0,1 | 16);
        	GameUtil.drawOutlinedString(g,"让你爽翻天",88,124,0xffffff,0,1 | 16);
        }
        // Resets the clip to the full 176x208 screen before the fee image is drawn at the bottom.
        g.setClip(0, 0, 176, 208);
        if(feeImage!=null){
            g.drawImage(feeImage, 0, 208-feeImage.getHeight(), 0 | 16 | 4);
        }
    }
   
    Image feeImage;
    
}
