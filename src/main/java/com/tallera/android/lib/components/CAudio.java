/*
 * Shows an audio entry from a JSON component definition as a clickable row and plays its file when
 * tapped or when sent the PLAY command. Both triggers toggle playback. If the internal MediaPlayer
 * is running, they stop it and restore the play icon. Otherwise a background task resolves the
 * file, showing a progress dialog if a download starts. It then plays the file in the modal player
 * from MiscMethods or in this component's own MediaPlayer, depending on the non_modal_audio_player
 * extra. The row view is kept in a field, so getView must run before playback can update the icon.
 */
package com.tallera.android.lib.components;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.AsyncTask;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixmevik.miscandroid.MiscMethods;
import com.tallera.android.lib.R;
import com.tallera.android.lib.application.AppConfig;
import com.tallera.android.lib.files.FileLoader;
import com.tallera.android.lib.files.FileLoader.RemoteListener;
import com.tallera.android.lib.files.FileLoader.RemoteListener.RemoteInfo;
import com.tallera.android.lib.files.Location;
import com.tallera.android.lib.fragments.ComponentPageFragment;
import com.tallera.android.lib.pages.Tab;
import com.tallera.android.lib.strings.StringManager;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Locale;

import org.json.simple.JSONObject;

public class CAudio extends Component {
	
	/**
	 * The highest component version this class supports, as checked by isCompatible.
	 */
	public static final int VERSION = 1;
	
	private static final String COMPONENT_KEY_TITLE 		= "title";
	private static final String COMPONENT_KEY_FILE	 		= "file";
	
	/**
	 * Only playInternally sets this, and stop or completion clears it. Non-null means internal
	 * playback is running; modal playback never sets it.
	 */
	private MediaPlayer 	player = null;
	private LinearLayout 	view = null;
					

	public static enum AudioCommands {
		PLAY
	}
	

