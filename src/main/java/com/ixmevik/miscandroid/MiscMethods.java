/*
 * Collects static Android helpers that share no state and take a Context or Activity on each call.
 * The intent launchers and copy each wrap their work in a try block, print any exception and
 * return false, so callers branch on the boolean instead of catching. The two playAudio overloads
 * build the same dialog around a MediaPlayer subclass whose start, pause and stop drive a
 * self-rescheduling timer that moves a SeekBar and a time label formatted by
 * millisToPrintableString. The file helpers copy bytes through the xor stream classes of the same
 * library, and isInteger checks digits against a radix.
 */
package com.ixmevik.miscandroid;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.ClipboardManager;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ixmevik.miscandroid.xor.UnxoredInputStream;
import com.ixmevik.miscandroid.xor.XoredOutputStream;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public class MiscMethods {

	/**
	 * Get the smallest screen dimension size
	 * 
	 * @param c
	 *            the context
	 * @return the display min size
	 */
	@SuppressLint("NewApi")
	public static int getDisplayMinSize(final Context c) {
		// The cast to Activity means a plain Context throws ClassCastException here; the window
		// manager's default display is what gets measured.
		final Display display = ((Activity) c).getWindowManager().getDefaultDisplay();
		int minSize;
		// Below API 13 Display.getSize does not exist, so getHeight and getWidth are used; both
		// branches return the shorter side, e.g. 1080 for a 1080x1920 portrait display.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
			minSize = Math.min(display.getHeight(), display.getWidth());
		} else {
			final Point size = new Point();
			display.getSize(size);
			minSize = Math.min(size.y, size.x);
		}
		return minSize;
	}

	/**
	 * Copies in byte by byte into the file at the given path through XoredOutputStream with key;
	 * createNewFile leaves an existing file in place, and FileOutputStream then truncates it
	 * before writing.
	 */
	public static void xorFile(final File in, final String file, final int key) throws Exception {
		final File f = new File(file);
		f.createNewFile();
		final DataInputStream di = new DataInputStream(new FileInputStream(in));
		final XoredOutputStream dos = new XoredOutputStream(new FileOutputStream(f), key);
		while (di.available() > 0) {
			dos.write(di.readByte());
		}
		di.close();
		dos.close();

	}

	/**
	 * Reverse of xorFile: reads from the xored file through UnxoredInputStream, which takes no key
	 * here, and writes each value of read() as one byte to the given path.
	 */
	public static void unxorFile(final File xored, final String file) throws Exception {
		final File f = new File(file);
		f.createNewFile();
		final UnxoredInputStream di = new UnxoredInputStream(new FileInputStream(xored));
		final DataOutputStream dos = new DataOutputStream(new FileOutputStream(f));
		while (di.available() > 0) {
			dos.writeByte((byte) di.read());
		}
		di.close();
		dos.close();

	}

	/**
	 * Recurses depth first, so the read-only result holds only non-directory entries from dir and
	 * all its subdirectories, in listFiles order; an empty directory gives an empty list, and a
	 * dir that listFiles reports as null makes the loop throw NullPointerException.
	 */
	public static List<File> listFiles(final File dir) {
		final List<File> files = new ArrayList<File>();
		for (final File f : dir.listFiles()) {
			if (!f.isDirectory()) {
				files.add(f);
			} else {
				files.addAll(listFiles(f));
			}
		}
		return Collections.unmodifiableList(files);
	}

	/**
	 * From API 11 the task runs on the shared THREAD_POOL_EXECUTOR, so several tasks started here
	 * can run in parallel; older versions use plain execute.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static <T> void startTask(final AsyncTask<T, ?, ?> task, final T... params) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
		} else {
			task.execute(params);
		}
	}

	/**
	 * Uses android.text.ClipboardManager, whose setText puts plain text on the clipboard; any
	 * failure, including the cast, gives false.
	 */
	public static boolean copy(final Context context, final String text) {
		try {
			final android.text.ClipboardManager clipboard = (android.text.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
			clipboard.setText(text);
			return true;
		} catch (final Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	public static boolean viewWeb(final Context context, String url) {
		try {
			if (!url.startsWith("http://") && !url.startsWith("https://"))
				url = "http://" + url;
			final Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			context.startActivity(myIntent);
			return true;
		} catch (final Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Hands the sms: URI to whatever app handles ACTION_VIEW for it; false when no app can be
	 * started.
	 */
	public static boolean sendSms(final Context context, final String number) {
		try {
			context.startActivity(new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("sms:" + number)));
			return true;
		} catch (final Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * ACTION_CALL places the call directly and needs the CALL_PHONE permission; without it
	 * startActivity throws SecurityException and false is returned.
	 */
	public static boolean call(final Context context, final String number) {
		try {
			context.startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number)));
			return true;
		} catch (final Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * ACTION_VIEW on a tel: URI opens the dialer with the number filled in, which needs no call
	 * permission.
	 */
	public static boolean callWithoutPermission(final Context context, final String number) {
		try {
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("tel:" + number)));
			return true;
		} catch (final Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * ACTION_SENDTO with a mailto: URI limits the handlers to email apps.
	 */
	public static boolean sendEmail(final Context context, final String to) {
		try {
			context.startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + to)));
			return true;
		} catch (final Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	public static boolean startFileChooser(final Activity context, final int requestCode) {
		try {
			final Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.setType("*/*");
			context.startActivityForResult(intent, requestCode);
			return true;
		} catch (final Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * With a target, EXTRA_OUTPUT asks the camera app to write the image to that file; with null,
	 * only what the camera app puts in the result intent comes back.
	 */
	public static boolean startTakePictureIntent(final Activity context, final File target, final int requestCode) {
		try {
			final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			if (target != null) {
				final Uri mImageUri = Uri.fromFile(target);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);
				context.startActivityForResult(intent, requestCode);
			} else {
				context.startActivityForResult(intent, requestCode);
			}
			return true;
		} catch (final Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	public static boolean startTakeVideoIntent(final Activity context, final int requestCode) {
		try {
			final Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
			context.startActivityForResult(intent, requestCode);
			return true;
		} catch (final Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	public static boolean startTakeAudioIntent(final Activity context, final int requestCode) {
		try {
			// If no app handles this record-sound action, startActivityForResult throws and false
			// is returned.
			final Intent intent = new Intent("android.provider.MediaStore.RECORD_SOUND");
			context.startActivityForResult(intent, requestCode);
			return true;
		} catch (final Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Opens a cancelable dialog that starts playing the file at path right away, with a SeekBar
	 * for position and buttons labelled from the four text parameters; a setup failure is only
	 * printed, and no dialog appears if it happens before show().
	 */
	public static void playAudio(final Context context, final String path, final String playingText, final String pauseText, final String closeText, final String continueText) {
		try {
			final ContextThemeWrapper theme = new ContextThemeWrapper(context, R.style.Theme_AppCompat_Light_Dialog);
			final AlertDialog.Builder alertdialog = new AlertDialog.Builder(theme);
			LayoutInflater li = LayoutInflater.from(theme);
			final View titleview = li.inflate(R.layout.dialog_audio_title, null);
			final TextView title = (TextView) titleview.findViewById(R.id.audio_title);
			final TextView time = (TextView) titleview.findViewById(R.id.audio_time);
			title.setText(playingText);
			alertdialog.setCustomTitle(titleview);
			final SeekBar s = new SeekBar(theme);
			final FileDescriptor fdD = new FileInputStream(new File(path)).getFD();
			// Ties progress updates to playback: start schedules the first UpdateProgressTask at
			// once, while pause and stop cancel the timer so the SeekBar stops moving.
			final MediaPlayer player = new MediaPlayer() {
				Timer updateProgressTimer = null;

				@Override
				public void start() throws IllegalStateException {
					super.start();
					// Cancelling any earlier timer keeps a single update chain per player when
					// start is called again, e.g. after a seek or a resume.
					if (updateProgressTimer != null)
						updateProgressTimer.cancel();
					updateProgressTimer = new Timer();
					updateProgressTimer.schedule(new UpdateProgressTask() {
					}, 0);
				}

				@Override
				public void pause() throws IllegalStateException {
					super.pause();
					if (updateProgressTimer != null) {
						updateProgressTimer.cancel();
						updateProgressTimer = null;
					}
				}

				@Override
				public void stop() throws IllegalStateException {
					super.stop();
					if (updateProgressTimer != null) {
						updateProgressTimer.cancel();
						updateProgressTimer = null;
					}
				}

				// Each run pushes the position to the SeekBar, replaces updateProgressTimer with a
				// new Timer that runs the next task 200 ms later, and posts the label update to
				// the main looper because TimerTask runs on the timer's own thread. An exception
				// such as one from getCurrentPosition ends the chain silently.
				class UpdateProgressTask extends TimerTask {

					@Override
					public void run() {
						try {
							int currentPosition = getCurrentPosition();
							s.setProgress(currentPosition);
							// Cancelling the timer that is running this very task is allowed and
							// only stops further tasks on it.
							if (updateProgressTimer != null)
								updateProgressTimer.cancel();
							updateProgressTimer = new Timer();
							updateProgressTimer.schedule(new UpdateProgressTask() {
							}, 200);
							(new Handler(Looper.getMainLooper())).post(new Runnable() {
								@Override
								public void run() {
									try {
										// Position and duration are read again on the main thread;
										// e.g. 65000 of 185000 ms shows 01:05/03:05.
										time.setText(new StringBuilder(millisToPrintableString(getCurrentPosition())).append("/").append(millisToPrintableString(getDuration())));
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							});
						} catch (Exception e1) {
						}
					}
				}
			};
			player.setDataSource(fdD);
			player.prepare();
			// Dragging works in two steps: on touch down the player pauses if it was playing and
			// remembers that, and on touch up it seeks to the SeekBar's progress, refreshes the
			// label and resumes only if it had been playing. Returning false lets the SeekBar
			// still handle the touch and move its thumb.
			s.setOnTouchListener(new View.OnTouchListener() {
				private boolean played = false;
				private Handler refresh = new Handler(Looper.getMainLooper());

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						if (player.isPlaying()) {
							player.pause();
							played = true;
						} else
							played = false;
						break;
					case MotionEvent.ACTION_UP:
						player.seekTo(s.getProgress());
						final Handler handler = new Handler(Looper.getMainLooper());
						handler.post(new Runnable() {
							@Override
							public void run() {
								time.setText(new StringBuilder(millisToPrintableString(player.getCurrentPosition())).append("/").append(millisToPrintableString(player.getDuration())));
							}
						});
						if (played)
							player.start();
						break;
					}
					return false;
				}
			});
			// Set dialog message
			alertdialog.setCancelable(true);
			alertdialog.setTitle(playingText);
			alertdialog.setMessage(null);
			// Cancel, whether by back key, completion or the close button, is the one place the
			// player is stopped and released.
			alertdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface arg0) {
					player.stop();
					player.release();
				}
			});
			// The buttons get null listeners here and real ones after show(), because getButton
			// returns them only once the dialog is shown, and a listener set directly on a Button
			// keeps the dialog from dismissing on click.
			alertdialog.setPositiveButton(closeText, null);
			alertdialog.setNegativeButton(pauseText, null);
			final AlertDialog alert = alertdialog.create();
			// Reaching the end cancels the dialog, which stops and releases the player through the
			// cancel listener.
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					alert.cancel();
				}
			});
			// The SeekBar works in milliseconds, so its progress goes straight to seekTo;
			// getDuration needs the prepare() above.
			s.setMax(player.getDuration());
			s.setProgress(0);
			// Showing Alert Message
			alert.setView(s);
			alert.show();
			player.start();
			final Button pause = alert.getButton(DialogInterface.BUTTON_NEGATIVE);
			final Button close = alert.getButton(DialogInterface.BUTTON_POSITIVE);
			// Toggles playback: while paused the button shows continueText and the title
			// pauseText, and while playing the button shows pauseText and the title playingText.
			pause.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (player.isPlaying()) {
						player.pause();
						pause.setText(continueText);
						title.setText(pauseText);
						pause.invalidate();
					} else {
						player.start();
						pause.setText(pauseText);
						title.setText(playingText);
						pause.invalidate();
					}
				}
			});
			close.setText(closeText);
			// Stops first, then cancels, so playback halts before the cancel listener releases the
			// player.
			close.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					player.stop();
					alert.cancel();
				}
			});
		} catch (final Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Builds the same dialog as the path overload but plays a slice of an AssetFileDescriptor,
	 * such as an asset packed inside a larger file.
	 */
	public static void playAudio(final Context context, final AssetFileDescriptor descriptor, final String playingText, final String pauseText, final String closeText, final String continueText) {
		try {
			final ContextThemeWrapper theme = new ContextThemeWrapper(context, R.style.Theme_AppCompat_Light_Dialog);
			final AlertDialog.Builder alertdialog = new AlertDialog.Builder(theme);
			LayoutInflater li = LayoutInflater.from(theme);
			final View titleview = li.inflate(R.layout.dialog_audio_title, null);
			final TextView title = (TextView) titleview.findViewById(R.id.audio_title);
			final TextView time = (TextView) titleview.findViewById(R.id.audio_time);
			title.setText(playingText);
			alertdialog.setCustomTitle(titleview);
			final SeekBar s = new SeekBar(theme);
			final MediaPlayer player = new MediaPlayer() {
				Timer updateProgressTimer = null;

				@Override
				public void start() throws IllegalStateException {
					super.start();
					if (updateProgressTimer != null)
						updateProgressTimer.cancel();
					updateProgressTimer = new Timer();
					updateProgressTimer.schedule(new UpdateProgressTask() {
					}, 0);
				}

				@Override
				public void pause() throws IllegalStateException {
					super.pause();
					if (updateProgressTimer != null) {
						updateProgressTimer.cancel();
						updateProgressTimer = null;
					}
				}

				@Override
				public void stop() throws IllegalStateException {
					super.stop();
					if (updateProgressTimer != null) {
						updateProgressTimer.cancel();
						updateProgressTimer = null;
					}
				}

				// Unlike the path overload, position and duration are read on the timer thread,
				// and the posted label uses those captured values.
				class UpdateProgressTask extends TimerTask {

					@Override
					public void run() {
						try {
							final int currentPosition = getCurrentPosition();
							final int duration = getDuration();
							s.setProgress(currentPosition);
							if (updateProgressTimer != null)
								updateProgressTimer.cancel();
							updateProgressTimer = new Timer();
							updateProgressTimer.schedule(new UpdateProgressTask(), 200);
							(new Handler(Looper.getMainLooper())).post(new Runnable() {
								@Override
								public void run() {
									time.setText(new StringBuilder(millisToPrintableString(currentPosition)).append("/").append(millisToPrintableString(duration)));
								}
							});
						} catch (Exception e1) {
						}
					}
				}
			};
			// Offset and length limit playback to the descriptor's slice; passing only the file
			// descriptor would read the whole underlying file.
			player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
			player.prepare();
			s.setOnTouchListener(new View.OnTouchListener() {
				private boolean played = false;
				private Handler refresh = new Handler(Looper.getMainLooper());

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						if (player.isPlaying()) {
							player.pause();
							played = true;
						} else
							played = false;
						break;
					case MotionEvent.ACTION_UP:
						player.seekTo(s.getProgress());
						Handler handler = new Handler(Looper.getMainLooper());
						handler.post(new Runnable() {
							@Override
							public void run() {
								time.setText(new StringBuilder(millisToPrintableString(player.getCurrentPosition())).append("/").append(millisToPrintableString(player.getDuration())));
							}
						});
						if (played)
							player.start();
						break;
					}
					return false;
				}
			});
			// Set dialog message
			alertdialog.setCancelable(true);
			alertdialog.setTitle(playingText);
			alertdialog.setMessage(null);
			alertdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface arg0) {
					player.stop();
					player.release();
				}
			});
			alertdialog.setPositiveButton(closeText, null);
			alertdialog.setNegativeButton(pauseText, null);
			final AlertDialog alert = alertdialog.create();
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					alert.cancel();
				}
			});
			s.setMax(player.getDuration());
			s.setProgress(0);
			// Showing Alert Message
			alert.setView(s);
			alert.show();
			player.start();
			final Button pause = alert.getButton(DialogInterface.BUTTON_NEGATIVE);
			final Button close = alert.getButton(DialogInterface.BUTTON_POSITIVE);
			pause.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (player.isPlaying()) {
						player.pause();
						pause.setText(continueText);
						title.setText(pauseText);
						pause.invalidate();
					} else {
						player.start();
						pause.setText(pauseText);
						title.setText(playingText);
						pause.invalidate();
					}
				}
			});
			close.setText(closeText);
			close.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					player.stop();
					alert.cancel();
				}
			});
		} catch (final Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Minutes are total minutes with no cap at 59, and seconds are the remainder; e.g. 3725000 ms
	 * is 62 minutes and 5 seconds, printed 62:05.
	 */
	private static String millisToPrintableString(int time) {
		return String.format("%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(time), TimeUnit.MILLISECONDS.toSeconds(time) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(time)));
	}

	public static boolean isInteger(String input) {
		return isInteger(input, 10);
	}

	/**
	 * Accepts an optional leading minus followed by at least one digit valid in radix, e.g. "-1f"
	 * in radix 16 is true, while "-" and "" are false. Only characters are checked, so a value
	 * beyond int range still passes, a leading plus fails, and a null s throws
	 * NullPointerException.
	 */
	public static boolean isInteger(String s, int radix) {
		if (s.equals(""))
			return false;
		for (int i = 0; i < s.length(); i++) {
			if (i == 0 && s.charAt(i) == '-') {
				if (s.length() == 1) {
					return false;
				} else
					continue;
			}
			if (Character.digit(s.charAt(i), radix) < 0) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Does nothing when no view has focus; HIDE_NOT_ALWAYS leaves the keyboard up if the user
	 * opened it explicitly.
	 */
	public static void hideKeyboard(final Activity activity) {
		if (activity.getCurrentFocus() != null) {
			final InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(activity.getCurrentFocus().getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

}
