/*
 * Defines a Binder interface for a content-move service: the Stub receives transactions and
 * dispatches them to the four abstract methods, and the Proxy packs calls into Parcels for a
 * remote object. Clients call asInterface, which returns the same-process implementation directly
 * or wraps a remote binder in a Proxy. Each Proxy call writes the interface token first, and the
 * Stub checks that token before it reads arguments in the same order they were written.
 * setCallback, startContentsMoveFile and stopContentsMoveFile are sent one-way with no reply. Only
 * isExecute waits for the service and reads back an exception header and an int.
 */
package jp.co.telteno.android.bsreader.hybrid.file;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IContentEditorService extends IInterface
{
	/**
	 * IContentEditorService Stub
	 * サービスインターフェース定義クラス
	 * @see IInterface
	 */
	public static abstract class Stub extends Binder implements IContentEditorService
	{
		/**
		 * インターフェース名定義
		 */
		private static final String DESCRIPTOR = "jp.co.telteno.android.bsreader.hybrid.file.IContentEditorService";
		
		/**
		 * 実行関連 トランザクション定義
		 */
		static final int TRANSACTION_setCallback            	= (IBinder.FIRST_CALL_TRANSACTION);
		/**
		 * These codes are consecutive offsets from FIRST_CALL_TRANSACTION, and the Stub switch and
		 * the Proxy methods must agree on them; changing one side alone routes calls to the wrong
		 * method.
		 */
		static final int TRANSACTION_startContentsMoveFile		= (IBinder.FIRST_CALL_TRANSACTION + 1);
		static final int TRANSACTION_stopContentsMoveFile		= (IBinder.FIRST_CALL_TRANSACTION + 2);
		static final int TRANSACTION_isExecute					= (IBinder.FIRST_CALL_TRANSACTION + 3);

		/**
		 * コンストラクタ
		 */
		public Stub()
		{
			// Registers this object under DESCRIPTOR so that queryLocalInterface in asInterface
			// finds it when caller and service share a process.
			attachInterface(this, DESCRIPTOR);
		}
		
		/**
		 * Binderのキャストチェック及びインターフェースの取得
		 * 
		 * @param obj IBinderインスタンス
		 * @return IContentEditorService
		 * @see IContentEditorService
		 */
		public static IContentEditorService asInterface(IBinder obj)
		{
			// A null binder gives null rather than a Proxy, so callers must null-check the result.
			if ((obj == null))
			{
				return null;
			}
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			// A local Stub is returned as is and its methods run directly on the caller's thread
			// without parceling; any other binder is wrapped in a Proxy.
			if (((iin != null) && (iin instanceof IContentEditorService)))
			{
				return ((IContentEditorService) iin);
			}
			return new Proxy(obj);
		}

		/**
		 * Binderオブジェクト取得
		 * @return Binderオブジェクト
		 * @see IBinder
		 */
		@Override
		public IBinder asBinder()
		{
			return this;
		}

		/**
		 * トランザクション実行メソッド
		 * 各メッセージにひも付くAIDLインターフェースを実行
		 * 
		 * @param code メッセージ
		 * @param data リクエストデータ
		 * @param reply レスポンスデータ
		 * @param flags 不明
		 * @return true：成功 false：失敗
		 * 
		 * @exception RemoteException
		 * 
		 * @see Binder#onTransact(int, Parcel, Parcel, int)
		 */
		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
		{
			IContentEditorCallback _arg0;
			boolean _result;
			int nRet = -1;
			
			switch (code)
			{
				case INTERFACE_TRANSACTION:
					// Answers the framework's descriptor query with the bare string and no
					// exception header.
					reply.writeString(DESCRIPTOR);
					return true;

				case TRANSACTION_setCallback:
					// Throws SecurityException before any argument is read if the token written by
					// the Proxy does not match DESCRIPTOR.
					data.enforceInterface(DESCRIPTOR);
					// The callback's own Stub.asInterface turns a null binder into a null
					// callback, which is passed on unchanged.
					_arg0 = jp.co.telteno.android.bsreader.hybrid.file.IContentEditorCallback.Stub.asInterface(data.readStrongBinder());
					setCallback(_arg0);
					// One-way cases write nothing to reply, because the Proxy sends them with a
					// null reply Parcel.
					break;
					
				case TRANSACTION_startContentsMoveFile:
					data.enforceInterface(DESCRIPTOR);
					startContentsMoveFile();
					break;
					
				case TRANSACTION_stopContentsMoveFile:
					data.enforceInterface(DESCRIPTOR);
					// Reads the single int that Proxy.stopContentsMoveFile wrote after the token.
					nRet = data.readInt();
					stopContentsMoveFile(nRet);
					break;
					
				case TRANSACTION_isExecute:
					data.enforceInterface(DESCRIPTOR);
					_result = isExecute();
					// The no-exception header must precede the value so that Proxy.isExecute can
					// call readException before readInt; true is sent as 1 and false as 0.
					reply.writeNoException();
					reply.writeInt(((_result) ? (1) : (0)));
					break;
				default:
					// Codes not handled here fall through to Binder's own handling.
					return super.onTransact(code, data, reply, flags);
			}
			return true;
		}

		/**
		 * Binder プロキシクラス
		 * 
		 * @see IContentEditorService#asBinder()
		 */
		private static class Proxy implements IContentEditorService
		{
			private IBinder mRemote;

			/**
			 * コンストラクタ
			 * 
			 * @param remote リモートクラスインスタンス
			 */
			Proxy(IBinder remote)
			{
				mRemote = remote;
			}

			/**
			 * Binderオブジェクト取得
			 * @return Binderオブジェクト
			 * @see IBinder
			 */
			@Override
			public IBinder asBinder()
			{
				return mRemote;
			}

			/**
			 * Binderインターフェース文字列取得
			 * @return インターフェース名
			 * 
			 * @see Stub#DESCRIPTOR
			 */
			public String getInterfaceDescriptor()
			{
				return DESCRIPTOR;
			}
			
			/**
			 * 外部コールバックの設定
			 * @param callback コールバッククラスインスタンス
			 * @exception RemoteException
			 * @see IContentEditorCallback IInterface
			 */
			public void setCallback(IContentEditorCallback callback) throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				
				try
				{
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeStrongBinder((((callback != null)) ? (callback.asBinder()) : (null)));
					// FLAG_ONEWAY makes transact return without waiting for setCallback to run, so
					// nothing comes back to the caller.
					mRemote.transact(Stub.TRANSACTION_setCallback, _data, null, IBinder.FLAG_ONEWAY);
				}
				finally
				{
					// Recycling in finally returns the Parcel to the pool even if transact throws.
					_data.recycle();
				}
			}
			
			/**
			 * コンテンツ移動処理開始
			 * 
			 * @exception RemoteException
			 */
			public void startContentsMoveFile() throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				
				try
				{
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_startContentsMoveFile, _data, null, IBinder.FLAG_ONEWAY);
				}
				finally
				{
					_data.recycle();
				}
			}
			
			/**
			 * コンテンツ移動処理停止
			 * 
			 * @exception RemoteException
			 */
			public void stopContentsMoveFile(int sendKind) throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				
				try
				{
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(sendKind);
					mRemote.transact(Stub.TRANSACTION_stopContentsMoveFile, _data, null, IBinder.FLAG_ONEWAY);
				}
				finally
				{
					_data.recycle();
				}
			}
			
			/**
			 * コンテンツ移動状態取得
			 * @return false:停止中 true:動作中
			 * 
			 * @exception RemoteException
			 */
			public boolean isExecute() throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				boolean _result;
				try
				{
					_data.writeInterfaceToken(DESCRIPTOR);
					// Flags 0 makes this a blocking call that waits for the Stub to fill _reply.
					mRemote.transact(Stub.TRANSACTION_isExecute, _data, _reply, 0);
					_reply.readException();
					// Any nonzero int is read as true.
					_result = (0 != _reply.readInt());
				}
				finally
				{
					// Both Parcels are recycled even when readException rethrows a service-side
					// exception.
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}
		}
	}

	/**
	 * 外部コールバック設定
	 * @param callback コールバッククラスインスタンス
	 * @exception RemoteException
	 * @see IContentEditorCallback IInterface
	 */
	public void setCallback(IContentEditorCallback callback) throws RemoteException;

	public void startContentsMoveFile() throws RemoteException;

	public void stopContentsMoveFile(int sendKind) throws RemoteException;

	public boolean isExecute() throws RemoteException;
}
