import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen {

	public static DCRappel callback;

	public Graphics graphics;
	public static int screenWidth;
	public static int screenHeight;

	// key state: current value and the value of the previous frame
	public int fireKey;
	public int dragY;
	public int scrollDelta;
	public int screenKind;
	public int fireHeld;
	public int moveHeld;
	public int upDownHeld;
	private boolean exitRequested = false;
	public static int screenState = 0;

	public Image bannerImage;
	public byte currentLevel;
	public int bestSlot;
	public int currentItem = 0;
	public int coinCount = 0;
	public Image buttonImage2;
	public static int[] scoreBuffer = new int[1];

	public short flagBits = 1;
	public byte clearedMask = 0;
	public byte hardMask = 0;
	public short score = 0;
	public byte[] levelStars = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	public boolean[] cleared = new boolean[] { false, false, false, false, false, false, false, false, false, false, false };
	public boolean bonusA = false;
	public boolean bonusB = false;
	public boolean bonusC = false;

	public byte[] fontData;
	public Image iconImage;
	public Image headerImage;
	public Image bannerImage2;
	public int listOffsetX;
	public int listOffsetY;
	public int listTopY;
	public int listBaseY;
	public static int screenId;
	public static boolean paused;
	public byte[] fontData2;
	public byte[] frameData;
	public Image arrowImage;
	public Image barImage;
	public Image gemImage;
	public Image iconSheet;

	public String[][] entries;
	public int[][] entryIndices;
	public int cursorTop; 		// first visible row
	public int cursorIndex;
	public int pendingCommand;
	public int rowHeight; 		// row height
	public int[] columnX; 		// position of columns
	public int[] columnWidth; 	// width of columns
	public boolean fixedCursor;
	public boolean changed = false;
	public boolean contentReady = false; // the screen changed and needs to be redrawn or scrolling is in progress
	private boolean layoutPending = false;
	public Image overlayImage;
	public int headerHeight;
	public int dialogX;
	public int dialogHeight;
	public String bodyText;
	public int barHeight;
	public int contentHeight;
	public int mode;
	public int fillX;
	public int innerY;
	public int fillWidth; 		// x position and width of column 2
	public int colWidth;
	public int visibleRows;
	public int backCommand;
	public int confirmCommand;

	public int[] columnOffsets = new int[5];
	public int[] menuRowB = new int[5];

	public int repeatUp = 0;
	public int repeatDown = 0;
	public int hudOffset = 0;
	public int hudOffset2 = 0;
	public boolean firstDraw = true;
	public int extraIconId = 0;
	public int score2;
	public int cursorX = 0;
	public int cursorY = 0;
	public int effectTimer = 0;
	public boolean allUnlocked = false;
	public int difficulty;
	public int choiceA;
	public int choiceB;
	public int bestScore;
	public int animScore;
	public int animFrame;
	public boolean achieved = false;
	public boolean bonusPrompt = false;
	public boolean animA;
	public boolean animB;
	public boolean animC;
	public int fadeLevel;
	public int maxScore;
	public long[] angles = new long[5];
	public long[] flyY = new long[5];
	public int[] flyPhase = new int[5];
	public int[] flyAngle = new int[5];
	public int[] bezierPoints = new int[8];
	public int centerX;
	public int centerY;
	public int halfWidth;
	public int centerX2;
	public int centerY2;
	public int lineWidth;
	public boolean bonusReached;
	public boolean blinkOn = false;
	public boolean stateFlag;
	public int nextAction;
	public Image extraImage;
	public int fontHeight;
	public int leftIndex;
	public int pendingState = 12599040;
	public int boxX;
	public int boxY;
	public boolean confirmed;
	public int levelIndex;
	public boolean screenFlag = false;
	private int[] cacheD;
	public static final int[] easeTable;
	public static int delayFrames;
	public boolean cheatMode = false;

	private String[] wrapBodyText() {

		String[] lines = { "" };
		// Text width leaves 4 pixels of margin after dialogX. With no extra icon, a single empty
		// line is returned.
		int availableWidth = screenWidth - dialogX - 4;

		if(extraIconId != 0){

			int textWidth = availableWidth - (glyphWidth(fontData2, extraIconId) - 4);
			lines = wrapText(this.bodyText, textWidth);
		}
		
		return lines;
	}

	private void resetState() {
		
		changed = false;
		overlayImage = null;
		headerHeight = 0;
		resetTable();
		resetLayout();
		contentReady = false;
		layoutPending = false;
		mode = 0;
		
	}

	private boolean updateInput() {

		int scrollLocal 	= this.scrollDelta;
		int upDownLocal		= this.upDownHeld;
		int dragLocal 		= this.dragY;
		int moveLocal		= this.moveHeld;

		// these screen kinds ignore the direction keys
		if(screenKind == 7 || screenKind == 9 || screenKind == 1 || screenKind == 3) {
			scrollLocal = 0;
			dragLocal = 0;
			upDownLocal = 0;
			moveLocal = 0;
		}

		// a key held for more than 6 frames repeats
		if(scrollLocal == 0) {
			repeatUp = 0;
		} else if(scrollLocal == upDownLocal && ++repeatUp > 6){
			upDownLocal = 0;
			repeatUp--;
		}
		
		if(dragLocal == 0){
			repeatDown = 0;
		}else if(dragLocal == moveLocal && ++repeatDown > 6){
			moveLocal = 0;
			repeatDown--;
		}
		
		paused = false;

		// Exit is handled before the mode switch, so the switch below runs on the screen that
		// changeScreen left behind.
		if (exitRequested) {
			resetScreen();
			changeScreen(65551, -1);
			exitRequested = false;
		}
		
		switch (mode) {

			case 0:
			case 13:
				screenState = 0;
				break;

			case 1:
			case 9: {
	
				contentReady = false;
			
				if(scrollLocal > 0 && upDownLocal == 0 && cursorIndex < (entries.length-1)) {
					cursorIndex++;
					contentReady = true;
					if(screenId == 15) {	
						Engine.previewEntry(cursorIndex);
					}
				}else if(scrollLocal < 0 && upDownLocal == 0 && cursorIndex > 0) {
					cursorIndex--;
					contentReady = true;
					if(screenId == 15) {	
						Engine.previewEntry(cursorIndex);
					}
				}
				
				if(contentReady) {
					columnOffsets[1] 	= measureWidth(entries[cursorIndex][0]);
					columnOffsets[3] 	= 0;
					columnOffsets[2] 	= -1;
					columnOffsets[4] = 25;
				}
				
				contentReady |= oscillate(columnOffsets, false);
				
				if(cursorTop > cursorIndex) {
					cursorTop = cursorIndex;
				} else if(cursorTop < cursorIndex-visibleRows+1) {
					cursorTop = (cursorIndex-visibleRows+1);
				}

				// Left and right cycle through the options of an entry that has more than one;
				// index 2 of entryIndices is the selected option and wraps at both ends. Returning
				// true hands pendingCommand to the caller.
				if(dragLocal != 0 && moveLocal == 0 && entries[this.cursorIndex].length > 1) {
					entryIndices[this.cursorIndex][2] += dragLocal;
					
					if(entryIndices[this.cursorIndex][2] < 0){
						entryIndices[this.cursorIndex][2] = entries[cursorIndex].length-1;
					} else if(entryIndices[cursorIndex][2] == entries[cursorIndex].length){
						entryIndices[cursorIndex][2] = 0;
					}

					pendingCommand =  entryIndices[cursorIndex][1];
					contentReady = true;
					
					return true;
				}

				if (fireKey > 0 && fireHeld  == 0) {
					
					entryIndices[cursorIndex][2]++;
					
					if(entryIndices[this.cursorIndex][2] < 0){
						entryIndices[this.cursorIndex][2] = entries[cursorIndex].length-1;
					} else if(entryIndices[cursorIndex][2] == entries[cursorIndex].length){
						entryIndices[cursorIndex][2] = 0;
					}

					pendingCommand =  entryIndices[cursorIndex][1];
					contentReady = true;
					
					if(screenId == 15) {
						currentLevel = (byte)cursorIndex;
					}
					
					DCRappel.registerSprites();
					
					return true;
				}

				if(fireKey < 0 && fireHeld == 0 ) {
					pendingCommand = backCommand;
					return true;
				}

				// Bits 8..15 of the entry's first index choose the label set; 0 falls back to 2.
				int levelReq = ((entryIndices[cursorIndex][0] >> 8) & 0xFF);
				
				this.setLabels(leftIndex, (levelReq > 0)? levelReq: 2);

				stepAnimation();
			
				break;
			}

			case 2:

				if(fireKey > 0 && fireHeld  == 0) {
					pendingCommand = confirmCommand;
					return true;
				}
				if(fireKey < 0 && fireHeld == 0 ) {
					pendingCommand = backCommand;
					return true;
				}

				if(scrollLocal < 0 && upDownLocal == 0 && cursorTop > 0) {
					cursorTop--;
					contentReady = true;
				}
				if(scrollLocal > 0 && upDownLocal == 0 && cursorTop < (entries.length-visibleRows)) {
					cursorTop++;
					contentReady = true;
				}
				
				break;

			case 3: {

				contentReady = false;
				
				// New input is only read while no slide is running (cursorY is 0) and no effect
				// timer is counting down.
				if(cursorY == 0 && effectTimer == 0) {
				
					if(screenId == 22) { 
					
						// this screen wraps around at both ends
						if(dragLocal > 0 && moveLocal == 0) {
							cursorIndex++;
							if(cursorIndex == entries.length) {
								cursorIndex = 0;
							}
							contentReady = true;
						}
						else if(dragLocal < 0 && moveLocal == 0) {
							cursorIndex--;
							if(cursorIndex < 0) {
								cursorIndex = entries.length-1;
							}
							contentReady = true;
						}
						
					}else if(dragLocal > 0 && moveLocal == 0 && cursorIndex < (entries.length-1)) {
						cursorIndex++;
						contentReady = true;
						
					} else if(dragLocal < 0 && moveLocal == 0 && cursorIndex > 0) {
						cursorIndex--;
						contentReady = true;
					}
					
					if(contentReady) {
						
						this.setFont(2);
						columnOffsets[1] = measureWidth(entries[cursorIndex][0]);
						columnOffsets[3] = 0;
						columnOffsets[2] 	= -1;
						columnOffsets[4] = 25;
						
						final int firstLineWidth = measureWidth(wrapText(entries[cursorIndex][0], columnWidth[1])[0]);

						// the new entry slides in from the side of the pressed key
						if(dragLocal > 0) {
							cursorX = columnX[1] + columnWidth[1];
						}else{
							cursorX = columnX[1]-firstLineWidth;
						}
						
						// The slide speed is 15 pixels per frame against the key direction. The
						// slide stops once cursorX crosses 0 in the moving direction, and cursorX
						// is clamped there.
						cursorY = -dragLocal*15;
					}
					
				}  else {
					
					cursorX += cursorY;
					
					if( (cursorY < 0 && cursorX <= 0) || (cursorY > 0 && cursorX >= 0)) {
						cursorX = 0;
						cursorY = 0;
					}
					contentReady = true;
				}

				if (fireKey > 0 && fireHeld  == 0 && screenId == 18) {
				
					// Entry 2 of this screen needs score 1023, which is all ten low bits set;
					// otherwise a message is shown and nothing is selected.
					if(screenId == 18 && cursorIndex == 2 && score < 1023) {
						showMessage(this.loadLine(81, 0), this.splitLines(80), 3, 0);
						nextAction = 1;
						return false;
					}

					pendingCommand = entryIndices[cursorIndex][1];
				
					// At difficulty 2 two picks are collected: the first starts a 2 frame timer,
					// the second a 6 frame one. When the timer runs out, the method returns true
					// further down.
					if(this.difficulty == 2){
						if(choiceA == -1) {
							choiceA =  cursorIndex;
							effectTimer = 2;
						} else {
							choiceB = cursorIndex;
							effectTimer = 6;
						}
						return false;
					}
					// An entry whose bit is not in clearedMask is redirected to a fixed command,
					// except at difficulty 3.
					if(((clearedMask & (1 << cursorIndex)) == 0) && difficulty != 3) {
						pendingCommand = 327681;
					}
					
					return true;
				} 

				if(effectTimer > 0){
					effectTimer--;
					if(effectTimer <=0){
						return true;
					}
				}
			
				if (fireKey < 0 && fireHeld == 0 ) {
					pendingCommand = backCommand;
					return true;
				}

				contentReady = true;
			
				oscillate(columnOffsets, true);

				break;
			}

			case 5: {

				if(fireKey > 0 && fireHeld  == 0) {
					pendingCommand = confirmCommand;
					return true;
				}
				if(fireKey < 0 && fireHeld == 0 ) {
					pendingCommand = backCommand;
					return true;
				}

				contentReady = false;
				
				if(fixedCursor) {
					if(scrollLocal < 0 && upDownLocal == 0 && cursorTop > 0) {
						cursorTop--;
						contentReady = true;
					} else if( scrollLocal > 0 && upDownLocal == 0 && cursorTop < (entries.length-visibleRows)) {
						cursorTop++;
						contentReady = true;
					}
				} else if(scrollLocal > 0 && upDownLocal == 0 && cursorIndex < (entries.length-1)) {
					cursorIndex++;
					contentReady = true;
				} else if(scrollLocal < 0 && upDownLocal == 0 && cursorIndex > 0) {
					cursorIndex--;
					contentReady = true;
				}

				if(contentReady) {
					this.setFont(2);
					columnOffsets[1] = measureWidth(entries[cursorIndex][0])+2;
					columnOffsets[3] = 0;
					columnOffsets[2] 	= -1;
					columnOffsets[4] = 25;
				}
				
				layoutPending |= oscillate(columnOffsets, false);
				layoutPending |= oscillate(menuRowB, true);
				contentReady = true;
				
				// scroll the map so that the selected entry's point is centred
				listOffsetY = -(easeTable[cursorIndex<<1] * bannerImage2.getWidth() / 335) + (screenWidth >> 1);
				if(listOffsetY > 0){
					listOffsetY = 0;
				}else if(listOffsetY < -bannerImage2.getWidth()+screenWidth){
					listOffsetY =  -bannerImage2.getWidth()+screenWidth;
				}

				if(listOffsetX != listOffsetY){
					// Moves a sixteenth of the remaining distance per frame; once that rounds to 0
					// it steps by 1 so the target is still reached. The shift rounds toward minus
					// infinity, so a negative diff of -1..-15 already gives -1.
					int offsetDiff = (listOffsetY - listOffsetX)>>4;
					
					if(offsetDiff == 0){
						if(listOffsetX < listOffsetY){
							listOffsetX++;
						}else if(listOffsetX > listOffsetY){
							listOffsetX--;
						}
					}
					
					listOffsetX += (offsetDiff);
				}
				
				// The y target uses the second value of the entry's pair, scaled to the image
				// height and measured from dialogHeight.
				listBaseY = easeTable[(cursorIndex<<1)+1] * bannerImage2.getHeight() / 150 + dialogHeight;
				if(listBaseY < innerY){
					listBaseY = dialogHeight;
				}else{
					listBaseY = innerY-listBaseY;
				}

				if(listTopY != listBaseY){
					// Same easing as the horizontal offset: a sixteenth of the distance per frame,
					// then single steps.
					int offsetDiff = (listBaseY - listTopY)>>4;
					if(offsetDiff == 0){
						if(listTopY < listBaseY){
							listTopY++;
						}else if(listTopY > listBaseY){
							listTopY--;
						}
					}
					listTopY += offsetDiff;
				}
				
				stepAnimation();
				break;
			}

			case 6:

				if(fireKey != 0 && fireHeld == 0) {
					confirmed = fireKey > 0;
					changeScreen(1, 1);
					Engine.initLevel(bound(levelIndex + 1, 3, 5));
					pushState(false);
					pendingState = 4849697;
					DCRappel.setMode(1);
				}
				break;

			case 7: {

				this.setLabels(0, 20);
				
				contentReady = true; 		// update is always required because of animation
			
				fadeLevel -= 10;
				
				if (fadeLevel < 0) {
					fadeLevel	= 0;
				}
				
				animFrame++;

				// The result animation has stages: frames up to 30 blink, then the score counts up
				// by 17, then frames up to 60 blink again, then messages and navigation. A fire
				// press skips to the end of the current stage.
				if(animFrame < 31) { 
					
					animC = (animFrame%8)>>2 == 1; 
					
					if(cleared[currentItem]){
						animFrame = 31;
						animB = true;
						animC = true;
					}
					
					if(animFrame < 30 && (fireKey == 0 || fireHeld != 0)){
						 break;
					}

					animFrame = 30;
					animB = true;
					animC = true;
					unlockLevel();
					break;
				}

				if(animScore < score2) {
					
					animScore += 17;
					
					if(animScore >= score2){
						animScore = score2;
						animFrame = 31;
					}
					if(animScore > maxScore) {
						maxScore = animScore;
					}
					if(fireKey != 0 && fireHeld  == 0){
						animScore = score2;

						if(maxScore < score2) {
							maxScore = score2;
						}
						animFrame = 31;
						
						animB = true;
						animC = true;
					}
					break;
				}

				if(animFrame < 61){
					animA = (animFrame%8)>>2 == 1; 

					if(maxScore >= score2) {	
						animB = (animFrame%8)>>2 == 1; 
					}

					if(animFrame != 60 && (fireKey == 0 || fireHeld != 0)){
						 break;
					}
					
					animScore = score2;
					animFrame = 60;

					unlockLevel();

					animA = true;
					animB = true;
					
					// The score is submitted only once and is divided by 10. It is skipped in
					// cheat mode or while select is pressed.
					if(!cheatMode && !callback.selectPressed){
						scoreBuffer[0] = score2/10;
						DCRappel.scoreService.submit(-1, scoreBuffer, null);
					}
					break;
				}
					
				if(achieved){
					showImageMessage(loadLine(62, 0), splitLines(92), iconSheet, frameData, 21, false);
					nextAction = 1;
					achieved = false;
					break;
				}
				// flagBits 1023 means items 0..9 are all flagged; setting bit 10 makes this
				// message show only once.
				if(flagBits == 1023 && currentItem == 9){
					showMessage(loadLine(62, 0), splitLines(109), 0, 4);
					nextAction = 1;
					flagBits |= (1 << 10);
					break;
				}
				
				if(bonusPrompt) {
					this.setLabels(19, 4);
				}else {
					this.setLabels(12, 4);
				}
				
				if (fireKey != 0 && fireHeld == 0) {
					
					animScore = 0;
					final int lastItem = currentItem;
					currentItem++;
					
					// allUnlocked is set on reaching item 10 if the bestSlot bit of hardMask is
					// clear. Item 10 is only kept when item 9 is cleared; otherwise, and past 10,
					// the index wraps to 0.
					if(currentItem == 10 && (hardMask & (1<<bestSlot)) == 0) {
						allUnlocked = true;
					}
					
					if(currentItem >= 11) {
						currentItem = 0;
					}else if(currentItem == 10 && !cleared[currentItem-1]){
						currentItem = 0;
					}
					
					flagBits |= (1<<currentItem);
					
					saveState();
					resetScreen();
					changeScreen(65551, 0);
					clearImages();
					pushState(false);
					restoreMenu(true);
					
					if(fireKey > 0) {
					
						if(allUnlocked) {
							openScreen(6, 0);
							break;
						}
						
						int levelCount = 0;
						for (int i = 0; i < 10; i++) {
							if(cleared[i]) {
								levelCount++;
							}
						}	

						int unlocked = 0;
						for (int i = 0; i < 11; i++) {
							if(this.levelStars[i] == 3) {
								unlocked++;
							}
						}

						// Each bonus screen opens only the first time its condition holds, because
						// its flag is then stored.
						if((score == 1023 && !bonusA) || (unlocked == 11 && !bonusB) ||
								(levelCount == 10 && !bonusC)) {
							bonusB = unlocked == 11;
							bonusC = levelCount == 10;
							bonusA = score == 1023;
							
							openScreen(28, 0);
							break;
						}

						openScreen(19, 0);
						break;
					}

					if(bonusPrompt) {
						currentItem = lastItem;
						delayFrames = 40;
						break;
					}

					openScreen(21, 0);
				}
			
				break;
			}

			case 8:

				if (fireKey > 0 && fireHeld  == 0) {
					if(allUnlocked) {
						pendingCommand = 393217;
					} else {
						pendingCommand = confirmCommand;
					}
					return true;
				}
				contentReady |= oscillate(columnOffsets, false);
				
				if(fireKey < 0 && fireHeld == 0 ) {
					pendingCommand = backCommand;
					return true;
				}
				
				if(scrollLocal < 0 && upDownLocal == 0 && cursorTop > 0) {
					cursorTop--;
					contentReady = true;
				}
				if (scrollLocal > 0 && upDownLocal == 0 && cursorTop < (entries.length-visibleRows)) {
					cursorTop++;
					contentReady = true;
				}
			
				break;

			case 10:

				contentReady = true;
				fadeLevel += 7;
		
				if(fadeLevel > (contentHeight >> 1)) {
					fadeLevel = contentHeight >> 1;
				}

				if ((fireKey != 0) && fireHeld == 0 && fireKey > 0) { 
					resetScreen(); 
					changeScreen(65551, 0); 
					clearImages(); 
					pushState(false); 
					restoreMenu(true);
					openScreen(19, 0);
				}
			
				break;

			case 11: {

				contentReady = true;
				fadeLevel -= 10;
			
				if(fadeLevel < 0) {
					fadeLevel = 0;
					
					// animFrame only advances once the fade has finished.
					if(++animFrame > 1 && animFrame < 30){
						animA = (animFrame%8)>>2 == 1;
					}
				}
			
				if(fadeLevel == 0 && bonusReached){

					boolean growComplete = true;
				
					for(int i = 0; i < 5; i++) {
					
						if(flyPhase[i] == 0) {

							// circle around the first centre
							flyAngle[i] = (flyAngle[i] + 4) % 360;
							// The angle in degrees is scaled to a 0..255 table index before cos
							// and sin; the product is shifted right by 10, so those results are 10
							// bit fixed point. At 90 degrees the index is 90*255/360 = 63.
							angles[i] = centerX + ((halfWidth>>1)*cos(flyAngle[i]*255/360)>>10);
							flyY[i] = centerY - ((halfWidth>>1)*sin(flyAngle[i]*255/360)>>10);
						
							// A flyer only leaves the first circle at angle 180, after frame 30,
							// and while maxScore is still below score2; the angle moves in steps
							// of 4, so starting angles that are not multiples of 4 never hit 180.
							if(maxScore < score2 && flyAngle[i] == 180 && animFrame > 30) {
								flyPhase[i]++;
							}
						
							growComplete = false;

						} else if(flyPhase[i] < 36) {

							// cubic Bezier curve over 36 steps (36^2 = 1296, 36^3 = 46656), 10 bit fixed point
							final int phase = flyPhase[i];
							final long part2 = phase*phase;
							final long part1 = part2*phase;

							// Standard cubic Bezier coefficients from the four control points
							// stored as x,y pairs: a = 3(P1-P0), b = 3(P2-P1)-a, c = P3-P0-a-b;
							// even indices are x, odd indices are y.
							final long part4 = 3 * (bezierPoints[2] - bezierPoints[0]);
							final long part6 = 3 * (bezierPoints[4] - bezierPoints[2]) - part4;
							final long part8 = bezierPoints[6] - bezierPoints[0] - part4 - part6;
							final long part5 = 3 * (bezierPoints[3] - bezierPoints[1]);
							final long part7 = 3 * (bezierPoints[5] - bezierPoints[3]) - part5;
							final long part9 = bezierPoints[7] - bezierPoints[1] - part5 - part7;

							// Evaluates the cubic as c*t^3 + b*t^2 + a*t with t = phase/36, each
							// term shifted left by 10 before dividing so the fraction survives;
							// e.g. at phase 18 the t^3 term is part8*5832*1024/46656, i.e. part8/8
							// in 10 bit fixed point.
							angles[i] 	= (part8 * part1 << 10) / 46656L;
							angles[i]	+= (part6 * part2 << 10) / 1296L;
							angles[i]	+= (part4 * phase << 10) / 36L;
							
							flyY[i] = (part9 * part1 << 10) / 46656L; 
							flyY[i] += (part7 * part2 << 10) / 1296L; 
							flyY[i] += (part5 * phase << 10) / 36L; 
							
							// Drops the 10 fractional bits and adds the start point, so phase 0
							// lands on (bezierPoints[0], bezierPoints[1]) and phase 36 would land
							// on (bezierPoints[6], bezierPoints[7]).
							angles[i] = (angles[i]>>10) + bezierPoints[0];
							flyY[i] = (flyY[i]>>10) + bezierPoints[1];
							
							flyPhase[i]++;
							
							growComplete = false;
							
							animA = true;
							animFrame = 31;

						} else {
							
							// circle around the second centre
							flyAngle[i] = (flyAngle[i] - 4) % 360;

							// On entering the second circle the angle restarts at 0 and the phase
							// moves past 36, so this reset happens once per flyer.
							if(flyPhase[i] == 36) {
								flyAngle[i] = 0;
								flyPhase[i]++;
								animFrame = 31;
							}

							// This leaves growComplete unchanged; the second circle does not count
							// as growing.
							growComplete = (growComplete)? true : false;
							angles[i] = centerX2 + ((lineWidth>>1)*cos(flyAngle[i]*255/360)>>10) + 10;
							flyY[i] = centerY2 - ((lineWidth>>1)*sin(flyAngle[i]*255/360)>>10) + 10;
						}
					}
				
					animB = true;
				
					// The score only counts up once every flyer is on the second circle; it rises
					// by 17 per frame and, when it overshoots, is clamped to score2 and recorded
					// as bestScore.
					if(growComplete && score2 > maxScore) {
						maxScore += 17;
						if(maxScore > score2) {
							maxScore = score2;
							bestScore = maxScore;
							animB = true;
							animFrame = 60;
						}
					} else if(animFrame > 60 && animFrame < 91){
						animB = (animFrame%8)>>2 == 1;
					}
				}

				if ((fireKey != 0) && fireHeld == 0 && fireKey > 0) { 
					resetScreen(); 
					changeScreen(65551, 0); 
					clearImages(); 
					pushState(false); 
					restoreMenu(true);
					openScreen(7, 2);
				}

				break;
			}

			case 12:

				// Here cursorTop is a non-positive pixel offset. It moves up only while content
				// still reaches below the screen, and moves back down only as far as 0.
				if(scrollLocal > 0 && upDownLocal == 0 && innerY + colWidth + cursorTop > screenHeight) {
					cursorTop--;
					contentReady = true;
				}

				if(scrollLocal < 0 && upDownLocal == 0 && cursorTop < 0) {
					cursorTop++;
					contentReady = true;
				}

				if(fireKey > 0 && fireHeld == 0){
					pendingCommand  = 1245185;
					contentReady = true;
					return true;
				}

				break;

			default:
				break;
		}

		return false;
	}

	private void drawLevelNeighbors(Image imageBase, int topY, int levelRowHeight, int startY, int endY) {
		
		if(entries == null)
			return;
		
		this.graphics.setClip(0, 0, screenWidth, screenHeight);
		
		if(cursorIndex > 0) {

			// Arrows for the previous and next entries are drawn only when such an entry exists.
			setBounds2(fillX, topY, fillWidth, levelRowHeight);

			if(mode == 9){
				fillRectColor(0xFFFFFF, boxX, (boxY-hudOffset) - this.glyphHeight(fontData2, 0x01), this.glyphWidth(fontData2, 0x01)+5, this.glyphHeight(fontData2, 0x01));
			}
			else if(mode != 5){
				drawGradient(boxX, (topY-hudOffset) - this.glyphHeight(fontData2, 0x01), this.glyphWidth(fontData2, 0x01), this.glyphHeight(fontData2, 0x01), 
						startY, endY, 0x90B9, 0x54A0);
			}

			drawFrameOffset(imageBase, 0, -hudOffset2 - this.glyphHeight(fontData2, 0x01), 1, 0, fontData2);	
		}
		
		if(cursorIndex < (entries.length-1) ) {

			setBounds2(fillX, topY+levelRowHeight, fillWidth, levelRowHeight);

			if(mode == 9){
				fillRectColor(0xFFFFFF, boxX, boxY, this.glyphWidth(fontData2, 0x00), this.glyphHeight(fontData2, 0x00)+6);
			}
			else if(mode != 5){
				drawGradient(boxX, boxY, this.glyphWidth(fontData2, 0x00), this.glyphHeight(fontData2, 0x00)+6, 
						startY, endY, 0x90B9, 0x54A0);				
			}
			
			drawFrameOffset(imageBase, 0, hudOffset2, 0 , 0, fontData2);
		}

		int levelInfo;
		// The top byte of the entry's first index is the gem frame; 0 or a negative value draws
		// none.
		levelInfo = entryIndices[cursorIndex][0] >> 24;

		if(levelInfo > 0) {
			setBounds2(fillX, topY, fillWidth, levelRowHeight);
			this.drawFrameOffset(gemImage, 0, 0, levelInfo, 8, fontData2);	
		}
		
		// The clip is reset again because setBounds2 above may have narrowed it.
		this.graphics.setClip(0, 0, screenWidth, screenHeight);
	}

	private void drawCursorRow() {
		
		final int cursorRowIndex = innerY + (rowHeight * (cursorIndex - cursorTop));
		
		drawGradient(columnX[1], innerY + (cursorIndex - cursorTop) * rowHeight, columnWidth[1], colWidth, 
				innerY + (cursorIndex - cursorTop) * rowHeight, colWidth, 16760327, 16774656);
		
		this.drawLevelNeighbors(barImage, innerY + (cursorIndex - cursorTop) * rowHeight, rowHeight, this.barHeight, screenHeight-this.barHeight);
		
		this.setFont(2);
		
		this.setBounds2(columnX[1], cursorRowIndex, columnWidth[1], rowHeight);
		this.drawString(entries[cursorIndex][0], columnOffsets[3], 0, fontHeight, 28680);
		
		// Entries whose bit is not set in flagBits show a lock icon instead of their second text.
		if((flagBits & (1<<cursorIndex)) == 0) {
			this.setBounds2(columnX[0], cursorRowIndex, columnWidth[0], rowHeight);
			this.drawFrameOffset(iconSheet, 0, 0, 3, 8, frameData);
		}
		else {
			this.setBounds2(columnX[3], cursorRowIndex, columnWidth[3], rowHeight);
			this.drawString(entries[cursorIndex][1], -1, 0, fontHeight, 9);
		}

		if(difficulty != 2){

			setFont(2);
			
			// The bottom bar's background is drawn only on the first call; later calls just redraw
			// the line and the coin text over it.
			if(firstDraw){
				firstDraw = false;
				drawGradient(0, (screenHeight-rowHeight)+2+1, screenWidth, rowHeight, 
						barHeight, contentHeight, 0x90B9, 0x54A0);
			}

			fillRectColor(4872540, 0, screenHeight-rowHeight+4+0, screenWidth, 1);
			
			setBounds2(0, (screenHeight-rowHeight)+2+1, screenWidth, rowHeight);
			drawString(loadLine(76, 0) + " " + coinCount, menuRowB[3], 0, fontHeight, 4104);
		}
	}
}
