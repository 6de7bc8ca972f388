/*
 * Runs panorama stitching jobs one at a time on a worker thread, inside a bound, sticky service
 * that stays in the foreground while it works. Callers hand a StitchConfiguration to addToQueue,
 * which builds or reuses a notification and wakes the worker; run() takes entries in order and
 * either stitches a whole folder through the one-call native API or steps a background session
 * through start, add, finish or cancel. Native progress reports, smoothed by a timer that
 * extrapolates between them, update both the attached StitchPanoramaActivity and the ongoing
 * notification. When a job ends, its notification turns into a dismissable completion notice, the
 * folder is rescanned and the activity is told on the main thread. The service's own monitor
 * guards the queue and the progress state these threads share.
 */
package com.quarirex.photaf.stitching;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.ExifInterface;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Pair;

import com.quarirex.photaf.ui.settings.PhotafSettings;
import com.quarirex.photaf.ui.stitching.StitchPanoramaActivity;
import com.quarirex.photaf.ui.viewer.ViewPanoramaActivity;
import com.quarirex.photaf.utils.Debug;
import com.quarirex.photaf.utils.PhotoStorage;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.LinkedList;
import java.util.Queue;

import obg1.PhotafPro.R;

import org.json.JSONObject;

public class StitchingService extends Service implements Runnable, ImageStitcher.ProgressUpdate
{
	/**
	 * Hands this service instance to clients in the same process through getService.
	 */
	IBinder						mBinder				= new LocalBinder(this);
	boolean						mAllowRebind		= true;
	Thread						mStitchingThread;
	StitchPanoramaActivity		mStitchPanoramaActivity;
	int							mNotificationId		= 1;

	/**
	 * Each entry pairs a job with the notification builder that shows its progress; guarded by
	 * this service's monitor, filled by addToQueue and drained by run.
	 */
	Queue<Pair<StitchConfiguration, NotificationCompat.Builder>>	mQueue				= new LinkedList<Pair<StitchConfiguration, NotificationCompat.Builder>>();
	/**
	 * Worker loop condition; cleared by stopQueue or by an interrupt of the worker, and addToQueue
	 * starts a new thread when it finds it false.
	 */
	boolean							mRunning			= true;
	/**
	 * Reset on every addToQueue call, so the time in the completion notice counts from the most
	 * recent queued entry.
	 */
	long							mStartTime;
	StitchConfiguration				mCurrnetStitchConfiguration;
	NotificationManager				mNotificationManager;
	PhotafSettings					mSettings;
	NotificationCompat.Builder 				mCurrentNotification;
	Handler							mHandler						= new Handler();
	/**
	 * Displayed percentage; it only grows from native reports but is pushed forward between them
	 * by FakeProgressRunnable.
	 */
	float							mProgress						= 0.0f;
	/**
	 * Lower bound from the latest native report; the fake timer stops once mProgress passes it.
	 */
	float							mNextProgress					= 0.0f;
	/**
	 * Step added to mProgress on each fake tick, in percent per second once two native reports
	 * have given a rate.
	 */
	float							m_Derivetive					= 1.0f;
	float							mLastProgress					= 0.0f;
	long							mLastTime						= 0;
	Handler							mProgressFakeHandler			= new Handler();
	FakeProgressRunnable			mFakeProgressRunnable			= new FakeProgressRunnable();
	String							mLastFinishFolder				= "";
	/**
	 * True only while the worker waits on an empty queue.
	 */
	boolean							mQueueIdle						= true;

	@Override
	public void onCreate()
	{
		mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		mSettings = new PhotafSettings(this);
		// The worker starts at once and blocks in wait() until addToQueue puts an entry in the
		// queue.
		mStitchingThread = new Thread(this);
		mStitchingThread.start();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// START_STICKY asks the system to recreate the service if it is killed.
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent arg0)
	{
		return mBinder;
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		// Returning true makes the system call onRebind when a client binds again.
		return mAllowRebind;
	}

	@Override
	public void onRebind(Intent intent)
	{
	}

	@Override
	public void onDestroy()
	{
		stopQueue();
		stopForeground(true);
	}

