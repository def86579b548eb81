/*
 * Runs the downloads queued in the contents-list database in the background as a foreground
 * service, and reports their state to one bound client callback and to status-bar notifications.
 * Binder calls, lifecycle methods and the shutdown receiver post What codes to one HandlerThread,
 * where mHandlerCallback does the scheduling. CHECK_DOWNLOAD reads queued records and queues
 * START_REQUEST or PAUSE_REQUEST. Each started ContentDownloadTask gets a Handler bound to the
 * same callback, and its CALLBACK_* messages carry start, progress, stop and completion; a stop or
 * a completion frees a slot and queues another check. Until checkEncryptionKey has derived
 * mCryptKey, only the callback-setting and quit messages are handled.
 */
package jp.co.telteno.android.bsreader.hybrid.dl;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import java.io.File;
import java.util.Comparator;
import java.util.HashMap;
import java.util.TreeMap;

import jp.co.dorlatia.ekubostore.android.ekuboreader.R;
import jp.co.telteno.android.bsreader.hybrid.dl.impl.error.BSContentDownloaderErrorCode;
import jp.co.telteno.android.bsreader.hybrid.dl.sqlite.ContentsListData;
import jp.co.telteno.android.bsreader.hybrid.dl.sqlite.concurrent.ConcurrentContentsListSQLiteHelper;
import jp.co.telteno.android.bsreader.hybrid.dl.util.CryptographicKeyGenerator;
import jp.co.telteno.android.bsreader.hybrid.dl.util.DefaultPathes;
import jp.co.telteno.android.bsreader.hybrid.dl.util.preferences.Preference;
import jp.co.telteno.android.bsreader.hybrid.main.BSHyMainActivity;
import jp.co.telteno.android.bsreader.mode3.stderror.BSException;
import jp.co.telteno.android.bsreader.mode3.stderror.IErrorCode;
import jp.co.telteno.android.util.bookinfo.ExpiryDate;
import jp.co.telteno.android.util.device.DeviceInfo;
import jp.co.telteno.android.util.log.LogUtil;
import jp.co.telteno.android.util.storage.StorageUtil;
import jp.co.telteno.android.util.storage.external.ExternalStorageManager;
import jp.co.telteno.util.security.Sha256;
import jp.co.telteno.android.bsreader.hybrid.dl.sqlite.ContentsListSqliteOpenHelper;

/**
 * Service that runs up to MAX_DOWNLOAD_COUNT content downloads at once. Scheduling runs on one
 * HandlerThread through mHandlerCallback. Binder calls and the shutdown receiver only post
 * messages to it; getDownloadingContentsID is the exception and reads mTaskMap under
 * mHandlerCallback's lock.
 */
public class ContentDownloaderService extends Service {

	public static final int USE_SDK_NOTIFICATION_BUILDER = 11;

	/**
	 * Notification IDs for per-task progress. Each is addressed by the slot index that
	 * getNotUseProgressNotificationID hands out, and the static block fills them.
	 */
	private static final Integer[]	PROGRESS_NOTIFICATION_ID;
	/**
	 * Completion notifications rotate through IDs 1004 to 2003, because END_NOTIFICATION_MAX is
	 * exclusive. So up to 1000 stay distinct before an old ID is reused.
	 */
	private static final int END_NOTIFICATION_START_ID 	= 1004;
	private static final int END_NOTIFICATION_MAX 		= 2004;
	private static final int ERROR_NOTIFICATION_ID 		= 999;
	private static final int FOREGROUND_NOTIFICATION_ID = 1000;
	private static final int ERROR_CAN_NOT_START_SERVICE_NOTIFICATION_ID = 998;
	private static final int ENCRYPT_KEY_CAN_NOT_GET_NOTIFICATION_ID = 997;
	/**
	 * Request codes for the settings PendingIntents. Distinct codes stop FLAG_UPDATE_CURRENT on
	 * one from replacing another's intent. Viewer-launch notifications use the database ID as
	 * their code, and the downloading-list intents use -100.
	 */
	private static final int PENDING_INTENT_REQUEST_WIFI_SETTINGS = -1;
	private static final int PENDING_INTENT_REQUEST_DEVICE_INFO = -2;
	private static final int PENDING_INTENT_REQUEST_STORAGE_SETTINGS = -3;

	/**
	 * Resolved by name in the static block. It is null if the class cannot be loaded.
	 */
	private static final Class<?>	BOOKSHELF_ACTIVITY_CLASS;

	public static final int	MAX_DOWNLOAD_COUNT	= 3;

	public static final int BOOKSHELF_DOWNLOAD = 2;

	private static final IntentFilter SHUTDOWN_INTENT_FILTER;

	/**
	 * Handler on the DownloaderHandler thread, created in onCreate. The shutdown receiver sets it
	 * back to null.
	 */
	private Handler							mCallbackHandler		= null;

	private static Comparator<Integer> ReverseCompareter;

	/**
	 * Ordered by ReverseCompareter, which the static block sets before any instance exists. Apart
	 * from getDownloadingContentsID, which reads it under mHandlerCallback's lock, it is only
	 * touched on the handler thread.
	 */
	private TreeMap<Integer, ContentDownloadTaskStruct> mTaskMap = new TreeMap<Integer, ContentDownloadTaskStruct>(ReverseCompareter);

	/**
	 * Set and cleared only by startForegroundWithWakeLock and stopForegroundWithWakeLock.
	 */
	private boolean							mForeground				= false;
	private PowerManager					mPowerManager			= null;
	/**
	 * Partial wake lock held while in the foreground. It is null when none is held.
	 */
	private PowerManager.WakeLock			mWakeLock				= null;

	/**
	 * Busy flag for each progress slot, indexed like PROGRESS_NOTIFICATION_ID.
	 */
	private boolean[]							mUseNotificationID		= new boolean[PROGRESS_NOTIFICATION_ID.length];
	private int								mFinishNotificationID	= END_NOTIFICATION_START_ID;

	private ConcurrentContentsListSQLiteHelper					mDatabase				= null;
	private ConnectivityManager				mConnectivityManager	= null;
	private ExternalStorageManager			mExternalStorageManager	= null;

