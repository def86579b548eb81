package jp.co.telteno.android.bsreader.hybrid.main;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * ビューワー監視サービス
 * startService(アクションなし)で起動中のビューワーを終了させ、
 * bindService(ACTION_BACK_FROM_BOOKSHELF)でビューワーが起動中かを返すバインダーを渡す
 */
public class BSHyViewerWatchingService extends Service {
	/**
	 * 起動中のビューワー(なければnull)。同一プロセス内のBSHyMainActivityが登録する
	 */
	private static volatile BSHyMainActivity sViewer = null;

	/**
	 * 本棚用バインダー
	 */
	private final IBSHyViewerWatcherBookshelfBinder.Stub mBookshelfBinder = new IBSHyViewerWatcherBookshelfBinder.Stub() {
		@Override
		public boolean isViewerExecute() {
			return sViewer != null;
		}
	};

	/**
	 * ビューワーの起動を登録する
	 * @param viewer		起動したビューワー
	 */
	static void registerViewer(final BSHyMainActivity viewer) {
		sViewer = viewer;
	}

	/**
	 * ビューワーの終了を登録する
	 * @param viewer		終了するビューワー
	 */
	static void unregisterViewer(final BSHyMainActivity viewer) {
		// A newer instance may already have registered itself.
		if (sViewer == viewer) {
			sViewer = null;
		}
	}

	@Override
	public IBinder onBind(final Intent intent) {
		// The bookshelf binds with ACTION_BACK_FROM_BOOKSHELF, the only binding there is.
		return mBookshelfBinder;
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// ビューワー終了リクエスト(自動ブックマークはビューワーの終了処理で保存される)
		BSHyMainActivity viewer = sViewer;
		if (viewer != null) {
			viewer.finish();
		}
		// Stops once nothing is bound.
		stopSelf(startId);
		return START_NOT_STICKY;
	}
}
