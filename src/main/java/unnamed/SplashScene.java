/*
 * Scripted splash screen that shows a still image, an animated sprite scene or a music on/off
 * prompt, one at a time, chosen by the static phase. A script started with run calls onEvent APIs
 * that load images, set the phase and mark the runner unfinished. update counts delayFrames down
 * or advances the scene, and marks the runner finished when the phase ends; paint draws the
 * current phase over a black fill. The prompt accepts a key only after its delay has run out.
 * toMainMenu sets step 1002 and reports it to the listener.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SplashScene
        extends LoadingScreen implements EventCallback {
   /**
    * 0 draws only the black fill, 1 is the still image, 2 is the sprite scene, 3 is the music
    * prompt.
    */
   private static int phase;
   private static int drawX;
   private static int drawY;
   /**
    * Shared countdown: frames left to show the image in phase 1, and the wait before the prompt
    * accepts input in phase 3; initDelay sets it directly.
    */
   private static int delayFrames ;
   private static int lastFrame;
   private int bgColor = 0;
   
   public static Image splashImage;
   public static Image logo1;
   public static Image logo2;
   public static Image logo3;
   public static ActionTarget scene;

   public SplashScene() {
      this.state = 1;
   }

   public void showImage(String path, int x, int y, int delay) {
      phase = 1;
      splashImage = Resources.loadImage(null, path);
      drawX = x;
      drawY = y;
      delayFrames = delay;
      // If the image fails to load, phase drops to 0, where update does nothing and never marks
      // the runner finished.
      if (splashImage == null) {
         phase = 0;
      }
   }
   
   public void showMusicPrompt() {
	   phase = 3;
   }

   public void showScene(ActionTarget target, int x, int y) {
      drawX = x;
      drawY = y;
      SplashScene.scene = target;
      if (target != null) {
         // With 12 frames, lastFrame is 11, and update finishes once getFrame() reaches 11.
         lastFrame = SplashScene.scene.getFrameCount() - 1;
      }
      phase = 2;
      if (target == null) {
         phase = 0;
      }
   }

   public void paint(Graphics g) {
       g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
       g.setColor(0);
       g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
       if (phase == 1) {
           g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
           g.setColor(bgColor);
           g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
           // Anchor 3 is HCENTER|VCENTER, so the image is centred on drawX, drawY, which onEvent
           // sets to the screen centre.
           g.drawImage(splashImage, drawX, drawY, 3);
       } else if (phase == 2) {
           scene.draw(g, drawX, drawY);
       } else if (phase == 3) {
    	   g.setColor(0x00ffffff);
    	   // Both logos are placed by logo2's height, though logo2 itself is not drawn here: on a
    	   // 320-pixel-high screen with logo2 40 high, logo3's bottom sits at 100 and logo1's
    	   // centre at 140.
    	   g.drawImage(logo3, GameCanvas.screenWidth >> 1, (GameCanvas.screenHeight >> 1) - logo2.getHeight() - 20, Graphics.BOTTOM | Graphics.HCENTER);
    	   g.drawImage(logo1, GameCanvas.screenWidth >> 1, (GameCanvas.screenHeight - logo2.getHeight()) >> 1, Graphics.VCENTER | Graphics.HCENTER);
    	   // The question and the two soft-key labels appear only once the countdown has gone
    	   // below zero, when pollMusicChoice begins to accept keys.
    	   if(delayFrames < 0){
    		   g.drawString("是否开启音乐", GameCanvas.screenWidth >> 1, ((GameCanvas.screenHeight >> 1) + 30), Graphics.TOP | Graphics.HCENTER);
    		   g.drawString("否", 3, GameCanvas.screenHeight - 3, Graphics.LEFT | Graphics.BOTTOM);
    		   g.drawString("是", GameCanvas.screenWidth - 3, GameCanvas.screenHeight - 3, Graphics.RIGHT | Graphics.BOTTOM);
    	   }
       }
   }

   public void update() {
	   if (phase == 1) {//显示图片
         // A delay of 30 keeps the image up while the count falls from 29 to 0; the 31st update
         // brings it to -1 and finishes the runner.
         delayFrames--;
         if (delayFrames < 0) {
            runner.setFinished(true);
         }
      } else if (phase == 2) {
         scene.update();
         if (scene.getFrame() >= lastFrame) {
            runner.setFinished(true);
            this.listener.onSceneEvent(step, 0, 0, null);
         }
      } else if (phase == 3) {
    	  // Stops at -1, so the delayFrames >= 0 guard in pollMusicChoice lets input through from
    	  // then on.
    	  if( delayFrames >= 0 ) delayFrames--;
      }
   }

   public void init() {
   }

   public void processInput() {
      if (phase == 3) pollMusicChoice();
   }
   
   public void pollMusicChoice(){
	   if(delayFrames >= 0)return; 
	   // One key turns music off and keeps the title track as pending; the other calls
	   // enableMusic. With neither key pressed it returns and keeps waiting, so the runner
	   // finishes only after a choice.
	   if (KeyInput.consumeKey(262144)) {
		   GameCanvas.musicOn = false;
		   GameCanvas.pendingMusic = GameCanvas.titleMusic;
      } else if (KeyInput.consumeKey(524288)) {
    	  GameCanvas.enableMusic();
      } else {
    	  return;
      }
      runner.setFinished(true);
   }

   public void releaseImages() {
	   // The scene is released before its reference is cleared; all images are static, so this
	   // clears them for every instance.
	   if( SplashScene.scene != null ) SplashScene.scene.release();
	   
       SplashScene.splashImage = null;
       SplashScene.scene = null;
       SplashScene.logo1 = null;
       SplashScene.logo2 = null;
       SplashScene.logo3 = null;
   }

   private void setRunner(Action runner) {
	   this.runner = runner;
   }
   
   private Action runner;
   public void run(String scriptPath)
   {
	   setRunner( Resources.createAction( scriptPath, this ) );
	   runner.run("main");
   }
   public void onEvent(Action runner, String api) {
	   System.out.println("call " + api);
    	if ( api.equals("initImage") ) 
    	{ //图片类短标画面
    		String path = runner.readString();
    		int color = runner.readInt(); //0-白色, 1-黑色, 2-黄绿, 3-橙黄
    		int delay = runner.readInt(); 
    		// A color code outside 0 to 3 leaves bgColor at its previous value.
    		switch( color )
    		{
    		case 0:   bgColor = 0x00ffffff; break;
    		case 1:   bgColor = 0x00000000; break;
    		case 2:   bgColor = 0x0098cb00; break;
    		case 3:   bgColor = 0x00ff9000; break;   		
    		}    		
    		//重设
   		    showImage(path, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, delay);
   		    // Marks the runner unfinished; update sets it finished again once the image delay runs
   		    // out.
   		    this.runner.setFinished(false);
        }
    	else if ( api.equals("initDelay") ) //节点延时
    		delayFrames = runner.readInt();
    	else if ( api.equals("initLogo1") ) //标题背景
    	{
    		String path = runner.readString();
    		logo1 = Resources.loadImage( logo1, path );
    	}
        else if ( api.equals("initLogo2") ) //标题
    	{
        	String path = runner.readString();
        	logo2 = Resources.loadImage( logo2, path );
    	}
        else if ( api.equals("initLogo3") ) //标题logo
    	{
        	String path = runner.readString();
        	logo3 = Resources.loadImage( logo3, path );
    	}
    	else if ( api.equals("toDraw") ) //切换至SplashScene画面开始
    	{
        	GameCanvas.pushScene( this );
    		// Phase 0 leaves the pushed screen black until a later init call picks a phase.
    		phase = 0;
    	}
    	else if ( api.equals("initKSpriteX") ) 
    	{ 	//剧情的
    		String imagePath = runner.readString();
    		String spritePath = runner.readString();
    		Image image = null;
    		try
    		{
    			// If creation fails, image stays null and is still passed to loadSprite.
    			image = Image.createImage( imagePath );
    		}
    		catch ( IOException e ) {}
    		showScene( Resources.loadSprite( spritePath, image ), GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2 );
    		this.runner.setFinished(false);
    	}
    	else if ( api.equals("initMusic") )
    	{
    		GameCanvas.titleMusic = runner.readString();
    		showMusicPrompt();
    		this.runner.setFinished(false);
    	}
    	else if ( api.equals("toMainMenu") ) 
    	{ //切换至主菜单页面
    		// The title track is requested only if music was left on at the prompt.
    		if( GameCanvas.musicOn ){
	    		GameCanvas.requestMusic( GameCanvas.titleMusic ); //主界面提示语    		
    		}
    		setStep( 1002 );
    		this.listener.onSceneEvent(this.step, 0, 0, null);
    	}
    }

}