	/**
	 * Scheduling state (mTaskMap, mCallback, the foreground flag and the counts) is changed here
	 * on the handler thread. handleMessage is synchronized on this callback object, which
	 * getDownloadingContentsID also locks. That is a different monitor from the service's own
	 * synchronized methods.
	 */
	private Handler.Callback mHandlerCallback = new Handler.Callback(){

		@Override
		public synchronized boolean handleMessage(Message msg) {
			boolean ret = false;
			if(msg != null){
				What what = What.getWhat(msg.what);
				// mCryptSettingNotSet can only become true while mCryptKey is null, and nothing
				// shown clears mCryptKey once it is set. So once a key exists, this branch is
				// taken from then on.
				if(mCryptSettingNotSet == false && mCryptKey != null){
					switch(what){
						case CALLBACK_START_DOWNLOAD:
							ret = procCallbackStartDownload(msg);
							break;
						case CALLBACK_RESTART_DOWNLOAD:
							ret = procCallbackRestartDownload(msg);
							break;
						case CALLBACK_STOP_DOWNLOAD:
							ret = procCallbackStopDownload(msg);
							break;
						case CALLBACK_PROGRESS_UPDATE:
							ret = procCallbackProgressUpdate(msg);
							break;
						case CALLBACK_COMPLATE_DOWNLOAD:
							ret = procCallbackComplateDownload(msg);
							break;
						case PAUSE_REQUEST:
							ret = procPauseRequest(msg);
							break;
						case START_REQUEST:
							ret = procStartRequest(msg);
							break;
						case RESTART_REQUEST:
							ret = procRestartRequest(msg);
							break;
						case STOP_REQUEST:
							ret = procStopRequest(msg);
							break;
						case SET_CALLBACK:
							ret = procSetCallback(msg);
							break;
						case CLEAR_CALLBACK:
							mCallback = null;
							ret = true;
							break;
						case CHECK_DOWNLOAD:
							ret = procCheckDownload();
							break;
						case EXECUTE_FOREGROUND:
							ret = procExecuteForeground(msg);
							break;
						case QUIT:
							// Pauses each running task before quitting the looper; quitting ends
							// the thread that onDestroy joins.
							procShutdownService();
							Looper.myLooper().quit();
							ret = true;
							break;
						case UNDEFINED:
						default:
							break;
					}
				}else{
					switch(what){
						case SET_CALLBACK:
							ret = procSetCallback(msg);
							break;
						case CLEAR_CALLBACK:
							mCallback = null;
							ret = true;
							break;
						case QUIT:
							// No START_REQUEST is handled without a key, so no task exists here
							// and QUIT only ends the looper.
							Looper.myLooper().quit();
							ret = true;
							break;
						case CALLBACK_START_DOWNLOAD:
						case CALLBACK_RESTART_DOWNLOAD:
						case CALLBACK_STOP_DOWNLOAD:
						case CALLBACK_PROGRESS_UPDATE:
						case CALLBACK_COMPLATE_DOWNLOAD:
						case PAUSE_REQUEST:
						case START_REQUEST:
						case RESTART_REQUEST:
						case STOP_REQUEST:
						case CHECK_DOWNLOAD:
						case EXECUTE_FOREGROUND:
						case UNDEFINED:
						default:
							break;
					}
				}
			}

			return ret;
		}

		// Cancels a download for good. A running task is stopped as user-initiated and its record
		// is marked STOP. Otherwise the record is marked STOP, its saved content is deleted, and
		// deleteRecord removes the thumbnails and the row and tells the client. A missing record
		// still reaches deleteRecord.
		private boolean procStopRequest(Message msg) {
			boolean ret = false;
			if(msg != null){
				int id = msg.arg1;
				ContentDownloadTaskStruct struct = mTaskMap.get(id);
				if(struct != null){
					struct.task.stopTask(true);
					setStopDatabase(id, true);
				}else{
					ContentsListData data = null;
					try {
						data = mDatabase.getOneRecord(id);
					} catch (BSException e) {
						LogUtil.PrintExceptionLogMessage("procStopRequest", e);
						showErrorNotification(e.getErrorCode());
					}

					if(data != null){
						if(data.STOP == false){
							setStopDatabase(id, true);
						}

						// The content's location is built from the record's base path and relative
						// save path.
						String deletePath = DefaultPathes.createSavePath(data.SAVE_BASE_PATH, data.SAVE_PATH);
						try {
							mExternalStorageManager.deleteExternalStorage(deletePath);
						} catch (ExternalStorageManager.Exception e) {
							LogUtil.PrintExceptionLogMessage("procStopRequest", e);
							showErrorNotification(BSContentDownloaderErrorCode.DELETE_FAILED);
						} catch (Throwable e) {
							LogUtil.PrintExceptionLogMessage("procStopRequest", e);
							showErrorNotification(BSContentDownloaderErrorCode.DELETE_FAILED);
						}
					}

					deleteRecord(id);
				}

				ret = true;
			}

			return ret;
		}

		// Runs the Runnable in msg.obj on the handler thread while the foreground and the wake
		// lock are held, then deletes record arg1. The foreground is dropped afterwards only if
		// this call entered it, so running downloads keep theirs.
		private boolean procExecuteForeground(Message msg) {
			boolean ret = false;
			if(msg != null && msg.obj != null && msg.obj instanceof Runnable){
				Runnable run = (Runnable)msg.obj;
				int id = msg.arg1;
				boolean goForeground = false;

				if(mForeground == false){
					startForegroundWithWakeLock(FOREGROUND_NOTIFICATION_ID, createForegroundNotification(mDownloadingTotalCount).getNotification());
					goForeground = true;
				}

				run.run();

				deleteRecord(id);

				if(goForeground){
					stopForegroundWithWakeLock(true);
				}
			}

			return ret;
		}

		// Does the same scan as procCheckDownload and is called directly by procRestartRequest.
		// When all slots are busy it only queues a pause of a later-ID task, and it never leaves
		// the foreground.
		private boolean procCheckRestartDownload(){
			int state = StorageUtil.checkStorageWritable();
			if(state != StorageUtil.SUCCESS){
				showCantStartServiceErrorNotification();
			}else{
				clearCantStartServiceErrorNotification();

				ContentsListData[] datas = null;
				try {
					datas = mDatabase.getDownloadListForService(0, MAX_DOWNLOAD_COUNT);
				} catch (BSException e) {
					LogUtil.PrintExceptionLogMessage("procCheckDownload", e);
					showErrorNotification(e.getErrorCode());
				}

				int totalCount = 0;
				try {
					totalCount = mDatabase.getDownloadListCountForService(0, -1);
				} catch (BSException e) {
					LogUtil.PrintExceptionLogMessage("procCheckDownload", e);
					totalCount = mDownloadingTotalCount;
				}
				// The foreground text is refreshed only when the count changed and a builder
				// exists, which is after procStartRequest has built one.
				if(totalCount != mDownloadingTotalCount && mForeground && mForegroundNotificationBuilder != null){
					updateForegroundDownloadingCount(mForegroundNotificationBuilder, totalCount);
					if(mNotificationManager != null){
						mNotificationManager.notify(FOREGROUND_NOTIFICATION_ID, mForegroundNotificationBuilder.getNotification());
					}
				}
				mDownloadingTotalCount = totalCount;

				if(datas != null && datas.length > 0){
					for(ContentsListData d : datas){
						if(d != null){
							if(mTaskMap.containsKey(d.ID) == false){
								boolean isStart = false;
								if(mTaskMap.size() < MAX_DOWNLOAD_COUNT){
									isStart = true;
								}else{
									// only pause a later task here; the start follows on the next check
									for(Integer i : mTaskMap.keySet()){
										if(i.intValue() > d.ID){
											int stop_id = i.intValue();
											Message send = mCallbackHandler.obtainMessage();
											send.what = What.PAUSE_REQUEST.ordinal();
											send.arg1 = stop_id;
											send.obj = Boolean.FALSE;
											mCallbackHandler.sendMessage(send);
											break;
										}
									}
								}

								if(isStart){
									Message send = mCallbackHandler.obtainMessage();
									send.what = What.START_REQUEST.ordinal();
									send.arg1 = d.ID;
									send.obj = d;
									mCallbackHandler.sendMessage(send);
								}
							}
						}
					}
				}
			}

			return true;

		}

		// Fills free slots from the database queue, and lower IDs win. When the slots are full, a
		// waiting record pauses the largest running ID above its own. Example: with {9, 7, 5}
		// running and 3 waiting, the key set yields 9 first, so PAUSE_REQUEST 9 and START_REQUEST
		// 3 are queued.
		private boolean procCheckDownload(){
			boolean downloadStart = false;

			// When storage is not writable, a persistent error notification is shown and no record
			// is read. The foreground is then dropped if nothing is running.
			int state = StorageUtil.checkStorageWritable();
			if(state != StorageUtil.SUCCESS){
				showCantStartServiceErrorNotification();
			}else{
				clearCantStartServiceErrorNotification();

				ContentsListData[] datas = null;
				try {
					// On failure datas stays null, an error notification is posted and nothing is
					// started.
					datas = mDatabase.getDownloadListForService(0, MAX_DOWNLOAD_COUNT);
				} catch (BSException e) {
					LogUtil.PrintExceptionLogMessage("procCheckDownload", e);
					showErrorNotification(e.getErrorCode());
				}

				int totalCount = 0;
				try {
					try {
						// If the count query fails, the previous count is kept, so the
						// notification text does not change.
						totalCount = mDatabase.getDownloadListCountForService(0, -1);
					} catch (BSException e) {
						LogUtil.PrintExceptionLogMessage("procCheckDownload", e);
						totalCount = mDownloadingTotalCount;
					}
					if(totalCount != mDownloadingTotalCount && mForeground && mForegroundNotificationBuilder != null){
						updateForegroundDownloadingCount(mForegroundNotificationBuilder, totalCount);
						if(mNotificationManager != null){
							mNotificationManager.notify(FOREGROUND_NOTIFICATION_ID, mForegroundNotificationBuilder.getNotification());
						}
					}
					mDownloadingTotalCount = totalCount;
				} catch (Throwable e) {
					LogUtil.PrintExceptionLogMessage(getClass().getName(), e);
				}

				// Starts and pauses are only queued, so mTaskMap does not change inside this loop.
				// Each size check sees the count from before the loop.
				if(datas != null && datas.length > 0){
					for(ContentsListData d : datas){
						if(d != null){
							if(mTaskMap.containsKey(d.ID) == false){
								boolean isStart = false;
								if(mTaskMap.size() < MAX_DOWNLOAD_COUNT){
									isStart = true;
								}else{
									// Keys iterate from the largest ID down because of
									// ReverseCompareter, so the ID paused is always the highest
									// running one.
									for(Integer i : mTaskMap.keySet()){
										if(i.intValue() > d.ID){
											int stop_id = i.intValue();
											Message send = mCallbackHandler.obtainMessage();
											send.what = What.PAUSE_REQUEST.ordinal();
											send.arg1 = stop_id;
											// FALSE marks the pause as made by the scheduler.
											// procPauseRequest then writes no pause flag and sends
											// no onPauseSuccess.
											send.obj = Boolean.FALSE;
											mCallbackHandler.sendMessage(send);
											isStart = true;
											break;
										}
									}
								}

								// procStartRequest ignores an ID that is already in mTaskMap, so
								// repeated checks that queue the same ID start it once.
								if(isStart){
									Message send = mCallbackHandler.obtainMessage();
									send.what = What.START_REQUEST.ordinal();
									send.arg1 = d.ID;
									send.obj = d;
									mCallbackHandler.sendMessage(send);
									downloadStart = true;
								}
							}
						}
					}
				}
			}

			// Leaves the foreground and releases the wake lock when nothing was queued and no task
			// is running.
			if(downloadStart == false && mTaskMap.size() <= 0){
				stopForegroundWithWakeLock(true);
			}

			return true;
		}

		// Stores the client callback and queues CHECK_DOWNLOAD. An object of the wrong type in
		// msg.obj raises ClassCastException, which is logged and leaves ret false.
		private boolean procSetCallback(Message msg) {
			boolean ret = false;

			try{
				mCallback = (IContentDownloaderCallback)msg.obj;

				Message send = mCallbackHandler.obtainMessage();
				send.what = What.CHECK_DOWNLOAD.ordinal();
				mCallbackHandler.sendMessage(send);

				ret = true;
			}catch(Exception e){
				LogUtil.PrintExceptionLogMessage("BookShelf Callback set", e);
			}

			return ret;
		}

		// Starts the download for arg1 with the record in obj, unless that ID already runs. It
		// takes a free progress slot, or -1 when all are taken, in which case no progress
		// notification is shown. It enters the foreground if needed and starts the task before
		// putting it in mTaskMap. An exception before the put leaves the task unregistered.
		private boolean procStartRequest(Message msg){
			boolean ret = false;

			if(msg != null){
				int id = msg.arg1;
				if(id >= 0){
					if(mTaskMap.containsKey(id) == false){

						try{

							ContentsListData data = (ContentsListData)msg.obj;
							ContentDownloadTaskStruct struct = new ContentDownloadTaskStruct();
							struct.notificationIDIndex = getNotUseProgressNotificationID();
							struct.databaseID = data.ID;
							struct.displayName = data.DISPLAY_NAME;

							if(mForeground == false){
								mForegroundNotificationBuilder = createForegroundNotification(mDownloadingTotalCount);
								startForegroundWithWakeLock(FOREGROUND_NOTIFICATION_ID, mForegroundNotificationBuilder.getNotification());
							}

							// The Handler is built on the handler thread with no Looper argument,
							// so it binds to this thread's looper. The task's messages come back
							// through mHandlerCallback.
							ContentDownloadTask task = new ContentDownloadTask(data, mCryptKey, new Handler(mHandlerCallback), mConnectivityManager, mExternalStorageManager);
							task.startTask();
							struct.task = task;
							mTaskMap.put(id, struct);

							showProgressNotification(struct.notificationIDIndex, data.DISPLAY_NAME, data.PROGRESS);

						}catch(Throwable e){
							LogUtil.PrintExceptionLogMessage("StartRequest", e);
						}

					}
				}
			}
			return ret;
		}

		// TRUE in obj marks a user pause from the binder, FALSE a scheduler pause. A running task
		// is stopped either way, but only a user pause stores the pause flag with the task's
		// progress and calls onPauseSuccess. For an ID that is not running, a user pause sets only
		// the flag, and a scheduler pause does nothing.
		private boolean procPauseRequest(Message msg){
			boolean ret = false;

			if(msg != null){
				int id = msg.arg1;
				boolean isUser = false;
				if(msg.obj instanceof Boolean){
					isUser = ((Boolean)msg.obj).booleanValue();
				}
				ContentDownloadTaskStruct struct = mTaskMap.get(id);
				if(struct != null){
					struct.isUser = isUser;
					pauseDownload(struct.task, false);

					if(struct.isUser){
						setPauseDatabase(id, struct.task.getProgress());
						if(mCallback != null){
							try {
								mCallback.onPauseSuccess(id);
							} catch (RemoteException e) {
								LogUtil.PrintExceptionLogMessage("procPauseRequest", e);
								mCallback = null;
							}
						}
					}

				}else if(isUser){
					setPauseDatabase(id, -1);
					if(mCallback != null){
						try {
							mCallback.onPauseSuccess(id);
						} catch (RemoteException e) {
							LogUtil.PrintExceptionLogMessage("procPauseRequest", e);
							mCallback = null;
						}
					}
				}

				ret = true;
			}

			return ret;
		}

		// Deletes the record's two thumbnail entries, SAVE_PATH and SAVE_PATH + "_list" under the
		// thumbnail directory, then its database row, and reports onStopSuccess. Each step catches
		// its own errors. So a failed thumbnail delete or record read does not block the row
		// deletion or the callback.
		private void deleteRecord(int id) {
			ContentsListData data = null;
			try {
				data = mDatabase.getOneRecord(id);
				if(data != null){
					try{
						File thumbDir = new File(mDefaultPath.getThumbnailSaveDirectory(), data.SAVE_PATH);
						mExternalStorageManager.deleteExternalStorage(thumbDir);
					}catch (ExternalStorageManager.Exception e) {
						LogUtil.PrintExceptionLogMessage("deleteRecordIfNeed", e);
					}catch(Throwable e){
						LogUtil.PrintExceptionLogMessage("deleteRecordIfNeed", e);
					}
					try{
						File thumbList = new File(mDefaultPath.getThumbnailSaveDirectory(), data.SAVE_PATH + "_list");
						mExternalStorageManager.deleteExternalStorage(thumbList);
					}catch (ExternalStorageManager.Exception e) {
						LogUtil.PrintExceptionLogMessage("deleteRecordIfNeed", e);
					}catch(Throwable e){
						LogUtil.PrintExceptionLogMessage("deleteRecordIfNeed", e);
					}
				}
			} catch (BSException e) {
				LogUtil.PrintExceptionLogMessage("deleteRecordIfNeed", e);
				showErrorNotification(e.getErrorCode());
			}catch(Throwable e){
				LogUtil.PrintExceptionLogMessage("delete", e);
			}

			try {
				mDatabase.deleteRecord(id);
			} catch (BSException e) {
				LogUtil.PrintExceptionLogMessage("deleteRecordIfNeed", e);
				showErrorNotification(e.getErrorCode());
			}catch(Throwable e){
				LogUtil.PrintExceptionLogMessage("deleteRecordIfNeed", e);
			}

			if(mCallback != null){
				try {
					mCallback.onStopSuccess(id);
				} catch (RemoteException e) {
					LogUtil.PrintExceptionLogMessage("deleteRecordIfNeed", e);
					mCallback = null;
				}
			}
		}

		// Clears the pause flag and queues onRestartSuccess for the client. It then scans the
		// queue at once, so the record can take a free slot.
		private boolean procRestartRequest(Message msg){
			boolean ret = false;

			if(msg != null){
				int id = msg.arg1;

				clearPauseDatabase(id);

				Message send = mCallbackHandler.obtainMessage();
				send.what = What.CALLBACK_RESTART_DOWNLOAD.ordinal();
				send.arg1 = id;
				mCallbackHandler.sendMessage(send);

				procCheckRestartDownload();
			}

			return ret;
		}

		// Handles a task's stop report, where arg2 is its progress and obj an optional StopCause.
		// Without a StopCause the error is SERVICE_FATAL.
		private boolean procCallbackStopDownload(Message msg){
			boolean ret = false;

			if(msg != null){
				int id = msg.arg1;
				int progress = msg.arg2;

				IErrorCode error = BSContentDownloaderErrorCode.SERVICE_FATAL;

				if(msg.obj instanceof ContentDownloadTask.StopCause){
					ContentDownloadTask.StopCause stopCase = (ContentDownloadTask.StopCause)msg.obj;
					error = stopCase.getError();
				}

				//一時停止
				if(StorageUtil.checkStorageWritable() == StorageUtil.SUCCESS && BSContentDownloaderErrorCode.TASK_CANCEL != error){
					setPauseDatabase(id, progress);
				}

				//画面へ通知
				if(mCallback != null){
					try {
						mCallback.onStopDownload(id, error.getErrorCodeNo(), progress);
					} catch (RemoteException e) {
						LogUtil.PrintExceptionLogMessage("BookShelf Callback", e);
						mCallback = null;
					}
				}

				//表示削除
				ContentDownloadTaskStruct data = mTaskMap.get(id);
				if(BSContentDownloaderErrorCode.TASK_CANCEL!=error){
					showErrorNotification(data.displayName, error);
				}
				clearProgressNotification(data.notificationIDIndex);

				mTaskMap.remove(id);

				Message send = mCallbackHandler.obtainMessage();
				send.what = What.CHECK_DOWNLOAD.ordinal();
				mCallbackHandler.sendMessage(send);

				ret = true;

			}

			return ret;
		}

		// Marks the record finished in one update: PROGRESS is set to 100, along with DOWNLOADED
		// and DOWNLOADED_DATE, and their column flags are OR-ed into one mask. onDownloadComplated
		// is called only when that update succeeded.
		private boolean procCallbackComplateDownload(Message msg){
			boolean ret = false;

			if(msg != null){
				int id = msg.arg1;

				ContentsListData inputData = new ContentsListData();
				inputData.ID = id;
				inputData.PROGRESS = 100;
				inputData.DOWNLOADED = true;
				inputData.DOWNLOADED_DATE = ExpiryDate.convertDateToIso8601GmtSecString(null);
				try {
					mDatabase.update(inputData, new int[]{ContentsListSqliteOpenHelper.COLUMN_PROGRESS | ContentsListSqliteOpenHelper.COLUMN_DOWNLOADED_DATE | ContentsListSqliteOpenHelper.COLUMN_DOWNLOADED});

					if(mCallback != null){
						try {
							mCallback.onDownloadComplated(id);
						} catch (RemoteException e) {
							LogUtil.PrintExceptionLogMessage("BookShelf Callback", e);
							mCallback = null;
						}
					}
				} catch (BSException e) {
					LogUtil.PrintExceptionLogMessage("procCallbackComplateDownload", e);
					showErrorNotification(e.getErrorCode());
				}

				// The progress notification is replaced by a viewer-launch notification under a
				// rotating completion ID, so each finished content keeps its own entry.
				ContentDownloadTaskStruct struct = mTaskMap.get(id);
				if(struct != null){
					clearProgressNotification(struct.notificationIDIndex);

					Notification launchViewerNotification = createViewerLaunchNotification(struct.displayName, struct.databaseID);
					if(launchViewerNotification != null && mNotificationManager != null){
						mNotificationManager.notify(getFinishNotificationID(), launchViewerNotification);
					}
				}

				mTaskMap.remove(id);

				Message send = mCallbackHandler.obtainMessage();
				send.what = What.CHECK_DOWNLOAD.ordinal();
				mCallbackHandler.sendMessage(send);

				ret = true;

			}

			return ret;
		}

		// The client is updated only when obj is TRUE. The progress notification and the PROGRESS
		// column are updated on each message.
		private boolean procCallbackProgressUpdate(Message msg){
			boolean ret = false;

			if(msg != null){
				int id = msg.arg1;
				int progress = msg.arg2;

				boolean needCallback = false;
				if(msg.obj != null && msg.obj instanceof Boolean){
					needCallback = ((Boolean)msg.obj).booleanValue();
				}
				if(mCallback != null && needCallback){
					try {
						mCallback.onProgressUpdate(id, progress);
					} catch (RemoteException e) {
						LogUtil.PrintExceptionLogMessage("BookShelf Callback", e);
						mCallback = null;
					}
				}

				ContentDownloadTaskStruct struct = mTaskMap.get(id);
				if(struct != null){
					showProgressNotification(struct.notificationIDIndex, null, progress);
				}

				ContentsListData inputData = new ContentsListData();
				inputData.ID = id;
				inputData.PROGRESS = progress;

				try {
					mDatabase.update(inputData, new int[]{ContentsListSqliteOpenHelper.COLUMN_PROGRESS});
				} catch (BSException e) {
					LogUtil.PrintExceptionLogMessage("procCallbackProgressUpdate", e);
					showErrorNotification(e.getErrorCode());
				}

				ret = true;

			}

			return ret;
		}

		// Forwards the ID and the progress to the client. As in the other client calls here, a
		// RemoteException drops mCallback, so later events skip that client until SET_CALLBACK
		// stores a new one.
		private boolean procCallbackStartDownload(Message msg){
			boolean ret = false;

			if(msg != null){
				int id = msg.arg1;
				int progress = msg.arg2;

				if(mCallback != null){
					try {
						mCallback.onStartDownload(id, progress);
					} catch (RemoteException e) {
						LogUtil.PrintExceptionLogMessage("BookShelf Callback", e);
						mCallback = null;
					}
				}

				ret = true;

			}

			return ret;
		}

		private boolean procCallbackRestartDownload(Message msg){
			boolean ret = false;

			if(msg != null){
				int id = msg.arg1;

				if(mCallback != null){
					try {
						mCallback.onRestartSuccess(id);
					} catch (RemoteException e) {
						LogUtil.PrintExceptionLogMessage("BookShelf Callback", e);
						mCallback = null;
					}
				}

				ret = true;

			}

			return ret;
		}

		// The pause and shutdown paths pass false. procStopRequest calls stopTask(true) on the
		// task itself.
		private void pauseDownload(ContentDownloadTask downloadTask, boolean stopFromUser){
			if(downloadTask != null){
				downloadTask.stopTask(stopFromUser);
			}
		}
		private void setStopDatabase(int id, boolean isStop){
			ContentsListData inputData = new ContentsListData();
			inputData.ID = id;
			inputData.STOP = isStop;
			try {
				mDatabase.update(inputData, new int[]{0, ContentsListSqliteOpenHelper.COLUMN_STOP});
			} catch (BSException e) {
				LogUtil.PrintExceptionLogMessage("setStopDatabase", e);
				showErrorNotification(e.getErrorCode());
			}
		}
		private void setPauseDatabase(int id, boolean isPause, int progress){
			ContentsListData inputData = new ContentsListData();
			inputData.ID = id;
			inputData.PAUSE = isPause;

			// PAUSE is always sent. PROGRESS is added only for a progress of 0 or more.
			// clearPauseDatabase passes -1, so it sends the pause field alone.
			int updateTarget = ContentsListSqliteOpenHelper.COLUMN_PAUSE;
			if(progress >= 0){
				inputData.PROGRESS = progress;
				updateTarget |= ContentsListSqliteOpenHelper.COLUMN_PROGRESS;
			}
			try {
				mDatabase.update(inputData, new int[]{updateTarget});
			} catch (BSException e) {
				LogUtil.PrintExceptionLogMessage("setPauseDatabase", e);
				showErrorNotification(e.getErrorCode());
			}
		}

		private void setPauseDatabase(int id, int progress){
			setPauseDatabase(id, true, progress);
		}
		private void clearPauseDatabase(int id){
			setPauseDatabase(id, false, -1);
		}

		// Runs on QUIT and stops each running task with stopFromUser false. The entries stay in
		// mTaskMap.
		private void procShutdownService() {
			for(ContentDownloadTaskStruct struct : mTaskMap.values()){
				if(struct != null){
					pauseDownload(struct.task, false);
				}
			}
		}
	};

