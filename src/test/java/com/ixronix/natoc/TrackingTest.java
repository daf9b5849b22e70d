/*
 * Drives MainActivity under Robolectric to check block tracking, area and loop counting, hole
 * detection and dragging, and the step program that runs in auto mode. open() starts the app and
 * accepts the disclaimer if one is shown. It then replays the surface callbacks for a 640x480
 * preview and takes the app's camera, so frame() can feed it made-up NV21 buffers with bright
 * blocks. Each test then reads Screen's fields, many through reflection, and the values collected
 * in card.received. open() must run before frame(), show() or field(), because they use app,
 * camera and app.mScreen.
 */
package com.ixronix.natoc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.media.MediaPlayer;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToneGenerator;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 3 and 4: frames from the camera shadow are tracked; holes are dragged and saved. */
public class TrackingTest extends AppHarness {
	protected MainActivity app;
	private Camera camera;

	/** Starts the app with the preview running, as the host's surface callbacks do. */
	protected void open() throws Exception {
		app = start();
		if (dialog() != null) answer(true);
		SurfaceHolder holder = app.mHolder;
		app.surfaceCreated(holder);
		app.surfaceChanged(holder, 0, 640, 480);
		// mCamera is read by reflection because the shadow's invokePreviewCallback must be called
		// on the very Camera object the app holds.
		camera = ReflectionHelpers.getField(app, "mCamera");
		// A dark first frame gives the first block something to be compared against.
		frame();
	}

	/** Hands one NV21 frame to the preview callback; blocks are x, y, width, height in 160x120 map pixels. */
	protected void frame(int... blocks) {
		// 640*480*3/2 = 460800 bytes, the NV21 size for a 640x480 preview: a 307200-byte luma
		// plane, then chroma. Map pixel (x, y) lights luma byte (640*y + x)*4 = 2560*y + 4*x,
		// which is row 4*y, column 4*x. For the last map pixel, (159, 119), that is byte 305276,
		// still inside the luma plane. Only one luma byte per map pixel is set to 200; every other
		// byte stays 0.
		byte[] data = new byte[640 * 480 * 3 / 2];
		// blocks is read four values at a time, so a length that is not a multiple of four throws
		// ArrayIndexOutOfBoundsException on the last group.
		for (int b = 0; b < blocks.length; b += 4)
			for (int y = blocks[b + 1]; y < blocks[b + 1] + blocks[b + 3]; y++)
				for (int x = blocks[b]; x < blocks[b] + blocks[b + 2]; x++)
					data[(640 * y + x) * 4] = (byte) 200;
		shadowOf(camera).invokePreviewCallback(data);
	}

	/** The block appears on a dark frame, so only its new place differs. */
	protected void show(int x, int y) {
		frame();
		frame(x, y, 5, 5);
	}

	protected int field(String name) {
		// A missing field makes ReflectionHelpers throw, and a null value fails when it is unboxed
		// to int.
		return ReflectionHelpers.<Integer>getField(app.mScreen, name);
	}

	@Test
	public void blockIsOutlinedAndCentredAndOddShapesIgnored() throws Exception {
		open();
		show(20, 20);
		// The 5x5 block covers map 20..24, which lights luma rows and columns 80, 84, 88, 92 and
		// 96, so its centre is 88 in preview pixels. The delta of 4 allows for rounding.
		assertEquals(88, field("mBallX"), 4);
		assertEquals(88, field("mBallY"), 4);
		frame(); // the block leaves: its outline is seen once more where it was
		assertEquals(88, field("mBallX"), 4);
		int[][] odd = {{2, 2}, {10, 10}, {7, 4}, {4, 7}}; // too small, too large, too flat, too tall
		for (int[] size : odd) {
			// Each odd block sits at map (60, 60) and must leave mBallX at -1. The frame() after
			// it makes the next shape follow a dark frame.
			frame(60, 60, size[0], size[1]);
			assertEquals(-1, field("mBallX"));
			frame();
		}
	}