	public long getStartTime()
	{
		return mStartTime;
	}

	public static class LocalBinder extends Binder
	{
		StitchingService	mStitchingService;

		public LocalBinder(StitchingService stitchingService)
		{
			mStitchingService = stitchingService;
		}

		public StitchingService getService()
		{
			// Return the service instance so clients can call public methods
			return mStitchingService;
		}
	}

	public synchronized void addToQueue(StitchConfiguration stitchConfiguration, StitchPanoramaActivity stitchPanoramaActivity)
	{
		// Marked busy before the worker can see the entry, so isIdle does not report idle in
		// between.
		mQueueIdle = false;
		mStartTime = System.currentTimeMillis();
		
		// After stopQueue the worker is gone, so progress state is reset and a fresh thread
		// started before queuing.
		if (mRunning == false || mStitchingThread == null)
		{
			stopForeground(true);
			Debug.d("Recreathing queue Thread");
			mProgress = 0.0f;
			mNextProgress = 0.0f;
			m_Derivetive = 1;
			mLastProgress = 0.0f;
			mLastTime = 0;

			mRunning = true;
			mStitchingThread = new Thread(this);
			mStitchingThread.start();
		}
		
		Debug.d("Adding to queue, size is:" + mQueue.size());
		

		// The newest caller becomes the attached activity and is told that work is about to start.
		if (stitchPanoramaActivity != null)
		{
			mStitchPanoramaActivity = stitchPanoramaActivity;
			mStitchPanoramaActivity.onPreExecute();
		}

			// Non-background jobs, and background START or FINISH entries, get a new builder and
			// go foreground under mNotificationId; ADD and CANCEL entries reuse the worker's
			// current builder.
			if (stitchConfiguration.m_BackgroundJob == false || 
					(stitchConfiguration.m_BackgroundJob == true && 
					stitchConfiguration.mState != StitchConfiguration.BackgroundState.BG_ADD &&
					stitchConfiguration.mState != StitchConfiguration.BackgroundState.BG_CANCEL))
			{
				// New stitching process
				String tickerText = getString(R.string.photaf_notification_stitching_panorama) + stitchConfiguration.m_FolderName;
				long when = System.currentTimeMillis();

				String channelId = createNotificationChannel();
				NotificationCompat.Builder mNotificationBuilder = new NotificationCompat.Builder(this, channelId);

				mNotificationBuilder.setSmallIcon(R.drawable.notify_icon);
				mNotificationBuilder.setTicker(tickerText);
				mNotificationBuilder.setWhen(when);
				String resumeText = getString(R.string.photaf_stitching) + stitchConfiguration.m_FolderName + "...";
				String pendingText = getString(R.string.photaf_pending);

				Intent resumeIntent = new Intent(this, StitchPanoramaActivity.class);
				fillExtra(resumeIntent, stitchConfiguration);
				// Using mNotificationId as the request code keeps each job's PendingIntent
				// distinct under FLAG_UPDATE_CURRENT.
				PendingIntent resumePendingIntent = PendingIntent.getActivity(this, mNotificationId, resumeIntent, PendingIntent.FLAG_UPDATE_CURRENT);

				mNotificationBuilder.setOnlyAlertOnce(true);
				mNotificationBuilder.setOngoing(true);
				mNotificationBuilder.setDefaults(0);
				mNotificationBuilder.setContentTitle(resumeText);
				mNotificationBuilder.setContentText(pendingText);
				mNotificationBuilder.setContentIntent(resumePendingIntent);

				startForeground(mNotificationId, mNotificationBuilder.build());
				stitchConfiguration.m_Id = mNotificationId;
				// Add to queue/////
				mQueue.add(new Pair<StitchConfiguration, NotificationCompat.Builder>(stitchConfiguration, mNotificationBuilder));
			}
			else
			{
				// Stores whatever builder the worker holds right now, which is null between jobs.
				mQueue.add(new Pair<StitchConfiguration, NotificationCompat.Builder>(stitchConfiguration, mCurrentNotification));
			}
			

			// The id moves on only when a job or session ends; for example a background START
			// takes id 3, its ADDs keep 3, FINISH builds again under 3 and then the id becomes 4,
			// so the next normal job uses 4 and leaves 5.
			if (stitchConfiguration.m_BackgroundJob == false || (stitchConfiguration.m_BackgroundJob == true &&
					(stitchConfiguration.mState == StitchConfiguration.BackgroundState.BG_FINISH || stitchConfiguration.mState == StitchConfiguration.BackgroundState.BG_CANCEL)))
			{
				mNotificationId++;
			}
		Debug.d("After Adding to queue, size is:" + mQueue.size());
		// Wakes the worker blocked in wait(); calling notify requires this monitor, which the
		// synchronized method holds.
		this.notify();
	}