	private NotificationManager				mNotificationManager	= null;
	private DefaultPathes					mDefaultPath			= null;
	/**
	 * Result of Sha256.create over the raw device-derived key. It stays null until
	 * checkEncryptionKey succeeds.
	 */
	private byte[]							mCryptKey				= null;
	/**
	 * True when the stored encryption preference is NOT_SET or missing.
	 */
	private boolean							mCryptSettingNotSet		= false;

	/**
	 * Shared by both key-failure notifications. Whichever of showCantGetSimInfoNotification and
	 * showWifiStimulateNotification builds it first, both repost that instance afterwards.
	 */
	private Notification					mEncryptKeyCantGetNotification = null;
	/**
	 * Total from the last database check, shown in the foreground text. It is reset to 0 when the
	 * foreground ends.
	 */
	private int								mDownloadingTotalCount	= 0;
	/**
	 * Kept so the count text of the current foreground notification can be changed in place.
	 */
	private NotificationCompat.Builder		mForegroundNotificationBuilder = null;

	private IContentDownloaderCallback	mCallback			= null;
	private boolean							mBinded				= false;
	private final IContentDownloaderService.Stub	mBinder				= new IContentDownloaderService.Stub() {
		@Override
		public void startContentsDownload() throws RemoteException {
			// Retrying the key first keeps the CHECK_DOWNLOAD below from being dropped when a key
			// can now be derived.
			checkEncryptionKey();

			Message msg = mCallbackHandler.obtainMessage();
			msg.what = What.CHECK_DOWNLOAD.ordinal();
			mCallbackHandler.sendMessage(msg);
		}

		@Override
		public void stopContentsDownload(int id) throws RemoteException {
			Message msg = mCallbackHandler.obtainMessage();
			msg.what = What.STOP_REQUEST.ordinal();
			msg.arg1 = id;
			mCallbackHandler.sendMessage(msg);
		}

		@Override
		public void pauseContentsDownload(int id) throws RemoteException {
			Message msg = mCallbackHandler.obtainMessage();
			msg.what = What.PAUSE_REQUEST.ordinal();
			msg.arg1 = id;
			// TRUE marks this as a user pause for procPauseRequest.
			msg.obj = Boolean.TRUE;
			mCallbackHandler.sendMessage(msg);
		}

		@Override
		public int[] getDownloadingContentsID() throws RemoteException {
			// IDs come out largest first because mTaskMap uses ReverseCompareter. Unboxing happens
			// outside the lock, on the copied array.
			int[] ret = null;
			Integer[] temp;
			synchronized(mHandlerCallback){
				temp = mTaskMap.keySet().toArray(new Integer[0]);
			}
			if(temp != null){

				ret = new int[temp.length];
				for(int i = 0 ; i < ret.length ; i++){
					ret[i] = temp[i].intValue();
				}

			}

			return ret;
		}

		@Override
		public void setCallback(IContentDownloaderCallback callback) throws RemoteException {
			Message msg = mCallbackHandler.obtainMessage();
			msg.what = What.SET_CALLBACK.ordinal();
			msg.obj = callback;
			// Sent to the front of the queue, so the callback is set before events already queued
			// are handled.
			mCallbackHandler.sendMessageAtFrontOfQueue(msg);
		}

		@Override
		public void restartContentsDownload(int id) throws RemoteException {
			Message msg = mCallbackHandler.obtainMessage();
			msg.what = What.RESTART_REQUEST.ordinal();
			msg.arg1 = id;
			mCallbackHandler.sendMessage(msg);
		}
	};