	public CAudio(JSONObject component, Tab tab) {
		super(component, tab);
		
	
	}
	
	
	@Override
	public String receiveCommand(final Context context, String command) {
		
		// Command names match case-insensitively, so "play" maps to PLAY. Any other string makes
		// valueOf throw IllegalArgumentException.
		AudioCommands ac = AudioCommands.valueOf(command.toUpperCase(Locale.getDefault()));
		
		switch(ac) {
		case PLAY:
			
			Log.d("CAudio","ACTION FROM BAR: " + player);
			
			
			// stop leaves the view alone, so the icon is reset here.
			if(player != null) {
				stop();
				ImageView imageView = (ImageView) view.findViewById(R.id.caudio_icon);
				imageView.setImageResource(R.drawable.ic_play);

				break;
			}
			
			play(context);
			break;
			
		}
		
		
		return null; //currently nothing to return
	}
	
	
	/**
	 * Exceptions from stopping or releasing are only logged. The field is cleared either way, so
	 * the next toggle plays again.
	 */
	public void stop() {
		if(player != null) {
			try {
				player.stop();
				player.release();
			} catch (Exception e) {
				e.printStackTrace();
			}
			player = null;
		}
	}

	
	@Override
	public boolean isCompatible() {
		
		// Compatible when the definition's required version is at most 1; for example, 1 passes
		// and 2 fails.
		int version = getCompatibility();
		
		if(VERSION >= version) {
			return true;
		} else {
			return false;
		}
	

	}
	
	
	
	
	@Override
	public View getView(final Context context, final ViewGroup parent, final ComponentPageFragment caller) {
		
		if( !isVisible() || !isCompatible()) {
			return null;
		}
			
			
		view = (LinearLayout) LayoutInflater.from(Components.getContext()).inflate(R.layout.caudio, parent, false);
		
		
		
		
		// Chooses the background from the neighbours and treats HR like NONE. NONE before and a
		// component after gives the first selector. Components on both sides give the middle one,
		// and no neighbours give the single one.
		if( Sibling.NONE == getPreviousSiblingType() || Sibling.HR == getPreviousSiblingType()) {
			if( Sibling.NONE == getNextSiblingType() || Sibling.HR == getNextSiblingType()) {
				view.setBackgroundResource(R.drawable.component_background_single_selector);
			} else {
				view.setBackgroundResource(R.drawable.component_background_first_selector);
			}
		} else {
			if(  Sibling.NONE == getNextSiblingType() || Sibling.HR == getNextSiblingType() ) {
				view.setBackgroundResource(R.drawable.component_background_last_selector);		
			} else {
				view.setBackgroundResource(R.drawable.component_background_middle_selector);		
			}
		}
		
		
		
		
		TextView textView = (TextView) view.findViewById(R.id.caudio_tvwTitle);
		
		
		
		OnClickListener click = new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				
				
				if(player != null) {
					stop();


					ImageView imageView = (ImageView) view.findViewById(R.id.caudio_icon);
					imageView.setImageResource(R.drawable.ic_play);
					
					return;
				}
					
					
				play(context);
				return;
				
			}
		};
		
		
		textView.setText(StringManager.getInstance().getString(getTitle()));
		view.setOnClickListener(click);
		
		view.setTag(this);		
		
		
		return view;
		
		
		
		
	}
	
	
		
	/**
	 * The file name is resolved on the calling thread. The task then fetches the location and path
	 * in the background and starts playback in onPostExecute.
	 */
	private void play(final Context context) {
		
		final String file = getFile(context);
		
	
		MiscMethods.startTask(new AsyncTask<Object, Object, Object>() {

			ProgressDialog dialog = null;
			
			String filePath;
			Location location;
			
			@Override
			protected void onProgressUpdate(Object... values) {
				
				// Only the first DOWNLOAD_STARTED creates the dialog. It cannot be cancelled, so
				// it stays open until onPostExecute dismisses it.
				if(values[0] instanceof RemoteInfo) {
					if((RemoteInfo) values[0] == RemoteInfo.DOWNLOAD_STARTED) {
						
						if(dialog == null) {
							StringManager sm = StringManager.getInstance();
							dialog = new ProgressDialog(context);
							dialog.setCancelable(false);
							dialog.setTitle(sm.getString("caudio_loading_title"));
							dialog.setMessage(sm.getString("caudio_loading_msg"));
							dialog.setIndeterminate(true);
							dialog.show();
						}
						
					}
				}
				
			}

			
			
			@Override
			protected Object doInBackground(Object... params) {
			
				// Passes FileLoader's remote events to onProgressUpdate on the UI thread through
				// publishProgress.
				RemoteListener listener = new RemoteListener() {
					
					@Override
					public void onRemoteInfo(RemoteInfo info) {
					
						publishProgress(info);
						
						
					}
				};
				
				// Both calls receive the listener, so either call may report a download. location
				// decides how filePath is opened.
				location = FileLoader.getInstance().getLocation(context, file, listener);
				filePath = FileLoader.getInstance().getPath(context, file, listener);
				
				
				return null;
			}
			
			@Override
			protected void onPostExecute(Object result) {
				
				super.onPostExecute(result);
			
				if(dialog != null) { 
					dialog.dismiss();
				}
				
				StringManager sm = StringManager.getInstance();
				
				// A null location is treated as a missing file, so the user sees an alert and
				// nothing plays.
				if(location == null) {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							new ContextThemeWrapper(context, R.style.Tallera_Theme_Dialog));
					
					builder.setTitle(sm.getString("caudio_missing_file_title"))
						.setMessage(sm.getString("caudio_missing_file_message"))
						.setPositiveButton(sm.getString("dialog_ok"), null)
						.create()
						.show();
					
					return;
				}
			
				switch(location) {
				case FILESYSTEM:
					
					// Without the extra, MiscMethods plays the audio and player stays null, so a
					// later tap plays again rather than stopping.
					if(!AppConfig.getInstance().getExtraBoolean("non_modal_audio_player")) {
						MiscMethods.playAudio(context, filePath, 
								sm.getString("dialog_playing_audio"), 
								sm.getString("dialog_pause"), 
								sm.getString("dialog_stop"), 
								StringManager.getInstance().getString("dialog_continue"));
					} else {
						try {
							
							
							File file = new File(filePath);
							FileInputStream inputStream = new FileInputStream(file);
							
							FileDescriptor descr = inputStream.getFD();
							
							// A failure to open or prepare the file is only logged, and the icon
							// keeps showing play.
							playInternally(descr);
						} catch (Exception e) {
							
							e.printStackTrace();
						}
					}
					break;
					
				case ASSETS:
					
					
					if(!AppConfig.getInstance().getExtraBoolean("non_modal_audio_player")) {
						// ASSETS files are opened through an asset descriptor rather than a path.
						AssetFileDescriptor description = FileLoader.getInstance().getAssetsFileDescriptor(context, filePath);
						
					
						MiscMethods.playAudio(context, description, 
								sm.getString("dialog_playing_audio"), 
								sm.getString("dialog_pause"), 
								sm.getString("dialog_stop"), 
								StringManager.getInstance().getString("dialog_continue"));
					} else {
						try {
							AssetFileDescriptor description = FileLoader.getInstance().getAssetsFileDescriptor(context, filePath);
							playInternally(description);
						} catch (Exception e) {
							e.printStackTrace();
						}
					
		
					}
					break;
					
				default:
					break;
				
				
				}
				
			}
		});
	
		
	}
	

	/**
	 * prepare runs synchronously before start. On completion the icon returns to play and player
	 * is cleared, so the next toggle plays again.
	 */
	private void playInternally(FileDescriptor descriptor) throws IOException {
	
		Log.d("CAudio","Playing: " + descriptor);
		
		player = new MediaPlayer();
		
		
		
		player.setDataSource(descriptor);
		player.prepare();
		player.start();
		
		player.setOnCompletionListener(new OnCompletionListener() {	

		    @Override
		    public void onCompletion(MediaPlayer mplayer) {
		     
		    	ImageView imageView = (ImageView) view.findViewById(R.id.caudio_icon);
				imageView.setImageResource(R.drawable.ic_play);

		    	player = null;
		    }
		});
		
	
		ImageView imageView = (ImageView) view.findViewById(R.id.caudio_icon);
		imageView.setImageResource(R.drawable.ic_stop);
	
	}
	
	private void playInternally(AssetFileDescriptor descriptor) throws IOException {
		
		Log.d("CAudio","Playing: " + descriptor);
		
		player = new MediaPlayer();
		
		
		
		// An asset descriptor covers part of a larger file, so the offset and length limit
		// playback to that asset.
		player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
		player.prepare();
		player.start();
		

		 player.setOnCompletionListener(new OnCompletionListener() {	
	
		        @Override
		    	
		        public void onCompletion(MediaPlayer mplayer) {
		         
		        	ImageView imageView = (ImageView) view.findViewById(R.id.caudio_icon);
					imageView.setImageResource(R.drawable.ic_play);

	
		        	player = null;
		        }
		});
		
	
		ImageView imageView = (ImageView) view.findViewById(R.id.caudio_icon);
		imageView.setImageResource(R.drawable.ic_stop);
	
	}


	/**
	 * Returns the raw title value, which getView resolves through StringManager before showing it.
	 */
	public String getTitle() {
		return (String) getJsonObject().get(COMPONENT_KEY_TITLE);
	}





	/**
	 * The stored file value is resolved through StringManager before FileLoader receives it.
	 */
	public String getFile(Context context) {
		String file = (String) getJsonObject().get(COMPONENT_KEY_FILE);
		file = StringManager.getInstance().getString(file);
		return file;
	}

	
	
	
	
}