	public synchronized void removeStitchPanoramaActivity(StitchPanoramaActivity stitchPanoramaActivity)
	{
		// Clears the reference only for the same instance, so an older activity cannot detach a
		// newer one.
		if (stitchPanoramaActivity == mStitchPanoramaActivity)
		{
			mStitchPanoramaActivity = null;
		}
	}

	public synchronized void cancelNotification(int notificationId)
	{
		try
		{
			Debug.d("cancelNotification " + notificationId);
			mNotificationManager.cancel(notificationId);
			
			// Also leaves the foreground state; any exception is printed and swallowed.
			stopForeground(true);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public void clearNotifications()
	{
		stopForeground(true);	//Just to be clean
		
		mNotificationManager.cancelAll();
	}

	public synchronized boolean isIdle()
	{
		return mQueueIdle;
	}

	public synchronized void stopQueue()
	{
		Debug.d("stopQueue");
		
		mRunning = false;
		if (mStitchingThread != null)
		{
			// The interrupt breaks the worker out of wait(), and the join waits at most 2 seconds
			// for it to end.
			mStitchingThread.interrupt();
			try 
			{
                mStitchingThread.join(2000);
            } catch (Exception e)
            {
                e.printStackTrace();
            } 			
		}
		stopForeground(true);
		mStitchPanoramaActivity = null;
		mStitchingThread = null;
	}

	@Override
	public void run()
	{
		Debug.d("run Queue Started");
		while (mRunning)
		{
			try
			{
				StitchConfiguration stitchConfiguration = null;
				// The monitor is held while picking the next job and released before the native
				// call, so other threads can reach the synchronized methods while stitching runs.
				synchronized (this)
				{
					mCurrentNotification = null;
					// A loop rather than a single wait, so a wakeup with nothing queued goes back
					// to waiting.
					while (mQueue.isEmpty())
					{
						try
						{
							synchronized (this)
							{
								mQueueIdle = true;
							}
							this.wait();
							Debug.d("Queue Notify");
						}
						catch (InterruptedException e)
						{
							Debug.d("Queue InterruptedException");
							e.printStackTrace();
							// An interrupt, as sent by stopQueue, ends the worker thread for good.
							mRunning = false;
							return;
						}
					}
					// If the service was stopped meanwhile, the entry stays queued and the outer
					// loop exits on mRunning.
					if (mQueue.size() > 0 && mRunning)
					{
						synchronized (this)
						{
							mQueueIdle = false;
						}
						Pair<StitchConfiguration, NotificationCompat.Builder> notificationPair = mQueue.poll();
						if (notificationPair != null)
						{
							// Progress state is reset for each job so smoothing does not carry
							// over from the previous one.
							mProgress = 0.0f;
							mNextProgress = 0.0f;
							m_Derivetive = 1;
							mLastProgress = 0.0f;
							mLastTime = 0;

							stitchConfiguration = notificationPair.first;
							mCurrnetStitchConfiguration = stitchConfiguration;
							mCurrentNotification = notificationPair.second;
						}
					}
					else
					{
						Debug.d("Queue is Empty or Running = " + mRunning);
						continue;
					}
					if (stitchConfiguration == null)
					{
						Debug.d("stitchConfiguration == null");
						continue;
					}

					// Initial fake step shrinks with the image count; 9 images give 10 / 10 = 1
					// percent per tick, 19 give 0.5.
					m_Derivetive = 10.0f / (stitchConfiguration.m_CurrentBitmapIndex + 1);
				}

				if (stitchConfiguration.m_BackgroundJob == true)
				{
					if (stitchConfiguration.mState == StitchConfiguration.BackgroundState.BG_START)
					{
						// START opens a native session with the current settings; nothing is
						// written and no completion notice follows.
						ImageStitcher.stitchImagesStart(mSettings != null ? mSettings.getDefyHack() : false
														, mSettings.getMaxBlendWindow()
														, mSettings.getNumberOfThreads()
														, mSettings.getAdjustBrigthness()
														, mSettings.getDeVignetting()
														, mSettings.getLimitResolution()
														, this);						
					}
					else if (stitchConfiguration.mState == StitchConfiguration.BackgroundState.BG_ADD)
					{
						// ADD feeds one image file into the open session.
						ImageStitcher.stitchImagesAddImage(stitchConfiguration.mFileName);
					}
					else if (stitchConfiguration.mState == StitchConfiguration.BackgroundState.BG_FINISH)
					{
						String toFile = PhotoStorage.getStitchedFilePathHd(stitchConfiguration.m_FolderName);
						// Coverage becomes a fraction of a full turn, e.g. 180 degrees gives 0.5.
						float coverage = stitchConfiguration.m_PanoramaCoverage / 360.0f;
						String configFile = PhotoStorage.getStitchedConfigFilePath(stitchConfiguration.m_FolderName);
						stitchConfiguration.m_IsStitched = true;
						// The config file is written, marked stitched, before the native end call
						// produces the image.
						saveToJsonObject(configFile, stitchConfiguration);
						try
						{
							// bCancel false makes the session write its panorama to toFile, which
							// is then geotagged.
							ImageStitcher.stitchImagesEnd(coverage, toFile, false);
							geoTag(stitchConfiguration, toFile);
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
						finally
						{
							Debug.d("finishStitching");
							 finishStitching();
						}
					}
					else if (stitchConfiguration.mState == StitchConfiguration.BackgroundState.BG_CANCEL)
					{
						try
						{
							// Cancel ends the session without output; only the foreground state is
							// dropped, with no completion notice.
							ImageStitcher.stitchImagesEnd(0, "", true);
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
						finally
						{
							Debug.d("finishStitching");
							stopForeground(true);
						}
					}
				}
				else
				{
					try
					{
						// Any failure is printed, and finishStitching still runs so the
						// notification and activity are closed out.
						stitchNormal(stitchConfiguration);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
					finally
					{
						Debug.d("finishStitching");
						finishStitching();
					}					
				}
			}
			catch (Exception e)
			{
				// Reached when the dispatch itself throws; the job is finished the same way so the
				// UI does not stay waiting.
				e.printStackTrace();
				Debug.d("finishStitching2");
				finishStitching();
			}
		}
	}

	protected void stitchNormal(StitchConfiguration stitchConfiguration)
	{
		// Paths for indices 0 to m_CurrentBitmapIndex minus 1; a count of 3 gives indices 0, 1 and
		// 2.
		String[] imagePath = new String[stitchConfiguration.m_CurrentBitmapIndex];
		for (int i = 0; i < stitchConfiguration.m_CurrentBitmapIndex; i++)
		{
			imagePath[i] = PhotoStorage.getFilePathByIndex(stitchConfiguration.m_FolderName, i);
		}

		String configFile = PhotoStorage.getStitchedConfigFilePath(stitchConfiguration.m_FolderName);
		stitchConfiguration.m_IsStitched = true;
		// Saved before m_Angle is reset below, so the file keeps the angle the job arrived with.
		saveToJsonObject(configFile, stitchConfiguration);

		String toFile = PhotoStorage.getStitchedFilePathHd(stitchConfiguration.m_FolderName);
		Debug.d("Panorama coverage of:" + stitchConfiguration.m_PanoramaCoverage);

		float coverage = stitchConfiguration.m_PanoramaCoverage / 360.0f;
		Debug.d("Stitching with coverage of:" + coverage);
		stitchConfiguration.m_Angle = 0;
		boolean bRotateImageSwap = mSettings != null ? mSettings.getDefyHack() : false;
		// Blocks until native stitching returns, with progress callbacks on this thread along the
		// way; the image count goes in the imageSize slot and the coverage fraction in the
		// maxNumberOfImages slot.
		ImageStitcher.stitchImagesPath(imagePath, toFile, stitchConfiguration.m_CurrentBitmapIndex, coverage, bRotateImageSwap
										, mSettings.getMaxBlendWindow()
										, mSettings.getNumberOfThreads()
										, mSettings.getAdjustBrigthness()
										, mSettings.getDeVignetting()
										, mSettings.getLimitResolution()
										, this);

		geoTag(stitchConfiguration, toFile);
	}

	/**
	 * Writes the panorama's location into the output's EXIF data.
	 */
	private void geoTag(StitchConfiguration stitchConfiguration, String toFile)
	{
		// Does nothing without GPS or when the output file was not written; EXIF errors are
		// printed and swallowed.
		if (stitchConfiguration.m_HasGps)
		{
			try
			{
				File file = new File(toFile);
				double latitude = stitchConfiguration.m_Latitude;
				double longitude = stitchConfiguration.m_Longitude;
				if (file.exists())
				{
					ExifInterface exif = new ExifInterface(toFile);
					updateExifGeoTag(latitude, longitude, exif);
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	protected void updateExifGeoTag(double latitude, double longitude, ExifInterface exif) throws IOException
	{
		// EXIF stores a reference letter plus an unsigned value, so a negative latitude becomes S
		// with its magnitude.
		if (latitude < 0)
		{
			exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "S");
			latitude = -latitude;
		}
		else
		{
			exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "N");
		}
		exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, formatLatLongString(latitude));
		if (longitude < 0)
		{
			exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "W");
			longitude = -longitude;
		}
		else
		{
			exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "E");
		}

		exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, formatLatLongString(longitude));
		// Writes the changed tags back into the image file.
		exif.saveAttributes();
	}

	/**
	 * Formats degrees as EXIF rationals of degrees, minutes and seconds in thousandths; for
	 * example 32.5 gives 32/1,30/1,0/1000, since the 0.5 fraction is 30 minutes with nothing left
	 * over.
	 */
	private static String formatLatLongString(double d)
	{
		StringBuilder b = new StringBuilder();
		b.append((int) d);
		b.append("/1,");
		d = (d - (int) d) * 60;
		b.append((int) d);
		b.append("/1,");
		d = (d - (int) d) * 60000;
		b.append((int) d);
		b.append("/1000");
		return b.toString();
	}

	/**
	 * Turns the notification into a completion notice, rescans the finished folder, then reports
	 * to the attached activity.
	 */
	private synchronized void finishStitching()
	{
		finishCurrentNotification();
		try
		{
			if (mCurrnetStitchConfiguration != null)
			{
				PhotoStorage.scanFolder(mCurrnetStitchConfiguration.m_FolderName, getApplicationContext());
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		// Posted to the handler created with the service, so onPostExecute runs on the main
		// thread; the activity is detached afterwards either way.
		mHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				synchronized (StitchingService.this)
				{
					if (mStitchPanoramaActivity != null)
					{
						mStitchPanoramaActivity.onPostExecute(null);
					}
					mStitchPanoramaActivity = null;
				}
			}
		});
	}

	@Override
	public synchronized void progressCallback(int biggestProgress, int min)
	{
		// Rate in percent per second between two reports; going from 20 to 30 over 5000 ms gives
		// 1000 * 10 / 5000 = 2.
		if (mLastProgress > 0)
		{
			m_Derivetive = 1000.0f * (biggestProgress - mLastProgress) / (System.currentTimeMillis() - mLastTime);
		}
		mLastProgress = biggestProgress;
		mLastTime = System.currentTimeMillis();

		// Only one fake tick is ever pending; each real report restarts the timer.
		mProgressFakeHandler.removeCallbacks(mFakeProgressRunnable);
		// The displayed value never moves backward on a lower report.
		if (biggestProgress > mProgress)
		{
			mProgress = biggestProgress;
		}
		mNextProgress = min;
		if (mProgress < 100)
		{
			// Extrapolation resumes 1.5 seconds after a report, and not at all once 100 is
			// reached.
			mProgressFakeHandler.postDelayed(mFakeProgressRunnable, 1500);
		}
		updateAllProgress();
	}

	private void updateAllProgress()
	{
		synchronized (this)
		{
			// Runs on both the stitching thread and the main thread, so the activity callback may
			// come from either.
			if (mStitchPanoramaActivity != null)
			{
				mStitchPanoramaActivity.progressCallback((int) mProgress);
			}

			// The worker sets mCurrentNotification and mCurrnetStitchConfiguration together, so
			// the configuration is set whenever this branch runs.
			if (mCurrentNotification != null)
			{
				String contentTitle = getString(R.string.photaf_notification_stitching);
				if (mCurrnetStitchConfiguration.m_FolderName.equals("") == false)
				{
					contentTitle = "Stitching " + mCurrnetStitchConfiguration.m_FolderName + "...";
				}
				String contentText = getString(R.string.photaf_notification_progress) + (int) mProgress + "%";

				Intent notificationIntent = new Intent(this, StitchPanoramaActivity.class);
				fillExtra(notificationIntent, mCurrnetStitchConfiguration);
				// Same request code as the job's first PendingIntent, so FLAG_UPDATE_CURRENT
				// replaces its extras rather than adding a new intent.
				PendingIntent contentIntent = PendingIntent.getActivity(this, mCurrnetStitchConfiguration.m_Id, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				mCurrentNotification.setContentTitle(contentTitle);
				mCurrentNotification.setContentText(contentText);
				mCurrentNotification.setContentIntent(contentIntent);
				mCurrentNotification.setDefaults(0);
				mCurrentNotification.setOngoing(true);
				mCurrentNotification.setOnlyAlertOnce(true);

				// Calling startForeground again with the same id updates the ongoing notification
				// in place.
				startForeground(mCurrnetStitchConfiguration.m_Id, mCurrentNotification.build());

				Debug.d("Notification " + mCurrnetStitchConfiguration.m_Id + " " + mProgress);
			}
		}
	}

	private String createNotificationChannel()
	{
		String channelId = "";
		// Notification channels exist only from API level 26; below that none is created.
		if (Build.VERSION.SDK_INT >= 26)
		{
			channelId = "obg1.Photaf";
			CharSequence channelName = "Photaf Service";
			int importance = NotificationManager.IMPORTANCE_NONE;
			NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, importance);
			notificationChannel.setLightColor(Color.BLUE);
			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
			NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.createNotificationChannel(notificationChannel);
		}
		return channelId;
	}

	/**
	 * Fills the gaps between native reports by adding m_Derivetive once per second until
	 * mNextProgress is passed; for example from 40 with a next value of 50 and a step of 4 it
	 * shows 44 and 48, then reaches 52 and is set back to 50.
	 */
	class FakeProgressRunnable implements Runnable
	{
		@Override
		public void run()
		{
			synchronized (StitchingService.this)
			{
				mProgress += m_Derivetive;
				if (mProgress < mNextProgress)
				{
					// The display update goes through mHandler, so the notification and activity
					// are touched from the main thread.
					mHandler.post(new Runnable()
					{
						@Override
						public void run()
						{
							updateAllProgress();
						}
					});
					mProgressFakeHandler.postDelayed(mFakeProgressRunnable, 1000);
				}
				else
				{
					// Passing the bound ends the run without redisplay; the snapped value shows on
					// the next update.
					mProgress = (int) mNextProgress;
				}
			}
		}
	}

	private void finishCurrentNotification()
	{
		synchronized (this)
		{
			if (mCurrentNotification != null && mCurrnetStitchConfiguration != null)
			{
				// Elapsed milliseconds shown in seconds; 83500 ms is formatted as 83.5.
				long time = System.currentTimeMillis() - getStartTime();
				StringBuilder b = new StringBuilder();
				String time_tmpl = getString(R.string.photaf_notification_time);
				String click_tmpl = getString(R.string.photaf_notification_click);

				String time_string = String.format(time_tmpl, time / 1000.0);
				b.append(time_string).append(click_tmpl).append(mCurrnetStitchConfiguration.m_FolderName);
				String contentText = b.toString();
				String contentTitle = "Stitching Completed";

				// Tapping the completion notice opens the viewer for the finished folder, with
				// Action 2 and FileName as extras.
				Intent resumeIntent = new Intent(this, ViewPanoramaActivity.class);
				resumeIntent.putExtra("Action", 2);
				resumeIntent.putExtra("FileName", mCurrnetStitchConfiguration.m_FolderName);
				resumeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				PendingIntent resumePendingIntent = PendingIntent.getActivity(this, mCurrnetStitchConfiguration.m_Id, resumeIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				mCurrentNotification.setContentTitle(contentTitle);
				mCurrentNotification.setContentText(contentText);
				mCurrentNotification.setContentIntent(resumePendingIntent);
				// Unlike the silent progress updates, the completion notice plays the default
				// sound and vibration and clears itself when tapped.
				mCurrentNotification.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
				mCurrentNotification.setOngoing(false);
				mCurrentNotification.setAutoCancel(true);
				mCurrentNotification.setOnlyAlertOnce(true);

				// The ongoing foreground notification is removed first. The completion notice then
				// takes its id, m_Id, as a notification that can be dismissed.
				stopForeground(true);
				mNotificationManager.notify(mCurrnetStitchConfiguration.m_Id, mCurrentNotification.build());
			}
		}
	}

	/**
	 * Copies the job's fields into the intent under keys that match the field names, plus a resume
	 * flag, so the opened activity receives the job.
	 */
	public static void fillExtra(Intent resumeIntent, StitchConfiguration stitchConfiguration)
	{
		resumeIntent.putExtra("resume", true);
		resumeIntent.putExtra("m_CurrentBitmapIndex", stitchConfiguration.m_CurrentBitmapIndex);
		resumeIntent.putExtra("m_FolderName", stitchConfiguration.m_FolderName);
		resumeIntent.putExtra("m_PanoramaCoverage", stitchConfiguration.m_PanoramaCoverage);
		resumeIntent.putExtra("m_Angle", stitchConfiguration.m_Angle);
	}

	public synchronized boolean attachStitchPanoramaActivity(StitchPanoramaActivity stitchPanoramaActivity)
	{
		// Only one activity stays attached; an earlier one is finished before the new one takes
		// its place.
		if (mStitchPanoramaActivity != null)
		{
			mStitchPanoramaActivity.finish();
		}

		mStitchPanoramaActivity = stitchPanoramaActivity;
		if (mStitchPanoramaActivity != null)
		{
			if (mRunning)
			{
				// A newly attached activity gets the current percentage at once instead of waiting
				// for the next report.
				mStitchPanoramaActivity.progressCallback((int) mProgress);
			}
			return true;
		}
		// False means a null activity was passed, which leaves no activity attached.
		return false;
	}

	public static void saveToJsonObject(String fileName, StitchConfiguration stitchConfiguration)
	{
		// Overwrites the file with angle, coverage and the stitched flag, adding latitude and
		// longitude only for GPS jobs; any error is printed and swallowed.
		JSONObject obj = new JSONObject();

		try
		{
			obj.put("m_Angle", stitchConfiguration.m_Angle);
			obj.put("m_PanoramaCoverage", stitchConfiguration.m_PanoramaCoverage);
			obj.put("m_IsStitched", stitchConfiguration.m_IsStitched);
			if (stitchConfiguration.m_HasGps)
			{
				obj.put("m_Latitude", stitchConfiguration.m_Latitude);
				obj.put("m_Longitude", stitchConfiguration.m_Longitude);
			}
			String str = obj.toString();
			File file = new File(fileName);
			FileWriter fileWriter = new FileWriter(file);
			BufferedWriter bufferWritter = new BufferedWriter(fileWriter);
			bufferWritter.write(str);
			bufferWritter.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