	/**
	 * For each progress slot, caches the Notification.Builder on API 14 and later, or the
	 * Notification before that. Entries stay when a slot is released, so the next task on that
	 * slot updates the cached object, and its first call passes a name that resets the title and
	 * the time.
	 */
	@SuppressLint("UseSparseArrays")
	private HashMap<Integer, Object>			mNotificationHashMap		= new HashMap<Integer, Object>();

	private Notification					mCantStartServiceErrorNotification = null;

	/**
	 * Returns the lowest free slot index and marks it busy, or -1 when all MAX_DOWNLOAD_COUNT
	 * slots are taken. Locks the service, not mHandlerCallback.
	 */
	private synchronized int getNotUseProgressNotificationID() {
		int ret = -1;
		for(int i = 0 ; i < mUseNotificationID.length ; i++){

			if(mUseNotificationID[i] == false){
				ret = i;
				mUseNotificationID[i] = true;
				break;
			}

		}

		return ret;
	}

	private synchronized void releaseProgressNotificationID(int id) {

		if(id >= 0 && id < mUseNotificationID.length){
			mUseNotificationID[id] = false;
		}
	}

	/**
	 * Returns the current ID, then advances it. After handing out 2003 it wraps to 1004.
	 */
	private synchronized int getFinishNotificationID(){
		int ret = mFinishNotificationID;
		mFinishNotificationID ++;
		if(mFinishNotificationID >= END_NOTIFICATION_MAX){
			mFinishNotificationID = END_NOTIFICATION_START_ID;
		}
		return ret;
	}

