/*
 * Runs a model-railway control screen. It draws a control panel beside a capture-sized preview
 * area, finds a moving object by comparing each frame with the one before, and drives a train and
 * up to two points through MainActivity's Bluetooth or FlashAir links. Each frame passed to
 * GetPreview is thresholded into a map a quarter of the capture size each way, then hollowed by
 * shrink, traced into polygons by VectrizePoly, border and get_list_point, and reduced to one ball
 * position by GetCenterPoint. CheckPosition turns that position into a quadrant, a loop count and
 * hole hits, and CheckProgram reads these while auto mode steps through the loaded command list.
 * Touches press panel buttons or drag hole markers, and settings round-trip through a private
 * binary file via GetParameters and UpdateParameters.
 */
package com.ixronix.natoc;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.ToneGenerator;
import android.os.Environment;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class Screen extends View {
	/**
	 * Bits of the first byte of the parameter file; GetParameters maps each bit to a boolean field
	 * and UpdateParameters packs them back.
	 */
	public static final byte LOGICLOW_BIT	= 0x04;
	public static final byte FLASHAIR_BIT	= 0x08;
	public static final byte PORTRAIT_BIT	= 0x10;
	public static final byte TONECHECK_BIT	= 0x20;
	public static final byte ARDUINO_BIT	= 0x40;
	/**
	 * Codes 0 to 7 index rowOffsets and colOffsets, stepping counterclockwise on screen from
	 * right; the codes above 7 are labels, not directions.
	 */
	private static final byte CA_EA_RIGHT	= 0;
	private static final byte CA_EA_RIGHTUP	= 1;
	private static final byte CA_EA_UP		= 2;
	private static final byte CA_EA_LEFTUP	= 3;
	private static final byte CA_EA_LEFT	= 4;
	private static final byte CA_EA_LEFTDOWN	= 5;
	private static final byte CA_EA_DOWN		= 6;
	private static final byte CA_EA_RIGHTDOWN	= 7;
	private static final byte CA_EA_MARK	= 8;
	private static final byte CA_EA_IGNORE	= 9;
	private static final byte CA_EA_NON	= 10;
	/**
	 * Command codes shared by DoCommand and the program file. SOUND and SENSOR reuse 6 and 7, so
	 * in a program those values mean sound and sensor, while DoCommand reads the same values as
	 * STRAIGHT2 and BRANCH2.
	 */
	private static final int  COMMAND_STOP		= 0;
	private static final int  COMMAND_FORWARD	= 1;
	private static final int  COMMAND_BACKWARD	= 2;
	private static final int  COMMAND_TIMER		= 3;
	private static final int  COMMAND_STRAIGHT1	= 4;
	private static final int  COMMAND_BRANCH1	= 5;
	private static final int  COMMAND_STRAIGHT2	= 6;
	private static final int  COMMAND_BRANCH2	= 7;
	private static final int  COMMAND_SOUND		= 6;
	private static final int  COMMAND_SENSOR	= 7;
	/**
	 * Default program used when the program file can't be read, one step per index across the
	 * three arrays. It sets point 1 straight, runs backward for 2 loops, sets point 1 to branch
	 * once the ball is in area 2, and waits for hole 1. It then stops, waits 2 s, runs forward for
	 * 2 loops until area 1, stops and waits 2 s again; GetProgram pairs it with LOOP_BIT so it
	 * repeats.
	 */
	private static final int[] init_command = {COMMAND_STRAIGHT1,
										COMMAND_BACKWARD,
										COMMAND_BRANCH1,
										COMMAND_SENSOR,
										0,
										COMMAND_TIMER,
										COMMAND_FORWARD,
										0,
										COMMAND_TIMER,
										};
	private static final int[] init_param1 = {1,
											 2,
											 1,
											 1,
											 0,
											 2,
											 2,
											 0,
											 2,
											 };
	private static final int[] init_param2 = {0,
											 0,
											 2,
											 0,
											 0,
											 0,
											 1,
											 0,
											 0,
											 };
	/**
	 * Half the length of each crosshair arm drawn at the ball, in view pixels.
	 */
	private static final float BALL_SIZE		= 16f;
	private static final boolean SHOW_DIALOG 	= true;
	/**
	 * Capture size in landscape; setScreenParam swaps width and height for portrait.
	 */
	private static final int CAPTURE_WIDTH	= 640;
	private static final int CAPTURE_HEIGHT	= 480;
	/**
	 * Design size of the control panel picture; every panel position below is in these units and
	 * is scaled to the screen by mPictureRatio.
	 */
	private static final int picture_width	= 320;
	private static final int picture_height	= 540;
	private static final int led_size			= 16;
	private static final float led_pos_x		= 53f;
	private static final float[] led_pos_y	= {101f, 152f};
	private static final int point_size		= 42;
	private static final int direction_pos_y	= 310;
	private static final int point_pos_x		= 31;
	private static final int point1_pos_y	= 394;
	private static final int point2_pos_y	= 492;
	private static final int disable_size	= 128;
	private static final int button_size		= 92;
	/**
	 * Alpha of the difference overlay, 128 of 255, so about half opaque.
	 */
	private static final int PREVIEW_ALPHA	= 0x80;
	/**
	 * Bit 0 of the program file's leading flag value; when it is set, the program restarts after
	 * its last step.
	 */
	private static final int LOOP_BIT			= 0x01;
	private static final int MAX_POINT_COUNT	= 2;
	
	/**
	 * Button indices. button_pos holds an x, y pair for each, so button i uses button_pos[2i] and
	 * button_pos[2i+1].
	 */
	private static final int BUTTON_PARAM	= 0;
	private static final int BUTTON_MODE		= 1;
	public static final int BUTTON_TRAIN	= 2;
	private static final int BUTTON_DIRECTION= 3;
	public static final int BUTTON_POINT1	= 4;
	public static final int BUTTON_POINT2	= 5;
	private static final int BUTTON_COUNT	= 6;
	private static final float[] button_pos	= {44f, 44f,
												116f, 131f,
												98f, 222f,
												98f, 313f,
												98f, 402f,
												98f, 490f};
	/**
	 * TRAIN_STATUS values double as the step CheckPosition adds to the current area: +1 forward,
	 * -1 backward, 0 stopped.
	 */
	private static final int TRAIN_STATUS_BACKWARD	= -1;
	private static final int TRAIN_STATUS_STOP		= 0;
	private static final int TRAIN_STATUS_FORWARD	= 1;
	private static final int POINT_STATUS_STRAIGHT	= 0;
	private static final int POINT_STATUS_BRANCH	= 1;
	private static final int OPERATION_MODE_MANUAL	= 1;
	private static final int OPERATION_MODE_AUTO	= 2;
	private static final int VIEW_MODE_CENTER	= 1;
	private static final int VIEW_MODE_IMAGE	= 2;
	private static final int VIEW_MODE_POLYGON	= 3;

	private static final int STEREO_SHIFT = 20;
	private static final int SWING_SHIFT	= 10;
	private static final int MAX_PATH	=	256;
	public static final int MAX_HOLE_COUNT  = 4;

	private static final int MULTI_COUNT  = 8;
	private static final int MIN_POLY_POINT = 4;
	private static final int MAX_POLY_POINT = 128;
	private static final int MAX_POLY_LIST = 32;
	private static final int OFFSET_START = 10;
	private static final int APP2_SEGMENT_SIZE1 = 160;
	private static final int APP2_SEGMENT_SIZE2 = 98;
	private static final int JPEG_QUALITY = 80;
	/**
	 * Size of the difference map. Each map cell stands for a MAP_RATIO by MAP_RATIO block of the
	 * capture, so 160x120 cells cover 640x480 pixels.
	 */
	private static final int MAP_WIDTH = 160;
	private static final int MAP_HEIGHT = 120;
	private static final int MAP_RATIO = 4;
	private MainActivity mParent;
	
	private long		mStartTime;
	private long		mFrameCount;
	public int			capture_width;
	public int			capture_height;
	public int			map_width;
	public int			map_height;
	private Rect		mDestRect;
	private Rect		mFrameRect;
	/**
	 * Scratch rectangle that onDraw reuses for every overlay icon.
	 */
	private Rect		destRect;
	private Rect		mControlRect;
	private Rect		mCaptureRect;
	private Rect		mImageRect;
	private Rect		mPreviewRect;
	/**
	 * Screen pixels per panel design unit.
	 */
	private float		mPictureRatio;
	private Paint		mPreviewPaint;
	private Paint		mControlPaint;
	private Paint		mBallPaint;
	/**
	 * Detected object position in capture coordinates. It becomes -1 when a checked frame yields
	 * no accepted polygon, which hides the crosshair and skips CheckPosition.
	 */
	private int			mBallX;
	private int			mBallY;
	private boolean		mShowDialog;
	private MediaPlayer	mSoundPlayer;

	/**
	 * Starts empty, so the first GetParameters call always loads a program.
	 */
	public String		mProgramPath = "";
	public boolean		mPortrait;
	public boolean		mToneCheck;
	public boolean		mArduino;
	public boolean		mEnableFlashAir;
	public boolean		mLogicLow;
	public boolean		mLoopProgram;
	private Bitmap		mPreviewImg = null;
	private Bitmap		mControlImg = null;
	private Bitmap		mDownImg = null;
	private Bitmap		mLEDImg = null;
	private Bitmap		mPointImg = null;
	private Bitmap		mDirectionImg = null;
	private Bitmap		mDisableImg = null;
	private int			img_no = -1;
	private int			img_increase = 1;
	public	int			mPictureCount = 0;
	/**
	 * Index of the pressed panel button, or -1. CheckButton sets it, DoFunction clears it, and
	 * onDraw highlights it from BUTTON_MODE upward.
	 */
	public	int			mButtonNo = -1;
	public	boolean		mEnableCapture = true;
	private int			mViewMode = VIEW_MODE_CENTER;
	private int			mPrevX = -1;
	private int			mPrevY = -1;
	/**
	 * Hole centres in capture coordinates, tested against the ball within mCheckRange. Only the
	 * first mHoleCount are checked and drawn, though all four are saved.
	 */
	public	int[]		mHoleX = new int[MAX_HOLE_COUNT];
	public	int[]		mHoleY = new int[MAX_HOLE_COUNT];
	public	int			mHoleCount = 1;
	/**
	 * Previous frame. It stays null until the first GetPreview call, which only stores that frame.
	 */
	private byte[]		mPrevData = null;
	/**
	 * Largest byte difference between frames that still counts as no change.
	 */
	private int			mSensibility = 32;
	/**
	 * Hole radius in capture pixels, used both for hit tests and for the drawn circles.
	 */
	private int			mCheckRange = 16;
	private ToneGenerator toneGenerator = null;
	/**
	 * Whether the ball was inside each hole on the last checked frame; a change from false to true
	 * plays the beep.
	 */
	private boolean[]	mHoleIn = new boolean[MAX_HOLE_COUNT];
	
	/**
	 * bmp_img holds the ARGB overlay and bitmap holds the 0/1 difference map, both indexed y *
	 * map_width + x. They are sized for the landscape map, which has the same cell count as the
	 * portrait one.
	 */
	private int[]		bmp_img = new int[MAP_WIDTH * MAP_HEIGHT];
	private byte[]		bitmap  = new byte[MAP_WIDTH * MAP_HEIGHT];
	/**
	 * Accepted polygons are packed back to back in m_PointListX/Y. Polygon j has m_PointCount[j]
	 * vertices and starts after the vertices of all earlier polygons; m_TotalPoint holds the sum
	 * so far.
	 */
	private int[]	m_PointCount = new int[MAX_POLY_LIST];
	private int[]	m_PointListX = new int[MAX_POLY_LIST * MAX_POLY_POINT];
	private int[]	m_PointListY = new int[MAX_POLY_LIST * MAX_POLY_POINT];
	private int[]	m_PolyCenterX = new int[MAX_POLY_LIST];
	private int[]	m_PolyCenterY = new int[MAX_POLY_LIST];
	private int		m_PolyCount;
	private int		m_TotalPoint;
	/**
	 * Bounding box of the last polygon built by get_list_point, in capture pixels.
	 */
	private int		mPolyWidth;			
	private int		mPolyHeight;			
	/**
	 * Raw border trace from border, one traced map cell per entry, with row and column kept
	 * separately.
	 */
	private int[] listRows = new int[MAX_POLY_POINT * MAX_POLY_LIST];
	private int[] listCols = new int[MAX_POLY_POINT * MAX_POLY_LIST];
	/**
	 * Neighbour offsets indexed by direction code: 0 right, 1 up-right, 2 up, 3 up-left, 4 left, 5
	 * down-left, 6 down, 7 down-right. Entries left unset stay 0.
	 */
	byte rowOffsets[] = new byte[8];
	byte colOffsets[] = new byte[8];
	{
		rowOffsets[1] = rowOffsets[2] = rowOffsets[3] = -1;
		rowOffsets[5] = rowOffsets[6] = rowOffsets[7] = 1;
		colOffsets[0] = colOffsets[1] = 1;
		colOffsets[3] = colOffsets[4] = colOffsets[5] = -1;
		colOffsets[7] = 1;
	}

	/**
	 * Last direction the train was sent. It is kept through a stop so the train button can resume
	 * it.
	 */
	private int		mTrainDirection = COMMAND_FORWARD;
	private int		mTrainStatus = TRAIN_STATUS_STOP;
	/**
	 * Per-point state. mPointServo[1] of 0 marks the second point as absent, which removes its
	 * button from CheckButton and draws the disable overlay.
	 */
	private int[]	mPointStatus = {POINT_STATUS_STRAIGHT, POINT_STATUS_STRAIGHT};
	/**
	 * Set whenever the ball is seen in area 2; the next accepted move into area 4 counts one loop
	 * and clears it.
	 */
	private boolean mCheckArea = false;
	private int		mTrainServo = 1;
	private int		mStopPosition = 0;
	private int		mForwardPosition = -100;
	private int		mBackwardPosition = 100;
	public 	int[]	mPointServo = new int[MAX_POINT_COUNT];
	public 	int[]	mStraightPosition = new int[MAX_POINT_COUNT];
	public 	int[]	mBranchPosition = new int[MAX_POINT_COUNT];
	/**
	 * Last accepted area, 1 to 4, or -1 before any.
	 */
	private int		mCurrentArea = -1;
	private int		mLoopCount = 0;
	
	/**
	 * Auto-mode state: mProgramStep indexes mCommand, mDoAuto is the on/off switch, and
	 * mProgramTimer is an absolute deadline in ms, 0 when no timer runs.
	 */
	private int		mProgramStep = 0;
	private boolean	mDoAuto = false;
	private long	mProgramTimer = 0;
	public	int[]	mCommand = null;
	public	int[]	mParam1 = null;
	public	int[]	mParam2 = null;
	private int		mFlag = LOOP_BIT;
	
	/**
	 * Index of the hole being dragged, or -1.
	 */
	private int		mDragHole = -1;
	
	/**
	 * Settings, and through them the program, are read before any rectangle is built, so
	 * setScreenParam sees the saved orientation. The window frame must be measured before
	 * setScreenParam, which lays the panel out from it.
	 */
	public Screen(Context context) {
		super(context);
		mParent = (MainActivity) context;
		GetParameters();
		mDestRect = new Rect();
		mFrameRect = new Rect();
		destRect = new Rect();
		mControlRect = new Rect();
		mCaptureRect = new Rect();
		mImageRect = new Rect();
		mPreviewRect = new Rect();
		mPreviewPaint = new Paint();
		mControlPaint = new Paint();
		Window window = mParent.getWindow();
		View view = window.getDecorView();
		view.getWindowVisibleDisplayFrame(mFrameRect);
        Resources res = getContext().getResources();
        mDownImg = BitmapFactory.decodeResource(res, R.drawable.down);
        mLEDImg = BitmapFactory.decodeResource(res, R.drawable.led);
        mPointImg = BitmapFactory.decodeResource(res, R.drawable.point);
        mDirectionImg = BitmapFactory.decodeResource(res, R.drawable.direction);
        mDisableImg = BitmapFactory.decodeResource(res, R.drawable.disable);
        
        setScreenParam();
        mBallPaint = new Paint();
        mBallPaint.setARGB(0xff, 0xff, 0, 0);
        mBallPaint.setStyle(Paint.Style.STROKE);
        mBallPaint.setStrokeWidth(4f);
        mBallX = 0;
        mBallY = 0;
        toneGenerator = new ToneGenerator(AudioManager.STREAM_SYSTEM, 100);
	}
	/**
	 * Splits the view into the capture area and the control panel. mDestRect is where the panel
	 * goes on screen and mControlRect is the part of the panel bitmap drawn there. When the free
	 * space is relatively larger than the panel, the destination is shrunk; when it is smaller,
	 * the source is cropped instead.
	 */
	private void setScreenParam(){
        Resources res = getContext().getResources();
        if (mPortrait){
			mParent.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	        capture_width = CAPTURE_HEIGHT;
	        capture_height = CAPTURE_WIDTH;
	        map_width = MAP_HEIGHT;
	        map_height = MAP_WIDTH;
	        // Portrait puts the panel under the 640 preview rows and lays it sideways. The frame's
	        // axes are used swapped, and the 540-unit side of the panel runs across the screen.
	        mDestRect.left = mFrameRect.top;
	        mDestRect.top = CAPTURE_WIDTH;
	        mDestRect.right = mFrameRect.bottom;
	        mDestRect.bottom = mFrameRect.right;
	        mControlImg = BitmapFactory.decodeResource(res, R.drawable.vertical);
	        mControlRect.right = mControlImg.getWidth();
	        mControlRect.bottom = mControlImg.getHeight();
	        mPictureRatio = (float) (mDestRect.right - mDestRect.left) / picture_height;
	        if ((float) (mDestRect.bottom - mDestRect.top) / picture_width > mPictureRatio){
	        	mDestRect.bottom = (int) (mPictureRatio * picture_width) + mDestRect.top;
	        }else if ((float) (mDestRect.bottom - mDestRect.top) / picture_width < mPictureRatio){
	        	mControlRect.bottom = (int) ((mDestRect.bottom - mDestRect.top) / mPictureRatio);
	        }
        }else{
	        capture_width = CAPTURE_WIDTH;
	        capture_height = CAPTURE_HEIGHT;
	        map_width = MAP_WIDTH;
	        map_height = MAP_HEIGHT;
	        mDestRect.left = CAPTURE_WIDTH;
	        mDestRect.top = mFrameRect.top;
	        mDestRect.right = mFrameRect.right;
	        mDestRect.bottom = mFrameRect.bottom;
	        mControlImg = BitmapFactory.decodeResource(res, R.drawable.control);
	        mControlRect.right = mControlImg.getWidth();
	        mControlRect.bottom = mControlImg.getHeight();
	        // Example on a 1280x720 frame with top 0: the ratio is 720/540 = 1.333. The free width
	        // 640 over 320 gives 2, which is larger, so the panel ends at 640 + 426 = 1066.
	        mPictureRatio = (float) (mDestRect.bottom - mDestRect.top) / picture_height;
	        if ((float) (mDestRect.right - mDestRect.left) / picture_width > mPictureRatio){
	        	mDestRect.right = (int) (mPictureRatio * picture_width) + mDestRect.left;
	        }else if ((float) (mDestRect.right - mDestRect.left) / picture_width < mPictureRatio){
	        	mControlRect.right = (int) ((mDestRect.right - mDestRect.left) / mPictureRatio);
	        }
        }
        // The map-sized preview bitmap (mImageRect) is stretched over the capture area
        // (mPreviewRect), MAP_RATIO times larger.
        mCaptureRect.right = capture_width;
        mCaptureRect.bottom = capture_height;
        mImageRect.right = map_width;
        mImageRect.bottom = map_height;
        mPreviewRect.right = capture_width;
        mPreviewRect.bottom = capture_height;
	}
    /**
     * While a hole is dragged, every event other than a down puts it at the touch point shifted
     * 100 px left and clamped into the capture area; only a new down ends the drag. A down inside
     * the capture area picks a hole to drag, while outside it a down selects a button and an up
     * runs it.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
    	int px = (int)event.getX();
    	int py = (int)event.getY();
		if (mDragHole != -1 && (event.getAction() & MotionEvent.ACTION_MASK) != MotionEvent.ACTION_DOWN){
			mHoleX[mDragHole] = px;
			mHoleY[mDragHole] = py;
			mHoleX[mDragHole] -= 100;
			if (mHoleX[mDragHole] < 0){
				mHoleX[mDragHole] = 0;
			}else if (mHoleX[mDragHole] >= capture_width){
				mHoleX[mDragHole] = capture_width - 1;
			}
			if (mHoleY[mDragHole] < 0){
				mHoleY[mDragHole] = 0;
			}else if (mHoleY[mDragHole] >= capture_height){
				mHoleY[mDragHole] = capture_height - 1;
			}
	    	invalidate();
		}else{
			mDragHole = -1;
	    	if (px < capture_width && py < capture_height){
				if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN){
		    		// Picks the hole nearest the touch by squared distance. With both points
		    		// inside a 640x480 area that distance is below 640000, under the 999999 start
		    		// value, so some hole is picked whenever mHoleCount is at least 1.
		    		int d, min_d = 999999;
		    		for (int i = 0; i < mHoleCount; i++){
		    			d = (mHoleX[i] - px) * (mHoleX[i] - px) + (mHoleY[i] - py) * (mHoleY[i] - py);
		    			if (d < min_d){
			    			min_d = d;
				    		mDragHole = i;
		    			}
		    		}
				}
	    	}else if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN){
				if (CheckButton(event.getX(), event.getY())){
			    	invalidate();
				}
			}else if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP){
				DoFunction(mButtonNo);
			}
		}
    	return true;
    }
	// The view leaves its window when the activity is destroyed: the tone generator goes with it.
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		toneGenerator.release();
		toneGenerator = null;
	}
	/**
	 * Draws in this order: the difference overlay (image mode only), the panel, the LED, state
	 * icons, the pressed button, hole circles, then polygon outlines or the crosshair. Panel icons
	 * are placed by design-unit coordinates scaled by mPictureRatio, with the two coordinates
	 * swapped in portrait.
	 */
	@Override
	protected void onDraw(Canvas c) {
		super.onDraw(c);
		if (mViewMode == VIEW_MODE_IMAGE && mPreviewImg != null){
	        c.drawBitmap(mPreviewImg, mImageRect, mPreviewRect, mPreviewPaint);
		}
		if (mControlImg != null){
	        c.drawBitmap(mControlImg, mControlRect, mDestRect, mControlPaint);
			// The LED sits in slot 0 in manual mode and slot 1 in auto. It is drawn only while
			// MainActivity.mEnable or the emulator flag is set.
			if (MainActivity.mEnable ||  mParent.mEmulator){
				if (mPortrait){
					destRect.left = mDestRect.left + (int) ((led_pos_y[(mDoAuto ? 1 : 0)] - led_size / 2) * mPictureRatio);
					destRect.top = mDestRect.top + (int) ((led_pos_x - led_size / 2) * mPictureRatio);
		        }else{
					destRect.left = mDestRect.left + (int) ((led_pos_x - led_size / 2) * mPictureRatio);
					destRect.top = mDestRect.top + (int) ((led_pos_y[(mDoAuto ? 1 : 0)] - led_size / 2) * mPictureRatio);
		        }
				destRect.right = destRect.left + (int) (led_size * mPictureRatio);
				destRect.bottom = destRect.top + (int) (led_size * mPictureRatio);
		        c.drawBitmap(mLEDImg, null, destRect, mControlPaint);
			}
	        if (mTrainDirection == COMMAND_BACKWARD){
				if (mPortrait){
					destRect.left = mDestRect.left + (int) (287f * mPictureRatio);
					destRect.top = mDestRect.top + (int) (14f * mPictureRatio);
		        }else{
					destRect.left = mDestRect.left + (int) (10f * mPictureRatio);
					destRect.top = mDestRect.top + (int) (289f * mPictureRatio);
		        }
				destRect.right = destRect.left + (int) (point_size * mPictureRatio);
				destRect.bottom = destRect.top + (int) (point_size * mPictureRatio);
		        c.drawBitmap(mDirectionImg, null, destRect, mControlPaint);
	        }
	        if (mPointStatus[0] == POINT_STATUS_BRANCH){
				if (mPortrait){
					destRect.left = mDestRect.left + (int) (375f * mPictureRatio);
					destRect.top = mDestRect.top + (int) (14f * mPictureRatio);
		        }else{
					destRect.left = mDestRect.left + (int) (10f * mPictureRatio);
					destRect.top = mDestRect.top + (int) (373f * mPictureRatio);
		        }
				destRect.right = destRect.left + (int) (point_size * mPictureRatio);
				destRect.bottom = destRect.top + (int) (point_size * mPictureRatio);
		        c.drawBitmap(mPointImg, null, destRect, mControlPaint);
	        }
	        if (mPointServo[1] == 0){
				if (mPortrait){
					destRect.left = mDestRect.left + (int) (447f * mPictureRatio);
					destRect.top = mDestRect.top + (int) (15f * mPictureRatio);
		        }else{
					destRect.left = mDestRect.left + (int) (13f * mPictureRatio);
					destRect.top = mDestRect.top + (int) (447f * mPictureRatio);
		        }
				destRect.right = destRect.left + (int) (disable_size * mPictureRatio);
				destRect.bottom = destRect.top + (int) (disable_size * mPictureRatio);
		        c.drawBitmap(mDisableImg, null, destRect, mControlPaint);
	        }else if (mPointStatus[1] == POINT_STATUS_BRANCH){
				if (mPortrait){
					destRect.left = mDestRect.left + (int) (469f * mPictureRatio);
					destRect.top = mDestRect.top + (int) (14f * mPictureRatio);
		        }else{
					destRect.left = mDestRect.left + (int) (10f * mPictureRatio);
					destRect.top = mDestRect.top + (int) (471f * mPictureRatio);
		        }
				destRect.right = destRect.left + (int) (point_size * mPictureRatio);
				destRect.bottom = destRect.top + (int) (point_size * mPictureRatio);
		        c.drawBitmap(mPointImg, null, destRect, mControlPaint);
	        }
		}
		// Button 0 never gets a pressed image, since only indices from BUTTON_MODE up are drawn.
		if (mButtonNo >= BUTTON_MODE){
			if (mPortrait){
				destRect.left = mDestRect.left + (int) ((button_pos[mButtonNo * 2 + 1] - button_size / 2) * mPictureRatio);
				destRect.top = mDestRect.top + (int) ((button_pos[mButtonNo * 2] - button_size / 2) * mPictureRatio);
			}else{
				destRect.left = mDestRect.left + (int) ((button_pos[mButtonNo * 2] - button_size / 2) * mPictureRatio);
				destRect.top = mDestRect.top + (int) ((button_pos[mButtonNo * 2 + 1] - button_size / 2) * mPictureRatio);
			}
			destRect.right = destRect.left + (int) (button_size * mPictureRatio);
			destRect.bottom = destRect.top + (int) (button_size * mPictureRatio);
		    c.drawBitmap(mDownImg, null, destRect, mControlPaint);
		}
        // Occupied holes are red; free ones are green, blue, yellow and white by index.
        for (int i = 0; i < mHoleCount; i++){
        	if (mHoleIn[i]){
        		mBallPaint.setARGB(0xff, 0xff, 0, 0);
        	}else{
        		if (i == 0)
        			mBallPaint.setARGB(0xff, 0, 0xff, 0);
        		else if (i == 1)
        			mBallPaint.setARGB(0xff, 0, 0, 0xff);
        		else if (i == 2)
        			mBallPaint.setARGB(0xff, 0xff, 0xff, 0);
        		else if (i == 3)
        			mBallPaint.setARGB(0xff, 0xff, 0xff, 0xff);
        	}
    		c.drawCircle(mHoleX[i], mHoleY[i], mCheckRange, mBallPaint);
        }
        // Restores red, since the same paint then draws the outlines or the crosshair.
        mBallPaint.setARGB(0xff, 0xff, 0, 0);
        if (mViewMode == VIEW_MODE_POLYGON){
			if (m_PolyCount > 0){
				Path path = new Path();
				int point_count = 0;
		       	// Walks the packed point lists, starting a new subpath at each polygon's first
		       	// vertex. No close is added, so each outline is drawn as a polyline.
		       	for (int j = 0; j < m_PolyCount; j++){
			    	path.moveTo(m_PointListX[point_count], m_PointListY[point_count++]);
		       		for (int i = 1; i < m_PointCount[j]; i++){
				    	path.lineTo(m_PointListX[point_count], m_PointListY[point_count++]);
		       		}
		       	}
		    	c.drawPath(path, mBallPaint);
			}
        }else{
        	// mBallX starts at 0, so the crosshair sits at the origin until the first detection.
        	if (mBallX != -1){
        		c.drawLine(mBallX, mBallY - BALL_SIZE, mBallX, mBallY + BALL_SIZE, mBallPaint);
        		c.drawLine(mBallX - BALL_SIZE, mBallY, mBallX + BALL_SIZE, mBallY, mBallPaint);
            }
        }
	}
	/**
	 * Sends the train to its stop position and each present point to straight using raw servo
	 * turns over Bluetooth, whatever back end is selected. mTrainStatus and mPointStatus are left
	 * unchanged.
	 */
	public void InitPosition(){
		MainActivity.mBluetooth.turn(mTrainServo, mStopPosition);
		MainActivity.mBluetooth.turn(mPointServo[0], mStraightPosition[0]);
		if (mPointServo[1] != 0){
			MainActivity.mBluetooth.turn(mPointServo[1], mStraightPosition[1]);
		}
	}
	/**
	 * Turns a button index into an action, usually by toggling stored state through DoCommand. It
	 * then clears the pressed button and redraws; indices outside 0 to 5 only do the clearing.
	 */
	public void DoFunction(int button){
		switch(button){
		case BUTTON_PARAM:
			mParent.openOptionsMenu();
			break;
		case BUTTON_MODE:
			StartAuto();
			break;
		case BUTTON_TRAIN:
			// A stopped train starts in its last direction.
			DoCommand(mTrainStatus == TRAIN_STATUS_STOP ? mTrainDirection : COMMAND_STOP);
			break;
		// The direction button both flips the direction and sets the train moving, because
		// DoCommand starts the train even from a stop.
		case BUTTON_DIRECTION:
			DoCommand(mTrainDirection == COMMAND_BACKWARD ? COMMAND_FORWARD : COMMAND_BACKWARD);
			break;
		case BUTTON_POINT1:
			DoCommand(mPointStatus[0] == POINT_STATUS_BRANCH ? COMMAND_STRAIGHT1 : COMMAND_BRANCH1);
			break;
		case BUTTON_POINT2:
			DoCommand(mPointStatus[1] == POINT_STATUS_BRANCH ? COMMAND_STRAIGHT2 : COMMAND_BRANCH2);
			break;
		}
		mButtonNo = -1;
		invalidate();
	}
	/**
	 * The program file holds comma-separated integers: the flag first, then command, param1 and
	 * param2 for each step, with every value followed by a comma. For example, "1,4,1,0,0,0,0,"
	 * holds flag 1, a STRAIGHT1 step and a STOP step. Text after the last comma is ignored.
	 */
	public void GetProgram(){
		int i;
		FileInputStream fis = null;
		try {
		fis = new FileInputStream(mProgramPath);
		byte [] bytes = new byte[fis.available()];
		fis.read(bytes);
		String strData = new String(bytes);
		int offset = 0;
		int end;
		// count the separators: flag followed by three values per command
		for (i = 0; (end = strData.substring(offset).indexOf(",")) != -1; i++){
			offset += end + 1;
		}
		// In the example above, 7 commas over 3 give 2 steps; the flag's own comma is lost in the
		// integer division.
		mCommand = new int[i / 3];
		mParam1 = new int[i / 3];
		mParam2 = new int[i / 3];
		end = strData.indexOf(",");
		offset = end + 1;
		mFlag = Integer.parseInt(strData.substring(0, end));
		for (i = 0; (end = strData.substring(offset).indexOf(",")) != -1; i++){
			mCommand[i] = Integer.parseInt(strData.substring(offset, offset + end));
			offset += end + 1;
			end = strData.substring(offset).indexOf(",");
			mParam1[i] = Integer.parseInt(strData.substring(offset, offset + end));
			offset += end + 1;
			end = strData.substring(offset).indexOf(",");
			mParam2[i] = Integer.parseInt(strData.substring(offset, offset + end));
			offset += end + 1;
		}
		fis.close();
		}catch(Exception e){
			Log.e("NATOC", "e=" + e.toString());
			try { if (fis != null) fis.close(); } catch (IOException e2) {}
			mFlag = LOOP_BIT;
			mCommand = new int[init_command.length];
			mParam1 = new int[init_command.length];
			mParam2 = new int[init_command.length];
			for (i = 0; i < init_command.length; i++){
				mCommand[i] = init_command[i];
				mParam1[i] = init_param1[i];
				mParam2[i] = init_param2[i];
			}
		}
		// A file flag of 0 runs the program once, after which CheckProgram leaves auto mode.
		mLoopProgram = (mFlag & LOOP_BIT) == LOOP_BIT;
	}
	/**
	 * Converts the touch into design units and hits the first button whose centre lies within half
	 * of button_size (46 units). Example with ratio 1.333 and the panel at (640, 0): a touch at
	 * (699, 59) becomes (44.3, 44.3), 0.4 units from button 0's centre (44, 44), so mButtonNo
	 * becomes BUTTON_PARAM. With the second point absent, its button is not tested.
	 */
	public boolean CheckButton(float x, float y){
		float x1 = (x - mDestRect.left) / mPictureRatio;
		float y1 = (y - mDestRect.top) / mPictureRatio;
		int button_count = mPointServo[1] == 0 ? BUTTON_COUNT - 1 : BUTTON_COUNT;
		float x2, y2;
		for (int i = 0; i < button_count; i++){
			if (mPortrait){
				x2 = button_pos[i * 2 + 1];
				y2 = button_pos[i * 2];
			}else{
				x2 = button_pos[i * 2];
				y2 = button_pos[i * 2 + 1];
			}
			if (((x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1)) < button_size * button_size / 4f){
				mButtonNo = i;
				return true;
			}
		}
		mButtonNo = -1;
		return false;
	}
	/**
	 * Decodes the 22 values in the order GetParameters(int[], boolean) fills them. The program is
	 * reloaded only when the stored path differs from the current one, ignoring case.
	 */
	public void	GetParameters(){
		int[] param = new int[MainActivity.PARAMETER_SIZE];
		String	path = GetParameters(param, false);
		int offset = 0;
		mPortrait = (param[offset] & PORTRAIT_BIT) != 0;
		mToneCheck = (param[offset] & TONECHECK_BIT) != 0;
		mArduino = (param[offset] & ARDUINO_BIT) != 0;
		mEnableFlashAir = (param[offset] & FLASHAIR_BIT) != 0;
		mLogicLow = (param[offset++] & LOGICLOW_BIT) != 0;
		mSensibility = param[offset++];
		mCheckRange = param[offset++];
		mTrainServo = param[offset++];
		mStopPosition = param[offset++];
		mForwardPosition = param[offset++];
		mBackwardPosition = param[offset++];
		for (int i = 0; i < MAX_POINT_COUNT; i++){
			mPointServo[i] = param[offset++];
			mStraightPosition[i] = param[offset++];
			mBranchPosition[i] = param[offset++];
		}
		mHoleCount = param[offset++];
		for (int i = 0; i < MAX_HOLE_COUNT; i++){
    		mHoleX[i] = param[offset++];
    		mHoleY[i] = param[offset++];
		}
		if (!path.equalsIgnoreCase(mProgramPath)){
			mProgramPath = path;
			GetProgram();
		}
	}

	/**
	 * Reads the private settings file, or dummy.dat when dummy is true, into param and returns the
	 * path stored after the fixed block. The layout is a flag byte; sensibility, range and train
	 * servo as unsigned bytes; stop, forward and backward positions as signed bytes; per point an
	 * unsigned servo and signed straight and branch positions; a signed hole count; and each
	 * hole's x and y as big-endian 16-bit values. That is 30 bytes in all.
	 */
	public String GetParameters(int[] param, boolean dummy){
		String	path = "";
		try{
		FileInputStream fis;
		if (dummy)
			fis = getContext().openFileInput("dummy.dat");
		else
			fis = getContext().openFileInput(MainActivity.file_name);
		int length = fis.available();
		byte[] buffer = new byte[length];
		fis.read(buffer);
		int offset = 0;
		int pos = 0;
		param[offset++] = buffer[pos++];
		param[offset++] = buffer[pos++] & 0xff;
		param[offset++] = buffer[pos++] & 0xff;
		param[offset++] = buffer[pos++] & 0xff;
		param[offset++] = buffer[pos++];
		param[offset++] = buffer[pos++];
		param[offset++] = buffer[pos++];
		for (int i = 0; i < MAX_POINT_COUNT; i++){
			param[offset++] = buffer[pos++] & 0xff;
			param[offset++] = buffer[pos++];
			param[offset++] = buffer[pos++];
		}
		param[offset++] = buffer[pos++];
		for (int i = 0; i < MAX_HOLE_COUNT; i++){
			// Example: bytes 0x01, 0x40 give (1 << 8) + 64 = 320, which is how UpdateParameters
			// writes 320, as 320 / 256 and 320 % 256.
			param[offset++] = ((buffer[pos++] << 8) & 0xff00) + (buffer[pos++] & 0xff);
			param[offset++] = ((buffer[pos++] << 8) & 0xff00) + (buffer[pos++] & 0xff);
		}
		// the program path follows the fixed 32 byte parameter block
		path = new String(buffer, MainActivity.PARAMETER_SIZE, length - MainActivity.PARAMETER_SIZE);
		fis.close();
		// accept_agreement is set only when the settings file was read through to here.
		mParent.accept_agreement = true;
		}catch (FileNotFoundException e) {
            // First-run defaults. Flags 45 set TONECHECK_BIT, FLASHAIR_BIT and LOGICLOW_BIT plus
            // bit 0x01, leaving portrait and Arduino off. Sensibility and range are 32; the train
            // is on servo 1 at stop 0, forward -100, backward 100; point 1 is on servo 2; point 2
            // has servo 0, so it is absent. There is one hole, and all four sit at (320, 240), the
            // centre of a landscape capture.
            int offset = 0;
			param[offset++] = 45;
			param[offset++] = 32;
			param[offset++] = 32;
			param[offset++] = 1;
			param[offset++] = 0;
			param[offset++] = -100;
			param[offset++] = 100;
			param[offset++] = 2;
			param[offset++] = 100;
			param[offset++] = -100;
			param[offset++] = 0;
			param[offset++] = -100;
			param[offset++] = 100;
			param[offset++] = 1;
			for (int i = 0; i < MAX_HOLE_COUNT; i++){
				param[offset++] = 320;
				param[offset++] = 240;
			}
        } catch (IOException e) {
        }
		// Also reached after an IOException, with the path still empty. The default lives in
		// NATOC/program.dat on external storage, and the folder of whichever path results is
		// created if missing.
		if (path.length() == 0){
			path = Environment.getExternalStorageDirectory().getPath();
			path += "/NATOC/program.dat";
		}
		File folder = new File(path.substring(0, path.lastIndexOf("/") + 1));
		if (!folder.exists()){
			folder.mkdirs();
		}
		return path;
	}
	/**
	 * Writes the layout GetParameters reads, the fixed block followed by the path bytes. Every
	 * value is cut to one byte, so signed positions must fit -128..127, the other single-byte
	 * fields 0..255, and hole coordinates 0..65535. Write errors are swallowed.
	 */
	public void UpdateParameters(){
		byte[] buffer = new byte[MainActivity.PARAMETER_SIZE];
		FileOutputStream fos = null;
		int offset = 0;
		buffer[offset++] = (byte) ((mPortrait ? PORTRAIT_BIT : 0)
									+ (mToneCheck ? TONECHECK_BIT : 0)
									+ (mArduino ? ARDUINO_BIT : 0)
									+ (mEnableFlashAir ? FLASHAIR_BIT : 0)
									+ (mLogicLow ? LOGICLOW_BIT : 0));
		buffer[offset++] = (byte) mSensibility;
		buffer[offset++] = (byte) mCheckRange;
		buffer[offset++] = (byte) mTrainServo;
		buffer[offset++] = (byte) mStopPosition;
		buffer[offset++] = (byte) mForwardPosition;
		buffer[offset++] = (byte) mBackwardPosition;
		for (int i = 0; i < MAX_POINT_COUNT; i++){
			buffer[offset++] = (byte) mPointServo[i];
			buffer[offset++] = (byte) mStraightPosition[i];
			buffer[offset++] = (byte) mBranchPosition[i];
		}
		buffer[offset++] = (byte) mHoleCount;
		for (int i = 0; i < MAX_HOLE_COUNT; i++){
    		buffer[offset++] = (byte) (mHoleX[i] / 256);
    		buffer[offset++] = (byte) (mHoleX[i] % 256);
    		buffer[offset++] = (byte) (mHoleY[i] / 256);
			buffer[offset++] = (byte) (mHoleY[i] % 256);
		}
		try {
			fos = getContext().openFileOutput(MainActivity.file_name, Context.MODE_PRIVATE);
			fos.write(buffer);
			fos.write(mProgramPath.getBytes());
			fos.close();
		} catch (IOException e) {
			try { if (fos != null) fos.close(); } catch (IOException e2) {}
		}
	}
	/**
	 * Shows a quit question through MainActivity.mDialog and returns false in every case.
	 */
	public boolean CheckFinish(){
		MainActivity.mDialog.show("終了しますか?", 1, false);
		return false;
	}
	/**
	 * Applies the stored orientation to the activity and recomputes the layout rectangles.
	 */
	public void changeOriantation(){
		mParent.setRequestedOrientation(mPortrait ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		setScreenParam();
	}
    /**
     * Compares the frame with the previous one, not with a fixed background, so only what moved
     * between two frames is marked. The offset reads capture row MAP_RATIO*y, column MAP_RATIO*x
     * as one byte per pixel with a row stride of 640. In portrait, map x runs down those rows in
     * reverse and map y across the columns, turning the image a quarter turn. Every frame must be
     * as long as the first, since each is copied into mPrevData.
     */
    public void GetPreview(byte[] data, int format){
		if (mPrevData != null){
	    	int offset;
	    	int color;
			int result;
			int def_count = 0;
	    	for (int y = 0; y < map_height; y++){
    			for (int x = 0; x < map_width; x++){
    				if (mPortrait){
    					offset = ((map_width - x - 1) * capture_height + y) * 4;
    				}else{
    					offset = (capture_width * y + x) * 4;
    				}
					color = mPrevData[offset] & 0xff;
					result = data[offset] & 0xff;
					if (Math.abs(color - result) > mSensibility){
						bitmap[map_width * y + x] = 1;
						def_count++;
					}else{
						bitmap[map_width * y + x] = 0;
					}
    				if (mViewMode == VIEW_MODE_IMAGE){
						if (Math.abs(color - result) > mSensibility){
    		   				bmp_img[map_width * y + x] = 0xffffffff;
						}else{
    		   				bmp_img[map_width * y + x] = 0xff000000;
						}
    				}
	    		}
	    	}
			// Detection runs only when some cell changed; a still frame keeps the last ball
			// position and hole states. A false result from VectrizePoly also skips it.
			if (def_count > 0){	/* check difference */
				if (VectrizePoly(bitmap, map_width, map_height, true)){       	
					GetCenterPoint();
					if (mBallX != -1 && mBallY != -1){
						CheckPosition();
		        	}
				}
			}
			if (mViewMode == VIEW_MODE_IMAGE){
				if (mPreviewImg != null){
					mPreviewImg.recycle();
				}
				mPreviewImg = Bitmap.createBitmap(bmp_img, map_width, map_height, Bitmap.Config.ARGB_8888);
				mPreviewPaint.setAlpha(PREVIEW_ALPHA);
			}else{
				mPreviewPaint.setAlpha(0);
			}
			// At most one step advances per frame, so step timing depends on the frame rate.
			if (mDoAuto){
				CheckProgram();
			}
		}else{
			// The first frame only allocates the copy and starts the counters; detection begins
			// with the second.
			mPrevData = new byte[data.length];	
	    	mFrameCount = 0;
            mStartTime = System.currentTimeMillis();
		}
		System.arraycopy(data, 0, mPrevData, 0, data.length);
    	invalidate();
    }
	/**
	 * Keeps only the outline of each marked region. A set cell whose eight neighbours are all set
	 * is interior (temp 21) and gets cleared, while a set cell with any empty neighbour (temp 1)
	 * survives. Example: a solid 5x5 block keeps its 16 edge cells and loses the 9 inside. The
	 * outermost rows and columns of img are left as they are, and the AND of neighbours relies on
	 * cells holding only 0 or 1.
	 */
	private void shrink(byte[] img, int height, int width){
		int map1;
		int map2;
		int map3;
		byte[] temp = new byte[height * width];
		
    	for (int y = 1; y < height - 1; y++){
    		for (int x = 1; x < width - 1; x++){
    			if (img[y * width + x] != 0){
    				map1 = img[(y - 1) * width + (x - 1)] & img[(y - 1) * width + x] & img[(y - 1) * width + (x + 1)];
    				map2 = img[y * width + (x - 1)] & img[y * width + (x + 1)];
    				map3 = img[(y + 1) * width + (x - 1)] & img[(y + 1) * width + x] & img[(y + 1) * width + (x + 1)];
    				if ((map1 & map2 & map3 & 1) == 1){	// link
    					temp[y * width + x] = 21;
    				}else{
    					temp[y * width + x] = 1;
    				}
    			}else{
    				temp[y * width + x] = 0;
    			}
    		}
    	}
    	for (int y = 1; y < height - 1; y++){
    		for (int x = 1; x < width - 1; x++){
    			if (temp[y * width + x] != 1){
    				img[y * width + x] = 0;
    			}
    		}
    	}
	}

	/**
	 * Traces an outline from (row, col) with the 8-neighbour offsets, writing each visited cell to
	 * listRows/listCols and marking it 3 so the scan in VectrizePoly won't start from it again.
	 * status is the direction of an empty side. It returns the count of recorded cells, 0 when
	 * max_point - 1 is reached, or 1 for an isolated cell, which is marked 2.
	 */
	private int border(byte[] img, int height, int width, int row, int col, byte status, int max_point){
		int start_row;
		int start_col;
		int current_row;
		int current_col;
		int current_status;
		int last_row;
		int last_col;
		int point_count;
		byte sum_connect;

		start_row = row;	
		start_col = col;
		current_row = row;
		current_col = col;
		last_row = -1;
		last_col = -1;
		point_count = 0;
		// Sum of the eight neighbour values; 0 means the start cell is isolated.
		sum_connect = (byte)(img[(row - 1) * width + col - 1] + img[(row - 1) * width + col] + img[(row - 1) * width + col + 1] +
				img[row * width + col - 1] + img[row * width + col + 1] +
				img[(row + 1) * width + col - 1] + img[(row + 1) * width + col] + img[(row + 1) * width + col + 1]);
		if (sum_connect > 0){
			current_status = (status + 4) & 0x7;
			/* search border of this poly. */
			do{
				// A cell holding 99 ends the trace at once, after it is recorded.
				if (img[current_row * width + current_col] == 99){
					listRows[point_count] = current_row;
					listCols[point_count++] = current_col;
					return point_count;
				}
				/* save current coordinates */
				row = current_row;
				col = current_col;
				listRows[point_count] = row;		/* relation between list */
				listCols[point_count] = col;		/* relation between list */
				img[row * width + col] = 3;	/* go status */
				point_count++;						/* to increase counter */
				// Adding 4 turns the direction back toward the cell just left. The search then
				// starts one code past that, so the walk keeps the region on a fixed side.
				current_status = (current_status + 4) & 0x7;
				// The search always ends: for the start cell sum_connect showed a set neighbour,
				// and for any later cell the cell just left is marked 3.
				do{
					current_status = (current_status + 1) & 0x07;
					current_row = row + rowOffsets[current_status];
					current_col = col + colOffsets[current_status];
				}while (img[current_row * width + current_col] == 0);				/* search next dot */
/* first detected connect */
				if (last_row < 0){
					// last_col takes the first direction leaving the start cell, and the next pass
					// copies it into last_row. The outer loop stops when the walk is back at the
					// start cell and about to leave it the same way, so the start cell is recorded
					// at both ends of the list.
					if (last_col < 0){
						last_col = current_status;
					}else{
						last_row = last_col;
					}
				}

				// Running out of room returns 0, which makes VectrizePoly give up on the whole
				// frame.
				if (point_count >= max_point - 1){
					return 0;
				}
			}while ((row != start_row || col != start_col) || current_status != last_row);
		}else{
			/* No connect */
			listRows[point_count] = start_row;		/* relation between list */
			listCols[point_count] = start_col;		/* relation between list */
			img[row * width + col] = 2;	/* return status */
			point_count++;								/* to increase counter */
		}
		return point_count;
	}

/**
 * Turns the raw trace into polygon vertices. A cell becomes a vertex when it is first or last in
 * the trace, or when its step to the next cell differs from the step before. Vertices are scaled
 * by MAP_RATIO into capture pixels and stored from m_TotalPoint on, without advancing it. Example:
 * the trace (5,5),(5,6),(5,7),(5,8),(6,8) yields (5,5),(5,6),(5,8),(6,8), because (5,7) repeats
 * the rightward step.
 */
int get_list_point(int list_length, int width, int height){
	int poly_count;
	short i;
	short b;
	byte code_direction, pre_direction;
	int max_row = 0;
	int min_row = height;
	int max_col = 0;
	int min_col = width;
	
	poly_count = 0;
	pre_direction = CA_EA_NON;
/* make polyline list of this polygon */
	for (i = 0; i < list_length; i++){
		code_direction = CA_EA_MARK;		/* mark mode : start or end */
		if (i > 0 && i < list_length - 1){
			b = (short)(i + 1);
			if (listRows[b] > listRows[i]){
				if (listCols[b] > listCols[i]){
					code_direction = CA_EA_RIGHTDOWN;
				}else if (listCols[b] < listCols[i]){
					code_direction = CA_EA_LEFTDOWN;
				}else{
					code_direction = CA_EA_DOWN;
				}
			}else if (listRows[b] < listRows[i]){
				if (listCols[b] > listCols[i]){
					code_direction = CA_EA_RIGHTUP;
				}else if (listCols[b] < listCols[i]){
					code_direction = CA_EA_LEFTUP;
				}else{
					code_direction = CA_EA_UP;
				}
			}else{
				if (listCols[b] > listCols[i]){
					code_direction = CA_EA_RIGHT;
				}else if (listCols[b] < listCols[i]){
					code_direction = CA_EA_LEFT;
				}else{
					code_direction = CA_EA_NON;		/* very strange */
				}
			}
		}
		if (code_direction == CA_EA_MARK || pre_direction != code_direction){
			// Stops taking vertices one short of the end of the shared buffer.
			if ((m_TotalPoint + poly_count) >= MAX_POLY_POINT * MAX_POLY_LIST - 1){
				break;
			}
			m_PointListY[m_TotalPoint + poly_count] = listRows[i] * MAP_RATIO;	
			m_PointListX[m_TotalPoint + poly_count] = listCols[i] * MAP_RATIO;
			
			poly_count++;
			if (listRows[i] < min_row) min_row = listRows[i];
			if (listRows[i] > max_row) max_row = listRows[i];
			if (listCols[i] < min_col) min_col = listCols[i];
			if (listCols[i] > max_col) max_col = listCols[i];
		}
		pre_direction = code_direction;
	}
	// Bounding box over the kept vertices, converted to capture pixels.
	mPolyWidth = (max_col - min_col) * MAP_RATIO;
	mPolyHeight = (max_row - min_row) * MAP_RATIO;
	return poly_count;
}

/**
 * Returns false when a trace overflows, leaving this frame's polygons unused. Otherwise it returns
 * true, even when no polygon was accepted.
 */
private boolean VectrizePoly(byte[] bitmap, int width, int height, boolean do_shrink){
/* load point list at while loop for multipoly */
	int col, row, offset;
	int point_count;
	int max_point;
	int list_length;

	byte direction = CA_EA_NON;

	m_PolyCount = 0;
	max_point = MAX_POLY_POINT * MAX_POLY_LIST;
	m_TotalPoint = 0;
	/* 左と右に壁を作る */
	for (row = 0; row < height; row++){
		bitmap[row * width + width - 1] = 0;
	}
	for (row = 0; row < height; row++){
		bitmap[row * width] = 0;
	}
	/* 上下に壁を作る */
	for (col = 1; col < width - 1; col++){
		bitmap[col] = 0;
		bitmap[(height - 2) * width + col] = 0;
	}

	if (do_shrink){
		shrink(bitmap, height, width);
	}
	for (row = 1; row < height - 1; row++){
		for (col = 1; col < width - 1; col++){
			offset = row * width + col;
			// Starts a trace at each cell still marked 1 that has an empty 4-neighbour. The first
			// empty side, tried in the order down, left, up, right, tells border where the outside
			// lies.
			if (bitmap[offset] == 1 &&
				//	found if any side is 0, start checking
				(bitmap[offset + 1] == 0 ||	bitmap[offset - width] == 0 ||
				 bitmap[offset - 1] == 0 || bitmap[offset + width] == 0)){
// start point of border
// decide first direction
				if (bitmap[offset + width] == 0){
					direction = CA_EA_DOWN;
				}else if (bitmap[offset - 1] == 0){
					direction = CA_EA_LEFT;
				}else if (bitmap[offset - width] == 0){
					direction = CA_EA_UP;
				}else if (bitmap[offset + 1] == 0){
					direction = CA_EA_RIGHT;
				}

				list_length = border(bitmap, height, width, row, col, direction, max_point);
				if (list_length == 0){
					return false;
				}
				point_count = get_list_point(list_length, width, height);
				// A polygon is accepted only if there are fewer than 31 accepted so far and it has
				// at least 4 vertices. Its bounding box must be more than 8 and less than 32
				// capture pixels on each side (3 to 7 map cells), with height over width strictly
				// between 0.5 and 2. The size tests come first, so the ratio never divides by
				// zero. A rejected polygon leaves m_TotalPoint alone, so the next one overwrites
				// its vertices.
				if (m_PolyCount >= MAX_POLY_LIST - 1 
						|| point_count < MIN_POLY_POINT 
						|| (m_TotalPoint + point_count) >= MAX_POLY_POINT * MAX_POLY_LIST * MAX_POLY_LIST 
					|| mPolyWidth <= MAX_HOLE_COUNT * 2 
					|| mPolyHeight <= MAX_HOLE_COUNT * 2 
					|| mPolyWidth >= MAX_HOLE_COUNT * MAX_HOLE_COUNT * 2
					|| mPolyHeight >= MAX_HOLE_COUNT * MAX_HOLE_COUNT * 2
					 || ((float)mPolyHeight / (float)mPolyWidth <= 0.5f || (float)mPolyHeight / (float)mPolyWidth >= 2.0f)
					)
				{
					continue;
				}
				m_PointCount[m_PolyCount++] = point_count;
				m_TotalPoint += point_count;
			}
		}
	}

	return true;
}
/////////////////////////////////////////////////////////////////////
//
//	center of gravity of one poly
//
/////////////////////////////////////////////////////////////////////
private void get_center_point(int[] point, int[]pointx, int[]pointy, int offset, int npoints){
	int j;
	double d;
	double s = 0;
	double ptx, pty;
	int nx = 0, ny = 0;

	if (npoints < 3){
		point[1] = point[0] = -1;
	}else{
		double lx = 0.0, ly = 0.0;
		nx = pointx[offset] + pointx[offset + 1];
		ny = pointy[offset] + pointy[offset + 1];
		for (j = 2; j < npoints; j++){	
			d = Math.abs(((double)(pointx[offset + j - 1] - pointx[offset]) 
				* (double)(pointy[offset + j] - pointy[offset])
				- (double)(pointy[offset + j - 1] - pointy[offset]) 
				* (double)(pointx[offset + j] - pointx[offset])) / 2.0);
			ptx = (double)(pointx[offset] + pointx[offset + j - 1] + pointx[offset + j]) / 3.0;
			pty = (double)(pointy[offset] + pointy[offset + j - 1] + pointy[offset + j]) / 3.0;
			lx += d * ptx;
			ly += d * pty;
			s += d;
			nx += pointx[offset + j];
			ny += pointy[offset + j];
		}
		if (s == 0.0){
			point[0] = nx / npoints;
			point[1] = ny / npoints;
		
		}else{
			point[0] = (int)(lx / s);
			point[1] = (int)(ly / s);
		}
	}
}
/**
 * One polygon gives its centroid, and two give the midpoint of their centroids. Three or more give
 * the centroid of the polygon formed by the centroids in list order. With none, get_center_point
 * receives 0 points and the ball becomes (-1, -1).
 */
private void GetCenterPoint(){
	int i, point_count;
	int[]point = new int[2];
	
	point_count = 0;
	for (i = 0; i < m_PolyCount; i++){
		get_center_point(point, m_PointListX, m_PointListY, point_count, m_PointCount[i]);
		m_PolyCenterX[i] = point[0];
		m_PolyCenterY[i] = point[1];
		point_count += m_PointCount[i];
	}
	// center of gravity of all points
	if (m_PolyCount == 1){
		mBallX = m_PolyCenterX[0];
		mBallY = m_PolyCenterY[0];
	}else if (m_PolyCount == 2){
		mBallX = (m_PolyCenterX[0] + m_PolyCenterX[1]) / 2;
		mBallY = (m_PolyCenterY[0] + m_PolyCenterY[1]) / 2;
	}else{
		get_center_point(point, m_PolyCenterX, m_PolyCenterY, 0, m_PolyCount);
		mBallX = point[0];
		mBallY = point[1];
	}
}

/**
 * Sound n is the file sound/n.wav beside the program file; for example, .../NATOC/program.dat and
 * n = 3 give .../NATOC/sound/3.wav. The value 0 stops playback. The player is created on first use
 * and reused, and errors are only printed, so the program step still advances.
 */
private void PlaySound(int no, boolean do_loop){
	String data_source;
	try {
		if (mSoundPlayer == null)
			mSoundPlayer = new MediaPlayer();
		if (no == 0){
			if (mSoundPlayer.isPlaying())
				mSoundPlayer.stop();
		}else{
			data_source = mProgramPath.substring(0, mProgramPath.lastIndexOf('/'));
			data_source = String.format("%s/sound/%d.wav", data_source, no);
			mSoundPlayer.reset();
    		mSoundPlayer.setDataSource(data_source);
    		mSoundPlayer.setLooping(do_loop);
	    	mSoundPlayer.prepare();
	    	mSoundPlayer.start();
		}
	} catch (IllegalArgumentException e) {
		e.printStackTrace();
	} catch (IllegalStateException e) {
		e.printStackTrace();
	} catch (IOException e) {
		e.printStackTrace();
	}
}
	/**
	 * Sends a command only when it changes the stored state, so repeating a command sends nothing.
	 * Each change goes to one back end: FlashAir if enabled, otherwise the Arduino protocol,
	 * otherwise a raw servo position over Bluetooth. FlashAir gets index -1 for train changes and
	 * 0 to 3 for point 1 straight, point 1 branch, point 2 straight and point 2 branch. The
	 * Arduino path addresses a point's branch side as its servo number plus one.
	 */
	private void DoCommand(int command){
		switch (command){
		case COMMAND_FORWARD:
			// The direction is stored even when the train is already running forward.
			mTrainDirection = command;
			if (mTrainStatus != TRAIN_STATUS_FORWARD){
				mTrainStatus = TRAIN_STATUS_FORWARD;
				if (mEnableFlashAir){
					MainActivity.mFlashAir.send(-1, mTrainStatus, 0);
				}else if (mArduino){
					MainActivity.mBluetooth.train(mTrainServo, 1);
				}else{
					MainActivity.mBluetooth.turn(mTrainServo, mForwardPosition);
				}
			}
			break;
		case COMMAND_BACKWARD:
			mTrainDirection = command;
			if (mTrainStatus != TRAIN_STATUS_BACKWARD){
				mTrainStatus = TRAIN_STATUS_BACKWARD;
				if (mEnableFlashAir){
					MainActivity.mFlashAir.send(-1, mTrainStatus, 0);
				}else if (mArduino){
					MainActivity.mBluetooth.train(mTrainServo, -1);
				}else{
					MainActivity.mBluetooth.turn(mTrainServo, mBackwardPosition);
				}
			}
			break;
		case COMMAND_STRAIGHT1:
			if (mPointStatus[0] != POINT_STATUS_STRAIGHT){
				mPointStatus[0] = POINT_STATUS_STRAIGHT;
				if (mEnableFlashAir){
					MainActivity.mFlashAir.send(0, mTrainStatus, mStopPosition);
				}else if (mArduino){
					MainActivity.mBluetooth.point(mPointServo[0], mStopPosition);
				}else{
					MainActivity.mBluetooth.turn(mPointServo[0], mStraightPosition[0]);
				}
			}
			break;
		case COMMAND_BRANCH1:
			if (mPointStatus[0] != POINT_STATUS_BRANCH){
				mPointStatus[0] = POINT_STATUS_BRANCH;
				if (mEnableFlashAir){
					MainActivity.mFlashAir.send(1, mTrainStatus, mStopPosition);
				}else if (mArduino){
					MainActivity.mBluetooth.point(mPointServo[0] + 1, mStopPosition);
				}else{
					MainActivity.mBluetooth.turn(mPointServo[0], mBranchPosition[0]);
				}
			}
			break;
		case COMMAND_STRAIGHT2:
			if (mPointStatus[1] != POINT_STATUS_STRAIGHT){
				mPointStatus[1] = POINT_STATUS_STRAIGHT;
				if (mEnableFlashAir){
					MainActivity.mFlashAir.send(2, mTrainStatus, mStopPosition);
				}else if (mArduino){
					MainActivity.mBluetooth.point(mPointServo[1], mStopPosition);
				}else{
					MainActivity.mBluetooth.turn(mPointServo[1], mStraightPosition[1]);
				}
			}
			break;
		case COMMAND_BRANCH2:
			if (mPointStatus[1] != POINT_STATUS_BRANCH){
				mPointStatus[1] = POINT_STATUS_BRANCH;
				if (mEnableFlashAir){
					MainActivity.mFlashAir.send(3, mTrainStatus, mStopPosition);
				}else if (mArduino){
					MainActivity.mBluetooth.point(mPointServo[1] + 1, mStopPosition);
				}else{
					MainActivity.mBluetooth.turn(mPointServo[1], mBranchPosition[1]);
				}
			}
			break;
		case COMMAND_STOP:
			if (mTrainStatus != TRAIN_STATUS_STOP){
				mTrainStatus = TRAIN_STATUS_STOP;
				if (mEnableFlashAir){
					MainActivity.mFlashAir.send(-1, mTrainStatus, 0);
				}else if (mArduino){
					MainActivity.mBluetooth.train(mTrainServo, 0);
				}else{
					MainActivity.mBluetooth.turn(mTrainServo, mStopPosition);
				}
			}
			break;
		}
	}
	/**
	 * Quadrants of the capture area are 1 top left, 2 top right, 3 bottom right and 4 bottom left;
	 * a ball on a centre line gives 0 and changes nothing. A new area is accepted only if it
	 * equals the previous area plus the train status, with 0 wrapping to 4 and 5 to 1. So forward
	 * runs 1, 2, 3, 4, backward runs 4, 3, 2, 1, and a stopped train accepts none.
	 */
	private void CheckPosition(){
		int current_area = 0;
		if (mBallY < capture_height / 2){
			if (mBallX < capture_width / 2){
				current_area = 1;
			}else if (mBallX > capture_width / 2){
				current_area = 2;
				mCheckArea = true;
			}
		}else if (mBallY > capture_height / 2){
			if (mBallX > capture_width / 2){
				current_area = 3;
			}else if (mBallX < capture_width / 2){
				current_area = 4;
			}
		}
		if (current_area > 0 && current_area != mCurrentArea){
			int check_area;
			// Before any area is known, -1 wraps to 4, so tracking starts only once the ball is
			// seen in area 4.
			if (mCurrentArea == -1){
				check_area = mCurrentArea;
			}else{
				check_area = mCurrentArea + mTrainStatus;
			}
			if (check_area < 1){
				check_area = 4;
			}else if (check_area > 4){
				check_area = 1;
			}
			if (current_area == check_area){
				// A loop is counted on entering area 4 if the ball was seen in area 2 since the
				// last count; for example, forward 4, 1, 2, 3, 4 adds one.
				if (mCheckArea && current_area == 4){
					mLoopCount++;
					mCheckArea = false;
				}
				mCurrentArea = current_area;
			}
		}
    	// The beep sounds only on the frame a hole changes from empty to occupied.
    	for (int i = 0; i < mHoleCount; i++){
			if (CheckHole(i)){
				if (mHoleIn[i] == false){
					if (mToneCheck && toneGenerator != null){
						toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP);
					}
				}
        		mHoleIn[i] = true;
			}else{
        		mHoleIn[i] = false;
			}
    	}
		mPrevX = mBallX;
		mPrevY = mBallY;
	}
	/**
	 * Runs the current step once per call while auto is on and advances at most one step. Past the
	 * end, a looping program restarts at step 0; otherwise the mode button handler turns auto off.
	 */
	private void CheckProgram(){
		if (mProgramStep >= mCommand.length){
			if (mLoopProgram == false){
				DoFunction(BUTTON_MODE);
				return;
			}else{
				mProgramStep = 0;
				mProgramTimer = 0;
			}
		}
		int command = mCommand[mProgramStep];
		int param1 = mParam1[mProgramStep];
		int param2 = mParam2[mProgramStep];
		switch (command){
		case COMMAND_FORWARD:
		case COMMAND_BACKWARD:
			// Starting the movement resets the loop count, so param1 counts loops from this step.
			// The step ends once mLoopCount reaches param1 and, if param2 is not 0, the ball is in
			// area param2. Example: FORWARD 2,1 needs two counted loops and then area 1.
			if ((command == COMMAND_FORWARD && mTrainStatus != TRAIN_STATUS_FORWARD)
					|| (command == COMMAND_BACKWARD && mTrainStatus != TRAIN_STATUS_BACKWARD)){
				mLoopCount = 0;
				DoCommand(command);
			}
			if (mLoopCount >= param1){
				if (param2 == 0 || param2 == mCurrentArea)
					mProgramStep++;
			}
			break;
		case COMMAND_STRAIGHT1:
		case COMMAND_BRANCH1:
			if (param2 == 0 || param2 == mCurrentArea){
				// param1 2 turns codes 4 and 5 into 6 and 7, which is the only way a program
				// reaches point 2. param2 gates on the area as above.
				if (param1 == 2){
					command += 2;
				}
				DoCommand(command);
				mProgramStep++;
			}
			break;
		case COMMAND_SENSOR:
			// param1 is a 1-based hole number; the step waits until that hole was occupied on the
			// last checked frame.
			if (mHoleIn[param1 - 1]){
				mProgramStep++;
			}
			break;
		case COMMAND_STOP:
			DoCommand(command);
			mProgramStep++;
			break;
		case COMMAND_TIMER:
			// A value of 0 means no deadline yet, so the first pass only sets one. Example: TIMER
			// 2,500 sets a deadline 2500 ms ahead.
			if (mProgramTimer == 0){
				mProgramTimer = System.currentTimeMillis() + param1 * 1000 + param2;
			}
			else if (System.currentTimeMillis() >= mProgramTimer){
				mProgramStep++;
				mProgramTimer = 0;
			}
			break;
		case COMMAND_SOUND:
			PlaySound(param1, param2 == 1);
			mProgramStep++;
			break;
		}
	}
	/**
	 * The test is strict, so a ball exactly mCheckRange away is outside; with no ball, no hole is
	 * hit.
	 */
	private boolean CheckHole(int no){
		boolean ret = false;
		int px = mHoleX[no];
		int py = mHoleY[no];
		if (mBallX != -1){
			if ((px - mBallX) * (px - mBallX) + (py - mBallY) * (py - mBallY) < mCheckRange * mCheckRange){
				ret = true;
			}
		}
		return ret;
	}
	private void StartAuto(){
		// The train stops and point 1 is set straight, both when entering and when leaving auto.
		DoCommand(COMMAND_STOP);
		DoCommand(COMMAND_STRAIGHT1);
		// Leaving auto also releases the sound player. Entering resets the step, loop count and
		// timer, then runs the first step at once instead of waiting for the next frame.
		if (mDoAuto){
			mDoAuto = false;
			if (mSoundPlayer != null){
				mSoundPlayer.release();
				mSoundPlayer = null;
			}
		}else{
			mProgramStep = 0;
			mLoopCount = 0;
			mProgramTimer = 0;
			mDoAuto = true;
			CheckProgram();
		}
	}
}
