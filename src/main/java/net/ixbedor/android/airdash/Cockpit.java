/*
 * Draws a vehicle dashboard inside an ImageView: a composited frame image, an rpm needle, digital
 * speed, trip and total text, warning lamps, fuel and temperature bars, a gear indicator and a
 * Bluetooth link lamp. Setters called from the serial-port object and the activity store values in
 * fields and invalidate the view, and onDraw only reads those fields. onLayout must run before
 * drawing is meaningful, because it scales every bitmap and turns the ratios from setRatios into
 * pixel positions, baking the off-state lamps into frameBmp. A 500 ms blinker Handler toggles the
 * flashing flags, and a Timer task swaps the link lamp image according to bluetoothState. Gear
 * calibration is driven by touches and delayed runnables, which step through gears 1 to 6 and
 * widen the per-gear ratio bounds held in port.
 */
package net.ixbedor.android.airdash;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Handler;
import android.text.format.Time;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Most state below is static, so it is shared by every Cockpit instance and survives when a view
 * is recreated, while the Paints and Bitmaps belong to each instance.
 */
public class Cockpit  extends ImageView{

	/**
	 * Needle angle in degrees, kept between startAngle and maxAngle by setRpmValue and
	 * setCurrentAngle.
	 */
	private static float currentAngle;
	private float needleHgtToPinY;
	private static int startAngle,maxAngle;
	public static int maxRpm;
	boolean D=false;
	Bitmap needleBmp,linkBmp,linkRedBmp,linkGreenBmp,linkYellowBmp,batteryBmp,oilBmp,neutralBmp,turnBmp,hibeamBmp,
	tempBmp,tempLevelBmp,fuelBmp,fuelLevelBarBmp,shiftlightBmp,frameBmp,scale;
	NinePatchDrawable stretchBackground;

	/**** Array used for rpm Average calculation */
	private static final double[] averageRpm={0,0,0,0,0};


	/*** The color of lcd display elements*/
	static int displayColor=0xFF171717;
	static int displayColorRed=0xFFFF0000;
	static int gearDialogColor=0x8062FF74;
  
	/**
	 * Pixel positions and sizes; the defaults only matter until onLayout recomputes them from the
	 * view height or width.
	 */
	private static int previousSpeed,speed,prevTempLevel=20,rpm,
	frameX=0,frameY=0,frameHeight,frameWidth,needleX,needleY,
	//default text sizes, recomputed in onLayout
	text1Size=20,label1Size=20,text2Size=20,label2Size=20,text3Size=20,gearIndicatorSize=20,gearIndicatorRecordSize=20,
	scaleX,scaleY,scaleWidth,scaleHeight,
	displayAreaX,displayAreaY,displayAreaWidth,displayAreaHeight,
	settingsButtonAreaX,settingsButtonAreaY,settingsButtonAreaSize,
	editButtonX,editButtonY,editButtonWidth,editButtonHeight,
	text1X,text1Y,label1X,label1Y,text2X,text2Y,label2X,label2Y,text3X,text3Y,gearIndicatorX,gearIndicatorY,
	gearIndicatorRecordX,gearIndicatorRecordY,
	neutralX,neutralY,oilX,oilY,turnX,turnY,linkX,linkY,hibeamX,hibeamY,shiftlightX,shiftlightY,lightSize,shiftlightSize,
	fuelX,fuelY,tempX,tempY,tempLevelX,tempLevelY,tempLevelSize,gaugeDiameter;


	static int fuelMode;
	private static int lightStatus=0;
	
	private static int temperatureLevel; 

	/*** Speed used for the gear estimation
	 */
	private static int speedForGears;

	/*** Estimated current gear
	 * 
	 */
	private static String gearIndicatorString="N";

	/**
	 * Locale.US symbols keep the decimal separator a point whatever the device locale.
	 */
	NumberFormat twoDigitsFormat=new DecimalFormat("#00.00",new DecimalFormatSymbols(Locale.US));
	NumberFormat oneDigitFormat=new DecimalFormat("#0.0",new DecimalFormatSymbols(Locale.US));
	private String label1="km/h";
	private String tripLabel="trip";
	private String label2=tripLabel;
	/**
	 * Initial strings are padded to the widths that setSpeed (3), setTrip (5) and setTotal (6)
	 * produce, so the digits stay right-aligned.
	 */
	private static String text1String="  0",text2String="  0.0",text3String="     0";
	boolean alert;
	private static Typeface digitalFont,hemiFont;
	/**
	 * Milliseconds one gear is recorded after the user taps to start recording it.
	 */
	private static final int gearRecordingTimer=10000;
	/**
	 * Milliseconds the calibration waits for a tap before gearsCancelTimer ends it.
	 */
	private static final int gearRecordingCancelTimer=30000;
	static boolean showElements;
	static boolean showHidden=false;
	/**
	 * Java runs field initializers after the super constructor returns, so getResources is usable
	 * here.
	 */
	private String pressToStart=getResources().getString(R.string.press_to_start);
	private String gearRecording=getResources().getString(R.string.gear_calibration);
	private String orWait=getResources().getString(R.string.or_wait);
	private String recording=getResources().getString(R.string.recording);
	private String gear=getResources().getString(R.string.gear);
	/**
	 * ARGB colours for the link states: 0 red, 1 flashing yellow, 2 green, matching the bitmaps
	 * chosen in setBluetoothState.
	 */
	static int redBluetooth=0xFFFF0000,yellowBluetooth=0xFFFFC80D,greenBluetooth=0xFF00FF0D;
	Time now;
	Rect displayArea,rpmArea,gearCalibrationDialog;
	Matrix needleMatrix;
	Paint text1Paint,gearIndicatorPaint,gearIndicatorRecordPaint,gearDialogPaint,text2Paint,fuelBarPaint,text2PaintRed,label1Paint,label2Paint,text3Paint,bluetoothButtonPaint;
	SerialCommunicationAndroid port;
	MainActivity main;
	boolean highContrast=false;
	/**
	 * volatile makes a write from any thread visible to onDraw on the next frame.
	 */
	volatile boolean rpmAlert=false;
	boolean neutralEnabled=false,turnEnabled=false,highbeamEnabled=false,oilEnabled=false,lowFuel=false,blinkFuel=false,highTemperature;
	Handler flashHandler = new Handler();
	Timer flashTimer;
	int prevFuelLevel=100,prevFuelMode=100,fuelLevelX,fuelLevelY,fuelLevelWidth,fuelLevelHeight;
	boolean flashGear=false;
	boolean screenShotMode=false;
	boolean layoutComplete=false;
	boolean fuelLightOn;
	int testmap=0;
	/**
	 * 0 selects the red link image, 1 the flashing yellow one and 2 the green one; the flash task
	 * reads this on every tick.
	 */
	private static int bluetoothState=0;
	private static int bluetoothSize,bluetoothX,bluetoothY;
	/**
	 * Divisors applied to the view width: for example an X value of 17.4 on a 1740 px wide view
	 * places the element at x = 100.
	 */
	private static float widthToEditHeight,widthToEditWidth,widthToEditX,widthToEditY,
			widthTobluetoothSize,widthTobluetoothX,widthTobluetoothY;
	/**
	 * Divisors applied to the view height, set in setRatios and used by onLayout: a size of 7 on a
	 * 420 px tall view gives 60 px.
	 */
	private static float heightToSettingsButtonAreaSize,heightToSettingsButtonAreaX,heightToSettingsButtonAreaY,
	heightToDisplayAreaHeight,heightToDisplayAreaY,heightToGearIndicatorSize,
	heightToGearIndicatorX,heightToGearIndicatorY,heightToLightSize,heightToNeedleHeight,
	heightToNeedleX,heightToNeedleY,heightToFuelSize,
	heightToFuelX,heightToFuelY,heightToTempLevelSize,heightToTempLevelX,heightToLinkX,
	heightToLinkY,heightToHiBeamY,heightToShiftlightX,heightToShiftlightY,heightToShiftlightSize,
	heightToTempSize,heightToTempX,heightToTempY,heightToTempLevelY,heightToLabel1Y,heightToLabel1Size,
	heightToText1Y,heightToText2Size,heightToText2Y,heightToGearIndicatorRecordX,heightToGearIndicatorRecordY,
	heightToGearIndicatorRecordSize,heightToText3Size,heightToText3X,heightToText3Y,heightToTurnY,heightToNeutralX,heightToNeutralY,heightToOilY,
	joinsToText1Size,heightToLabel2X,heightToLabel2Size;