	private void showCantGetSimInfoNotification(){

		if(mEncryptKeyCantGetNotification == null){
			Resources res = getResources();
			Intent intent = new Intent(android.provider.Settings.ACTION_DEVICE_INFO_SETTINGS);
			mEncryptKeyCantGetNotification = new NotificationCompat.Builder(getApplicationContext())
											.setSmallIcon(R.drawable.bshy_contentsdownloader_notification_icon)
											.setContentTitle(res.getString(R.string.bshy_contentsdownloader_notification_title_can_not_get_encryption_key))
											.setContentText(res.getString(R.string.bshy_contentsdownloader_notification_text_can_not_get_encryption_key_sim))
											.setTicker(res.getString(R.string.bshy_contentsdownloader_notification_text_can_not_get_encryption_key_sim))
											.setWhen(System.currentTimeMillis())
											.setAutoCancel(true)
											.setContentIntent(PendingIntent.getActivity(getApplicationContext(), PENDING_INTENT_REQUEST_DEVICE_INFO, intent, PendingIntent.FLAG_UPDATE_CURRENT))
											.getNotification();
		}

		if(mNotificationManager != null){
			mNotificationManager.notify(ENCRYPT_KEY_CAN_NOT_GET_NOTIFICATION_ID, mEncryptKeyCantGetNotification);
		}
	}