	@Test
	public void areaFollowsTheTravelDirectionAndCountsLoops() throws Exception {
		open();
		// Block centres at map (40, 30), (120, 30), (120, 90) and (40, 90) fall at 160,120 /
		// 480,120 / 480,360 / 160,360 in preview pixels, one in each quarter of the 640x480 frame.
		show(38, 28); // area 1 is not a start
		assertEquals(-1, field("mCurrentArea"));
		show(38, 88);
		assertEquals(4, field("mCurrentArea"));
		show(118, 88); // stopped: the area stays
		assertEquals(4, field("mCurrentArea"));
		tap(app.mScreen, Screen.BUTTON_TRAIN); // forward
		show(118, 88); // area 3 is behind
		assertEquals(4, field("mCurrentArea"));
		// After the forward tap, one clockwise round from area 1 back to area 4 makes mLoopCount
		// 1, and the area ends where it began.
		int[][] lap = {{38, 28}, {118, 28}, {118, 88}, {38, 88}};
		for (int[] at : lap) show(at[0], at[1]);
		assertEquals(4, field("mCurrentArea"));
		assertEquals(1, field("mLoopCount"));
	}

	@Test
	public void holeLightsAndBeepsOnEntryOnly() throws Exception {
		open();
		// Map 78..82 by 58..62 centres the block on map (80, 60), which times 4 is 320,240.
		show(78, 58); // over the hole at 320,240
		boolean[] in = ReflectionHelpers.getField(app.mScreen, "mHoleIn");
		assertTrue(in[0]);
		// ShadowToneGenerator records each tone the app starts, so the count shows exactly one
		// beep for the entry.
		assertEquals(1, ShadowToneGenerator.getPlayedTones().size());
		// The same place again, even with a dark frame between, must not add a tone.
		show(78, 58);
		assertEquals(1, ShadowToneGenerator.getPlayedTones().size());
		// in holds the array the field refers to, so it sees what Screen writes into it later.
		show(20, 20);
		assertEquals(false, in[0]);
	}

	@Test
	public void draggedHoleMovesAndIsSaved() throws Exception {
		open();
		touch(app.mScreen, MotionEvent.ACTION_DOWN, 300, 250);
		touch(app.mScreen, MotionEvent.ACTION_MOVE, 150, 400);
		// These are checked after the move alone, so the hole moves while it is dragged, before
		// ACTION_UP.
		assertEquals(50, app.mScreen.mHoleX[0]);
		assertEquals(400, app.mScreen.mHoleY[0]);
		touch(app.mScreen, MotionEvent.ACTION_UP, 50, 700); // clamped to the frame
		// 0 and 479 are the low x limit and high y limit of the 640x480 frame.
		assertEquals(0, app.mScreen.mHoleX[0]);
		assertEquals(479, app.mScreen.mHoleY[0]);
		// The file is read only after the harness's controller has torn the activity down, so
		// these checks show the save has happened by then.
		controller.pause().stop().destroy();
		byte[] saved = Files.readAllBytes(new File(app.getFilesDir(), MainActivity.file_name).toPath());
		// The hole's x and y are stored big-endian at bytes 14-15 and 16-17. The low byte is
		// masked because Java bytes are signed. For 479, the bytes are 1 and (byte) 223 = -33, and
		// 1*256 + (-33 & 0xff) = 479.
		assertEquals(0, saved[14] * 256 + (saved[15] & 0xff));
		assertEquals(479, saved[16] * 256 + (saved[17] & 0xff));
	}

	private String program(String text) throws Exception {
		// Writes the text to a new temporary folder and hands its path to save with params(45)
		// before open, so the app finds the program when it starts. The path is returned for later
		// edits and for files placed beside it.
		File file = new File(tmp.newFolder(), "program.dat");
		Files.write(file.toPath(), text.getBytes());
		save(params(45), file.getPath());
		return file.getPath();
	}