	 /*** 
     * Associated Context
     * */
    Context context;

	/**
	 * Constructor used when the view is inflated from layout XML; all setup is delegated to
	 * initView.
	 */
	public Cockpit(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context=context;

		initView();	
	}

	/**
	 * onDraw, the blinker and the touch handler read port directly, so this must be called before
	 * the first draw and before the blinker's first tick, 500 ms after construction.
	 */
	public void setSerialCommReference(SerialCommunicationAndroid _port){
		port=_port;
	}

	/**
	 * main is used for toasts, vibration, the view pager and the status bar, so it must be set
	 * before any touch is handled.
	 */
	public void setMainReference(MainActivity _main){
		main=_main;
	}

	
	/**
	 * Starts the blinker loop, creates the paints with placeholder text sizes that onLayout
	 * replaces, loads the ratios and resets the shown values.
	 */
	public void initView(){
		blinkerHandler.postDelayed(blinker, 500);
		setBackgroundColor(displayColor);
		Bitmap bmp;


		currentAngle=startAngle;

		
		bmp=BitmapFactory.decodeResource(context.getResources(),R.drawable.pointer);

		displayArea=new Rect();
		rpmArea=new Rect();

		needleBmp=bmp;
		bmp.recycle();
		
		text1Paint=new Paint();
		text1Paint.setTextSize(text1Size);
		text1Paint.setColor(displayColor);
		text1Paint.setTypeface(getDigitalTypeface());

		label1Paint=new Paint();
		label1Paint.setTextSize(label1Size);
		label1Paint.setColor(displayColor);
		label1Paint.setTypeface(getLabelTypeface());

		text2Paint=new Paint();
		text2Paint.setTextSize(text2Size);
		text2Paint.setColor(displayColor);
		text2Paint.setTypeface(getDigitalTypeface());

		text3Paint=new Paint();
		text3Paint.setTextSize(text3Size);
		text3Paint.setColor(displayColor);
		text3Paint.setTypeface(getDigitalTypeface());
		

		text2PaintRed=new Paint();
		text2PaintRed.setTextSize(text2Size);
		text2PaintRed.setColor(displayColorRed);
		text2PaintRed.setTypeface(getDigitalTypeface());
		
		label2Paint=new Paint();
		label2Paint.setTextSize(label2Size);
		label2Paint.setColor(displayColor);
		label2Paint.setTypeface(getLabelTypeface());
		
		bluetoothButtonPaint=new Paint();
		bluetoothButtonPaint.setColor(redBluetooth);

		gearIndicatorPaint=new Paint();
		gearIndicatorPaint.setTextSize(gearIndicatorSize);
		gearIndicatorPaint.setColor(displayColor);
		gearIndicatorPaint.setTypeface(getDigitalTypeface());
		
		gearIndicatorRecordPaint=new Paint();
		gearIndicatorRecordPaint.setTextSize(gearIndicatorRecordSize);
		gearIndicatorRecordPaint.setColor(displayColor);
		gearIndicatorRecordPaint.setTypeface(getLabelTypeface());

		gearDialogPaint=new Paint();
		gearDialogPaint.setColor(gearDialogColor);

		fuelBarPaint=new Paint();
		fuelBarPaint.setColor(displayColor);
		
		// onLayout divides by these values, so they must be set before the first layout pass.
		setRatios();
		
		now=new Time();
		
		// setMaxRpm(maxRpm) here is a no-op because setRatios already stored the same value, so no
		// relayout is requested.
		setSpeed(0,0);
		setRpmValue(0,false);
		setMaxRpm(maxRpm);
		// layoutComplete is still false, so this only stores the state; the flash timer is started
		// from onLayout.
		setBluetoothState(0);
		setGear("-");
		invalidate();
	}

	/**
	 * Every field here is a divisor: position or size = frame height (or width) / value. With a
	 * 480 px tall frame the neutral lamp lands at x = 480/1.18 = 406, and the negative shift-light
	 * ratios give 480/-26 = -18, placing that lamp partly outside the top-left corner.
	 */
	private void setRatios(){
		heightToLightSize=7;
		heightToNeutralX=1.18f;
		heightToNeutralY=1.21f;
		heightToOilY=1.21f;
		heightToTurnY=1.21f;
		heightToLinkX=28f;
		heightToLinkY=1.21f;
		heightToHiBeamY=1.21f;
		heightToShiftlightX=-26;
		heightToShiftlightY=-30;
		heightToShiftlightSize=3.05f;

		heightToTempX=1.46f;
		heightToTempY=2.3f;
		heightToTempSize=9;
		heightToTempLevelX=1.25f;
		heightToTempLevelY=4.05f;
		heightToTempLevelSize=1.98f;

		heightToFuelX=1;
		heightToFuelY=1.53f;
		heightToFuelSize=12;

		// Needle angles in degrees at 0 rpm and at maxRpm; maxRpm is reset to 12000 each time this
		// runs.
		startAngle=-33;
		maxAngle=206;
		maxRpm=12000;
		heightToNeedleX=2.25f;
		heightToNeedleY=2.6f;
		heightToNeedleHeight=1.8f;
		// The needle pivots at 21% of its bitmap height, measured from the top.
		needleHgtToPinY=0.21f;

		heightToLabel1Y=5.5f;
		heightToLabel1Size=24;

		heightToText1Y=1.8f;
		joinsToText1Size=1.4f;

		heightToLabel2Size=20;
		heightToLabel2X=1.33f;
		heightToText2Y=1.56f;
		heightToText2Size=11;

		heightToText3X=2.25f;
		heightToText3Y=1.28f;
		heightToText3Size=14;

		heightToGearIndicatorX=5.15f;
		heightToGearIndicatorY=1.68f;
		heightToGearIndicatorSize=3f;

		heightToGearIndicatorRecordX=1.5f;
		heightToGearIndicatorRecordY=3f;
		heightToGearIndicatorRecordSize=15;

		heightToDisplayAreaY=4.5f;
		heightToDisplayAreaHeight=2.3f;

		heightToSettingsButtonAreaX=1.3f;
		heightToSettingsButtonAreaY=80f;
		heightToSettingsButtonAreaSize=4.5f;

		widthToEditX=1.7f;
		widthToEditY=1.78f;
		widthToEditWidth=3f;
		widthToEditHeight=15f;

		widthTobluetoothX=17.4f;
		widthTobluetoothY=19.0f;
		widthTobluetoothSize=13f;
	}

