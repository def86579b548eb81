/*
 * Defines a Binder IPC callback through which a download side reports progress, start, completion,
 * stop, pause and restart results, each keyed by an integer download ID. Stub is the receiving
 * side: it registers itself under DESCRIPTOR, and onTransact reads ints from the Parcel in the
 * order Proxy wrote them and calls the matching method a subclass implements. Proxy is the sending
 * side: each method writes the interface token and arguments and transacts one-way, so calls
 * return without waiting for the receiver. asInterface chooses between the local object and a
 * Proxy.
 */
package jp.co.telteno.android.bsreader.hybrid.dl;

/**
 * 本棚作品ダウンロードコントローラ　コールバックIF
 * @brief
 */
public interface IContentDownloaderCallback extends android.os.IInterface{

	/**
	 * 受信側のスタブ
	 */
	static abstract class Stub extends android.os.Binder
		implements IContentDownloaderCallback
	{

		/**
		 * Token written by Proxy and checked by enforceInterface; both sides must use the same
		 * string or incoming calls are rejected.
		 */
		private static final java.lang.String DESCRIPTOR = "jp.co.telteno.android.bsreader.hybrid.dl.IContentDownloaderCallback";

		/**
		 * コンストラクタ
		 */
		public Stub()
		{
			// Registering under DESCRIPTOR lets queryLocalInterface in the same process return
			// this object, so asInterface can skip marshalling.
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * IBinderからインターフェースを取得する
		 */
		public static IContentDownloaderCallback asInterface(android.os.IBinder obj)
		{
			IContentDownloaderCallback ret = null;

			// バインダーがNullの場合はnullを返す
			if(obj != null){
				// A binder from the same process yields the object itself; otherwise a Proxy
				// marshals calls across processes. A null binder gives null.
				android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
				if ((iin!=null) && (iin instanceof IContentDownloaderCallback)){
					ret = ((IContentDownloaderCallback)iin);
				}else{
					// リモート用のプロキシを生成
					ret = new Proxy(obj);
				}
			}
			return ret;
		}

		@Override public android.os.IBinder asBinder()
		{
			return this;
		}

		@Override public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException
		{
			// True reports the code as handled; unknown codes fall to Binder's default handling,
			// whose result is returned instead.
			boolean ret = true;
			switch (code)
			{
				case INTERFACE_TRANSACTION:
					{
						// Answers descriptor queries from the remote side with the same token the
						// calls carry.
						reply.writeString(DESCRIPTOR);
						break;
					}
				case TRANSACTION_onProgressUpdate:
					{
						// Each case checks the token before reading, then reads arguments in
						// exactly the order Proxy wrote them: here id then progress, so reordering
						// either side swaps the values.
						data.enforceInterface(DESCRIPTOR);
						int _arg0;
						_arg0 = data.readInt();
						int _arg1;
						_arg1 = data.readInt();
						this.onProgressUpdate(_arg0,_arg1);
						break;
					}
				case TRANSACTION_onDownloadComplated:
					{
						data.enforceInterface(DESCRIPTOR);
						int _arg0;
						_arg0 = data.readInt();
						this.onDownloadComplated(_arg0);
						break;
					}
				case TRANSACTION_onStartDownload:
					{
						data.enforceInterface(DESCRIPTOR);
						int _arg0;
						_arg0 = data.readInt();
						int _arg1;
						_arg1 = data.readInt();
						this.onStartDownload(_arg0,_arg1);
						break;
					}
				case TRANSACTION_onStopDownload:
					{
						data.enforceInterface(DESCRIPTOR);
						int _arg0;
						_arg0 = data.readInt();
						int _arg1;
						_arg1 = data.readInt();
						int _arg2;
						_arg2 = data.readInt();
						// Three ints in order: download ID, code, progress.
						this.onStopDownload(_arg0,_arg1,_arg2);
						break;
					}
				case TRANSACTION_onStopSuccess:
					{
						data.enforceInterface(DESCRIPTOR);
						int _arg0;
						_arg0 = data.readInt();
						this.onStopSuccess(_arg0);
						break;
					}
				case TRANSACTION_onPauseSuccess:
					{
						data.enforceInterface(DESCRIPTOR);
						int _arg0;
						_arg0 = data.readInt();
						this.onPauseSuccess(_arg0);
						break;
					}
				case TRANSACTION_onRestartSuccess:
					{
						data.enforceInterface(DESCRIPTOR);
						int _arg0;
						_arg0 = data.readInt();
						this.onRestartSuccess(_arg0);
						break;
					}
				default:{
					ret = super.onTransact(code, data, reply, flags);
					break;
				}
			}
			return ret;
		}

		private static class Proxy implements IContentDownloaderCallback
		{
			private android.os.IBinder mRemote;
			Proxy(android.os.IBinder remote)
			{
				mRemote = remote;
			}

			@Override public android.os.IBinder asBinder()
			{
				return mRemote;
			}

			/**
			 * Not declared by the interface; returns the same token Stub registers.
			 */
			public java.lang.String getInterfaceDescriptor()
			{
				return DESCRIPTOR;
			}

			/**
			 * プログレスバーのアップデート
			 * @param id	ダウンロードID
			 * @param progress 進捗
			 */
			@Override public void onProgressUpdate(int id, int progress) throws android.os.RemoteException
			{
				android.os.Parcel _data = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(id);
					_data.writeInt(progress);
					// No reply parcel and FLAG_ONEWAY, so the call is queued without blocking the
					// caller and no result comes back.
					mRemote.transact(Stub.TRANSACTION_onProgressUpdate, _data, null, android.os.IBinder.FLAG_ONEWAY);
				}
				finally {
					// Recycled in finally so the pooled Parcel is returned even when transact
					// throws.
					_data.recycle();
				}
			}

			/**
			 * 作品ダウンロード完了時の通知
			 * @param id	ダウンロードID
			 */
			@Override public void onDownloadComplated(int id) throws android.os.RemoteException
			{
				android.os.Parcel _data = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(id);
					// Same one-way pattern with a single int, matching the one readInt in the Stub
					// case.
					mRemote.transact(Stub.TRANSACTION_onDownloadComplated, _data, null, android.os.IBinder.FLAG_ONEWAY);
				}
				finally {
					_data.recycle();
				}
			}

			/**
			 * 作品ダウンロード開始時の通知
			 * @param id	ダウンロードID
			 * @param progress	進捗
			 */
			@Override public void onStartDownload(int id, int progress) throws android.os.RemoteException
			{
				android.os.Parcel _data = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(id);
					_data.writeInt(progress);
					mRemote.transact(Stub.TRANSACTION_onStartDownload, _data, null, android.os.IBinder.FLAG_ONEWAY);
				}
				finally {
					_data.recycle();
				}
			}