	private void showWifiStimulateNotification(){

		if(mEncryptKeyCantGetNotification == null){
			Resources res = getResources();
			Intent intent = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
			mEncryptKeyCantGetNotification = new NotificationCompat.Builder(getApplicationContext())
											.setSmallIcon(R.drawable.bshy_contentsdownloader_notification_icon)
											.setContentTitle(res.getString(R.string.bshy_contentsdownloader_notification_title_can_not_get_encryption_key))
											.setContentText(res.getString(R.string.bshy_contentsdownloader_notification_text_can_not_get_encryption_key_wifi))
											.setTicker(res.getString(R.string.bshy_contentsdownloader_notification_text_can_not_get_encryption_key_wifi))
											.setWhen(System.currentTimeMillis())
											.setAutoCancel(true)
											.setContentIntent(PendingIntent.getActivity(getApplicationContext(), PENDING_INTENT_REQUEST_WIFI_SETTINGS, intent, PendingIntent.FLAG_UPDATE_CURRENT))
											.getNotification();
		}

		if(mNotificationManager != null){
			mNotificationManager.notify(ENCRYPT_KEY_CAN_NOT_GET_NOTIFICATION_ID, mEncryptKeyCantGetNotification);
		}
	}
	/**
	 * Derives mCryptKey once, by the TEL_NO or WIFI_MAC preference through
	 * CryptographicKeyGenerator. On failure it shows a notification leading to the device-info or
	 * Wi-Fi settings and leaves mCryptKey null, so the next call from onBind, onStartCommand or
	 * startContentsDownload tries again. It does nothing before onCreate sets
	 * mExternalStorageManager.
	 */
	private synchronized void checkEncryptionKey(){
		if(mCryptKey == null){
			if(mExternalStorageManager != null){
				byte[] key = null;

				Preference.EncryptionType type = null;
				try {
					type = Preference.getEncryptionType(mDefaultPath, mExternalStorageManager);
				} catch (ExternalStorageManager.Exception e) {
					LogUtil.PrintExceptionLogMessage("JsonLoad", e);
				}
				// A missing or unreadable preference is treated as NOT_SET.
				if(type == null){
					type = Preference.EncryptionType.NOT_SET;
				}

				switch(type){
					case TEL_NO:
						try {
							key = CryptographicKeyGenerator.generateFromTelNo(getApplicationContext());
						} catch (DeviceInfo.Exception e) {
							LogUtil.PrintExceptionLogMessage("DownloadService", e);
						}

						if(key == null){
							showCantGetSimInfoNotification();
						}else{
							//通知領域からの削除
							if(mNotificationManager != null){
								mNotificationManager.cancel(ENCRYPT_KEY_CAN_NOT_GET_NOTIFICATION_ID);
							}
							mCryptSettingNotSet = false;
						}
						break;
					case WIFI_MAC:
						try {
							key = CryptographicKeyGenerator.generateFromWifiMacAddress(this.getApplicationContext());
						} catch (DeviceInfo.Exception e) {
							LogUtil.PrintExceptionLogMessage("DownloadService", e);
						}

						if(key == null){
							showWifiStimulateNotification();
						}else{
							//通知領域からの削除
							if(mNotificationManager != null){
								mNotificationManager.cancel(ENCRYPT_KEY_CAN_NOT_GET_NOTIFICATION_ID);
							}
							mCryptSettingNotSet = false;
						}
						break;
					case NOT_SET:
						// No key is made, so handleMessage keeps dropping scheduling messages.
						mCryptSettingNotSet = true;
						break;
					default:
						break;
				}
				if(key != null){
					mCryptKey = Sha256.create(key);
				}
			}
		}
	}
	/**
	 * Order matters here: checkEncryptionKey needs mDefaultPath and mExternalStorageManager, and
	 * the first CHECK_DOWNLOAD needs mDatabase and the handler thread. If no key is available yet,
	 * handleMessage drops that first check.
	 */
	@Override
	public void onCreate() {
		mDefaultPath = new DefaultPathes(getApplicationContext());
		mExternalStorageManager = new ExternalStorageManager(getApplicationContext());

		mNotificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

		checkEncryptionKey();

		mWakeLock = null;

		mDatabase = new ConcurrentContentsListSQLiteHelper(getApplicationContext(), mDefaultPath.getDatabaseFilePath());

		HandlerThread thread = new HandlerThread("DownloaderHandler");
		thread.start();
		mCallbackHandler = new Handler(thread.getLooper(), mHandlerCallback);

		mConnectivityManager = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);

		mPowerManager = (PowerManager)getSystemService(POWER_SERVICE);
		if(mWakeLock != null){
			try{
				mWakeLock.release();
			}catch(Throwable e){
				LogUtil.PrintExceptionLogMessage("WakeLock", e);
			}
		}

		Message sendMessage = mCallbackHandler.obtainMessage();
		sendMessage.what = What.CHECK_DOWNLOAD.ordinal();
		mCallbackHandler.sendMessage(sendMessage);

		// Registers for ACTION_SHUTDOWN, so running tasks are paused when the device powers off.
		registerReceiver(mShutdownBroadcastReceiver, SHUTDOWN_INTENT_FILTER);

