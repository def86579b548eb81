/*
 * Defines the single remote call the bookshelf can make to the viewer-watching service,
 * isViewerExecute, over Binder. Stub is the service side: it decodes incoming transactions and
 * calls the implementation. Proxy is the client side: it writes the same interface token and
 * transaction code into a Parcel and reads the boolean back as an int.
 */
package jp.co.telteno.android.bsreader.hybrid.main;

import android.os.Binder;
import android.os.IInterface;

/**
 * ビューワー監視サービスが本棚へ返すインターフェース(AIDL)
 */
public interface IBSHyViewerWatcherBookshelfBinder extends IInterface {
	abstract public static class Stub extends Binder implements IBSHyViewerWatcherBookshelfBinder {
		private static final String DESCRIPTOR = "jp.co.telteno.android.bsreader.hybrid.main.IBSHyViewerWatcherBookshelfBinder";
		static final int TRANSACTION_isViewerExecute = android.os.IBinder.FIRST_CALL_TRANSACTION;
		public Stub() {
			// attachInterface lets queryLocalInterface in asInterface return this object directly
			// to a caller in the same process.
			this.attachInterface(this, DESCRIPTOR);
		}
		/**
		 * Returns null for a null binder. In the same process, queryLocalInterface yields the Stub
		 * itself. Otherwise the binder is wrapped in a Proxy.
		 */
		public static jp.co.telteno.android.bsreader.hybrid.main.IBSHyViewerWatcherBookshelfBinder asInterface( android.os.IBinder obj){
			if( obj == null )return null;
			android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if ( ( iin != null ) && ( iin instanceof jp.co.telteno.android.bsreader.hybrid.main.IBSHyViewerWatcherBookshelfBinder ) ) {
				return (jp.co.telteno.android.bsreader.hybrid.main.IBSHyViewerWatcherBookshelfBinder)iin;
			}
			return new jp.co.telteno.android.bsreader.hybrid.main.IBSHyViewerWatcherBookshelfBinder.Stub.Proxy(obj);
		}
		@Override public android.os.IBinder asBinder(){
			return this;
		}
		@Override public boolean onTransact( int code, android.os.Parcel data, android.os.Parcel reply, int flags ) throws android.os.RemoteException {
			switch ( code ) {
				case INTERFACE_TRANSACTION:{
					reply.writeString(DESCRIPTOR);
					return true;
				}
				case TRANSACTION_isViewerExecute:{
					// enforceInterface rejects a Parcel whose token is not DESCRIPTOR, matching
					// the writeInterfaceToken call in Proxy.
					data.enforceInterface(DESCRIPTOR);
					boolean _result = this.isViewerExecute();
					reply.writeNoException();
					// The boolean crosses the binder as an int: 1 for true and 0 for false, and
					// Proxy treats any nonzero value as true.
					reply.writeInt(((_result)?(1):(0)));
					return true;
				}
				default: return super.onTransact(code, data, reply, flags);
			}
		}
		private static class Proxy implements IBSHyViewerWatcherBookshelfBinder {
			private android.os.IBinder mRemote;
			Proxy(android.os.IBinder remote){
				mRemote = remote;
			}
			@Override public android.os.IBinder asBinder(){
				return mRemote;
			}
			public boolean isViewerExecute() throws android.os.RemoteException{
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				boolean _result;
				try{
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact( Stub.TRANSACTION_isViewerExecute, _data, _reply, 0 );
					// readException rethrows an exception the remote side wrote; after
					// writeNoException it returns normally.
					_reply.readException();
					_result = ( 0 != _reply.readInt() );
				} finally {
					// Both Parcels are recycled even if transact or a read throws.
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}
		}
	}

	/** ビューワーが起動中か */
	public boolean isViewerExecute() throws android.os.RemoteException;
}