	/**
	 * Draws back to front: the prebuilt frame, then the text, then the on-state lamps over their
	 * baked-in off images, with the needle over the lamps and the fuel elements last.
	 */
	@Override
	protected void onDraw(Canvas c) {
		
		if(frameBmp!=null){
			c.drawBitmap(frameBmp, frameX, frameY,null);
		}
		
		// Normal mode shows speed, trip and labels; in calibration a waiting dialog or a recording
		// dialog replaces them.
		if(!gearsCalibrationMode){
			c.drawText(text1String,text1X,text1Y,text1Paint);
			c.drawText(label1,label1X, label1Y, label1Paint);
			c.drawText(text2String, text2X, text2Y, text2Paint);
			c.drawText(label2,label2X, label2Y, label2Paint);
			// Below fuel mode 2 there is no fuel bar, so the clock is drawn on the bar's baseline.
			if(port.fuelMode<2){
				now.setToNow();
				c.drawText(now.format("%H:%M"),fuelLevelX,(fuelLevelY+fuelLevelHeight),text2Paint);
			}
		} else if(!recordingGear){
        	// Draw the calibrating dialog
			if(!flashGear){
				// The box starts one text height above the first baseline and ends three heights
				// below it, which covers the three lines, and it spans to the right edge; the
				// whole dialog vanishes on alternate blinker ticks.
				c.drawRect(gearIndicatorRecordX, (gearIndicatorRecordY-gearIndicatorRecordPaint.getTextSize()), frameWidth, (gearIndicatorRecordY+(gearIndicatorRecordPaint.getTextSize()*3)),gearDialogPaint);
				c.drawText(pressToStart,gearIndicatorRecordX, gearIndicatorRecordY,gearIndicatorRecordPaint);
				c.drawText(gearRecording,gearIndicatorRecordX, (gearIndicatorRecordY+gearIndicatorRecordPaint.getTextSize()),gearIndicatorRecordPaint);
				c.drawText(orWait,gearIndicatorRecordX, (gearIndicatorRecordY+(gearIndicatorRecordPaint.getTextSize()*2)),gearIndicatorRecordPaint);
			}
		}else {
			// this draws if recording a gear
			c.drawRect(gearIndicatorRecordX, (gearIndicatorRecordY-gearIndicatorRecordPaint.getTextSize()), frameWidth, (gearIndicatorRecordY+(gearIndicatorRecordPaint.getTextSize()*2)),gearDialogPaint);
			c.drawText(recording,gearIndicatorRecordX, gearIndicatorRecordY,gearIndicatorRecordPaint);
			c.drawText(gear,gearIndicatorRecordX, (gearIndicatorRecordY+gearIndicatorRecordPaint.getTextSize()),gearIndicatorRecordPaint);

		}
		c.drawText(text3String, text3X, text3Y, text3Paint);

		if (showGear){
            if (!gearsCalibrationMode){
            	// A lit neutral lamp overrides the computed gear with "N", except in screenshot
            	// mode.
            	if (neutralEnabled && !screenShotMode) c.drawText("N", gearIndicatorX, gearIndicatorY, gearIndicatorPaint);
            	else c.drawText(gearIndicatorString, gearIndicatorX, gearIndicatorY, gearIndicatorPaint);
            }else{
         	   // During calibration the gear digit flashes with flashGear.
         	   if(!flashGear) c.drawText(gearIndicatorString, gearIndicatorX, gearIndicatorY, gearIndicatorPaint);
            }
		}
		if (oilBmp != null && oilEnabled) c.drawBitmap(oilBmp,oilX,oilY,null);

		if (neutralBmp!=null && neutralEnabled) c.drawBitmap(neutralBmp,neutralX,neutralY,null);

		if (turnBmp!=null && turnEnabled) c.drawBitmap(turnBmp,turnX,turnY,null);

		if (linkBmp!=null)c.drawBitmap(linkBmp,linkX,linkY,null);

        if (hibeamBmp!=null && highbeamEnabled)c.drawBitmap(hibeamBmp,hibeamX,hibeamY,null);
 
		if (needleBmp!=null)c.drawBitmap(needleBmp,needleMatrix,null);

		// Temp level blinks while calibrating or on high temperature
		if (tempLevelBmp!=null && !tempCalibrating)c.drawBitmap(tempLevelBmp,tempLevelX,tempLevelY,null);

		if (shiftlightBmp!=null && rpmAlert) c.drawBitmap(shiftlightBmp,shiftlightX,shiftlightY,null);
		
		
		// The fuel lamp shows in mode 2, and in other modes when setFuelLevel set fuelLightOn.
		if(port.fuelMode==2 || fuelLightOn){
			c.drawBitmap(fuelBmp,fuelX,fuelY,null);
		}
		// will only draw the "fuel bar-graph" or the FUEL word if in fuel mode.. not volt
		if(port.fuelMode==2 && fuelLevelBarBmp!=null && !fuelCalibrating){
			// Low fuel (15% or less) replaces the bars with the word FUEL, which is hidden on
			// alternate blinker ticks.
			if (!lowFuel){
				c.drawBitmap(fuelLevelBarBmp,fuelLevelX,fuelLevelY,null);
			} else {
				if (!blinkFuel) c.drawText("FUEL",fuelLevelX,(fuelLevelY+fuelLevelHeight),text2Paint);
			}
		}
	}
	
	
	/**
	 * Handler that runs mLongPressed on the UI thread.
	 */
	final Handler tripResetHandler = new Handler();
	/**
	 * Posted 1000 ms after a press in the display area and removed on ACTION_UP, so it only runs
	 * when the finger stays down a full second; it then resets the trip and vibrates for 300 ms.
	 */
	Runnable mLongPressed = new Runnable() { 
		public void run() { 
			if(SerialCommunicationAndroid.D) Log.d("TOUCHTEST","Long press trip reset"); 
			if(port.connected){
				port.ResetTrip();
				main.vib.vibrate(300);
			}
		}   
	};

	/***********
	 * Blinks any warnings every 500ms*/
	final Handler blinkerHandler = new Handler();
	/**
	 * Reposts itself every 500 ms for the life of the view, and each run flips the flashing flags
	 * whose condition still holds. While disconnected the flags keep their last values and only
	 * the redraw happens.
	 */
	Runnable blinker = new Runnable() { 
		public void run() { 
			if(port.connected){
				// Shown on every tick while tempMappedAtMax is between 1 and 19, so the toast
				// repeats until the value changes.
				if(port.tempMappedAtMax<20 && port.tempMappedAtMax!=0){
                    Toast.makeText(main,
                            main.getString(R.string.out_range_temp), 300).show();
				}
				if(port.fuelIsCalibrating){
					fuelCalibrating=!fuelCalibrating;
				}else{
					fuelCalibrating=false;
				}
				if(port.tempIsCalibrating||highTemperature){
					tempCalibrating=!tempCalibrating;
				}else{
					tempCalibrating=false;
				}
				if(gearsCalibrationMode){
					flashGear=!flashGear;
				}else{
					flashGear=false;
				}
				if(lowFuel){
					blinkFuel=!blinkFuel;
				}else{
					blinkFuel=false;
				}
			}
			// Redraws the whole view on every tick, which is what makes the toggled flags visible.
			invalidate();
			blinkerHandler.postDelayed(blinker, 500L);
		}   
	};
	
	boolean fuelCalibrating=false;
	boolean tempCalibrating=false;
	boolean showGear;

	
	
