import javax.microedition.io.Connector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public class GameCanvas extends Canvas implements Runnable {
	public String	title;
	public byte state;
	public String	dataTag;
	public Image background2;
	public byte sentCount;
	
	public Font menuFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public String[] menuItems;
	public int scrollOffset = 3;
	public int offset_y = 2;
	public int savedState;
	public int savedCursor;
	public static int width, height;
	
	public static boolean running;
	
	public int index;
	public int cellIndex;
	public int count;
	
	public Image arrowImage;
	public Image logoImage;
	public Image background;
	public Image iconImage;
	
	public int menuState;
	public int state3;
	public boolean isMoving;
	public boolean ended;
	
	// key code of the last press, 8888 when none is pending
	public int pendingKey;
	public String helpText;
	public String aboutText;
	public String message;
	
	public int mapToLoad;
	
	public Sprite[] units;
	public byte activeSprite, unitCount;
	public short cursorX, cursorY;
	
	public byte controlMode, instruction;
	public int animationId;
	public byte[] flags;
	public int dialogId;
	
	public long timeCount;
	public long interval;
	public int savedKey;
	public long logoTime;
	public byte animStep;
	public byte listIndex;
	
	public String[] achievementTexts;
	
	public int chatState;
	public int repeat3;
	
	public byte menuCursor;
	public byte wipeStep;
	public short menuScroll;
	public byte pendingEffectId;
	public short radarAnimationIndex;
	
	public boolean sendSms(String number, String message) {
		MessageConnection mc = null;
		boolean result = true;
		try {
			number = "sms://" + number;
			String sms = message;
			if (number.startsWith("sms")) {
				mc = (MessageConnection) new XConnection(); 
			} else {
				mc = (MessageConnection) Connector.open(number);
			}
			TextMessage textMessage = (TextMessage) new XMessage(); 
			textMessage.setAddress(number);
			textMessage.setPayloadText(sms);
			System.out.println("nightowl cracked");
		} catch (Throwable t) { 
			result = false;
		}

		if (mc != null) {
			try {
				if (mc != null) {
					mc.close(); 
				}

			} catch (Exception eg) {
				return false;
			}
		} else {
			return false;
		}
		return result;
	}
	
	protected void paint(Graphics g) {
		drawFrame(g);
	}
	
	public void run() {
		initTables2();
		menuState = 0;
		state3 = 0;
		while (running) {
			try {
				repaint();
				interval  = 139 - (System.currentTimeMillis() - timeCount) ;
				if (interval <= 0) {
					interval = 50;
				}
				Thread.sleep(interval);
				timeCount = System.currentTimeMillis();

			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		if (MainMidlet.instance != null) {
			MainMidlet.instance.destroyApp(true);
		}
	}
	
	private void drawFrame(Graphics g) {
		applyDefaultFont(g);
		if(menuState==99){
			g.setColor(0x000000);
			g.fillRect(0,0,width,height);
			g.setColor(0xffffff);
			g.drawString("按*返回游戏", width >> 1, height / 2 - 20,17);
			if(pendingKey==KEY_STAR){menuState = savedState;state3 = savedCursor;pendingKey = 8888;}
			return;
		}
		if(ended){savedKey=pendingKey;pendingKey = 8888;} 
		switch (menuState) {	
			case 0:drawMenu(g);break;
			case 1: drawMenu3(g);break;
			case 2:drawGameState(g);break;
			case 3:
				translate(g, true);
				drawScene(g);
				translate(g, false); 
				break;
				
			case 100:
				g.setFont(menuFont);
   				g.drawImage(background2,0,0,0);
				g.setColor(0xffffff);
				g.setClip(0,0,width,height-30);
				for (int i = 0; i < menuItems.length; i++) {
					g.drawString(menuItems[i], 1, offset_y + i * menuFont.getHeight() + scrollOffset,0);
				}
				g.setClip(0,0,width,height);
				g.drawString("已发送"+sentCount+"/3条",width/2,height-22,17);
				g.drawString("确定",0,height-22,0);
				g.drawString("返回",width-35,height-22,0);
				switch (pendingKey) {

					case -7:
					state3 = 0;
					menuState = 1;
					break;
					
					case -6:
					case KEY_NUM5: 
					
					if (sendSms(title,dataTag)) {//发短信
						sentCount++;
						try {//先删除原有的数据
							RecordStore.deleteRecordStore("rms3");
						} catch (RecordStoreException ex) {}
					try
					{
						//以下是往RMS中添加数据
						RecordStore rs = RecordStore.openRecordStore("rms3",true);
						byte []data=new byte[1];
						data[0]=sentCount;
						rs.addRecord(data, 0, data.length);
						rs.closeRecordStore();	
					}
					catch(RecordStoreException e){}
					
					
						menuItems = wrapText(storyText, width - 5, menuFont, '\n');
						offset_y = 1;
						if (sentCount > 2) {
							state++;
							try {//先删除原有的数据
								RecordStore.deleteRecordStore("starttime11");
							} catch (RecordStoreException ex) {}
						try
						{
							//以下是往RMS中添加数据
							RecordStore rs = RecordStore.openRecordStore("starttime11",true);
							byte []data=new byte[1];
							data[0]=state;
							rs.addRecord(data, 0, data.length);
							rs.closeRecordStore();	
						}
						catch(RecordStoreException e){}
						
							menuState = 1;
							state3 = 7;
							clearKey();
							pendingKey = 8888;
							g.setClip(0, 0, width, height);
							g.setColor(0);
							g.fillRect(0, 0, width, height);
							animStep = 0;
							background2 = null;
							System.gc();
						}
					} else {
						state3 = 0;
						menuState = 1;
					}
					clearKey();
					break;
					case -2:
					scrollOffset -= 2;
					if (scrollOffset < -height) {
						scrollOffset = 0;
					}
					break;
					case -1: 
					scrollOffset += 2;
					if (scrollOffset > height) {
						scrollOffset = 0;
					}
					break;
				}
			break;
			case 101: 
				g.setFont(menuFont);
   				g.drawImage(background2,0,0,0);
				g.setColor(0xffffff);
				for (int i = 0; i < menuItems.length; i++) {
					g.drawString(menuItems[i], 1, offset_y + i * menuFont.getHeight(),0);
				}
				g.drawString("确定",0,height-22,0);
				g.drawString("返回",width-35,height-22,0);
				switch (pendingKey) {
					case -7:
					state3 = 0;
					menuState = 1;
					break;
					case -6:
					case KEY_NUM5: 
					
					if (sendSms(title,dataTag)) {//发短信
						menuItems = wrapText(shopDesc, width - 5, menuFont, '\n');
						offset_y = 1;
						pendingKey = 8888;
						menuState = 102;
					} else {
						state3 = 0;
						menuState = 1;
					}
					break;
				}
			break;
			case 102: 
				g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
				g.drawImage(background2,0,0,0);
				g.setColor(0xffffff);
				for (int i = 0; i < menuItems.length; i++) {
					g.drawString(menuItems[i], 1, offset_y + i * menuFont.getHeight(),0);
				}
				g.drawString("确定",0,height-22,0);
				g.drawString("返回",width-35,height-22,0);
				switch (pendingKey) {
					case -7:
					state3 = 0;
					menuState = 1;
					break;
					case -6:
					case KEY_NUM5: 
					
					if (sendSms(title,dataTag)) {//发短信
						state++;
						try {//先删除原有的数据
							RecordStore.deleteRecordStore("starttime11");
						} catch (RecordStoreException ex) {}
					try
					{
						//以下是往RMS中添加数据
						RecordStore rs = RecordStore.openRecordStore("starttime11",true);
						byte []data=new byte[1];
						data[0]=state;
						rs.addRecord(data, 0, data.length);
						rs.closeRecordStore();	
					}
					catch(RecordStoreException e){}
					
						menuState = 1;
						state3 = 7;
						pendingKey = 8888;
						g.setClip(0, 0, width, height);
						g.setColor(0);
						g.fillRect(0, 0, width, height);
						animStep = 0;
						background2 = null;
						System.gc();
					} else {
						state3 = 0;
						menuState = 1;
					}
					
					break;
				}
			break;
		}
		if (isMoving) {
			units[activeSprite].execute(this, g);
		}
		if (ended) {
			if (savedKey != 8888) {
		 	 pendingKey = savedKey;
		 	 }
		 	 updateMessageScroll();
			 g.translate(0, 112);
			 drawMessage(g);
			 g.translate(0, -112);
			 savedKey=8888;
		}
	}
	
	private void drawMenu(Graphics g) {
	    switch (state3) {
			case 0:
			try{
				if (animStep == 0) {
					logoImage = Image.createImage("/logo1.png");//创建logo
					logoTime = System.currentTimeMillis();//记录start time值
					animStep = 1;
				}
				g.setClip(0, 0, width, height);
				g.setColor(0xffffff);
				g.fillRect(0, 0, width, height);
				g.drawImage(logoImage, width - logoImage.getWidth() >> 1, height - logoImage.getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
				
				if ((1500 - (System.currentTimeMillis() - logoTime)) > 0 && pendingKey == 8888) {
				} else {
					state3++;
					animStep = 0;
					pendingKey =  8888;
				}
			} catch (Exception ex) {}
			break;

		case 1:
			try {
				if (animStep == 0) {
					logoImage = Image.createImage("/logo2.png");
					logoTime = System.currentTimeMillis();
					animStep = 1;
				}
				g.setColor(0xffffff);
				g.fillRect(0, 0, width, height);
				g.drawImage(logoImage, width - logoImage.getWidth() >> 1,
						height - logoImage.getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
				if ((1300 - (System.currentTimeMillis() - logoTime)) > 0
						&& pendingKey == 8888) {
				} else {
					state3++;
					animStep = 0;
					pendingKey = 8888;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			break;

		case 2:
			state3++;
			try {
				logoImage = null;
				System.gc();
				g.setClip(0, 0, width, height);
				g.setColor(0);
				g.fillRect(0, 0, width, height);
				g.setColor(0xffffff);
				g.drawString("正在载入", width >> 1, (height >> 1) - 10, Graphics.TOP | Graphics.HCENTER);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			break;
		case 3:
			state3++;
			try {
				loadUiImages();
				animStep = 0;
				pendingKey = 8888;
				state3=6;
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			break;
		case 4:
			g.setClip(0, 0, width, height);
			g.drawImage(background,0,0,20);
			if(animStep<9){
				animStep++;
				pendingKey = 8888;
			}else if(pendingKey != 8888){
				animStep=0;
				state3++;
			}
			break;
		case 5:
			// slide the menu entries in from the right, then out to the left
			g.setClip(0, 0, width, height);
			g.drawImage(background,0,0,20);
			if(animStep<9)g.setClip(0, 105, width, 35);
			if(animStep>6){
			for(count=0;count<5;count++){
			drawPanel(g,1,width-(((animStep<19?animStep:18)-7)*16),38+count*31);
        	g.setClip(0, 0, width, height);
        	g.setColor(0xe1d8bf);
			if(animStep<19)g.drawString(achievementTexts[count],width+62-((animStep)-7)*16,44+count*31, Graphics.TOP | Graphics.LEFT);
			else g.drawString(achievementTexts[count],62-((animStep)-18)*30,44+count*31, Graphics.TOP | Graphics.LEFT);
			}
			}
			animStep++;
			if(animStep>=21){
				menuState = 1;
				state3 = 0;
				listIndex  = 0;
				pendingKey = 8888;
			}
			break;
		case 6:
			drawBottomBar(g);
			g.setClip(0, 0, width, height);
			g.setClip(0, 0, width, height);
			g.setColor(0xff, 0, 0);
			g.drawString("按任意键继续", width >> 1, height - 22, 17);
			if (pendingKey != 8888) {
				menuState = 1;
				state3 = 0;
				listIndex  = 0;
				pendingKey = 8888;
			}
			break;
	}
	}
	public void drawBottomBar(Graphics g) {
		g.setClip(0, 0, width, height);
		g.setColor(0);
		g.fillRect(0, height-10, height, 10);
		g.drawImage(background,0,0,20);
	}
	

	public void drawBackdrop(Graphics g) {
		drawPanel(g, 5, 0,0);
	}
	private void drawMenu3(Graphics g) {
		switch(state3){
			case 0:
			drawBackdrop(g);
		g.setClip(0, 0, width, height);
		int listTop=92;
		for(count=0;count<achievementTexts.length;count++){
					g.setClip(0, 0, width, height);
					g.setColor(0x5A4322);//边框
					if(listIndex==count)g.setColor(0x8C6C44);
					g.fillRoundRect(10, listTop+count*20-1, width-20, 18,8,8);
					g.setColor(0xE7E4D3);//字
					g.drawString(achievementTexts[count],width>>1,listTop+count*20,1|0x10);
		}
		if(pendingKey == -6||pendingKey == KEY_NUM5){
			state3=listIndex+1;
			pendingKey = 8888;
		}else if(pendingKey == -2){
			if(listIndex<(5-1)){listIndex++;
			}else listIndex = 0;
			pendingKey = 8888;
		}else if(pendingKey == -1){
			if(listIndex>0){listIndex--;
			}else listIndex = (5-1);
			pendingKey = 8888;
		}
			
			break;
		case 1:
			if(state == 0){
				menuItems = wrapText(storyText, width - 5, menuFont, '\n');
				offset_y = 1;
				background = null;
				try {
					background2 = Image.createImage("/1.png");
				} catch (Exception ex) {}
				menuState = 100;
			}else state3 = 7; 
		break;
		case 2://读取
		if(loadGame()==0)
		state3 = 0;
		break;
		case 3://游戏帮助
         if( drawDialog(g,helpText,"游戏帮助")!=0)state3 = 0;
		break;
		case 4://关于游戏
         if( drawDialog(g,aboutText,"关于游戏")!=0)state3 = 0;
		break;
		case 5://退出游戏
		running = false;
			break;
		case 7:
         if( drawDialog(g,message,"魔法双子星")!=0){
			initTables();
			cursorX = 22;
			cursorY = 18;
			mapToLoad = -1;
			pendingEffectId = -1;
			radarAnimationIndex  = 0;
			changeMap(1);
			animationId = 0;
			instruction = 1;
			}
		break;
		case 66://过渡
		state3 = 0;
		break;
	}
	}
	
	public byte drawDialog(Graphics g, String text,String title) {
		final int spacing = 1000;
		final int offsetY = 170;
		final int textX = 32;
		final int textPosY = offsetY - repeat3;
		drawBackdrop(g);
		g.setClip(0, 0, width, height);
		int lineCount=0;
		int charCount=0;
		// find where the visible text ends: 7 characters per line, '&' restarts a line, '\n' breaks it
		int i;
		for (i = 0; i < text.length() && lineCount / spacing  < chatState; i++) {
			if(text.charAt(i) == '&')charCount=0;
			if (++charCount >= 7 || text.charAt(i) == '\n') {
				lineCount++; 
				charCount=0;
			}
		}
		if(i<text.length()){
			g.setColor(0x5A4322);//字
			g.setClip(0,85, width, 197);
			draw(g, text,textX, textPosY, i, spacing,7);
		}
		repeat3 += 2;
		drawTile(g,211,290-(repeat3%4==0?0:2),6);
		switch (pendingKey) {
			case -7:
				pendingKey = 8888;
				chatState = 0;
				repeat3 = 0;
				return 1;
			case -6:
			case -5:
			case -2:
			case KEY_NUM5:
			repeat3+=10;
			break;
			case -1: 
			repeat3-=40;
			break;
		}
		pendingKey = 8888;
		return 0;
	}
	public void drawTile(Graphics g,final int posX,final int posY,final int index){
			g.setClip(posX, posY, 16, 16);
			 g.drawImage(iconImage,posX-(index%8*16),posY-(index/8*16),Graphics.TOP|Graphics.LEFT);
	}
	private void drawGameState(Graphics g) {
		switch (state3) {
			case 0:
				if (ended || isMoving) {
				} else {
					updateMovement();
					switch (controlMode) {
						case 1:
							switch (pendingKey) {
								case -7:
								state3 = 1;
								menuCursor = 0;
								pendingKey = 8888;
								menuScroll = 0;
								break;
								case -6:
								state3 = 2;
								menuCursor = 0;
								pendingKey = 8888;
							break;
							case KEY_POUND:
									flags[189] = (byte)(1 - flags[189]);
									pendingKey = 8888;
							break;
						}
						break;
					}
			}
			drawFrame2(g);
			drawPanel(g, 0, 0, 0);
			break;
			case 1:
			drawScreen(g);
			break;
			case 2:
				drawBackdrop(g);
				g.setClip(0, 0, width, height);
				drawMenu2(g);
			break;
			case 3:
				g.setClip(0, 0, width, height);
				g.setColor(0);
				g.fillRect(0, 0, width, height);
				g.setColor(0xffffff);
				g.drawString("读入地图中", width >> 1, 85, 17);
				state3 = 4;
				wipeStep = 0;
			break;
			case 4:
			
			if (wipeStep == 0) {
				changeMap(mapToLoad);
			}
			drawFrame2(g);
			g.setClip(0, 0, width, height);
			g.setColor(0);
			g.fillRect(0-((width) / 20) * (wipeStep), 0, width >> 1, height);
			g.fillRect((width >> 1) + ((width / 20) * (wipeStep)), 0, width >> 1, height);
			
			wipeStep ++;
			
			if (wipeStep >= 10) {
			state3 = 0;
			for (index = 0; index < unitCount; ++index) {
				if (units[index] != null) {
					for (cellIndex = 0; cellIndex < (units[index]).commands.length; ++cellIndex) {
						if ((units[index]).commands[cellIndex][0] == 188) {
							if ((units[index]).isTriggered(this)) {
								activeSprite = (byte) index;
								(units[activeSprite]).execute(this, null);
							}
						}
					}
				}
			}
			}
			drawPanel(g, 0, 0, 0);
			
			break;
			case 5:
			if( drawDialog(g,helpText,"游戏帮助")!=0)state3 = 2;
			break;
		}
	}
}