		super.onCreate();

	}

	/**
	 * Each start command retries the key and queues a check. The null test covers a handler
	 * cleared by the shutdown receiver.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		checkEncryptionKey();
		if(mCallbackHandler != null){
			mCallbackHandler.sendEmptyMessage(What.CHECK_DOWNLOAD.ordinal());
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Tears down only after the handler thread has ended, so the handler's last steps still see
	 * the manager, wake lock and database fields. If the shutdown receiver has already nulled
	 * mCallbackHandler, no QUIT is posted and no join happens.
	 */
	@Override
	public void onDestroy() {

		if(mCallbackHandler != null){
			Message msg = mCallbackHandler.obtainMessage();
			msg.what = What.QUIT.ordinal();
			mCallbackHandler.sendMessage(msg);
			// Waits until the messages ahead of QUIT have run, so none of them sees the fields
			// cleared below.
			try {
				mCallbackHandler.getLooper().getThread().join();
			} catch (InterruptedException e) {
				LogUtil.PrintExceptionLogMessage("onDestroy", e);
			}
		}

		mConnectivityManager = null;

		if(mNotificationManager != null){
			mNotificationManager.cancelAll();
		}
		mNotificationManager = null;

		// Releases a wake lock that is still held because the handler did not end its foreground
		// session.
		if(mWakeLock != null){
			try{
				mWakeLock.release();
			}catch(Throwable e){
				LogUtil.PrintExceptionLogMessage("WakeLock", e);
			}
		}
		mWakeLock = null;

		mPowerManager = null;

		mDatabase = null;

		unregisterReceiver(mShutdownBroadcastReceiver);

		super.onDestroy();
	}

	private synchronized boolean getBinded() {
		return mBinded;
	}

	private synchronized void setBinded(boolean mBinded) {
		this.mBinded = mBinded;
	}

	@Override
	public IBinder onBind(Intent intent) {
		checkEncryptionKey();
		setBinded(true);

		return mBinder;
	}

	/**
	 * CLEAR_CALLBACK goes to the front of the queue, so it runs before events already queued could
	 * reach the departing client.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		setBinded(false);

		if(mCallbackHandler != null){
			Message msg = mCallbackHandler.obtainMessage();
			msg.what = What.CLEAR_CALLBACK.ordinal();
			mCallbackHandler.sendMessageAtFrontOfQueue(msg);
		}

		return super.onUnbind(intent);
	}

	/**
	 * On API 14 and later, builds a determinate 0–100 progress notification, and returns null when
	 * contentsTitle is null. Example: 130 is clamped to 100 and -5 to 0. Later updates in
	 * showProgressNotification pass progress without clamping.
	 */
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	private Notification.Builder createProgressNotificationBuilder(String contentsTitle, int startProgress){

		Notification.Builder ret = null;

		if(startProgress < 0){
			startProgress = 0;
		}else if(startProgress > 100){
			startProgress = 100;
		}

		if(contentsTitle != null){
			ret = new Notification.Builder(this.getApplicationContext());
			ret.setProgress(100, startProgress, false);
			ret.setOngoing(true);
			ret.setAutoCancel(false);
			ret.setContentIntent(PendingIntent.getActivity(this.getApplicationContext(), -100, createDownloadingListLaunchIntent(), PendingIntent.FLAG_UPDATE_CURRENT));
			ret.setContentTitle(contentsTitle);
			ret.setSmallIcon(R.drawable.bshy_contentsdownloader_notification_icon);
		}

		return ret;
	}

	/**
	 * The same progress notification for releases before API 14, built on the custom RemoteViews
	 * layout and flagged as ongoing and not clearable.
	 */
	@TargetApi(Build.VERSION_CODES.FROYO)
	private Notification createProgressNotification(String contentsTitle, int startProgress){

		Notification ret = null;

		if(startProgress < 0){
			startProgress = 0;
		}else if(startProgress > 100){
			startProgress = 100;
		}

		if(contentsTitle != null){

			RemoteViews content = new RemoteViews(this.getPackageName(), R.layout.bshy_contentsdownloader_notification_progress);

			ret = new Notification();
			ret.contentIntent = PendingIntent.getActivity(this.getApplicationContext(), -100, createDownloadingListLaunchIntent(), PendingIntent.FLAG_UPDATE_CURRENT);
			ret.icon = R.drawable.bshy_contentsdownloader_notification_icon;
			ret.contentView = content;
			ret.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;

			content.setImageViewResource(R.id.bshy_contentsdownloader_notification_icon, R.drawable.bshy_contentsdownloader_notification_icon);
			content.setProgressBar(R.id.bshy_contentsdownloader_notification_progress, 100, startProgress, false);
			content.setTextViewText(R.id.bshy_contentsdownloader_notification_title, contentsTitle);

			ret.when = System.currentTimeMillis();
		}

		return ret;
	}

	/**
	 * Formats the download count into the text, and tapping the notification opens the bookshelf
	 * downloading list.
	 */
	private NotificationCompat.Builder createForegroundNotification(int downloadingTotalCount){

		NotificationCompat.Builder builder = null;

		Resources res = getResources();
		String contentTitle = res.getString(R.string.bshy_contentsdownloader_notification_foreground_title);
		String contentText = String.format(res.getString(R.string.bshy_contentsdownloader_notification_foreground_text), downloadingTotalCount);

		builder = new NotificationCompat.Builder(getApplicationContext())
					.setContentText(contentText)
					.setContentTitle(contentTitle)
					.setAutoCancel(false)
					.setSmallIcon(R.drawable.bshy_contentsdownloader_notification_icon)
					.setContentIntent(PendingIntent.getActivity(getApplicationContext(), -100, createDownloadingListLaunchIntent(), PendingIntent.FLAG_UPDATE_CURRENT));

		return builder;
	}

	private void updateForegroundDownloadingCount(NotificationCompat.Builder builder, int downloadingTotalCount){
		if(builder != null){
			Resources res = getResources();
			String contentText = String.format(res.getString(R.string.bshy_contentsdownloader_notification_foreground_text), downloadingTotalCount);
			builder.setContentText(contentText);
		}
	}

	private void showErrorNotification(IErrorCode error){
		showErrorNotification(null, error);
	}

	/**
	 * All errors share ERROR_NOTIFICATION_ID, so a new one replaces the last. A null error shows
	 * SERVICE_FATAL's code, and a null title falls back to a fixed default. Nothing is shown once
	 * mNotificationManager is null, as after onDestroy.
	 */
	private void showErrorNotification(String title, IErrorCode error){
		if(mNotificationManager != null){
			Resources res = getResources();
			int code = BSContentDownloaderErrorCode.SERVICE_FATAL.getErrorCodeNo();
			if(error != null){
				code = error.getErrorCodeNo();
			}
			String contentText = String.format(res.getString(R.string.bshy_contentsdownloader_error_text), code);
			if(title == null){
				title = "エラー";
			}

			Notification error_notification = new NotificationCompat.Builder(getApplicationContext())
									.setAutoCancel(true)
									.setSmallIcon(R.drawable.bshy_contentsdownloader_notification_icon)
									.setContentTitle(title)
									.setContentText(contentText)
									.setTicker(contentText)
									.setContentIntent(PendingIntent.getActivity(getApplicationContext(), 0, NONE_INTENT, 0))
									.setWhen(System.currentTimeMillis())
									.getNotification();
			mNotificationManager.notify(ERROR_NOTIFICATION_ID, error_notification);
		}
	}

	/**
	 * Creates the slot's notification on first use, then updates the cached one. A null name keeps
	 * the title and the time. An index outside 0 to MAX_DOWNLOAD_COUNT - 1, such as -1, shows
	 * nothing.
	 */
	@SuppressLint("NewApi")
	private void showProgressNotification(int notificationIDIndex, String contentsName, int progress){

		if(notificationIDIndex >= 0 && notificationIDIndex < PROGRESS_NOTIFICATION_ID.length){
			Object obj = mNotificationHashMap.get(notificationIDIndex);

			Notification notification = null;
			if(obj == null){
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
					Notification.Builder builder = createProgressNotificationBuilder(contentsName, progress);
					notification = builder.getNotification();
					obj = builder;
				}else{
					notification = createProgressNotification(contentsName, progress);
					obj = notification;
				}

				mNotificationHashMap.put(notificationIDIndex, obj);

			}else{
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
					Notification.Builder builder = (Notification.Builder)obj;
					builder.setProgress(100, progress, false);

					if(contentsName != null){
						builder.setContentTitle(contentsName);
						builder.setWhen(System.currentTimeMillis());
					}
					notification = builder.getNotification();
				}else{
					notification = (Notification)obj;

					notification.contentView.setProgressBar(R.id.bshy_contentsdownloader_notification_progress, 100, progress, false);
					if(contentsName != null){
						notification.contentView.setTextViewText(R.id.bshy_contentsdownloader_notification_title, contentsName);
						notification.when = System.currentTimeMillis();
					}
				}
			}

			if(mNotificationManager != null){
				mNotificationManager.notify(PROGRESS_NOTIFICATION_ID[notificationIDIndex].intValue(), notification);
			}
		}

	}
	/**
	 * Also frees the index so getNotUseProgressNotificationID can hand it out again.
	 */
	private void clearProgressNotification(int notificationIDIndex){
		if(notificationIDIndex >= 0 && notificationIDIndex < PROGRESS_NOTIFICATION_ID.length){

			if(mNotificationManager != null){
				mNotificationManager.cancel(PROGRESS_NOTIFICATION_ID[notificationIDIndex].intValue());
			}

			releaseProgressNotificationID(notificationIDIndex);
		}
	}

	/**
	 * Using the database ID as the request code gives each content its own PendingIntent. A second
	 * completion of the same ID updates that intent's extras.
	 */
	private Notification createViewerLaunchNotification(String contentsTitle, int dbID){

		Resources res = getResources();
		NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext());
		builder.setContentTitle(contentsTitle);
		builder.setContentText(res.getString(R.string.bshy_contentsdownloader_download_completed));
		builder.setTicker(String.format(res.getString(R.string.bshy_contentsdownloader_download_complated_ticker), contentsTitle));
		builder.setSmallIcon(R.drawable.bshy_contentsdownloader_notification_icon);
		builder.setAutoCancel(true);
		builder.setContentIntent(
				PendingIntent.getActivity(getApplicationContext(),
						dbID,
						createViewerLaunchIntent(dbID),
						PendingIntent.FLAG_UPDATE_CURRENT));

		return builder.getNotification();

	}

	/**
	 * Passes BSHyMainActivity the record's database ID and the current mCryptKey.
	 */
	private Intent createViewerLaunchIntent(int dbID){
		Intent ret = new Intent(getApplicationContext(), BSHyMainActivity.class);
		ret.setAction("jp.co.telteno.android.bsreader.hybrid.action.SD");
		Bundle launchExtras = new Bundle(BSHyMainActivity.class.getClassLoader());

		launchExtras.putByteArray("encrypt_key", mCryptKey);
		launchExtras.putInt("database_id", dbID);
		ret.putExtras(launchExtras);

		return ret;
	}

	/**
	 * Message codes are the ordinals, so the order of these constants is the code that senders and
	 * handleMessage agree on.
	 */
	enum What{
		CALLBACK_START_DOWNLOAD,
		CALLBACK_RESTART_DOWNLOAD,
		CALLBACK_STOP_DOWNLOAD,
		CALLBACK_PROGRESS_UPDATE,
		CALLBACK_COMPLATE_DOWNLOAD,
		PAUSE_REQUEST,
		START_REQUEST,
		RESTART_REQUEST,
		STOP_REQUEST,
		SET_CALLBACK,
		CLEAR_CALLBACK,
		CHECK_DOWNLOAD,
		EXECUTE_FOREGROUND,
		QUIT,
		UNDEFINED;

		/**
		 * Maps a code back to its constant by linear search. A negative or too large code gives
		 * UNDEFINED, which handleMessage ignores.
		 */
		public static What getWhat(int i){
			What ret = What.UNDEFINED;

			for(What val : values()){
				if(i == val.ordinal()){
					ret = val;
					break;
				}
			}

			return ret;
		}
	}

	/**
	 * Takes a partial wake lock only if none is held, so repeated calls keep a single lock.
	 */
	private void startForegroundWithWakeLock(int notificationId, Notification notification){

		if(mWakeLock == null){
			mWakeLock = mPowerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, this.getPackageName());
			mWakeLock.acquire();
		}

		startForeground(notificationId, notification);

		mForeground = true;
	}

	/**
	 * Also resets mDownloadingTotalCount to 0; the next download check sets it again.
	 */
	private void stopForegroundWithWakeLock(boolean removeNotification){
		if(mWakeLock != null){
			mWakeLock.release();
			mWakeLock = null;
		}

		stopForeground(removeNotification);

		mForeground = false;
		mDownloadingTotalCount = 0;
	}

	private static final Intent NONE_INTENT;
	static{
		NONE_INTENT = new Intent();
	}

	/**
	 * Built once and kept until clearCantStartServiceErrorNotification runs. It is not
	 * auto-cancelled and links to the internal storage settings.
	 */
	private void showCantStartServiceErrorNotification(){
		Resources res = getResources();

		if(mCantStartServiceErrorNotification == null){
			Intent intent = new Intent("android.settings.INTERNAL_STORAGE_SETTINGS");
			mCantStartServiceErrorNotification = new NotificationCompat.Builder(getApplicationContext())
											.setSmallIcon(R.drawable.bshy_contentsdownloader_notification_icon)
											.setWhen(System.currentTimeMillis())
											.setContentTitle(res.getString(R.string.bshy_contentsdownloader_notification_title_can_not_start_service))
											.setContentText(res.getString(R.string.bshy_contentsdownloader_notification_text_can_not_start_service))
											.setAutoCancel(false)
											.setContentIntent(PendingIntent.getActivity(getApplicationContext(), PENDING_INTENT_REQUEST_STORAGE_SETTINGS, intent, PendingIntent.FLAG_UPDATE_CURRENT))
											.getNotification();
		}

		if(mNotificationManager != null){
			mNotificationManager.notify(ERROR_CAN_NOT_START_SERVICE_NOTIFICATION_ID, mCantStartServiceErrorNotification);
		}
	}

	private void clearCantStartServiceErrorNotification() {
		if(mNotificationManager != null){
			mNotificationManager.cancel(ERROR_CAN_NOT_START_SERVICE_NOTIFICATION_ID);
		}
		mCantStartServiceErrorNotification = null;
	}

	private Intent createDownloadingListLaunchIntent(){

		Intent ret = new Intent(getApplicationContext(), BOOKSHELF_ACTIVITY_CLASS);
		Bundle extra = new Bundle(BOOKSHELF_ACTIVITY_CLASS.getClassLoader());
		extra.putInt("bookshelf_launch", BOOKSHELF_DOWNLOAD);
		extra.putBoolean("bookshelf_launch_modal", true);
		ret.putExtras(extra);

		return ret;
	}

	/**
	 * On shutdown, QUIT goes to the front of the queue, so tasks are paused before other queued
	 * work. The handler is then dropped, so onStartCommand, onUnbind and onDestroy post nothing
	 * more.
	 */
	private BroadcastReceiver		mShutdownBroadcastReceiver = new BroadcastReceiver(){

		@Override
		public void onReceive(Context context, Intent intent) {

			if(intent.getAction().equals(Intent.ACTION_SHUTDOWN)){
				if(mCallbackHandler != null){
					Message msg = mCallbackHandler.obtainMessage();
					msg.what = What.QUIT.ordinal();
					mCallbackHandler.sendMessageAtFrontOfQueue(msg);
				}

				mCallbackHandler = null;
			}
		}

	};

	/**
	 * One running download: its task and progress slot index (-1 when no slot was free), its
	 * database ID and display name, and whether the last pause came from the user.
	 */
	private class ContentDownloadTaskStruct{
		public boolean isUser = false;
		public int notificationIDIndex = -1;
		public int databaseID = -1;
		public String displayName = null;
		public ContentDownloadTask task = null;
	}

	static{
		// The ID for slot i - 1 is FOREGROUND_NOTIFICATION_ID + i, which gives 1001, 1002 and 1003
		// for MAX_DOWNLOAD_COUNT 3.
		Integer[] temp = new Integer[MAX_DOWNLOAD_COUNT];
		for(int i = 1 ; i <= temp.length ; i++){
			temp[i-1] = Integer.valueOf(i + FOREGROUND_NOTIFICATION_ID);
		}
		PROGRESS_NOTIFICATION_ID = temp;

		// A load failure is logged and leaves BOOKSHELF_ACTIVITY_CLASS null.
		Class<?> bookShelfClass = null;
		try {
			bookShelfClass = Class.forName("jp.co.telteno.android.bsreader.hybrid.bookshelf.activity.BookShelfMainActivity");
		} catch (Throwable e) {
			LogUtil.PrintExceptionLogMessage("DownloadService", e);
			bookShelfClass = null;
		}
		BOOKSHELF_ACTIVITY_CLASS = bookShelfClass;
	}

	static{
		SHUTDOWN_INTENT_FILTER = new IntentFilter();
		SHUTDOWN_INTENT_FILTER.addAction(Intent.ACTION_SHUTDOWN);

		// Orders larger integers first and null last. Example: compare(5, 3) returns -1, so 5
		// comes before 3 in mTaskMap.
		ReverseCompareter = new Comparator<Integer>(){

			@Override
			public int compare(Integer left, Integer right) {
				int ret = 0;

				if(left == null){
					if(right != null){
						ret = 1;
					}
				}else if(right == null){
					ret = -1;
				}else{
					int l = left.intValue();
					int r = right.intValue();
					if(l < r){
						ret = 1;
					}else if(l > r){
						ret = -1;
					}
				}

				return ret;
			}
		};
	}

}