			/**
			 * ダウンロード中止のコールバック
			 * @param id	ダウンロードID
			 * @param code	コード
			 * @param progress	進捗
			 */
			@Override public void onStopDownload(int id, int code, int progress) throws android.os.RemoteException
			{
				android.os.Parcel _data = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(id);
					_data.writeInt(code);
					_data.writeInt(progress);
					// Writes id, code, progress in the order the Stub case reads them.
					mRemote.transact(Stub.TRANSACTION_onStopDownload, _data, null, android.os.IBinder.FLAG_ONEWAY);
				}
				finally {
					_data.recycle();
				}
			}

			/**
			 * 停止完了の通知
			 * @param id	ダウンロードID
			 */
			@Override public void onStopSuccess(int id) throws android.os.RemoteException
			{
				android.os.Parcel _data = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(id);
					mRemote.transact(Stub.TRANSACTION_onStopSuccess, _data, null, android.os.IBinder.FLAG_ONEWAY);
				}
				finally {
					_data.recycle();
				}
			}

			/**
			 * ポーズ完了の通知
			 * @param id	ダウンロードID
			 */
			@Override public void onPauseSuccess(int id) throws android.os.RemoteException
			{
				android.os.Parcel _data = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(id);
					mRemote.transact(Stub.TRANSACTION_onPauseSuccess, _data, null, android.os.IBinder.FLAG_ONEWAY);
				}
				finally {
					_data.recycle();
				}
			}

			/**
			 * リスタート完了の通知
			 * @param id	ダウンロードID
			 */
			@Override public void onRestartSuccess(int id) throws android.os.RemoteException
			{
				android.os.Parcel _data = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(id);
					// Like the stop and pause notices, carries only the download ID.
					mRemote.transact(Stub.TRANSACTION_onRestartSuccess, _data, null, android.os.IBinder.FLAG_ONEWAY);
				}
				finally {
					_data.recycle();
				}
			}

		}

		/**
		 * Codes are assigned in sequence from FIRST_CALL_TRANSACTION and shared by Stub and Proxy;
		 * changing an offset or inserting a method between them changes which method a peer built
		 * with the old numbering reaches.
		 */
		static final int TRANSACTION_onProgressUpdate = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
		static final int TRANSACTION_onDownloadComplated = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
		static final int TRANSACTION_onStartDownload = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);
		static final int TRANSACTION_onStopDownload = (android.os.IBinder.FIRST_CALL_TRANSACTION + 3);
		static final int TRANSACTION_onStopSuccess = (android.os.IBinder.FIRST_CALL_TRANSACTION + 4);
		static final int TRANSACTION_onPauseSuccess = (android.os.IBinder.FIRST_CALL_TRANSACTION + 5);
		static final int TRANSACTION_onRestartSuccess = (android.os.IBinder.FIRST_CALL_TRANSACTION + 6);
	}

	/**
	 * プログレスバーのアップデート
	 * @param id	ダウンロードID
	 * @param progress 進捗
	 */
	void onProgressUpdate(int id, int progress) throws android.os.RemoteException;

	/**
	 * 作品ダウンロード完了時の通知
	 * @param id	ダウンロードID
	 */
	void onDownloadComplated(int id) throws android.os.RemoteException;

	/**
	 * 作品ダウンロード開始時の通知
	 * @param id	ダウンロードID
	 * @param progress	進捗
	 */
	void onStartDownload(int id, int progress) throws android.os.RemoteException;

	/**
	 * ダウンロード中止のコールバック
	 * @param id	ダウンロードID
	 * @param code	コード
	 * @param progress	進捗
	 */
	void onStopDownload(int id, int code, int progress) throws android.os.RemoteException;

	/**
	 * 停止完了の通知
	 * @param id	ダウンロードID
	 */
	void onStopSuccess(int id) throws android.os.RemoteException;

	/**
	 * ポーズ完了の通知
	 * @param id	ダウンロードID
	 */
	void onPauseSuccess(int id) throws android.os.RemoteException;

	/**
	 * リスタート完了の通知
	 * @param id	ダウンロードID
	 */
	void onRestartSuccess(int id) throws android.os.RemoteException;
}