    /***********
	 * Touch stuff
	 *	 * */
	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// Only ACTION_DOWN is hit-tested, in order: link lamp, display area, settings button,
		// anywhere else. Returning true for the down event keeps later events of the gesture
		// coming, so ACTION_UP can cancel the long-press.
		if(event.getActionMasked()==MotionEvent.ACTION_DOWN){

			int touchX=(int) event.getX();
			int touchY=(int) event.getY();

			if(bluetoothTouchArea.contains(touchX, touchY)){
				if(!port.termsAccepted){ //if not accepted terms then warn user to accept
					port.UiHandler.post(new Runnable(){	
						@Override
						public void run() {
							Toast.makeText(main, main.getString(R.string.accept_terms),Toast.LENGTH_LONG).show();
							}
					} );
				}else{
					// Taps on the link lamp within 2000 ms of the last accepted one are ignored;
					// the timer starts at 0, so the first tap always passes.
					if(System.currentTimeMillis()-bluetoothDebounceTimer>2000){
						bluetoothDebounceTimer=System.currentTimeMillis();
						// When not connected but a connection is pending, the tap cancels the
						// attempt and shows red; otherwise it starts Bluetooth.
						if(!port.connected){
							if(port.userWantsConnect){
								this.setBluetoothState(0);
								port.userWantsConnect=false;
								if(SerialCommunicationAndroid.D)Log.d("CONNECTTEST","from cockpit userWantsConnect set to false");
								port.connectionTaskStarted=false;
							}
							else{
								if(SerialCommunicationAndroid.D)Log.d("CONNECTTEST","from cockpit userWantsConnect set to true");
								port.startBluetooth();
							}
						}
						else{	
							if(SerialCommunicationAndroid.D) Log.d("CONNECTTEST","port is connected, userwantsconnect set to false from cockpit");
							// State 1 flashes yellow while the link is being shut down.
							this.setBluetoothState(1);

							port.userWantsConnect=false;
							port.stopBluetooth();
							main.speedo.stopUsingGPS(); // turns off GPS if it was used
						}
					}
				}
			}
			else if (displayArea.contains(touchX, touchY)){
				// Outside calibration a press arms the long-press trip reset. In calibration,
				// while not recording, it starts recording: the 30 s cancel timer is removed and
				// gearsTimer ends this gear's recording after 10 s.
				if (!gearsCalibrationMode){
					tripResetHandler.postDelayed(mLongPressed, 1000);
				} else if (!recordingGear){
					recordingGear=true;
					gearsCalibrationCancelHandler.removeCallbacks(gearsCancelTimer);
					gearsCalibrationHandler.postDelayed(gearsTimer, gearRecordingTimer);  //start recording a gear
				}
				if(SerialCommunicationAndroid.D) Log.d("TOUCHTEST","touch detected in displayarea");
			}else if (settingsButtonArea.contains(touchX, touchY)){
        		// Switches the activity's pager to page 1.
        		main.mViewPager.setCurrentItem(1);	
			}
			else {
				main.displayStatusBarTimed();	
			}
		} 
		else {
			// ACTION_UP reaches here because the down event returned true; removing mLongPressed
			// aborts a press shorter than 1 s.
			if(event.getAction()==MotionEvent.ACTION_UP) {
				tripResetHandler.removeCallbacks(mLongPressed);
				if(SerialCommunicationAndroid.D) Log.d("TOUCHTEST","trip reset timer canceled");
			}
			return false;
		}

