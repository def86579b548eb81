/*
 * Defines a Binder IPC contract for controlling content downloads held by a service. A caller gets
 * an implementation from Stub.asInterface, which returns the local object when the binder lives in
 * the same process and otherwise wraps it in Proxy. Each Proxy method puts the interface token and
 * its arguments into a Parcel and sends it with a transaction code. Stub.onTransact checks the
 * token, reads the same arguments in the same order and calls the service's own implementation.
 * Every call except getDownloadingContentsID is one-way, so the caller neither waits nor gets a
 * reply; only that method returns data, an int array.
 */
package jp.co.telteno.android.bsreader.hybrid.dl;

import android.os.Binder;
import android.os.IInterface;

public interface IContentDownloaderService extends IInterface {
	abstract public static class Stub extends Binder implements IContentDownloaderService {
		/**
		 * Interface token that every Proxy call writes and that enforceInterface checks in
		 * onTransact; both sides must use the identical string or the receiving side rejects the
		 * call.
		 */
		private static final String DESCRIPTOR = "jp.co.telteno.android.bsreader.hybrid.dl.IContentDownloaderService";
		/**
		 * Transaction codes shared by Proxy and onTransact; renumbering one side without the other
		 * would send a call to the wrong method.
		 */
		static final int TRANSACTION_setCallback = 1;
		static final int TRANSACTION_startContentsDownload = 2;
		static final int TRANSACTION_getDownloadingContentsID = 3;
		static final int TRANSACTION_pauseContentsDownload = 4;
		static final int TRANSACTION_stopContentsDownload = 5;
		static final int TRANSACTION_restartContentsDownload = 6;
		public Stub() {
			// Registers this object under DESCRIPTOR so that queryLocalInterface in asInterface
			// finds it for callers in the same process.
			this.attachInterface(this, DESCRIPTOR);
		}
		public static jp.co.telteno.android.bsreader.hybrid.dl.IContentDownloaderService asInterface( android.os.IBinder obj){
			if( obj == null )return null;
			// A non-null result means the binder is a Stub in this process, so calls reach it
			// directly with no parceling.
			android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if ( ( iin != null ) && ( iin instanceof jp.co.telteno.android.bsreader.hybrid.dl.IContentDownloaderService ) ) {
				return (jp.co.telteno.android.bsreader.hybrid.dl.IContentDownloaderService)iin;
			}
			// Any other binder belongs to another process, so calls to it go through the Proxy.
			return new jp.co.telteno.android.bsreader.hybrid.dl.IContentDownloaderService.Stub.Proxy(obj);
		}
		@Override public android.os.IBinder asBinder(){
			return this;
		}
		@Override public boolean onTransact( int code, android.os.Parcel data, android.os.Parcel reply, int flags ) throws android.os.RemoteException {
			switch ( code ) {
				// Answers the framework's descriptor query with DESCRIPTOR.
				case INTERFACE_TRANSACTION:{
					reply.writeString(DESCRIPTOR);
					return true;
				}
				case TRANSACTION_setCallback:{
					data.enforceInterface(DESCRIPTOR);
					IContentDownloaderCallback _arg0;
					 // Turns the received binder back into a callback object through the callback
					 // type's own Stub.
					 _arg0 = jp.co.telteno.android.bsreader.hybrid.dl.IContentDownloaderCallback.Stub.asInterface(data.readStrongBinder());
					this.setCallback( _arg0 );
					// One-way cases break without writing to reply, because the Proxy sends them
					// with FLAG_ONEWAY and no reply Parcel.
					break;
				}
				case TRANSACTION_startContentsDownload:{
					data.enforceInterface(DESCRIPTOR);
					this.startContentsDownload();
					break;
				}
				case TRANSACTION_getDownloadingContentsID:{
					data.enforceInterface(DESCRIPTOR);
					int[] _result = this.getDownloadingContentsID();
					// writeNoException must come before the payload, because the Proxy calls
					// readException before createIntArray.
					reply.writeNoException();
					reply.writeIntArray(_result);
					break;
				}
				case TRANSACTION_pauseContentsDownload:{
					data.enforceInterface(DESCRIPTOR);
					int _arg0;
					 // The int read here is the one the Proxy wrote after the token; reads must
					 // follow the order of the writes.
					 _arg0 = data.readInt();
					this.pauseContentsDownload( _arg0 );
					break;
				}
				case TRANSACTION_stopContentsDownload:{
					data.enforceInterface(DESCRIPTOR);
					int _arg0;
					 _arg0 = data.readInt();
					this.stopContentsDownload( _arg0 );
					break;
				}
				case TRANSACTION_restartContentsDownload:{
					data.enforceInterface(DESCRIPTOR);
					int _arg0;
					 _arg0 = data.readInt();
					this.restartContentsDownload( _arg0 );
					break;
				}
				// Unknown codes go to Binder's default handling.
				default: return super.onTransact(code, data, reply, flags);
			}
			// Returning true tells the framework the transaction was handled.
			return true;
		}
		private static class Proxy implements IContentDownloaderService {
			/**
			 * Binder through which every call travels; asBinder returns it so that the Proxy can
			 * itself be passed over IPC.
			 */
			private android.os.IBinder mRemote;
			Proxy(android.os.IBinder remote){
				mRemote = remote;
			}
			@Override public android.os.IBinder asBinder(){
				return mRemote;
			}
			public String getInterfaceDescriptor(){
				return DESCRIPTOR;
			}
			public void setCallback( IContentDownloaderCallback cb ) throws android.os.RemoteException{
				android.os.Parcel _data = android.os.Parcel.obtain();
				try{
					_data.writeInterfaceToken(DESCRIPTOR);
					// A null callback is sent as a null binder rather than failing.
					_data.writeStrongBinder((((cb!=null))?(cb.asBinder()):(null)));
					// One-way: this returns once the data is sent, so a failure inside the
					// service's setCallback is never reported back to the caller.
					mRemote.transact( Stub.TRANSACTION_setCallback, _data, null, android.os.IBinder.FLAG_ONEWAY );
				} finally {
					// Parcels come from a pool; recycling in finally returns them even when
					// transact throws.
					_data.recycle();
				}
			}
			public void startContentsDownload() throws android.os.RemoteException{
				android.os.Parcel _data = android.os.Parcel.obtain();
				try{
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact( Stub.TRANSACTION_startContentsDownload, _data, null, android.os.IBinder.FLAG_ONEWAY );
				} finally {
					_data.recycle();
				}
			}
			public int[] getDownloadingContentsID() throws android.os.RemoteException{
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				int[] _result;
				try{
					_data.writeInterfaceToken(DESCRIPTOR);
					// Flags of 0 make this a blocking call that waits for the service's reply.
					mRemote.transact( Stub.TRANSACTION_getDownloadingContentsID, _data, _reply, 0 );
					// Rethrows any exception the service side wrote into the reply, before any
					// data is read.
					_reply.readException();
					// Reads the array that writeIntArray wrote; a null array on the service side
					// comes back as null.
					_result = _reply.createIntArray();
				} finally {
					// Both Parcels are recycled, the reply as well as the request.
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}
			public void pauseContentsDownload(int serialId) throws android.os.RemoteException{
				android.os.Parcel _data = android.os.Parcel.obtain();
				try{
					_data.writeInterfaceToken(DESCRIPTOR);
					// serialId is the only payload after the token, matching the single readInt in
					// onTransact.
					_data.writeInt( serialId );
					mRemote.transact( Stub.TRANSACTION_pauseContentsDownload, _data, null, android.os.IBinder.FLAG_ONEWAY );
				} finally {
					_data.recycle();
				}
			}
			public void stopContentsDownload(int serialId) throws android.os.RemoteException{
				android.os.Parcel _data = android.os.Parcel.obtain();
				try{
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt( serialId );
					mRemote.transact( Stub.TRANSACTION_stopContentsDownload, _data, null, android.os.IBinder.FLAG_ONEWAY );
				} finally {
				_data.recycle();
				}
			}
			public void restartContentsDownload(int contentsId) throws android.os.RemoteException{
				android.os.Parcel _data = android.os.Parcel.obtain();
				try{
					_data.writeInterfaceToken( DESCRIPTOR );
					// Restart passes a contentsId where pause and stop pass a serialId, though all
					// three travel as a single int.
					_data.writeInt( contentsId );
					mRemote.transact( Stub.TRANSACTION_restartContentsDownload, _data, null, android.os.IBinder.FLAG_ONEWAY );
				} finally {
					_data.recycle();
				}
			}
		}

	}

	/**
	 * Methods the service implements; calls made through Proxy can throw RemoteException when the
	 * remote process is gone.
	 */
	void setCallback( IContentDownloaderCallback cb ) throws android.os.RemoteException;
	void startContentsDownload() throws android.os.RemoteException;
	public int[] getDownloadingContentsID()throws android.os.RemoteException;
	public void pauseContentsDownload( int serialId )throws android.os.RemoteException;
	public void stopContentsDownload( int serialId )throws android.os.RemoteException;
	public void restartContentsDownload( int contentsId )throws android.os.RemoteException;
}