	@Test
	public void autoModeRunsTheProgramStepByStep() throws Exception {
		// forward 1 loop; point 2 branch at area 1; wait for hole 1; 100 ms; sound 3 looping; sound off; stop
		String path = program("0,1,1,0,5,2,1,7,1,0,3,0,100,6,3,1,6,0,0,0,0,0,");
		String sound = path.replace("program.dat", "sound/3.wav");
		// The test expects sound 3 to be looked up as sound/3.wav beside the program file.
		// Registering a 1000 ms length with no preparation delay lets the shadow MediaPlayer
		// prepare and play that source.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(sound), new ShadowMediaPlayer.MediaInfo(1000, 0));
		open();
		// One write reaches card.received during start-up, before auto mode is on.
		waitFor(() -> card.received.size() == 1);
		tap(app.mScreen, 1); // mode: auto on, first step at once
		waitFor(() -> card.received.size() == 2);
		// This lap from area 4 round to area 4 completes step 1's single loop. The program then
		// sits at the point step until area 1 is entered at the next show.
		int[][] lap = {{38, 88}, {38, 28}, {118, 28}, {118, 88}, {38, 88}};
		for (int[] at : lap) show(at[0], at[1]);
		assertEquals(2, card.received.size()); // the point waits for area 1
		show(38, 28);
		show(78, 58); // over the hole
		frame();
		// 150 ms outlasts the 100 ms wait step, so the next frame finds the timer done.
		Thread.sleep(150);
		frame(); // timer done
		frame(); // sound started
		MediaPlayer player = ReflectionHelpers.getField(app.mScreen, "mSoundPlayer");
		assertEquals(DataSource.toDataSource(sound), shadowOf(player).getDataSource());
		assertTrue(player.isPlaying() && player.isLooping());
		// This frame takes the sound-off step.
		frame();
		assertEquals(false, player.isPlaying());
		frame(); // stop
		frame(); // the end, without loop, ends auto mode
		assertEquals(false, ReflectionHelpers.<Boolean>getField(app.mScreen, "mDoAuto"));
		// logic low: idle, forward, point 2 branch pulse and reset, stop
		waitFor(() -> card.received.equals(Arrays.asList(31, 29, 12, 29, 31)));
	}

	@Test
	public void loopingProgramRestartsUntilTheModeButton() throws Exception {
		// Loop flag 1 with a single stop step. Two frames run past the stop, and mDoAuto stays
		// true because the program starts again.
		program("1,0,0,0,");
		open();
		tap(app.mScreen, 1);
		frame();
		frame();
		assertTrue(ReflectionHelpers.<Boolean>getField(app.mScreen, "mDoAuto"));
		// Only a second tap of button 1, the mode button, turns auto mode off.
		tap(app.mScreen, 1);
		assertEquals(false, ReflectionHelpers.<Boolean>getField(app.mScreen, "mDoAuto"));
	}

	@Test
	public void programFileIsReadOrReplacedByTheDefault() throws Exception {
		String path = program("0,3,2,500,4,2,3,");
		open();
		Screen screen = app.mScreen;
		// The triples (3, 2, 500) and (4, 2, 3) are split across mCommand, mParam1 and mParam2,
		// one index per step. The leading 0 makes mLoopProgram false.
		assertArrayEquals(new int[] {3, 4}, screen.mCommand);
		assertArrayEquals(new int[] {2, 2}, screen.mParam1);
		assertArrayEquals(new int[] {500, 3}, screen.mParam2);
		assertEquals(false, screen.mLoopProgram);
		// A value that is not a number makes GetProgram fall back to a default of 9 steps with
		// looping on.
		Files.write(new File(path).toPath(), "0,x,".getBytes());
		screen.GetProgram();
		assertEquals(9, screen.mCommand.length);
		assertTrue(screen.mLoopProgram);
		screen.mProgramPath = path + ".missing";
		// mCommand is set to null first, so the length check cannot pass on the old array.
		screen.mCommand = null;
		screen.GetProgram();
		assertEquals(9, screen.mCommand.length);
	}
}