		return true;
	}

	/**
	 * Rotates about a pivot at the bitmap's horizontal centre and needleHgtToPinY of its height,
	 * then translates, so needleX/needleY is the top-left of the unrotated needle. A 40x200 bitmap
	 * pivots at (20, 42).
	 */
	public Matrix rotateNeedle(Bitmap bitmap,float degrees){
		Matrix matrix=new Matrix();
		matrix.postRotate(degrees, (bitmap.getWidth()/2), (bitmap.getHeight()*needleHgtToPinY));
		matrix.postTranslate(needleX, needleY);
		return matrix;
	}

	/**
	 * Rebuilds every size-dependent bitmap and coordinate, and bakes the static artwork (frame
	 * pieces, off-state lamps, temperature icon) into frameBmp so onDraw only draws what changes.
	 * Sets layoutComplete at the end.
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {

		super.onLayout(changed, left, top, right, bottom);
		
		Bitmap bmpLeft,bmpRight,bmpJoin,bmp,bmpOff;


		// frameX and frameY stay 0, so all coordinates are relative to the view.
		int totalWidth=(right-left);
		int totalHeight=bottom-top;
		
		frameWidth=totalWidth;
		frameHeight=totalHeight;
		
		// The left frame image depends on the gear indicator option and on maxRpm; any maxRpm
		// other than 8000, 12000 or 16000 uses the left_14 images.
		if(!showGear){ //no gear indicator

			if(maxRpm==8000) bmpLeft = BitmapFactory.decodeResource(context.getResources(), R.drawable.left_8);
			else if(maxRpm==12000) bmpLeft = BitmapFactory.decodeResource(context.getResources(), R.drawable.left_12);
			else if(maxRpm==16000) bmpLeft = BitmapFactory.decodeResource(context.getResources(), R.drawable.left_16);
			else bmpLeft = BitmapFactory.decodeResource(context.getResources(), R.drawable.left_14);

		}else { //gear indicator (g option)


			if(maxRpm==8000) bmpLeft = BitmapFactory.decodeResource(context.getResources(), R.drawable.left_8_g);
			else if(maxRpm==12000) bmpLeft = BitmapFactory.decodeResource(context.getResources(), R.drawable.left_12_g);
			else if(maxRpm==16000) bmpLeft = BitmapFactory.decodeResource(context.getResources(), R.drawable.left_16_g);
			else bmpLeft = BitmapFactory.decodeResource(context.getResources(), R.drawable.left_14_g);

		}

		bmpRight = BitmapFactory.decodeResource(context.getResources(), R.drawable.right);

		bmpJoin = BitmapFactory.decodeResource(context.getResources(), R.drawable.join);
		
		

		//position and size of each element are computed from the height
		double ratio=((double)bmpLeft.getWidth()/(double)bmpLeft.getHeight());
		// The left piece keeps its aspect ratio at full height: a 300x400 image on an 800 px tall
		// view becomes 600 px wide.
		int leftWidth=(int)(ratio*totalHeight);

		if(SerialCommunicationAndroid.D) Log.d("screen","left frame width = "+ratio);

		Bitmap frameLeft=Bitmap.createScaledBitmap(bmpLeft, leftWidth, totalHeight, true);
		bmpLeft.recycle();

		// The left frame's bounds, which setCurrentAngle invalidates when the needle moves.
		rpmArea = new Rect(frameX,frameY,frameX+frameLeft.getWidth(),frameLeft.getHeight());

		ratio=((double)bmpRight.getWidth()/(double)bmpRight.getHeight());
		double rightFrameWidth=ratio*totalHeight;
		int rightWidth=(int)rightFrameWidth;
		Bitmap frameRight=Bitmap.createScaledBitmap(bmpRight, rightWidth, totalHeight, true);
		bmpRight.recycle();
		
		// The join is scaled to a 1 px wide column and tiled totalJoins times between the left and
		// right pieces. On a 1920 px view with 600 px left and 400 px right pieces that is 920
		// columns.
		Bitmap frameJoin=Bitmap.createScaledBitmap(bmpJoin, 1, totalHeight, true);
		bmpJoin.recycle();

		int totalJoins=(totalWidth-rightWidth-leftWidth);
		

		
		// Off-state lamp images are drawn into this same canvas below, so they become part of the
		// frame.
		frameBmp=Bitmap.createBitmap(right, bottom, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(frameBmp);
		
		canvas.drawBitmap(frameLeft, 0, 0, null);
		canvas.drawBitmap(frameRight, (totalWidth-rightWidth),0,null);
		int pointer=leftWidth;

		for(int i=0;i<totalJoins;i++){
			canvas.drawBitmap(frameJoin,pointer+i,0, null);
		}
		
		frameRight.recycle();
		frameLeft.recycle();
		frameJoin.recycle();

		// The fuel lamp side is height/12, with x = height/1 and y = height/1.53; at 480 px that
		// is a 40 px lamp at (480, 313).
		double fSize=(double)frameHeight/heightToFuelSize;
		int fuelSize=(int) fSize;
		fSize=(double)frameHeight/heightToFuelX;
		double fX=(double)frameHeight/heightToFuelY;
		fuelX=(int) fSize+frameX;
		fuelY=(int) fX+frameY;

		bmp=BitmapFactory.decodeResource(context.getResources(), R.drawable.fuel);
		fuelBmp=Bitmap.createScaledBitmap(bmp, fuelSize, fuelSize,true);
		bmp.recycle();


		fSize=(double)frameHeight/heightToFuelSize;//same as the fuel light
		// The fuel bar starts right after the lamp and runs to the left edge of the right frame
		// piece, with the lamp's height; the clock and FUEL text use its bottom as their baseline.
		fuelLevelX=fuelX+fuelBmp.getWidth();
		fuelLevelY=fuelY;
		fuelLevelWidth=frameWidth-fuelLevelX-rightWidth;
		fuelLevelHeight=(int)fSize;

		fSize=leftWidth;
		fX=(double)frameHeight/heightToLabel1Y;
		label1X=(int) fSize+frameX;
		label1Y=(int) fX+frameY;
		fSize=(double)frameHeight/heightToLabel1Size;
		label1Size=(int) fSize;
		label1Paint.setTextSize(label1Size);

		// The speed digits scale with the middle region's width, not the height: 920 joins / 1.4
		// gives a 657 px text size.
		fSize=(double)totalJoins/joinsToText1Size;
		text1Size=(int) fSize;
		text1Paint.setTextSize(text1Size);

		fSize=leftWidth;
		// The speed baseline sits three quarters of a text size below the label baseline.
		fX=label1Y+(text1Size/4.0*3.0);
		text1X=(int) fSize+frameX;
		text1Y=(int) fX+frameY;

		if(SerialCommunicationAndroid.D) Log.d("TEXTSIZE","ascent = "+Math.abs(text1Paint.ascent()));
		if(SerialCommunicationAndroid.D) Log.d("TEXTSIZE","descent = "+Math.abs(text1Paint.descent()));
		if(SerialCommunicationAndroid.D) Log.d("TEXTSIZE","text1size = "+text1Size);

		// The trip text is placed about six characters of 0.4 em each left of the right frame
		// piece: at 480 px height the size is 43, so it ends about 103 px before the right piece.
		int bWrap=6;
		label2X=(int)(leftWidth*.95);
		// label2's baseline sits half the fuel-bar height above the top of the bar.
		label2Y=fuelLevelY-fuelLevelHeight/2;

				
		fSize=(double)frameHeight/heightToLabel2Size;
		label2Size=(int) fSize;
		label2Paint.setTextSize(label2Size);


		fSize=(double)frameHeight/heightToText2Size;//adjust size of top right numbers
		fX=frameWidth-rightFrameWidth-bWrap*fSize*0.4;//adjust that for the rect width
		double fY=(double)frameHeight/heightToText2Y;
		text2X=(int) fX+frameX;
		text2Y=(int) fY+frameY;
		text2Size=(int) fSize;
		text2Paint.setTextSize(text2Size);

		fSize=(double)frameHeight/heightToText3Size;
		fX=(double)frameHeight/heightToText3X;//adjust that for the rect width
		fY=(double)frameHeight/heightToText3Y;
		text3X=(int) fX+frameX;
		text3Y=(int) fY+frameY;
		text3Size=(int) fSize;
		text3Paint.setTextSize(text3Size);

		fSize=(double)frameHeight/heightToGearIndicatorSize;
		fX=(double)frameHeight/heightToGearIndicatorX;
		fY=(double)frameHeight/heightToGearIndicatorY;
		gearIndicatorX=(int) fX+frameX;
		gearIndicatorY=(int) fY+frameY;
		gearIndicatorSize=(int) fSize;
		gearIndicatorPaint.setTextSize(gearIndicatorSize);

		fSize=(double)frameHeight/heightToGearIndicatorRecordSize;
		fX=(double)frameHeight/heightToGearIndicatorRecordX;
		fY=(double)frameHeight/heightToGearIndicatorRecordY;
		gearIndicatorRecordX=(int) fX+frameX;
		gearIndicatorRecordY=(int) fY+frameY;
		gearIndicatorRecordSize=(int) fSize;
		gearIndicatorRecordPaint.setTextSize(gearIndicatorRecordSize);

		fSize=(double)frameHeight/heightToLightSize;
		lightSize=(int) fSize;
		fX=(double)frameHeight/heightToNeutralX;
		fY=(double)frameHeight/heightToNeutralY;
		neutralX=(int) fX+frameX;
		neutralY=(int) fY+frameY;
		bmp=BitmapFactory.decodeResource(context.getResources(), R.drawable.neutral_on);
		neutralBmp=Bitmap.createScaledBitmap(bmp, lightSize, lightSize,true);
		bmp.recycle();
		
		// The off image is drawn into frameBmp once; onDraw draws only the on image over it when
		// the lamp is enabled.
		bmp=BitmapFactory.decodeResource(context.getResources(), R.drawable.neutral_off);//draw off image directly to superimposed frame
		bmpOff=Bitmap.createScaledBitmap(bmp, lightSize, lightSize,true);
		bmp.recycle();
		canvas.drawBitmap(bmpOff,neutralX,neutralY,null);
		bmpOff.recycle();

		// Neutral, oil, turn and high-beam lamps are spaced one third of the combined right-piece
		// and join width apart, each starting from the previous lamp's x.
		int xLightsPitch=(rightWidth+totalJoins)/3;

		fX=neutralX+xLightsPitch;
		fY=(double)frameHeight/heightToOilY;
		oilX=(int) fX+frameX;
		oilY=(int) fY+frameY;
		bmp=BitmapFactory.decodeResource(context.getResources(), R.drawable.oil_on);
		oilBmp=Bitmap.createScaledBitmap(bmp, lightSize, lightSize,true);
		bmp.recycle();
		
		bmp=BitmapFactory.decodeResource(context.getResources(), R.drawable.oil_off);//draw off image directly to superimposed frame
		bmpOff=Bitmap.createScaledBitmap(bmp, lightSize, lightSize,true);
		bmp.recycle();
		canvas.drawBitmap(bmpOff,oilX,oilY,null);
		bmpOff.recycle();

		fX=oilX+xLightsPitch;
		fY=(double)frameHeight/heightToTurnY;
		turnX=(int) fX+frameX;
		turnY=(int) fY+frameY;
		bmp=BitmapFactory.decodeResource(context.getResources(), R.drawable.turn_on);
		turnBmp=Bitmap.createScaledBitmap(bmp, lightSize, lightSize, true);
		bmp.recycle();
		
		
		bmp=BitmapFactory.decodeResource(context.getResources(), R.drawable.turn_off);//draw off image directly to superimposed frame
		bmpOff=Bitmap.createScaledBitmap(bmp, lightSize, lightSize,true);
		bmp.recycle();
		canvas.drawBitmap(bmpOff,turnX,turnY,null);
		bmpOff.recycle();

		fX=(double)frameHeight/heightToLinkX;
		fY=(double)frameHeight/heightToLinkY;
		linkX=(int) fX+frameX;
		linkY=(int) fY+frameY;

		// All three link colours are preloaded for the flash task, which swaps between them
		// without decoding.
		bmp=BitmapFactory.decodeResource(context.getResources(), R.drawable.link_red);
		linkRedBmp=Bitmap.createScaledBitmap(bmp, lightSize, lightSize,true);
		bmp=BitmapFactory.decodeResource(context.getResources(), R.drawable.link_green);
		linkGreenBmp=Bitmap.createScaledBitmap(bmp, lightSize, lightSize,true);
		bmp=BitmapFactory.decodeResource(context.getResources(), R.drawable.link_yellow);
		linkYellowBmp=Bitmap.createScaledBitmap(bmp, lightSize, lightSize,true);
		
		//bluetooth touch area, same as image position
		bluetoothTouchArea=new Rect(linkX+frameX,linkY,(linkX+linkRedBmp.getWidth())+frameX,(linkY+linkRedBmp.getHeight()));

		bmp.recycle();

		bmp=BitmapFactory.decodeResource(context.getResources(), R.drawable.link_off);//draw off image directly to superimposed frame
		bmpOff=Bitmap.createScaledBitmap(bmp, lightSize, lightSize,true);
		bmp.recycle();
		canvas.drawBitmap(bmpOff,linkX,linkY,null);
		bmpOff.recycle();


		fX=turnX+xLightsPitch;
		fY=(double)frameHeight/heightToHiBeamY;
		hibeamX=(int) fX+frameX;
		hibeamY=(int) fY+frameY;
		bmp=BitmapFactory.decodeResource(context.getResources(), R.drawable.highbeam_on);
		hibeamBmp=Bitmap.createScaledBitmap(bmp, lightSize, lightSize,true);
		bmp.recycle();
		
		bmp=BitmapFactory.decodeResource(context.getResources(), R.drawable.highbeam_off);
		bmpOff=Bitmap.createScaledBitmap(bmp, lightSize, lightSize,true);
		bmp.recycle();
		canvas.drawBitmap(bmpOff,hibeamX,hibeamY,null);
		bmpOff.recycle();
		

		fX=(double)frameHeight/heightToShiftlightX;
		fY=(double)frameHeight/heightToShiftlightY;
		shiftlightX=(int) fX+frameX;
		shiftlightY=(int) fY+frameY;
		fSize=(double)frameHeight/heightToShiftlightSize;
		shiftlightSize=(int) fSize;

		bmp=BitmapFactory.decodeResource(context.getResources(), R.drawable.shift_light_on);
		shiftlightBmp=Bitmap.createScaledBitmap(bmp, shiftlightSize, shiftlightSize,true);
		bmp.recycle();
		
		bmp=BitmapFactory.decodeResource(context.getResources(), R.drawable.shift_light_off);
		bmpOff=Bitmap.createScaledBitmap(bmp, shiftlightSize, shiftlightSize,true);
		bmp.recycle();
		canvas.drawBitmap(bmpOff,shiftlightX,shiftlightY,null);
		bmpOff.recycle();


		fSize=(double)frameHeight/heightToTempSize;
		int tSize=(int) fSize;
		fX=(double)frameHeight/heightToTempX;
		fY=(double)frameHeight/heightToTempY;
		tempX=(int) fX+frameX;
		tempY=(int) fY+frameY;
		bmp=BitmapFactory.decodeResource(context.getResources(), R.drawable.temp);
		tempBmp=Bitmap.createScaledBitmap(bmp, tSize, tSize,true);
		bmp.recycle();

		// The temperature icon is static, so it is baked into the frame and its bitmap released
		// right away.
		canvas.drawBitmap(tempBmp,tempX,tempY,null);
		tempBmp.recycle();
		tempBmp=null;

		fSize=(double)frameHeight/heightToTempLevelSize;
		tempLevelSize=(int) fSize;
		fX=(double)frameHeight/heightToTempLevelX;
		fY=(double)frameHeight/heightToTempLevelY;
		tempLevelX=(int) fX+frameX;
		tempLevelY=(int) fY+frameY;
		bmp=BitmapFactory.decodeResource(context.getResources(), R.drawable.temp0);
		ratio=((double)bmp.getWidth()/(double)bmp.getHeight());
		// Width keeps the bar image's aspect ratio at tempLevelSize height; leftWidth is reused
		// here as a scratch variable.
		leftWidth=(int)(ratio*tempLevelSize);
		tempLevelBmp=Bitmap.createScaledBitmap(bmp, leftWidth, tempLevelSize,true);
		prevTempLevel=0; // the bar shown now, so the next reading loads its own
		bmp.recycle();

		bmp=BitmapFactory.decodeResource(context.getResources(), R.drawable.pointer);
		ratio=(double)bmp.getHeight()/(double)bmp.getWidth();
		// The needle is height/1.8 tall, with the width following the image aspect: 266 px tall on
		// a 480 px view.
		double dheight=(double)frameHeight/heightToNeedleHeight;
		double dwidth=dheight/ratio;
		fX=(double)frameHeight/heightToNeedleX;
		fY=(double)frameHeight/heightToNeedleY;
		needleX=(int) fX+frameX;
		needleY=(int) fY+frameY;
		needleBmp=Bitmap.createScaledBitmap(bmp,(int)dwidth, (int)dheight, true);
		bmp.recycle();

		// The matrix is rebuilt because both the needle bitmap and needleX/needleY changed.
		needleMatrix=rotateNeedle(needleBmp, currentAngle);

		// The touch/display area spans the join region horizontally, starting where the left piece
		// ends, from y = height/4.5 with a height of height/2.3.
		dwidth=totalJoins;
		dheight=(double)frameHeight/heightToDisplayAreaHeight;
		fX=pointer;
		fY=(double)frameHeight/heightToDisplayAreaY;
		displayAreaX=(int) fX;
		displayAreaY=(int) fY;
		displayAreaWidth=(int) dwidth;
		displayAreaHeight=(int) dheight;

		displayArea = new Rect(displayAreaX+frameX,displayAreaY,(displayAreaX+displayAreaWidth)+frameX,(displayAreaY+displayAreaHeight));

		// A square settings hit area of side height/4.5; dwidth holds its x and dx its y.
		dheight=(double)frameHeight/heightToSettingsButtonAreaSize;
		dwidth=(double)frameHeight/heightToSettingsButtonAreaX;
		double dx=(double)frameHeight/heightToSettingsButtonAreaY;
		settingsButtonAreaX=(int) dwidth;
		settingsButtonAreaY=(int) dx;
		settingsButtonAreaSize=(int) dheight;

		settingsButtonArea = new Rect(settingsButtonAreaX+frameX,settingsButtonAreaY,(settingsButtonAreaX+settingsButtonAreaSize)+frameX,(settingsButtonAreaY+settingsButtonAreaSize));

		
		dwidth=(double)frameWidth/widthToEditX;
		dx=(double)frameWidth/widthToEditY;
		editButtonX=(int) dwidth+frameX;
		editButtonY=(int) dx+frameY;
		dwidth=(double)frameWidth/widthToEditWidth;
		dx=(double)frameWidth/widthToEditHeight;
		editButtonWidth=(int) dwidth;
		editButtonHeight=(int) dx;
		
		dwidth=(double)frameWidth/widthTobluetoothX;
		dx=(double)frameWidth/widthTobluetoothY;
		bluetoothX=(int) dwidth+frameX;
		bluetoothY=(int) dx+frameY;
		bluetoothSize=(int) ((double)frameWidth/widthTobluetoothSize);

		
		// Screenshot mode fills the dashboard with fixed sample values.
		if(screenShotMode){
			setSpeed(241,0);
			setFuelLevel(70, 2);
			setTemperatureLevel(40);
			setRpmValue(11200, false);
			setOil(false);
			setNeutral(false);
			setTurn(true);
			setHighbeam(true);
			setRpmAlert(true);
			setTrip(10100);
			setTotal(17452);
			setGear("4");
		}

		// layoutComplete must be set before this call so that setBluetoothState starts the flash
		// timer, and only after the link bitmaps it swaps between exist.
		layoutComplete=true;
	
		setBluetoothState(bluetoothState);

		invalidate();
	}



	/**
	 * Loaded once and kept in a static field, so every instance reuses the same Typeface.
	 */
	public Typeface getDigitalTypeface(){
		if(digitalFont==null){
			digitalFont=Typeface.createFromAsset(context.getAssets(),"digital-7 (mono italic).ttf");
		}
		return digitalFont;
	}
	
	public Typeface getLabelTypeface(){
		if(hemiFont==null){
			hemiFont=Typeface.createFromAsset(context.getAssets(),"hemihead.ttf");
		}
		return hemiFont;
	}
	
	
	/*
	 * pass the parsed rpm value and removes the bottom one. calculates an average rpm.
	 */
	public void setRpmValue(int _rpm,boolean _average){

		// Five-slot sliding window: older samples shift down and the new one takes the last slot.
		for (int i=0;i<averageRpm.length-1;i++){
			averageRpm[i]=averageRpm[i+1];
		}
		averageRpm[averageRpm.length-1]=_rpm;
		
		//if we are in non average mode empty the array and loads _rpm value in place of it
		if(!_average){
			for (int i=0;i<averageRpm.length;i++){
				averageRpm[i]=_rpm;
				}
		}

		double sumRpm=0;
		for (int i=0;i<averageRpm.length;i++){
			sumRpm=sumRpm+averageRpm[i];
		}
		// In average mode, {1000,2000,3000,4000,5000} plus 6000 becomes {2000,...,6000}, giving
		// 4000.
		rpm=(int) (sumRpm/averageRpm.length);

		if(rpm>maxRpm)
			rpm=maxRpm;

		// With 0..12000 mapped to -33..206, 6000 rpm gives 6000*240/12000 - 33 = 87 degrees.
		float angle=map(rpm,0,(float)maxRpm,startAngle, maxAngle);
		this.setCurrentAngle(angle);
	}
	
	public void setNeutral(boolean set){
		neutralEnabled=set;
	}
	
	public void setOil(boolean set){
		oilEnabled=set;
	}
	
	public void setTurn(boolean set){
		turnEnabled=set;
	}
	
	public void setHighbeam(boolean set){
		highbeamEnabled=set;
	}
	
	/**
	 * Clamps to 0..100, flags highTemperature above 90 (which makes the bar flash) and rounds down
	 * to tens to pick a tempNN drawable. 95 sets the flag and selects temp90.
	 */
	public void setTemperatureLevel(int level){	  
      
		if(level<0){
			level=0;
		}
		if(level>100){
			level=100;
		}
		if(level>90){
			highTemperature=true;
		}else{
			highTemperature=false;
		}
        
        level=level/10;
        level=level*10;
        
        // The drawable is looked up by name and rescaled only when the tens value changes.
        if(level!=prevTempLevel){
        	String uri = "drawable/temp" + Integer.toString(level);
        	int imageResource = context.getResources().getIdentifier(uri, null, context.getPackageName());
        	Bitmap bmp = BitmapFactory.decodeResource(context.getResources(), imageResource);
		double ratio=((double)bmp.getWidth()/(double)bmp.getHeight());
		int leftWidth=(int)(ratio*tempLevelSize);
		tempLevelBmp=Bitmap.createScaledBitmap(bmp, leftWidth, tempLevelSize,true);
        	bmp.recycle();
        }
        prevTempLevel=level;
	}
	
	
	/**
	 * Clamps to 0..100 and flags low fuel at 15 or less. The bar bitmap is rebuilt only when the
	 * level or the mode changed.
	 */
	public void setFuelLevel(int level, int mode){	   
        if(level<0){
			level=0;
		}
		if(level>100){
			level=100;
		}
		if(level<=15){
			lowFuel=true;
		}else{
			lowFuel=false;
		}
		
		if(level!=prevFuelLevel || mode!=prevFuelMode){ //do this only if it has changed to not overload the CPU
	        fuelLevelBarBmp=Bitmap.createBitmap(fuelLevelWidth, fuelLevelHeight, Bitmap.Config.ARGB_8888);
	        Canvas fuelCanvas = new Canvas(fuelLevelBarBmp);
	        double sector;
			// Mode 0 keeps the fuel lamp off, mode 1 lights it above 50, and mode 2 lights it and
			// draws one bar per 10%.
			if(mode==0){
	        	fuelLightOn=false;
	        }
			if(mode==1){
				if(level>50){
					fuelLightOn=true;
				} else{
					fuelLightOn=false;
				}
	        }
	        if(mode==2){
	        	fuelLightOn=true;
	        	level=level/10;
	        	// With a 500 px wide bar area each sector is 50 px, with a 5 px gap and a 45 px
	        	// bar; a level of 73 draws 7 bars at x = 0, 50, ..., 300.
	        	sector=fuelLevelWidth/10;
	        	double gap=sector/100*10;
	        	double barWidth=sector-gap;
	        	
	        	for (int i = 0; i<level; i++){
	        		Rect r = new Rect((int) sector*i, 0, (int) barWidth+(int) sector*i, fuelLevelHeight);
	        		fuelCanvas.drawRect(r,fuelBarPaint);
	        	}
	        }	        
		}
		
		prevFuelLevel=level;
		prevFuelMode=mode;

		invalidate(displayArea);
	}
	
	/**
	 * Only changes the unit label; the numeric conversion depends on
	 * SerialCommunicationAndroid.metric.
	 */
	public void setMetric(boolean metric){
		if(metric){
			label1="km/h";
		}else {
			label1="mph";
		}
	}
	
	
	/**
	 * _speed is converted to mph when not metric, while speedForGears stays unconverted for the
	 * gear ratios. Text is right-aligned to three characters (7 gives "  7", 42 gives " 42"), and
	 * anything above 999 shows "---".
	 */
	public void setSpeed(int _speed,int _speedForGears){
		
		speed=_speed;
		speedForGears=_speedForGears;
		if(port!=null){
			if(!SerialCommunicationAndroid.metric) speed=(int) (speed*0.621371);
		}	
		if(speed!=previousSpeed){
			if(speed<10)
				text1String="  "+Integer.toString(speed);
			else if(speed<100)
				text1String=" "+Integer.toString(speed);
			else
				text1String=Integer.toString(speed);
			if(speed>999)
				text1String="---";
			invalidate(displayArea);
			
			// The gear is recomputed only when the shown speed changes and calibration is off.
			if (!gearsCalibrationMode){
				setGear(computeGear());
				}
		}
		// While recording a gear, every sample can widen that gear's ratio bounds, even if the
		// speed is unchanged.
		if (gearsCalibrationMode&&recordingGear){
			recordCurrentCalibratingGear(); //decides if current gear ratios are min or max
		}
		previousSpeed=speed;
		
	}

	public void setTrip(int _trip){
		if(port!=null){ 
			if (!SerialCommunicationAndroid.metric) _trip=(int)(_trip*0.621371);
			if (_trip>999999) port.ResetTrip();
		}

		// Shown in thousandths with one decimal, padded to five characters: 10100 gives " 10.1". A
		// converted value above 999999 also asks the port to reset the trip.
		text2String=String.format("%1$5s", oneDigitFormat.format((double)_trip/1000));
		invalidate(displayArea);

	}

	public void setTotal(int _total){
		if(port!=null){
			if(!SerialCommunicationAndroid.metric) _total=(int) (_total*0.621371);
		}
		// Right-aligned to six characters: 17452 gives " 17452".
		if(_total<10)
			text3String="     "+Integer.toString(_total);
		else if(_total<100)
			text3String="    "+Integer.toString(_total);
		else if(_total<1000)
			text3String="   "+Integer.toString(_total);
		else if(_total<10000)
			text3String="  "+Integer.toString(_total);
		else if(_total<100000)
			text3String=" "+Integer.toString(_total);
		else
			text3String=Integer.toString(_total);
		invalidate(displayArea);
	}
	
	/**************************
	 * 
	 * Handles the display of estimated gears*/
	public void setGear(String gear){
		gearIndicatorString = gear;

		invalidate();
	}
	
	
	
	/********************************
	 * Computes current gear from the recorded ratios
	* */
	/** Counts consecutive lookups in which no gear has been found.*/
	private static int offLimitsMonitor=0;
	/**
	 * ratio = rpm*100/speed, so 6000 rpm at 60 gives 10000. Returns the first gear whose [low,
	 * high] range contains it. Otherwise it counts a miss and keeps the current string. Double
	 * division means a zero speed yields Infinity or NaN rather than throwing, and NaN fails every
	 * comparison.
	 */
	private String computeGear(){
		double ratio=(double)rpm*100/(double)speedForGears; //current ratio rpm * 100 / speed

		if(port!=null){
			for (int i=0;i<port.lowGearsRatios.length;i++){
				if(ratio>=port.lowGearsRatios[i] && ratio<=port.highGearsRatios[i]){
					offLimitsMonitor=0;
					return Integer.toString(i+1);
					}
				}
		}
		
		offLimitsMonitor++;
		return gearIndicatorString;
		
	}
	
	/********************************
	 * Records if current ratio is lower or higher than previous recorded values
	 *  */
	public void recordCurrentCalibratingGear(){
		// Widens the current gear's bounds with the truncated ratio; gear n uses index n-1 in both
		// port arrays.
		if(speedForGears==0) return; // stopped, so there is no ratio to record
		double ratio=(double)rpm*100/(double)speedForGears; //current ratio rpm * 100 / speed
		int intRatio=(int) ratio;
		if(intRatio< port.lowGearsRatios[currentCalibratingGear-1])
			port.lowGearsRatios[currentCalibratingGear-1]=intRatio;
		if(intRatio>port.highGearsRatios[currentCalibratingGear-1])
			port.highGearsRatios[currentCalibratingGear-1]=intRatio;
	}


	/******************
	 * Gear auto calibration*/
	boolean recordingGear;
	/**
	 * Enters calibration at gear 1 and arms the 30 s cancel; a tap in the display area starts
	 * recording it.
	 */
	public void startGearsCalibration(){
		gearsCalibrationMode=true;
		currentCalibratingGear=1;
		this.setGear(Integer.toString(currentCalibratingGear));
		gearsCalibrationCancelHandler.postDelayed(gearsCancelTimer, gearRecordingCancelTimer);
	}
	
	 int currentCalibratingGear;
	 
	final Handler gearsCalibrationHandler = new Handler();
	/**
	 * Runs 10 s after a recording starts. Gears 1 to 5 advance to the next gear and re-arm the
	 * cancel wait; after gear 6 calibration ends and the ratios are saved.
	 */
	Runnable gearsTimer = new Runnable() { 
		public void run() { 
			if(currentCalibratingGear<6){
				recordingGear=false;
				currentCalibratingGear++;
				setGear(Integer.toString(currentCalibratingGear));

				gearsCalibrationCancelHandler.postDelayed(gearsCancelTimer, gearRecordingCancelTimer);
			}
			else{ 
				gearsCalibrationMode=false; //end calibration after the 6th gear
				recordingGear=false;
				port.setGearsRatios(); //save new ratios
			}
		}   
	};
	
	
	final Handler gearsCalibrationCancelHandler = new Handler();
	/**
	 * Fires if no tap arrives within 30 s; it leaves calibration and saves whatever ratios were
	 * recorded so far.
	 */
	Runnable gearsCancelTimer = new Runnable() { 
		public void run() { 
			/**if user waits too long, cancel calibration**/
			gearsCalibrationMode=false; 
			port.setGearsRatios();
		}   
	};
	
	boolean gearsCalibrationMode;

	/**
	 * Turns the speed digits red while the alert is set.
	 */
	public void setSpeedAlert(boolean _alert){
		alert=_alert;
		if(_alert)
			text1Paint.setColor(displayColorRed);
		else
			text1Paint.setColor(displayColor);
		invalidate(displayArea);
	}
	
	public void setRpmAlert(boolean _alert){
		rpmAlert=_alert;
	}

	/****
	 * If different max rpm is set then rescale frames in onLayout and reset current rpm angle on the new frame
	 */
	public void setMaxRpm(int _rpm){
		if(_rpm!=maxRpm){
			maxRpm=_rpm;
			requestLayout(); //redraw left frame based on max rpm
			setRpmValue(rpm,false); //here to recalculate needle position
		}
	}
	
	/**
	 * The left frame image differs with and without the gear indicator, so a change requests a new
	 * layout.
	 */
	public void showGearIndicator(boolean show){
		if(show!=showGear){
			showGear=show;
			requestLayout(); //redraw frame
			}
	}
										
	/**
	 * Clears every gauge to its idle state; setFuelLevel reads port.fuelMode, so port must be set.
	 */
	public void resetGauges(){
		setRpmValue(0,false);
		neutralEnabled=false;
		oilEnabled=false;					
		turnEnabled=false;
		highbeamEnabled=false;
		lowFuel=false;
		setRpmAlert(false);
		setSpeed(0,0);
		setGear("-");
		this.setFuelLevel(0, port.fuelMode);
		this.setTemperatureLevel(0);
		this.setTrip(0);
		this.setTotal(0);
	}

	double bluetoothDebounceTimer;
	Rect bluetoothTouchArea,settingsButtonArea;
	/**
	 * Always stores the state. Only the first call after layout creates the timer, which then
	 * reads bluetoothState every 100 ms. Timer runs its task on its own thread, so the bitmap swap
	 * and invalidate are posted to flashHandler. In state 1 yellow alternates with nothing each
	 * tick, a 200 ms cycle.
	 */
	public void setBluetoothState(int _state){
		bluetoothState=_state;
		if(this.layoutComplete && flashTimer==null){
			
			flashTimer=new Timer();

			flashTask = new TimerTask() {
				int flash=0;
				public void run() {
					flashHandler.post(new Runnable() {
						public void run() {

							if(bluetoothState==0) linkBmp=linkRedBmp;
							if(bluetoothState==1){
								if(flash%2==0)
									linkBmp=linkYellowBmp;
									else linkBmp=null;
								flash++;
								}
							if(bluetoothState==2) linkBmp=linkGreenBmp;
							invalidate();
						}
					});
				}
			};

			flashTimer.scheduleAtFixedRate(flashTask,1,100);
		}

	}

	TimerTask flashTask;

	/**
	 * The angle is capped at maxAngle, for the stored value and the needle alike. Only rpmArea, the
	 * left frame region, is invalidated.
	 */
	private void setCurrentAngle(float _currentAngle){
		currentAngle=_currentAngle;
		if(currentAngle>maxAngle)
			currentAngle=maxAngle;
		this.needleMatrix=rotateNeedle(this.needleBmp, currentAngle);//pre calculating needle matrix to be faster at drawing
		invalidate(rpmArea);
	}
	

	/**
	 * Linear map with the output span widened by one: 0..12000 onto -33..206 gives 240 degrees, so
	 * maxRpm maps to 207 and setCurrentAngle caps it at 206.
	 */
	private float map(float x, float in_min, float in_max, float out_min, float out_max)
	{
		return (x - in_min) * (out_max+1 - out_min) / (in_max - in_min) + out_min;
	}

	/**
	 * Rounds to two decimals by scaling by 100: 3.14159 gives 314.159, which rounds to 314, giving
	 * 3.14.
	 */
	public double round2(double num){
		double x=100*num;
		return (double) Math.round(x)/100;
	}

	//check bit $k of $n
	public int getBit(int n,int k){

		// Returns 0 or 1: n = 6 (binary 110), k = 1 gives 1.
		return (n >> k) & 0x01;   			

	}	
}
