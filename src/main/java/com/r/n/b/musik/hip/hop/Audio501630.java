package com.r.n.b.musik.hip.hop;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for every transport and mode button, and as the adapter's row-click
 * and row-context-menu listener, so all user input funnels into the methods of this class.
 */
public class Audio501630 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * -1 means the label id has not been looked up yet; onCreate fills it once, and the share
	 * actions use it for fallback text when a track gives no label.
	 */
	int appLabelId = -1;
	/**
	 * Header colour from the toolbar swatch, painted onto the music controls bar in
	 * onToolbarSwatchReady.
	 */
	private int toolbarColor;

	/**
	 * Process-local broadcast manager used to register and unregister the three receivers in
	 * onStart and onStop.
	 */
	private LocalBroadcastManager broadcastManager;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;

	/**
	 * True when a refresh spinner was requested before the refresh menu item existed;
	 * onCreateOptionsMenu starts the spinner once the item is created. Saved under
	 * StartProgressWhenActionReady.
	 */
	private boolean refreshInProgress;
	/**
	 * Whether the options menu keeps its refresh item; it is set only when the playlist is
	 * expandable, because only then is there anything to re-expand.
	 */
	private boolean refreshNeeded;
	/**
	 * True while info dialog 2 is on screen; it is saved in the bundle so a recreated activity
	 * restores the dialog text and reloads the cached playlist with a zero max age.
	 */
	boolean showingTrackInfo;

	/**
	 * The list the adapter shows. It can be replaced by the service's own instance when both
	 * describe the same playlist, and by the manager's instance after a load or expand broadcast.
	 */
	private Playlist playlist;
	private TrackInfoLoader pendingCacheState;

	/**
	 * Set in onServiceConnected from the binder's service reference and dropped only in onDestroy,
	 * so it can still be non-null after onStop has unbound.
	 */
	private AudioService audioService;
	/**
	 * True between onServiceConnected and the unbind in onStop or an unexpected disconnect.
	 */
	private boolean serviceBound;
	/**
	 * Set by onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean resumedFromRetain;

	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Sound type awaiting permission (1 ringtone, 2 notification, 3 alarm) or -1 when nothing is
	 * pending; it outlives the asynchronous dialogs and the settings screen so the chain can
	 * resume later.
	 */
	private int permissionRequestCode = -1;
	/**
	 * Row whose track should become the sound once permission is granted; -1 when nothing is
	 * pending. It is reset together with permissionRequestCode.
	 */
	private int permissionTrackIndex = -1;

	private PlayerType playerType = PlayerType.STREAM;

	private static boolean ready = true;

	private static ParentChecker parentChecker = new ParentChecker();
	private Toast toast = null;
	/**
	 * Tint for enabled icons and time labels until applyToolbarTheme derives it from the toolbar
	 * theme.
	 */
	private int activeIconColor = 0xDFFFFFFF;
	private int inactiveIconColor = 0xDFFFFFFF;
	/**
	 * True from bindService until onStop unbinds, so onStart and playTrack do not bind twice while
	 * a connection is still pending.
	 */
	private boolean serviceBinding = false;
	private AudioCacheService audioCacheService;
	private boolean cacheBound;

	/**
	 * These four flags gate both the context menu entries and the handlers for them in
	 * onContextItemSelected.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * When true, the toolbar share item is pinned as an always-visible icon; when false, it is
	 * removed from the menu.
	 */
	private boolean shareOnToolbar = true;

	private SeekBar seekBar;

	private AudioServiceReceiver playbackReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Phase of the status blink; each BlinkTimer tick applies it to the current-time label and
	 * then flips it.
	 */
	private boolean statusBlinkOn = false;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	/**
	 * Background task cancelled in onStop.
	 */
	private CacheSyncTask infoTask;
	/**
	 * Content view of info dialog 2, inflated in onCreateDialog. onPrepareDialog fills it, and
	 * onSaveInstanceState reads its scroll offset.
	 */
	private View infoDialogView;
	/**
	 * Vertical scroll of the info dialog; it is captured on save and re-applied after the dialog's
	 * layout by a posted scrollTo.
	 */
	int infoScrollY;
	/**
	 * Text fields for info dialog 2. They are written by showTrackInfo, read by onPrepareDialog,
	 * and carried through the saved-instance bundle under the TrackInfo* keys.
	 */
	String infoTitle;
	String infoAlbum;
	String infoArtist;
	String infoYear;
	String infoShoutcast;
	String infoDescription;
	/**
	 * Track whose details are being fetched while progress dialog 3 is up; it is saved as a
	 * parcelable so a recreated activity restarts the fetch.
	 */
	AudioItem pendingTrack;
	/**
	 * Running metadata task, kept so that cancelling dialog 3 or destroying the activity can
	 * cancel it.
	 */
	MetadataTask currentLoadTask;
	/**
	 * Marked volatile so a value written from a task callback is visible when onPrepareDialog next
	 * reads it. It persists under the key LastBad7Html.
	 */
	volatile String lastBadHtml;
	/**
	 * Last text given to setTrackTitle; comparing it with the no_track string decides whether
	 * later updates may overwrite the title.
	 */
	private String statusText;
	/**
	 * Whether the resource arrays describe a playlist the manager must expand; it drives saving in
	 * onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, track 0 is played once both the playlist and the service are available, and then
	 * the flag is cleared; onCreate resets it to false.
	 */
	private boolean autoPlayPending;

	/**
	 * Yields "audio_event" from the activity type string.
	 */
	private static String getAnalyticsEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Maps a RingtoneManager TYPE_ constant to its localized name for toasts. Any other value
	 * throws IllegalArgumentException, so callers must pass TYPE_ALARM (4), not request code 3.
	 */
	private String getSoundTypeName(int type)
	{
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
			{
				return getString(R.string.ringtone);
			}
			case RingtoneManager.TYPE_NOTIFICATION:
			{
				return getString(R.string.notification_sound);
			}
			case RingtoneManager.TYPE_ALARM:
			{
				return getString(R.string.alarm_sound);
			}
		}
		throw new IllegalArgumentException("Invalid type: " + type);
	}

	/**
	 * Builds the share text in the form "Title (Album, Artist, Year)", where only present parts
	 * appear and they are comma-separated. For example, title "Song" with artist "Band" and no
	 * album or year gives "Song (Band)". A remote item also gets " " plus its uri, and an item
	 * without a title falls back to its uri alone.
	 */
	private String getTrackLabel(AudioItem item)
	{
		String titleString = "";

		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				titleString = title;
				// The parentheses are added only when at least one of album, artist or year is
				// non-empty, so a bare title yields no "()".
				if (hasAlbum || hasArtist || hasYear)
				{
					titleString += " (";

					if (hasAlbum)
					{
						titleString += album;
					}

					if (hasArtist)
					{
						if (hasAlbum)
						{
							titleString += ", " + artist;
						}
						else
						{
							titleString += artist;
						}
					}

					if (hasYear)
					{
						if (hasAlbum || hasArtist)
						{
							titleString += ", " + year;
						}
						else
						{
							titleString += year;
						}
					}
					titleString += ")";
				}

				// The uri is appended only in the titled branch; the untitled branch below already
				// uses the uri as the whole label.
				if (item.isRemote())
				{
					if (titleString.length() > 0)
					{
						titleString += " ";
					}
					titleString += item.uri;
				}
			}
			else
			{
				String uri = item.uri;
				if (uri != null && uri.length() > 0)
				{
					titleString = item.uri;
				}
			}
		}

		// The result always passes through the listening_to format, even when titleString stayed
		// empty because the item was null or had neither a title nor a uri.
		return getString(R.string.listening_to, titleString);
	}

	/**
	 * Records the sound type and row first, because the rationale dialog and
	 * onRequestPermissionsResult learn only the request code. With the storage permission already
	 * granted it sets the sound immediately; otherwise it shows a rationale or asks directly, and
	 * the grant is handled in onRequestPermissionsResult.
	 */
	private void requestSetSoundPermission(int requestCode, int trackIndex)
	{
		permissionRequestCode = requestCode;
		permissionTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Show an explanation to the user *asynchronously* -- don't block
				// this thread waiting for the user's response! After the user
				// sees the explanation, try again to request the permission.

				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
							{
								// Reads the stored field rather than the parameter, since this
								// listener runs after the method has returned.
								ActivityCompat.requestPermissions(Audio501630.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									permissionRequestCode);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE:
							{
								permissionRequestCode = -1;
								permissionTrackIndex = -1;
								break;
							}
							default:
							{
								permissionRequestCode = -1;
								permissionTrackIndex = -1;
								break;
							}
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						permissionRequestCode = -1;
						permissionTrackIndex = -1;
					}
				};


				// OK asks for the permission, while Cancel, any other button or back-dismiss
				// clears the pending request.
				showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
			}
			else
			{
				// No explanation needed, we can request the permission.

				ActivityCompat.requestPermissions(Audio501630.this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					requestCode);
			}
		}
		else
		{
			// have permission, go ahead and do it
			switch (requestCode)
			{
				case RingtoneManager.TYPE_RINGTONE:
				{
					setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case RingtoneManager.TYPE_NOTIFICATION:
				{
					setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				// Request code 3 is the alarm context-menu group id. Codes 1 and 2 happen to equal
				// TYPE_RINGTONE and TYPE_NOTIFICATION, but TYPE_ALARM is 4, so the alarm mapping
				// is spelled out.
				case 3:
				{
					setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				}
				default:
				{
					break;
				}
			}

			// The request is finished in this branch, so the pending state is cleared at once.
			permissionRequestCode = -1;
			permissionTrackIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist, passing a maximum age in
	 * milliseconds. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and
	 * PLAYLIST_NOT_LOADED triggers expandPlaylist.
	 */
	private void loadPlaylistCached(long maxAgeMilliSecs)
	{
		Intent intent = new Intent("com.r.n.b.musik.hip.hop.Audio501630.PlaylistManager.action.LOAD", null, Audio501630.this, Audio501630_PlaylistManager.class);
		intent.putExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.FILENAME", "Audio501630_playlist.json");
		intent.putExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
		startService(intent);
	}

	/**
	 * Clears the pending-fetch state, then on the main-thread handler replaces progress dialog 3
	 * with info dialog 2. It may be called from a task callback, which is why the dialog work is
	 * posted.
	 */
	private void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
	{
		currentLoadTask = null;
		pendingTrack = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(3);

					String shoutcast;

					// Compared by reference against TrackMetadata.empty(), so only a real result
					// fills the listener statistics.
					if (metadata != null && metadata != TrackMetadata.empty())
					{
						String lineSep = System.getProperty("line.separator");

						if (metadata.getSongTitle().length() > 0)
						{
							// For example, item title "Station" with song title "Live Set" gives
							// "Station", two line separators, then "Live Set".
							infoTitle = item.title + lineSep + lineSep + metadata.getSongTitle();
						}
						else
						{
							infoTitle = item.title;
						}

						// A non-zero online flag selects the online status string; the five stats
						// lines are joined with the platform line separator.
						shoutcast = getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSep;
						shoutcast += getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineSep;
						shoutcast += getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSep;
						shoutcast += getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSep;
						shoutcast += getString(R.string.metadata_bitrate, metadata.bitrate);
					}
					else
					{
						infoTitle = item.title;
						shoutcast = "";
					}

					infoShoutcast = shoutcast;
					// This path never fills artist, album or year, so those sections of dialog 2
					// are cleared here and hidden in onPrepareDialog.
					infoArtist = "";
					infoAlbum = "";
					infoYear = "";
					infoDescription = item.description;
					infoScrollY = 0;
					showingTrackInfo = true;
					// showDialog triggers onPrepareDialog(2), which reads the info fields set just
					// above, so they must be assigned first.
					showDialog(2);

					isNewStatusHtml(item.uri);
				}
			});
		}
	}

	/**
	 * True for a non-null uri other than lastBadHtml. lastBadHtml is set after a live stream's
	 * status page was bad, so a second info request for the same stream skips the network fetch
	 * and shows empty metadata.
	 */
	private boolean isNewStatusHtml(String text)
	{
		return text !=null && text.equals(lastBadHtml) == false;
	}

	/**
	 * Returns false only when a TelephonyManager exists and reports PHONE_TYPE_NONE. A null
	 * manager counts as having telephony.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Asks the user to confirm, then opens the system write-settings screen for this package with
	 * request code 50. onActivityResult continues the chain with the storage permission, using the
	 * stored type and row.
	 */
	private void requestWriteSettingsPermission(int requestCode, final int trackIndex)
	{
		permissionRequestCode = requestCode;
		permissionTrackIndex = trackIndex;

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
					{
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package uri targets this app's entry in the write-settings screen.
						Uri uri = Uri.parse("package:com.r.n.b.musik.hip.hop");
						intent.setData(uri);
						startActivityForResult(intent, 50);
						break;
					}
					case DialogInterface.BUTTON_NEGATIVE:
					{
						permissionRequestCode = -1;
						permissionTrackIndex = -1;
						break;
					}
					default:
					{
						permissionRequestCode = -1;
						permissionTrackIndex = -1;
						break;
					}
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				permissionRequestCode = -1;
				permissionTrackIndex = -1;
			}
		};

		showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
	}

	/**
	 * Reconciles the service with a freshly loaded or expanded playlist. When the service holds
	 * the same logical playlist in a different object, the service's current track is carried into
	 * target, so highlighting follows what is playing. The state is copied, and then the service
	 * adopts target.
	 */
	private void updateServicePlaylist(Playlist target)
	{
		if (audioService != null && target != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.checkState();
				// When the service list differs from the activity's list and is not the same
				// playlist as target, the method returns without touching the service, leaving it
				// on its own playlist.
				if (!servicePlaylist.isEqualTo(playlist))
				{
					if (!servicePlaylist.isSameAs(target))
					{
						return;
					}

					int index = servicePlaylist.getCurrentIndex();
					// The service's index is trusted only when it points at the item the service
					// is actually playing. Otherwise the current item is searched in target by
					// identity, then by uri, and -1 is used when the service has no current item.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem serviceCurrentItem = audioService.getCurrentItem();
						if (serviceCurrentItem != null)
						{
							index = target.indexOf(serviceCurrentItem);
							if (index == -1)
							{
								index = target.indexOfUri(serviceCurrentItem.uri);
							}
						}
						else
						{
							index = -1;
						}
					}

					// An index that is not valid, such as -1, leaves target's own current index
					// unchanged.
					if (target.isValidIndex(index))
					{
						target.setCurrentIndex(index);
					}
				}

				// Copies the live player state so the adapter and savePlaybackState see what the
				// service is doing.
				target.playerState = audioService.getState();
			}

			// Reached both after syncing and when the service had no playlist at all; startIndex
			// is reset to 0 as in every other hand-off to the service.
			audioService.setPlaylist(target);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Grants for codes 1 to 3 set the matching sound for the stored row, while a denial does
	 * nothing visible. The pending state is cleared after every code, including those handed to
	 * super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		int localTrackIndex;

		switch (requestCode)
		{
			case RingtoneManager.TYPE_RINGTONE:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					localTrackIndex = permissionTrackIndex;
					setAsSound(localTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case RingtoneManager.TYPE_NOTIFICATION:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					localTrackIndex = permissionTrackIndex;
					setAsSound(localTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case 3:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					localTrackIndex = permissionTrackIndex;
					setAsSound(localTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default:
			{
				// Request codes other than the three sound types belong to the base class.
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		permissionRequestCode = -1;
		permissionTrackIndex = -1;
	}

	/**
	 * Request 50 is the return from the write-settings screen. If writing is now allowed and a
	 * request is still pending, it moves on to the storage permission; otherwise the request is
	 * dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if (permissionRequestCode != -1 && permissionTrackIndex != -1)
				{
					requestSetSoundPermission(permissionRequestCode, permissionTrackIndex);
				}
			}
			else
			{
				permissionRequestCode = -1;
				permissionTrackIndex = -1;
			}
		}
		// Always forwarded, so the base class still sees its own request codes.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * One Toast is created lazily and reused, so quick repeated taps on shuffle or repeat replace
	 * the text instead of queuing several toasts.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Before API 23 (M) writing system settings needs no runtime grant, so the method returns true
	 * there; from M on, it asks Settings.System.canWrite.
	 */
	private boolean canWriteSettings()
	{
		boolean canWrite = true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	/**
	 * A tintColor of -1 means derive the active colour from the toolbar theme's primary colour;
	 * when no such theme exists, activeIconColor keeps its previous value. The inactive colour is
	 * derived from the same theme and the active colour.
	 */
	private void applyToolbarTheme(int tintColor)
	{
		if (tintColor == -1)
		{
			int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0)
			{
				tintColor = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, themeId));
				activeIconColor = tintColor;
			}
		}
		else
		{
			activeIconColor = tintColor;
		}

		// The inactive colour starts equal to the active one, so it stays that way when no toolbar
		// theme exists.
		inactiveIconColor = activeIconColor;

		int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0)
		{
			inactiveIconColor = ThemeUtils.getInactiveColor(ThemeUtils.obtainTheme(this, themeId), activeIconColor);
		}

		// Play, pause, previous, next and both time labels use the active colour; the shuffle and
		// repeat indicators start inactive until their update methods recolour them.
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null)
		{
			imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null)
		{
			imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null)
		{
			textView.setTextColor(activeIconColor);
		}

		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null)
		{
			textView.setTextColor(activeIconColor);
		}

		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null)
		{
			imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null)
		{
			imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null)
		{
			imageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null)
		{
			imageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null)
		{
			textView.setTextColor(activeIconColor);
		}
	}

	/**
	 * Creates the adapter on first use and afterwards only swaps its playlist, then restores the
	 * saved scroll row. If the service is connected, it consumes any pending autoplay request.
	 * Returns early when the list view is missing.
	 */
	private void refreshPlaylistAdapter()
	{
		if (recyclerView == null)
		{
			return;
		}

		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio501630));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		// listIndex is written by savePlaybackState into this activity's own preferences, not the
		// shared file from getPrefs.
		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		if (settings != null)
		{
			int lastPosition = settings.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(lastPosition);
			}
		}

		if (playlist != null && audioService != null)
		{
			// autoPlayTrack is consumed here or in onServiceConnected, whichever first sees both
			// the playlist and the service.
			if (autoPlayTrack >= 0)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean servicePlaylistIsThisPlaylist = playlist.isSameAs(servicePlaylist);
				// Playback starts only when the service is idle or paused on another list, so a
				// session of this playlist that is playing or paused is not restarted.
				if (audioService.isStopped() || (audioService.isPaused() && !servicePlaylistIsThisPlaylist))
				{
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
				autoPlayPending = false;
			}
			else if (autoPlayPending)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean servicePlaylistIsThisPlaylist = playlist.isSameAs(servicePlaylist);
				if (audioService.isStopped() || (audioService.isPaused() && !servicePlaylistIsThisPlaylist))
				{
					playTrack(0);
				}

				autoPlayPending = false;
			}
		}
	}

	/**
	 * A named preferences file holds the shuffle and repeat modes, separate from the per-activity
	 * preferences that store the scroll row.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.r.n.b.musik.hip.hop.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * The mode name stored in preferences is used when present, and SEQUENTIAL is stored as the
	 * default name. The playlist, then the service, then SEQUENTIAL are consulted only when no
	 * mode came from preferences.
	 */
	private Playlist.ShuffleMode getShuffleModeSetting()
	{
		String modeString;
		Playlist.ShuffleMode mode = null;
		SharedPreferences settings = getPrefs();
		if (settings != null)
		{
			modeString = settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			// valueOf needs a stored string that exactly matches an enum constant name, which
			// setPlaylistMode guarantees by writing mode.name().
			mode = Playlist.ShuffleMode.valueOf(modeString);
		}

		if (mode != null)
		{
			return mode;
		}

		if (playlist != null)
		{
			return playlist.shuffleMode;
		}

		if (audioService != null)
		{
			return audioService.getShuffleMode();
		}

		return Playlist.ShuffleMode.SEQUENTIAL;
	}

	private Playlist.RepeatMode getRepeatModeSetting()
	{
		String modeString;
		Playlist.RepeatMode mode = null;
		SharedPreferences settings = getPrefs();
		if (settings != null)
		{
			modeString = settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(modeString);
		}

		if (mode != null)
		{
			return mode;
		}

		if (playlist != null)
		{
			return playlist.repeatMode;
		}

		if (audioService != null)
		{
			return audioService.getRepeatMode();
		}

		return Playlist.RepeatMode.OFF;
	}

	/**
	 * Applies the shuffle mode to the activity's list and to the service's list, updates the
	 * indicator, persists the mode name synchronously with commit, and optionally toasts.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String toastMessage)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
			// Switching to SHUFFLE reorders the activity's list right away.
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = null;
		if (audioService != null)
		{
			servicePlaylist = audioService.getPlaylist();
		}

		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;

			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				// The service list is reshuffled only when its order differs from the activity's
				// list. When both fields point at one object, that object was already shuffled
				// above and is not shuffled a second time.
				if (playlist == null || servicePlaylist.hasSameOrder(playlist) == false)
				{
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(mode);

		SharedPreferences settings = getPrefs();
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				// commit writes synchronously, so the next getShuffleModeSetting call reads the
				// new value.
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0)
		{
			showToast(toastMessage);
		}
	}

	/**
	 * The service is told through its setter, while the activity's list gets the field directly;
	 * both then match the indicator and the stored preference.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);

		SharedPreferences settings = getPrefs();
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0)
		{
			showToast(toastMessage);
		}
	}

	/**
	 * Stores the first completely visible row for refreshPlaylistAdapter to scroll back to, plus
	 * the player state and current track index. Nothing is saved before the layout manager exists.
	 */
	private void savePlaybackState()
	{
		if (layoutManager != null)
		{
			int lastPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 means no row is fully visible, for example an empty list, so 0 is stored instead.
			if (lastPosition == -1)
			{
				lastPosition = 0;
			}

			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null)
			{
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", lastPosition);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Identity check through isSameAs rather than reference equality; broadcasts, the seek bar and
	 * the pause button all depend on it.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return
			audioService != null
				&& playlist != null
				&& playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * statusText is kept even when the view cannot be found yet, so onSaveInstanceState and later
	 * title checks still see it.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;

		if (trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}

	/**
	 * The view is looked up lazily and cached, because the controls come from a ViewStub inflated
	 * in onCreate.
	 */
	private void setCurrentTimeText(String text)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}

	private void setTotalTimeText(String text)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}

		if (totalTimeView != null)
		{
			totalTimeView.setText(text);
		}
	}

	/**
	 * Shows the refresh spinner by expanding the refresh item's action view. When the menu has not
	 * been built yet, it sets refreshInProgress so onCreateOptionsMenu starts the spinner later.
	 */
	private void startRefreshProgress()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshInProgress = false;
		}
		else
		{
			// we need to use this flag and start the refresh action
			// when the menu specifying its place is created
			refreshInProgress = true;
		}
	}

	/**
	 * Collapses the spinner if the item exists and always clears the deferred flag, so a menu
	 * built afterwards does not restart it.
	 */
	private void stopRefreshProgress()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshInProgress = false;
	}

	/**
	 * Rebuilds the whole playback strip from the service. When this playlist is active, it enables
	 * seeking, fills the position and duration, installs the drag listener, and starts one-second
	 * polling while playing. Otherwise it resets everything to "0:00" and no_track.
	 */
	private void refreshPlaybackUi()
	{
		// The seek bar is looked up on every call because onStop nulls the cached reference.
		seekBar = (SeekBar)findViewById(R.id.seekbar);

		if (seekBar != null)
		{
			if (audioService != null && isPlayingThisPlaylist())
			{
				seekBar.setEnabled(true);
				if (audioService.isPrepared())
				{
					seekBar.setMax(audioService.getDuration());

					// The title is replaced only when there is no view or text yet, or when it
					// still shows no_track, so an error or newer now-playing text is not
					// overwritten.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle(audioService.getNowPlayingText());
					}

					int position = audioService.getCurrentPosition();
					String positionString;
					// A position of -1 means the service has none, so the bar and label show 0.
					if (position != -1)
					{
						seekBar.setProgress(position);
						positionString = TimeFormat.format(position);
					}
					else
					{
						seekBar.setProgress(0);
						positionString = "0:00";
					}
					setCurrentTimeText(positionString);

					// The duration becomes the label text; -1 keeps "0:00".
					int duration = audioService.getDuration();
					String durationString = "0:00";
					if (duration != -1)
					{
						durationString = TimeFormat.format(duration);
					}
					setTotalTimeText(durationString);

					// progressUpdater reposts itself every 1000 ms only while isPlaying stays
					// true, so polling ends on its own after a pause or stop.
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				// A new listener is installed on every refresh, replacing the previous one.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStartTrackingTouch(SeekBar arg0) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar arg0) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null)
						{
							if (isPlayingThisPlaylist())
							{
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormat.format(progress));
						}
					}
				});

				// The play/pause choice is made again inside, combining the playing flag with
				// isPlayingThisPlaylist.
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				// When the service is absent or busy with another list, the strip shows the idle
				// state and stops any blink.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopStatusBlink();
				// The adapter is redrawn so rows reflect that this playlist is no longer the
				// active one.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * The intent carries only the file name, so the playlist itself is handed over through the
	 * manager's static slot before the service starts.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.r.n.b.musik.hip.hop.Audio501630.PlaylistManager.action.SAVE", null, Audio501630.this, Audio501630_PlaylistManager.class);
		intent.putExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.FILENAME", "Audio501630_playlist.json");
		Audio501630_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Builds an empty playlist shell carrying the path, modes and owner class, publishes it to the
	 * manager, and passes the resource ids of the track arrays for the manager to expand and then
	 * save. The result arrives as PLAYLIST_EXPANDED or an ERROR broadcast, and both paths stop the
	 * spinner started here.
	 */
	private void expandPlaylist()
	{
		// The application context is used for the intent's component.
		Intent intent = new Intent("com.r.n.b.musik.hip.hop.Audio501630.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio501630_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.path = "Audio501630/playlist_939981_647135_501630";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleModeSetting();
		builder.repeatMode = getRepeatModeSetting();
		builder.ownerClassName = getClass().getName();
		// This local shadows the field, so the displayed playlist stays unchanged until the
		// expanded one is broadcast back.
		Playlist playlist = builder.build();
		Audio501630_PlaylistManager.setCurrentPlaylist(playlist);
		intent.putExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.FILES_RES_ID", R.array.Audio501630_track_files);
		intent.putExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio501630_track_titles);
		intent.putExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio501630_track_descriptions);
		intent.putExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio501630_track_types);
		intent.putExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.FILENAME", "Audio501630_playlist.json");
		// Asks the manager to save the expanded list to the JSON file, so later starts can load it
		// instead of expanding again.
		intent.putExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshProgress();
	}

	/**
	 * The blink may have left the time label invisible, so stopping it also forces the label
	 * visible.
	 */
	private void stopStatusBlink()
	{
		if (statusBlinker != null && currentTimeView != null)
		{
			statusBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Marks the row current, gives the whole playlist to the service, and sends the play action
	 * with the row index. When the service is not bound yet, it binds and onServiceConnected
	 * refreshes the UI; otherwise it refreshes at once. The item is read through the adapter, so a
	 * row the adapter cannot supply plays nothing.
	 */
	private void playTrack(int trackIndex)
	{
		if (playlist != null)
		{
			// The current index is updated even when playback does not start, so the highlighted
			// row still moves.
			playlist.setCurrentIndex(trackIndex);
		}

		PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = playlistAdapter != null ? playlistAdapter.getItem(trackIndex) : null;

		// Both the item and a connected service are required; without a service the tap only
		// changes the current index.
		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoResume(false);
			// Action names come from the service instance, so the intent targets whatever service
			// class is bound.
			Intent playIntent = new Intent(audioService.getPlayAction(),
				null, Audio501630.this, audioService.getClass());
			playIntent.putExtra("com.r.n.b.musik.hip.hop.extra.TRACK_INDEX", trackIndex);
			startService(playIntent);

			// Dropping the cached title view makes the next setTrackTitle look it up again.
			trackTitleView = null;

			// Starting the play intent creates the service if needed, and binding with the same
			// intent then attaches to it.
			if (!serviceBound)
			{
				serviceBinding = true;
				bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				refreshPlaybackUi();
			}
		}
	}

	/**
	 * Row requested through the AutoPlayTrack launch extra, or -1 when none; it is read only on a
	 * fresh launch, so a rotation does not play it again.
	 */
	private int autoPlayTrack = -1;

	/**
	 * A no-argument Handler binds to the Looper of the thread that builds the activity, the main
	 * thread, so task callbacks post their dialog changes through it.
	 */
	private final Handler handler = new Handler();
	/**
	 * Polls the service once per second while it plays, mirroring the position into the seek bar
	 * and the current-time label.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getCurrentPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormat.format(position));
					}
					else
					{
						// A -1 position is passed to setProgress, which ProgressBar clamps to 0,
						// and the label shows "0:00".
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					// Reposting only while playing stops the loop without any explicit cancel.
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * On connection it selects the shared audio_cache.dat cache and then loads
	 * Audio501630_cache.dat if that entry is not found; on disconnect it drops the bound flag and
	 * the pending cache state.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			// The binder exposes the service through serviceReference, whose get() can return null
			// once the service is gone.
			audioCacheService = (AudioCacheService) ((ServiceBinder)binder).serviceReference.get();
			cacheBound = true;
			String filename = "audio_cache.dat";
			audioCacheService.selectCache(filename);
			filename = "Audio501630_cache.dat";
			audioCacheService.loadIfNotFound(filename);
		}

		// Called when the connection with the service is lost.
		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// After an unexpected disconnect, audioCacheService keeps its last value and only the
			// flag changes.
			cacheBound = false;
			pendingCacheState = null;
		}
	};

	// Class for interacting with the player service implementation
	private ServiceConnection playbackConnection = new ServiceConnection()
	{
		// Called when the connection with the service is established
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			// We've bound to AudioService, cast the IBinder
			// and get AudioService service instance
			audioService = (AudioService) ((ServiceBinder)binder).serviceReference.get();

			// Service is active
			serviceBound = true;

			// The UI refresh runs first so the strip reflects the service before the playlists are
			// reconciled below.
			refreshPlaybackUi();
			if (audioService != null && isPlayingThisPlaylist())
			{
				if (audioService.getState() == AudioService.PlaybackState.Paused)
				{
					if (statusBlinker != null)
					{
						statusBlinker.start();
					}
				}
			}

			// Playlist reconciliation: an empty service receives this list; a service holding the
			// same logical list has its instance adopted here, so both share the current index and
			// state; a different list is left playing.
			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				// An empty or missing service playlist is replaced without any index or state
				// sync.
				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoResume(false);
				}
				else
				{
					if (playlist.isSameAs(servicePlaylist))
					{
						// Sharing the service's object means index changes made by the service
						// show up in this activity's list without copying.
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoResume(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}

				// The same autoplay rule as refreshPlaylistAdapter, applied here when the service
				// connects after the playlist is ready.
				if(autoPlayTrack >= 0)
				{
					boolean servicePlaylistIsThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !servicePlaylistIsThisPlaylist))
					{
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					// Unlike refreshPlaylistAdapter, the pending autoplay here starts track 0
					// without checking the service state.
					playTrack(0);
					autoPlayPending = false;
				}
			}

			// Indicators are recomputed from the stored settings once the service can also supply
			// fallbacks.
			updateShuffleIndicator(getShuffleModeSetting());
			updateRepeatIndicator(getRepeatModeSetting());
		}

		// Called when the connection with the service disconnects unexpectedly
		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};

	/**
	 * Each BlinkTimer tick toggles the current-time label's visibility; the blink runs while
	 * playback is paused and is stopped by stopStatusBlink or onStop.
	 */
	private BlinkTimer statusBlinker = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(statusBlinkOn ? View.VISIBLE : View.INVISIBLE);
				statusBlinkOn = !statusBlinkOn;
			}
		}
	});

	/**
	 * SEQUENTIAL and any other mode restore the plain shuffle icon in the inactive colour; SHUFFLE
	 * keeps the drawable and only switches to the active colour.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
		{
			switch (shuffleMode)
			{
				case SEQUENTIAL:
				{
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
					break;
				}

				// The icon is not reset in this case, only recoloured.
				case SHUFFLE:
				{
					shuffleIndicator.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
					break;
				}

				default:
				{
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * OFF shows the plain repeat icon inactive, ONE_TRACK shows the repeat-one icon active, and
	 * ALL_TRACKS shows the plain icon active.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
		{
			switch (repeatMode)
			{
				case OFF:
				{
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
					break;
				}

				// Only this mode swaps in the repeat-one drawable.
				case ONE_TRACK:
				{
					Drawable drawable = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
					repeatIndicator.setImageDrawable(drawable);
					repeatIndicator.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
					break;
				}

				case ALL_TRACKS:
				{
					Drawable drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
					repeatIndicator.setImageDrawable(drawable);
					repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					repeatIndicator.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
					break;
				}

				default:
				{
					Drawable drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
					repeatIndicator.setImageDrawable(drawable);
					repeatIndicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * Needs mounted external storage. Live streams are refused. A ringtone is set only when
	 * hasTelephony is true, while notification and alarm sounds are always passed to
	 * SetRingtoneService.
	 */
	private void setAsSound(int trackIndex, int type)
	{
		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			AudioItem item = null;
			if (playlist != null)
			{
				if (playlist.isValidIndex(trackIndex))
				{
					item = playlist.getItem(trackIndex);
				}

				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						Toast.makeText(Audio501630.this,
							getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
							Toast.LENGTH_LONG).show();

					}
					else
					{
						if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE)
						{
							Intent setRingtone = new Intent(Audio501630.this, SetRingtoneService.class);
							setRingtone.putExtra("com.r.n.b.musik.hip.hop.SetRingtoneService.AUDIO_ITEM", item);
							setRingtone.putExtra("com.r.n.b.musik.hip.hop.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							setRingtone.putExtra("com.r.n.b.musik.hip.hop.SetRingtoneService.RINGTONE_TYPE", type);
							startService(setRingtone);
						}
						else
						{
							Toast.makeText(Audio501630.this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
						}
					}
				}
				else
				{
					Toast.makeText(Audio501630.this, R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(Audio501630.this, R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			String soundTypeName = getSoundTypeName(type);
			Toast.makeText(Audio501630.this,
				getString(R.string.unable_to_set_no_external_storage, soundTypeName),
				Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The pause button appears only when the service is playing this playlist; in every other case
	 * the play button shows. Exactly one of the two is visible once both views exist.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		// The caller's isPlaying alone is not enough, because the service may be playing another
		// playlist.
		boolean showPauseButton = isPlaying && isPlayingThisPlaylist();

		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (playButton != null)
		{
			if (showPauseButton)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			if (showPauseButton)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * One listener serves both buttons and tells them apart by the which argument, while
	 * back-dismiss goes to cancelListener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(Audio501630.this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create().show();
	}

	/**
	 * Negative positions are ignored, such as -1 from a row no longer in the adapter.
	 */
	@Override
	public final void onItemClick(int position)
	{
		// Any non-negative row is passed to playTrack, which checks it through the adapter.
		if (position < 0)
		{
			return;
		}
		playTrack(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * The group id encodes the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info)
	 * and the item id carries the row position; onContextItemSelected decodes both.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);
			if (item != null)
			{
				// A row with an item gets its title as the header and a track-info entry; a null
				// item gets only the generic title.
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry also depends on hasTelephony, matching the check in setAsSound.
			if (ringtoneMenuEnabled && hasTelephony())
			{
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled)
			{
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled)
			{
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled)
			{
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Decodes the row from the item id and the action from the group id. Groups 1 to 3 pick
	 * write-settings or storage permission first; 4 shares; 6 opens track info; 11 to 19 drive
	 * caching, playback and reset for that row. Every handled group returns true even when nothing
	 * could be done.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		AudioItem audioItem;
		Intent downloadCachedFileIntent;

		// The row position was stored as the menu item id in onCreateItemContextMenu.
		int selectedIndex = item.getItemId();

		if (selectedIndex != -1)
		{
			int groupId = item.getGroupId();

			switch (groupId)
			{
				case 1:
				{
					if (ringtoneMenuEnabled)
					{
						// Writing system settings is checked first because the storage request
						// that follows it sets the sound directly once granted.
						if (canWriteSettings())
						{
							requestSetSoundPermission(1, selectedIndex);
						}
						else
						{
							requestWriteSettingsPermission(1, selectedIndex);
						}
					}
					return true;
				}
				case 2:
				{
					if (notificationMenuEnabled)
					{
						if (canWriteSettings())
						{
							requestSetSoundPermission(2, selectedIndex);
						}
						else
						{
							requestWriteSettingsPermission(2, selectedIndex);
						}
					}
					return true;
				}
				case 3:
				{
					if (alarmMenuEnabled)
					{
						if (canWriteSettings())
						{
							requestSetSoundPermission(3, selectedIndex);
						}
						else
						{
							requestWriteSettingsPermission(3, selectedIndex);
						}
					}
					return true;
				}
				// Share uses the selected row's label rather than the playing track, unlike the
				// toolbar share item.
				case 4:
				{
					if (shareMenuEnabled)
					{
						Intent shareIntent = null;

						if (playlist != null)
						{
							AudioItem shareItem = playlist.getItem(selectedIndex);
							if (shareItem != null)
							{
								String shareText = getTrackLabel(shareItem);
								if (shareText.length() == 0)
								{
									shareText = getString(R.string.listening_to, AppLabels.getLabel(Audio501630.this, appLabelId));
								}
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
							}
							else
							{
								Toast.makeText(Audio501630.this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(Audio501630.this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
						}

						if (shareIntent != null)
						{
							startActivity(shareIntent);
						}
					}
					return true;
				}
				// Track info: the chosen item becomes pendingTrack and dialog 3 is shown, and
				// onPrepareDialog(3) starts the fetch.
				case 6:
				{
					if (playlist != null)
					{
						audioItem = playlist.getItem(selectedIndex);
						if (audioItem != null)
						{
							audioItem.type.isLiveStream();
							pendingTrack = audioItem;
							// pendingTrack must be set before showDialog, since onPrepareDialog
							// reads it synchronously.
							showDialog(3);
						}
					}
					return true;
				}
				// Download then play: builds a play intent for this row, wraps it in a
				// PendingIntent, and hands it to the cache service as the autoplay intent of the
				// download. Live streams and items that are not downloadable are skipped.
				case 11:
				{
					if (playlist != null)
					{
						audioItem = playlist.getItem(selectedIndex);
						if (audioItem != null && audioItem.isDownloadable() && audioItem.type.isLiveStream() == false)
						{
							// Fresh request codes from IdGenerator keep each PendingIntent
							// distinct, because with flag 0 an equal intent under an equal request
							// code would return an existing PendingIntent with its old extras.
							int requestId = IdGenerator.next();

							Playlist playlist = this.playlist;
							String title = audioItem.title;

							// The action string is written out here rather than taken from a bound
							// service, so this path works even when audioService is null.
							Intent playIntent = new Intent("com.r.n.b.musik.hip.hop.audio.action.PLAY", null, this, AudioService.class);
							playIntent.putExtra("com.r.n.b.musik.hip.hop.extra.TRACK_INDEX", selectedIndex);
							playIntent.putExtra("com.r.n.b.musik.hip.hop.extra.PLAYER_TYPE", 0);

							if (playlist != null)
							{
								playIntent.putExtra("com.r.n.b.musik.hip.hop.extra.PLAYLIST_ID", playlist.id);
							}

							playIntent.putExtra("com.r.n.b.musik.hip.hop.extra.PLAYLIST_MANAGER_PREFIX", Audio501630_PlaylistManager.getPackagePrefix());
							if (title != null && !title.isEmpty())
							{
								playIntent.putExtra("com.r.n.b.musik.hip.hop.extra.TITLE", title);
							}
							Intent onLoadIntent = Audio501630_PlaylistManager.buildLoadIntent(this, "Audio501630_playlist.json");
							// A second PendingIntent lets the receiver reload this playlist file
							// through the manager.
							PendingIntent onLoadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), onLoadIntent, 0);
							playIntent.putExtra("com.r.n.b.musik.hip.hop.extra.PLAYLIST_LOAD_INTENT", onLoadPendingIntent);

							PendingIntent pendingIntent = PendingIntent.getService(this, requestId, playIntent, 0);
							if (pendingIntent != null)
							{
								// When the cache service is not bound, the download is requested
								// by intent; otherwise it is called directly.
								if (audioCacheService == null)
								{
									downloadCachedFileIntent = new Intent("com.r.n.b.musik.hip.hop.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
									downloadCachedFileIntent.putExtra("com.r.n.b.musik.hip.hop.extra.FROM_URI", audioItem.uri);
									downloadCachedFileIntent.putExtra("com.r.n.b.musik.hip.hop.extra.AUTOPLAY", true);
									downloadCachedFileIntent.putExtra("com.r.n.b.musik.hip.hop.extra.AUTOPLAY_INTENT", pendingIntent);
									startService(downloadCachedFileIntent);
								}
								else
								{
									audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
								}
								getAnalyticsEventName();
								getActivityTitleForAnalytics();
							}
							else
							{
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					return true;
				}
				// Download only: the same two routes as group 11, but with autoplay off.
				case 12:
				{
					if (playlist != null)
					{
						audioItem = playlist.getItem(selectedIndex);
						if (audioItem != null && audioItem.isDownloadable() && audioItem.type.isLiveStream() == false)
						{
							if (audioCacheService == null)
							{
								downloadCachedFileIntent = new Intent("com.r.n.b.musik.hip.hop.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
								downloadCachedFileIntent.putExtra("com.r.n.b.musik.hip.hop.extra.FROM_URI", audioItem.uri);
								downloadCachedFileIntent.putExtra("com.r.n.b.musik.hip.hop.extra.AUTOPLAY", false);
								startService(downloadCachedFileIntent);
							}
							else
							{
								audioCacheService.download(audioItem.uri);
							}
						}
					}
					return true;
				}
				// Cancelling a download needs the bound cache service; without one this does
				// nothing.
				case 13:
				{
					if (playlist != null && audioCacheService != null)
					{
						audioItem = playlist.getItem(selectedIndex);
						if (audioItem != null)
						{
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
					return true;
				}
				// Both groups simply play the row.
				case 14:
				case 15:
				{
					playTrack(selectedIndex);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					return true;
				}
				// Pause and stop act only when the chosen row is the current track of this
				// playlist in the service.
				case 16:
				{
					if (audioService != null && playlist != null)
					{
						// isSameAs ties the service to this playlist and isCurrentIndex ties the
						// row to the playing position.
						boolean isPlaying = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedIndex);
						if (isPlaying)
						{
							audioService.startIndex = 0;
							audioService.setAutoResume(false);

							Intent pauseIntent = new Intent(audioService.getPauseAction(),
								null, Audio501630.this, audioService.getClass());
							startService(pauseIntent);
						}
					}
					return true;
				}
				case 17:
				{
					if (audioService != null && playlist != null)
					{
						boolean isPlaying = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedIndex);
						if (isPlaying)
						{
							audioService.startIndex = 0;
							audioService.setAutoResume(false);

							Intent stopIntent = new Intent(audioService.getStopAction(),
								null, Audio501630.this, audioService.getClass());
							startService(stopIntent);
						}
					}
					return true;
				}
				// Rewind: for the current row it seeks to 0 and clears stored progress; for any
				// other row it only clears stored progress, when the cache service is bound.
				case 18:
				{
					if (audioService != null && playlist != null)
					{
						boolean isPlaying = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedIndex);

						// updateTimes records whether any progress changed, so the list is redrawn
						// only then.
						boolean updateTimes = isPlaying;
						if (isPlaying)
						{
							audioService.startIndex = 0;
							audioService.setAutoResume(false);
							audioService.seekTo(0);
							if (audioCacheService != null)
							{
								audioCacheService.setProgress(playlist.getUri(selectedIndex), 0);
							}
						}
						else if (audioCacheService != null)
						{
							// A row that is not current has no live position, so only its cached
							// progress is reset.
							audioCacheService.setProgress(playlist.getUri(selectedIndex), 0);
							updateTimes = true;
						}

						if (updateTimes)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
					return true;
				}
				// Deleting a cached file goes directly to the bound service or by intent
				// otherwise.
				case 19:
				{
					if (playlist != null)
					{
						audioItem = playlist.getItem(selectedIndex);
						if (audioItem != null)
						{
							if (audioCacheService != null)
							{
								audioCacheService.deleteCachedFile(audioItem.uri);
							}
							else
							{
								downloadCachedFileIntent = new Intent("com.r.n.b.musik.hip.hop.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
								downloadCachedFileIntent.putExtra("com.r.n.b.musik.hip.hop.extra.FROM_URI", audioItem.uri);
								startService(downloadCachedFileIntent);
							}
						}
					}
					return true;
				}
				default:
				{
					return super.onContextItemSelected(item);
				}
			}
		}

		// A menu item without a row id belongs to the base class.
		return super.onContextItemSelected(item);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// The scroll row and player state are saved on every pause, so they are in place before
		// any later stop or destroy.
		savePlaybackState();
		resumedFromRetain = false;
	}

	/**
	 * Marks that a configuration-change retain is under way; onPause clears the flag again.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		resumedFromRetain = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Inflates the control strip, wires the buttons and list, restores dialog and refresh state
	 * from the bundle, and reads autoplay only on a fresh launch. It then waits on a manager load
	 * that is already running, loads the cached expandable list, or builds the list from
	 * resources. The toolbar theme is applied last so it reaches the inflated controls.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio501630_activity_title);

		// The controls live in a ViewStub, so every findViewById for them must come after this
		// inflate.
		ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
		if (viewStub != null)
		{
			viewStub.setLayoutResource(R.layout.music_controls);
			// -1 is View.NO_ID, so the inflated root keeps the id given in its own layout.
			viewStub.setInflatedId(-1);
			View musicControlsLayout = viewStub.inflate();
			if (musicControlsLayout == null)
			{
				// The view stub could not be inflated, so hide it.
				viewStub.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		ImageButton imageButton = (ImageButton)findViewById(R.id.prev);
		if (imageButton != null)
		{
			imageButton.setOnClickListener(this);
		}

		imageButton = (ImageButton)findViewById(R.id.next);
		if (imageButton != null)
		{
			imageButton.setOnClickListener(this);
		}

		imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (imageButton != null)
		{
			imageButton.setOnClickListener(this);
		}

		imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (imageButton != null)
		{
			imageButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// The recycler view is required; later code uses it without a null check.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// The label id is looked up once per instance.
		if (appLabelId == -1)
		{
			appLabelId = AppLabels.getLabelId(this);
		}

		boolean restoreTrackInfo = false;

		// The keys read here must match those written in onSaveInstanceState.
		if (savedInstanceState != null)
		{
			restoreTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoreTrackInfo;
			// The key spelling LastBad7Html is shared with onSaveInstanceState and must stay
			// identical in both places.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");

			// A fetch that was in progress counts as track info to restore, which also makes the
			// cached load below use a zero max age.
			if (pendingTrack != null)
			{
				restoreTrackInfo = true;
			}

			infoTitle = savedInstanceState.getString("TrackInfoTitle");
			infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			infoArtist = savedInstanceState.getString("TrackInfoArtist");
			infoYear = savedInstanceState.getString("TrackInfoYear");
			infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			infoDescription = savedInstanceState.getString("TrackInfoDescription");
			infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			// A spinner that was pending before recreation is started again once the menu exists.
			refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		// Extras are read only without a saved state, so a rotation does not repeat the launch
		// autoplay.
		if (intent != null && savedInstanceState == null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		// Cleared on every creation, so only a later assignment can request track 0.
		autoPlayPending = false;

		// While the manager is still loading, the playlist stays null here and arrives through the
		// PLAYLIST_LOADED broadcast.
		boolean playlistLoading = Audio501630_PlaylistManager.isLoading(this);

		if (!playlistLoading)
		{
			// An expandable list is loaded from the cached file, accepting a cache up to
			// DateUtils.DAY_IN_MILLIS (86,400,000 ms) old, or 0 when track info is showing.
			// Otherwise the list is built synchronously from the four resource arrays.
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio501630_track_types, R.array.Audio501630_track_files);
			if (playlistExpandable)
			{
				refreshNeeded = true;
				loadPlaylistCached((showingTrackInfo || restoreTrackInfo) ? 0 : DateUtils.DAY_IN_MILLIS);
			}
			else
			{
				// A non-expandable list needs no refresh item, since refreshNeeded stays false on
				// this path.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.path = "Audio501630/playlist_939981_647135_501630";
				builder = builder.fromResources(this, R.array.Audio501630_track_files, R.array.Audio501630_track_titles, R.array.Audio501630_track_descriptions, R.array.Audio501630_track_types);
				builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				builder.shuffleMode = getShuffleModeSetting();
				builder.repeatMode = getRepeatModeSetting();
				builder.ownerClassName = getClass().getName();
				playlist = builder.build();
				refreshPlaylistAdapter();
			}
		}
		else
		{
			// A restored instance keeps the expandable flag from its bundle; a fresh one computes
			// it.
			if (savedInstanceState == null)
			{
				this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio501630_track_types, R.array.Audio501630_track_files);
				refreshNeeded = playlistExpandable;
			}

			// An expansion still in progress gets its spinner back.
			if (Audio501630_PlaylistManager.isExpanding(this))
			{
				startRefreshProgress();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// The content ad goes into the contentAdLayout container; onDelayedAdLoad repeats the same
		// call.
		LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, contentAdLayout);

		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null)
		{
			lastRotation = display.getRotation();
		}

		applyToolbarTheme(-1);
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Pins or removes the share item, and keeps the refresh item only for expandable lists. If a
	 * refresh began before the menu existed, the spinner starts now that its item is available.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater supportMenuInflater = getMenuInflater();
		supportMenuInflater.inflate(R.menu.audio_list_options_menu, menu);

		// The share icon is set only when the item is pinned to the toolbar.
		if (shareOnToolbar)
		{
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null)
			{
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null)
				{
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// refreshMenuItem is the handle that startRefreshProgress and stopRefreshProgress act on.
		if (refreshNeeded)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);

			// This is where the deferred flag set by startRefreshProgress is consumed.
			if (refreshInProgress)
			{
				startRefreshProgress();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(supportMenuInflater, menu, false);
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Checks the radio items that match the stored shuffle and repeat modes each time the menu is
	 * prepared, so the menu mirrors the indicators.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem modeItem = menu.findItem(R.id.shuffle_mode);
		if (modeItem != null)
		{
			SubMenu submenu = modeItem.getSubMenu();
			if (submenu != null)
			{
				int modeOptionId = R.id.shuffle_mode_off;
				// Any mode other than SEQUENTIAL checks the on item.
				if (getShuffleModeSetting() != Playlist.ShuffleMode.SEQUENTIAL)
				{
					modeOptionId = R.id.shuffle_mode_on;
				}

				MenuItem modeOption = submenu.findItem(modeOptionId);
				if (modeOption != null)
				{
					modeOption.setChecked(true);
				}
			}
		}

		modeItem = menu.findItem(R.id.repeat_mode);
		if (modeItem != null)
		{
			SubMenu submenu = modeItem.getSubMenu();
			if (submenu != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatModeSetting();

				int modeOptionId = R.id.repeat_mode_off;
				// An unknown mode leaves the off item checked.
				switch (repeatMode)
				{
					case OFF:
					{
						modeOptionId = R.id.repeat_mode_off;
						break;
					}
					case ONE_TRACK:
					{
						modeOptionId = R.id.repeat_mode_single;
						break;
					}
					case ALL_TRACKS:
					{
						modeOptionId = R.id.repeat_mode_all;
						break;
					}
					default:
					{
						break;
					}
				}

				MenuItem modeOption = submenu.findItem(modeOptionId);
				if (modeOption != null)
				{
					modeOption.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	private int lastRotation = -1;

	/**
	 * Handles toolbar and menu actions. The shuffle items apply their mode and still report
	 * unhandled, so the base class also sees them; false is returned only when the base class
	 * reports unhandled too.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();
		boolean handled = true;

		switch (itemId)
		{
			// Jumping to the current track only shows the no_current_track message.
			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			}
			// The scroll position is saved before the list is replaced by the expanded one.
			case R.id.refresh:
			{
				savePlaybackState();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			}
			case R.id.stop:
			{
				if (audioService != null)
				{
					Intent stopIntent = new Intent(audioService.getStopAction(),
						null, Audio501630.this, audioService.getClass());
					startService(stopIntent);
				}
				break;
			}

			// Prefers the service's now-playing text when it is prepared, adding the uri for a
			// remote item. Otherwise it uses the label of the activity's current item, and falls
			// back to the app label when nothing produced text.
			case R.id.share:
			{
				String shareText = "";
				// A prepared service may be playing another playlist; its text is shared anyway.
				if (audioService != null && audioService.isPrepared())
				{
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
					{
						shareText = getString(R.string.listening_to, title);
					}

					AudioItem item2 = audioService.getCurrentItem();
					if (item2 != null && item2.isRemote())
					{
						if (shareText.length() > 0)
						{
							shareText += " ";
						}
						shareText += item2.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					// getTrackLabel always returns the listening_to format, so on this path the
					// text is rarely empty.
					shareText = getTrackLabel(playlist.getCurrentItem());
				}

				if (shareText.length() == 0)
				{
					shareText = getString(R.string.listening_to, AppLabels.getLabel(Audio501630.this, appLabelId));
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(shareIntent);
				break;
			}

			// handled is false after the change so the menu event still reaches the base class.
			case R.id.shuffle_mode_on:
			{
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			}

			case R.id.shuffle_mode_off:
			{
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			}

			// Repeat items need a playlist; without one the event goes to the base class
			// unchanged.
			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				else
				{
					handled = false;
				}
				break;
			}

			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				else
				{
					handled = false;
				}
				break;
			}

			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				else
				{
					handled = false;
				}
				break;
			}

			default:
			{
				handled = false;
				break;
			}
		}

		// Unhandled items are offered to the base class, and false is returned only if it declines
		// them too.
		if (!handled)
		{
			if (!super.onOptionsItemSelected(item))
			{
				return false;
			}
		}

		return true;
	}

	/**
	 * Saves the fetch, dialog and refresh state that onCreate restores. The dialog scroll offset
	 * is read from the live view only while dialog 2 is showing; otherwise no offset is written
	 * and onCreate's restore falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// A fetch still in progress is saved so onCreate can restart it.
		if (pendingTrack != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingTrack);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the dialog's own scroll view, because it exists only
		// while dialog 2 is created.
		if (showingTrackInfo)
		{
			if (infoDialogView != null)
			{
				View scrollView = infoDialogView.findViewById(R.id.scrollview);
				if (scrollView != null)
				{
					infoScrollY = scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", infoScrollY);
				}
			}
		}
		outState.putString("TrackInfoTitle", infoTitle);
		outState.putString("TrackInfoAlbum", infoAlbum);
		outState.putString("TrackInfoArtist", infoArtist);
		outState.putString("TrackInfoYear", infoYear);
		outState.putString("TrackInfoShoutcast", infoShoutcast);
		outState.putString("TrackInfoDescription", infoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * On returning to an expandable playlist, it refreshes the ad and asks the manager for its
	 * last status: EXPANDED starts a new expansion and SAVED reloads the file with a one-day max
	 * age.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Non-expandable lists are built from resources and need no reload.
		if (playlistExpandable)
		{
			AdManager.refresh();

			// Other statuses, including errors, trigger nothing here.
			PlaylistStatus result = Audio501630_PlaylistManager.readStatus(this);
			if (result == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (result == PlaylistStatus.SAVED)
			{
				loadPlaylistCached(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * Cancels a running metadata fetch with interruption and drops the references the posted
	 * callbacks would use.
	 */
	@Override
	protected void onDestroy()
	{
		// cancel(true) interrupts the task's thread if it is running.
		if (currentLoadTask != null)
		{
			currentLoadTask.cancel(true);
			currentLoadTask = null;
		}
		pendingTrack = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Binds the playback service, registers the three local receivers once each, and refreshes the
	 * playback strip. Until the binding connects, that refresh shows the idle state.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to AudioService
		if (!serviceBound && !serviceBinding)
		{
			// Set before bindService so a second onStart cannot bind again while this connection
			// is pending.
			serviceBinding = true;
			Intent playIntent = new Intent("com.r.n.b.musik.hip.hop.audio.action.START",
				null, Audio501630.this, AudioService.class);

			// The start intent is used only for binding; the service is not started here.
			playIntent.putExtra("com.r.n.b.musik.hip.hop.extra.PLAYER_TYPE", 0);
			bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
		}

		// Null checks pair with onStop, which unregisters each receiver and nulls its field.
		if (playbackReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("com.r.n.b.musik.hip.hop.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.r.n.b.musik.hip.hop.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.r.n.b.musik.hip.hop.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.r.n.b.musik.hip.hop.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.r.n.b.musik.hip.hop.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playbackReceiver = new Audio501630.AudioServiceReceiver();
			if (playbackReceiver != null)
			{
				broadcastManager.registerReceiver(playbackReceiver, intentFilter);
			}
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("com.r.n.b.musik.hip.hop.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.r.n.b.musik.hip.hop.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new Audio501630.SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

		if (playlistReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("com.r.n.b.musik.hip.hop.Audio501630.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.r.n.b.musik.hip.hop.Audio501630.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.r.n.b.musik.hip.hop.Audio501630.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.r.n.b.musik.hip.hop.Audio501630.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.r.n.b.musik.hip.hop.Audio501630.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new Audio501630.PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				broadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}

		// Runs before the service connects, so it usually shows the idle state; onServiceConnected
		// refreshes again.
		refreshPlaybackUi();
	}

	/**
	 * Mirrors onStart: it saves an expandable playlist, cancels the cache task, unbinds,
	 * unregisters the receivers, stops the blink, and drops cached views so the next start looks
	 * them up again.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		// The save is skipped while the manager is already saving.
		if (playlistExpandable && !Audio501630_PlaylistManager.isSaving(this))
		{
			savePlaylist();
		}

		// infoTask is cancelled here, when the activity leaves the screen.
		if (infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
		}

		// Unbind from service
		if (serviceBound || serviceBinding)
		{
			// Unbinding also undoes a pending bind. Both flags are cleared so the next onStart
			// binds again.
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (playbackReceiver != null)
		{
			broadcastManager.unregisterReceiver(playbackReceiver);
			playbackReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		if (statusBlinker != null)
		{
			statusBlinker.stop();
		}
		if (currentTimeView != null)
		{
			currentTimeView.setVisibility(View.VISIBLE);
		}

		// Nulled so refreshPlaybackUi and setTrackTitle look the views up again after the next
		// start.
		trackTitleView = null;
		seekBar = null;
		// Also clears any pending spinner flag.
		stopRefreshProgress();
	}

	/**
	 * A header colour of -1 means no swatch, leaving the controls bar unchanged. The body text
	 * colour goes to applyToolbarTheme, where -1 means derive the colour from the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int popupHeaderColor, int popupBodyTextColor)
	{
		if (popupHeaderColor != -1)
		{
			toolbarColor = popupHeaderColor;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null)
			{
				layout.setBackgroundColor(toolbarColor);
			}
		}

		// Called even without a header colour, so the icons still get theme-derived tints.
		applyToolbarTheme(popupBodyTextColor);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio501630_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	/**
	 * The material style selects how the shared static checker decides whether the parent screen
	 * can be reached.
	 */
	@Override
	protected boolean isParentReachable()
	{
		String style = "material";

		return parentChecker.isReachable(this, style);
	}

	/**
	 * Parent screen classes come from a resource array.
	 */
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, contentAdLayout);
	}

	// onClick gets called when the buttons are pressed.

	@Override
	public void onClick(View v)
	{
		// Dispatches on the tapped view. Play starts the service on the current index (0 without a
		// playlist). When this playlist is active, prev and next go to the service; otherwise they
		// only move the highlighted row. Shuffle toggles, and repeat cycles OFF, ONE_TRACK,
		// ALL_TRACKS, then OFF again.
		if (v != null)
		{
			int id = v.getId();

			if (id == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;

					Intent playIntent = new Intent(audioService.getPlayAction(),
						null, Audio501630.this, audioService.getClass());
					playIntent.putExtra("com.r.n.b.musik.hip.hop.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.r.n.b.musik.hip.hop.extra.PLAYER_TYPE", 0);
					startService(playIntent);

					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					Intent pauseIntent = new Intent(audioService.getPauseAction(),
						null, Audio501630.this, audioService.getClass());
					startService(pauseIntent);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					Intent stopIntent = new Intent(audioService.getStopAction(),
						null, Audio501630.this, audioService.getClass());
					startService(stopIntent);
				}
			}
			else if (id == R.id.prev)
			{
				if (isPlayingThisPlaylist())
				{
					Intent prevIntent = new Intent(audioService.getPreviousAction(),
						null, Audio501630.this, audioService.getClass());
					startService(prevIntent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(Audio501630.this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.next)
			{
				if (isPlayingThisPlaylist())
				{
					Intent nextIntent = new Intent(audioService.getNextAction(),
						null, Audio501630.this, audioService.getClass());
					startService(nextIntent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(Audio501630.this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				Playlist.ShuffleMode shuffleMode = getShuffleModeSetting();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				Playlist.RepeatMode repeatMode = getRepeatModeSetting();
				switch (repeatMode)
				{
					case OFF:
					{
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					}

					case ONE_TRACK:
					{
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					}

					case ALL_TRACKS:
					{
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					}

					default:
					{
						break;
					}
				}
			}
		}
	}

	// Receivers

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		/**
		 * Playback broadcasts are ignored unless the service is playing this playlist.
		 * STATE_CHANGED carries the state name, which is parsed with PlaybackState.valueOf.
		 * Preparing shows the title and pause button early, Playing rebuilds the strip, Paused
		 * starts the blink, and Stopped zeroes the strip and clears the title unless it shows
		 * no_track.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Updates from another playlist's session would otherwise overwrite this screen.
			if (!isPlayingThisPlaylist()) return;

			if ("com.r.n.b.musik.hip.hop.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.r.n.b.musik.hip.hop.extra.STATE");
				intent.getIntExtra("com.r.n.b.musik.hip.hop.extra.PLAYER_TYPE", 0);

				// The state extra must be a PlaybackState constant name; valueOf throws for
				// anything else.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
				switch (playbackState)
				{
					// The pause button is shown already while preparing, so the user can pause
					// before audio starts.
					case Preparing:
					{
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopStatusBlink();
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					}
					case Playing:
					{
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopStatusBlink();
						break;
					}
					case Paused:
					{
						updatePlayPauseButtons(false);
						if (statusBlinker != null)
						{
							statusBlinker.start();
						}
						break;
					}
					// The seek bar may have been nulled in onStop, so it is looked up again.
					case Stopped:
					{
						if (seekBar == null)
						{
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopStatusBlink();
						// A title still showing no_track is left alone; any other title is
						// cleared.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;
					}
					default:
					{
						break;
					}
				}

				// Every state change redraws the rows so their playing markers follow the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.r.n.b.musik.hip.hop.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					int position = intent.getIntExtra("com.r.n.b.musik.hip.hop.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormat.format(position));
				}
			}
			else if ("com.r.n.b.musik.hip.hop.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlayingText = intent.getStringExtra("com.r.n.b.musik.hip.hop.extra.NOW_PLAYING_TEXT");
				// Empty text becomes no_track; when the service is stopped and the title shows
				// something other than no_track, the incoming text is blanked so a stopped service
				// shows no title.
				if (nowPlayingText == null || nowPlayingText.length() == 0)
				{
					nowPlayingText = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
					&& statusText != null && !statusText.equals(getString(R.string.no_track)))
				{
					nowPlayingText = "";
				}
				setTrackTitle(nowPlayingText);
			}
			else if ("com.r.n.b.musik.hip.hop.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.r.n.b.musik.hip.hop.broadcast.ERROR".equals(action))
			{
				String error = intent.getStringExtra("com.r.n.b.musik.hip.hop.extra.ERROR_MESSAGE");
				if (error != null)
				{
					setTrackTitle(error);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Registered in onStart for the ringtone service's two result actions; both branches leave the
	 * UI unchanged.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.r.n.b.musik.hip.hop.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.r.n.b.musik.hip.hop.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Handles manager results. LOADED and EXPANDED adopt the manager's playlist with the stored
	 * modes, sync it with the service, and rebind the list; LOADED also saves and refreshes the
	 * strip, and EXPANDED stops the spinner. NOT_LOADED falls back to expanding, and ERROR stops
	 * the spinner only for ERROR_EXPANDING.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.r.n.b.musik.hip.hop.Audio501630.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the field is replaced, because it compares the service's list
				// with the old playlist; a service without a playlist also counts as same.
				boolean samePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

				Playlist.RepeatMode repeatMode = getRepeatModeSetting();
				Playlist.ShuffleMode shuffleMode = getShuffleModeSetting();

				// The manager returns the playlist through its static slot rather than in the
				// broadcast.
				Playlist managerPlaylist = Audio501630_PlaylistManager.getCurrentPlaylist();
				if (managerPlaylist != null)
				{
					playlist = managerPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// The stored modes are applied before syncing, so the preference wins over any
					// mode saved in the JSON file.
					updateServicePlaylist(playlist);

					refreshPlaylistAdapter();

					updateShuffleIndicator(getShuffleModeSetting());
					updateRepeatIndicator(getRepeatModeSetting());

					// Saving right after a load writes the list back with the modes and state just
					// applied.
					savePlaylist();

					// The service takes the new object only when it already held this playlist or
					// none.
					if (samePlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					refreshPlaybackUi();

					if (audioService != null && isPlayingThisPlaylist())
					{
						if (audioService.getState() == AudioService.PlaybackState.Paused)
						{
							if (statusBlinker != null)
							{
								statusBlinker.start();
							}
						}
					}
				}
			}
			else if ("com.r.n.b.musik.hip.hop.Audio501630.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// A missing or stale cache is rebuilt by expanding from the resource arrays.
				expandPlaylist();
			}
			else if ("com.r.n.b.musik.hip.hop.Audio501630.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same capture-before-replace order as the LOADED branch above.
				boolean samePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

				Playlist.RepeatMode repeatMode = getRepeatModeSetting();
				Playlist.ShuffleMode shuffleMode = getShuffleModeSetting();

				Playlist managerPlaylist = Audio501630_PlaylistManager.getCurrentPlaylist();
				if (managerPlaylist != null)
				{
					playlist = managerPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					updateServicePlaylist(playlist);

					refreshPlaylistAdapter();

					updateShuffleIndicator(getShuffleModeSetting());
					updateRepeatIndicator(getRepeatModeSetting());

					if (samePlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// The spinner stops even when the manager had no playlist to hand back.
				stopRefreshProgress();
			}
			else if ("com.r.n.b.musik.hip.hop.Audio501630.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.r.n.b.musik.hip.hop.Audio501630.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The status extra must be a PlaylistStatus constant name for valueOf.
				String statusString = intent.getStringExtra("com.r.n.b.musik.hip.hop.PlaylistManager.extra.STATUS");
				if (statusString != null)
				{
					// Only an expansion error has visible UI (the spinner); load and save errors
					// are absorbed.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status)
					{
						case ERROR_EXPANDING:
						{
							stopRefreshProgress();
							break;
						}
						case ERROR_LOADING:
						{
							break;
						}
						case ERROR_SAVING:
						{
							break;
						}
						default:
						{
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Runs each time a managed dialog is shown. For 2 it fills the info view; for 3 it starts the
	 * metadata fetch for pendingTrack, or removes the dialog when there is nothing to fetch.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		// Each info section (heading, separator line, text) is shown only when its text is
		// non-empty and is hidden otherwise.
		if (id == 2)
		{
			// infoDialogView exists only after onCreateDialog(2), which always runs before the
			// first prepare.
			if (showingTrackInfo && infoDialogView != null)
			{
				TextView titleView = (TextView)infoDialogView.findViewById(R.id.title_text);
				if (titleView != null)
				{
					// An empty or missing title shows the track_has_no_title string instead.
					String text = infoTitle != null && infoTitle.length() > 0 ? infoTitle : getString(R.string.track_has_no_title);
					titleView.setText(text);
				}

				View heading = infoDialogView.findViewById(R.id.artist_heading);
				View line = infoDialogView.findViewById(R.id.artist_line);
				TextView infoView = (TextView)infoDialogView.findViewById(R.id.artist_text);
				if (infoArtist != null && infoArtist.length() > 0)
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if (infoView != null)
					{
						infoView.setText(infoArtist);
						infoView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					if (line != null)
					{
						line.setVisibility(View.GONE);
					}
					if (infoView != null)
					{
						infoView.setVisibility(View.GONE);
					}
				}

				heading = infoDialogView.findViewById(R.id.album_heading);
				line = infoDialogView.findViewById(R.id.album_line);
				infoView = (TextView)infoDialogView.findViewById(R.id.album_text);
				if (infoAlbum != null && infoAlbum.length() > 0)
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if (infoView != null)
					{
						infoView.setText(infoAlbum);
						infoView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					if (line != null)
					{
						line.setVisibility(View.GONE);
					}
					if (infoView != null)
					{
						infoView.setVisibility(View.GONE);
					}
				}

				heading = infoDialogView.findViewById(R.id.year_heading);
				line = infoDialogView.findViewById(R.id.year_line);
				infoView = (TextView)infoDialogView.findViewById(R.id.year_text);
				if (infoYear != null && infoYear.length() > 0)
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if (infoView != null)
					{
						infoView.setText(infoYear);
						infoView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					if (line != null)
					{
						line.setVisibility(View.GONE);
					}
					if (infoView != null)
					{
						infoView.setVisibility(View.GONE);
					}
				}

				heading = infoDialogView.findViewById(R.id.shoutcast_heading);
				line = infoDialogView.findViewById(R.id.shoutcast_line);
				infoView = (TextView)infoDialogView.findViewById(R.id.shoutcast_text);
				if (infoShoutcast != null && infoShoutcast.length() > 0)
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if (infoView != null)
					{
						infoView.setText(infoShoutcast);
						infoView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					if (line != null)
					{
						line.setVisibility(View.GONE);
					}
					if (infoView != null)
					{
						infoView.setVisibility(View.GONE);
					}
				}

				heading = infoDialogView.findViewById(R.id.description_heading);
				line = infoDialogView.findViewById(R.id.description_line);
				infoView = (TextView)infoDialogView.findViewById(R.id.description_text);
				if (infoDescription != null && infoDescription.length() > 0)
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if (infoView != null)
					{
						infoView.setText(infoDescription);
						infoView.setVisibility(View.VISIBLE);
						// The saved scroll offset is applied only in the description branch, after
						// a post, so it lands once the dialog has been laid out.
						final ScrollView scrollView = (ScrollView)infoDialogView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							scrollView.post(new Runnable()
							{
								@Override
								public void run()
								{
									scrollView.scrollTo(0, infoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					if (line != null)
					{
						line.setVisibility(View.GONE);
					}
					if (infoView != null)
					{
						infoView.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == 3)
		{
			// A restored pendingTrack also reaches this path, so a rotation during the fetch
			// starts it again.
			if (pendingTrack != null)
			{
				AudioItem track = pendingTrack;
				// Live streams query the status page with StreamInfoTask; assets and local files
				// read tags with their own tasks.
				if (track.type.isLiveStream())
				{
					final String url = track.uri;
					// A stream whose status page was recorded as bad skips the network and shows
					// empty metadata.
					if (isNewStatusHtml(url))
					{
						pendingTrack = track;

						StreamInfoTask task = new StreamInfoTask(new StreamInfoTask.ResultListener()
						{
							@Override
							public void onResult(TrackMetadata metadata)
							{
								showTrackInfo(track, metadata);
							}
							@Override
							public void onError(String html, int code)
							{
								// Only a stream whose status page is bad (ERROR_HTTP_STATUS or
								// ERROR_BAD_PAGE) is remembered in lastBadHtml.
								if (code == StreamInfoTask.ERROR_HTTP_STATUS || code == StreamInfoTask.ERROR_BAD_PAGE)
								{
									lastBadHtml = html;
								}
								pendingTrack = null;
								currentLoadTask = null;
								if (handler != null)
								{
									handler.post(new Runnable()
									{
										@Override
										public void run()
										{
											removeDialog(3);
										}
									});
								}
							}
						});
						// Stored before execute so cancelling dialog 3 can reach the task
						// immediately.
						currentLoadTask = task;
						task.execute(url);
					}
					else
					{
						showTrackInfo(track, TrackMetadata.empty());
					}
				}
				else
				{
					// For assets and files the dialog shows only the item's own title and
					// description, with empty metadata.
					pendingTrack = track;

					DialogCallback listener = new DialogCallback()
					{
						@Override
						public void onTrackInfo(TrackInfo info)
						{
							showTrackInfo(track, TrackMetadata.empty());
						}
					};

					// Assets are opened by descriptor from the playlist folder; other tracks pass
					// their uri to FileInfoTask.
					if (track.isAsset())
					{
						AssetMetadataTask task = new AssetMetadataTask(listener);
						currentLoadTask = task;
						AssetFileDescriptor afd = null;
						String trackUri = track.uri;
						AssetManager assetManager = getAssets();
						try
						{
							// Falls back to Playlist.ASSET_FOLDER when there is no playlist.
							String playlistFolder = playlist != null ? playlist.folder : Playlist.ASSET_FOLDER;
							// For example, folder "music" and uri "a.mp3" give "music/a.mp3"; a
							// null or empty folder gives "a.mp3".
							String fileUri = ((playlistFolder != null && !"".equals(playlistFolder)) ? playlistFolder + "/" : "") + trackUri;
							// openFd throws IOException for a missing asset, which the catch turns
							// into removing dialog 3.
							afd = assetManager.openFd(fileUri);
							task.execute(afd);
						}
						catch (IOException e)
						{
							e.printStackTrace();
							currentLoadTask = null;
							pendingTrack = null;
							if (handler != null)
							{
								handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										removeDialog(3);
									}
								});
							}
						}
					}
					else
					{
						FileInfoTask task = new FileInfoTask(listener);
						currentLoadTask = task;
						task.execute(track.uri);
					}
				}
			}
			else
			{
				// Posted so the removal runs after the current prepare call has returned.
				if (handler != null)
				{
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							removeDialog(3);
						}
					});
				}
			}
		}
	}

	/**
	 * Dialog 2 is inflated once and kept in infoDialogView; OK or back clears showingTrackInfo so
	 * a save afterwards does not restore it. Dialog 3 is an indeterminate progress dialog whose
	 * cancellation aborts the fetch.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			case 2:
			{
				LayoutInflater inflater = LayoutInflater.from(this);
				// The view is kept in a field because onPrepareDialog and onSaveInstanceState both
				// read it later.
				infoDialogView = inflater.inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this)
					.setView(infoDialogView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					})
					.create();
			}

			// Cancel aborts only when a task is running; removeDialog drops the managed dialog so
			// it is not re-shown after recreation.
			case 3:
			{
				ProgressDialog waitDialog = new ProgressDialog(this);
				waitDialog.setMessage(getString(R.string.getting_track_info));
				waitDialog.setIndeterminate(true);
				waitDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if (currentLoadTask != null)
						{
							currentLoadTask.cancel(true);
							currentLoadTask = null;
							pendingTrack = null;
							// removeDialog forces a fresh onCreateDialog on the next
							// showDialog(3).
							removeDialog(3);
						}
					}
				});
				return waitDialog;
			}
		}
		return super.onCreateDialog(id);
	}

	/**
	 * Walks the playlist off the main thread and reconciles cache entries with the files on disk
	 * and with playback. Pinned entries whose file is missing are unpinned; downloaded entries are
	 * pinned when their file exists and reset to NONE otherwise. With the service bound, it also
	 * starts queued downloads on mobile data and aligns the current track's status with the
	 * service. The Boolean result tells onPostExecute whether to redraw the list.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Must be assigned before execute; every step reads playlist, services and views through
		 * it.
		 */
		Audio501630 activity;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			// Flips to true whenever any cache entry changes.
			boolean cacheNeedsUpdate = false;

			Playlist playlist = activity.playlist;
			// Without a playlist or a bound cache service there is nothing to reconcile, and the
			// result stays false.
			if (playlist == null || activity.audioCacheService == null)
			{
				if (activity.playlist != null)
				{
					AudioCacheService service = activity.audioCacheService;
				}
			}
			else
			{
				// File existence is checked only on Wi-Fi, so without Wi-Fi fileFound stays false
				// and pinned entries are unpinned.
				boolean availableOverWifi = NetworkUtils.isWifiConnected();
				boolean availableOverMobile = NetworkUtils.isMobileConnected();
				if (activity.audioService != null)
				{
					Playlist servicePlaylist = activity.audioService.getPlaylist();
					boolean servicePlaylistIsThisPlaylist = activity.playlist.isSameAs(servicePlaylist);
					// When the service plays another list, AudioItem.empty() is used, so no row
					// counts as current.
					AudioItem serviceCurrentItem = servicePlaylistIsThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;

							// isCurrent marks the row whose status must mirror the live service
							// state.
							boolean isCurrent = item.isSameAs(serviceCurrentItem);

							if (activity.audioCacheService.containsEntry(uri))
							{
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

								// Pinned entries without a file lose the pin; downloaded entries
								// become pinned when their file exists.
								if (cacheItem.pinned)
								{
									boolean fileFound = false;
									if (availableOverWifi)
									{
										if (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
										{
											fileFound = new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists();
										}
									}

									if (fileFound == false)
									{
										activity.audioCacheService.setPinned(uri, false);
										cacheNeedsUpdate = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									// Found files become pinned, and missing ones fall back to
									// NONE; either way the list needs a redraw.
									boolean fileFound = false;
									if (availableOverWifi)
									{
										if (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
										{
											fileFound = new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists();
										}
									}

									if (fileFound)
									{
										activity.audioCacheService.setPinned(uri, true);
									}
									else
									{
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									// Set in both outcomes, since either one changes the entry.
									cacheNeedsUpdate = true;
								}

								CacheItem.CacheState state = cacheItem.state;
								// Queued downloads start only when mobile data is available, and
								// only for downloadable tracks that are not live streams.
								if (availableOverMobile && state == CacheItem.CacheState.QUEUED)
								{
									if (item.isDownloadable() && !item.type.isLiveStream())
									{
										activity.audioCacheService.download(item.uri);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
									&& (!servicePlaylistIsThisPlaylist || !isCurrent))
								{
									// An entry still marked as playing or streaming but no longer
									// current is set to STOPPED.
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									cacheNeedsUpdate = true;
								}
							}

							// The current row's status is taken from the service: STREAMING or
							// PLAYING while playing, PAUSED while paused.
							if (servicePlaylistIsThisPlaylist && isCurrent)
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
									}
									else
									{
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
									}
									cacheNeedsUpdate = true;
								}
								else if (activity.audioService.isPaused())
								{
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									cacheNeedsUpdate = true;
								}
							}
						}
					}
				}
				else
				{
					// Without the playback service only the pin and file checks run.
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;
							if (activity.audioCacheService.containsEntry(uri))
							{
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

								if (cacheItem.pinned)
								{
									boolean fileFound = false;
									if (availableOverWifi)
									{
										if (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
										{
											fileFound = new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists();
										}
									}

									if (fileFound == false)
									{
										activity.audioCacheService.setPinned(uri, false);
										cacheNeedsUpdate = true;
										continue;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean fileFound = false;
									if (availableOverWifi)
									{
										if (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
										{
											fileFound = new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists();
										}
									}

									if (fileFound)
									{
										activity.audioCacheService.setPinned(uri, true);
									}
									else
									{
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									cacheNeedsUpdate = true;
								}
							}
						}
					}
				}
			}

			// Boxed because this AsyncTask is raw-typed and returns Object.
			return new Boolean(cacheNeedsUpdate);
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean cacheNeedsUpdate = (Boolean)result;
			// The list is redrawn only for an uncancelled task that changed something and while
			// the list view exists.
			if (!isCancelled() && cacheNeedsUpdate && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
