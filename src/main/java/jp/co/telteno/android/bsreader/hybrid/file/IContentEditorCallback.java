/*
 * Binder interface through which the service reports editing progress to a client: start, list
 * updates, completion and error stop. Stub turns an incoming transaction code into a call on one
 * of the four methods, and Proxy turns each method call into a transaction on the remote binder.
 * Each proxy call writes the interface token and then its arguments in the order the Stub reads
 * them back. Every call is one-way, so the caller does not wait and gets no reply or remote
 * exception.
 */
package jp.co.telteno.android.bsreader.hybrid.file;

/**
 * @file IContentEditorCallback
 * @brief サービスからアクティビティへの通知メソッド
 */
public interface IContentEditorCallback extends android.os.IInterface
{
  /** Local-side IPC implementation stub class. */
  public static abstract class Stub extends android.os.Binder implements jp.co.telteno.android.bsreader.hybrid.file.IContentEditorCallback
  {
    /**
     * Written as the token on every call and checked by enforceInterface on receipt; a call
     * carrying a different descriptor is rejected.
     */
    private static final java.lang.String DESCRIPTOR = "jp.co.telteno.android.bsreader.hybrid.file.IContentEditorCallback";
    /** Construct the stub at attach it to the interface. */
    public Stub()
    {
      // Registers this object under DESCRIPTOR so queryLocalInterface can find it in the same
      // process.
      this.attachInterface(this, DESCRIPTOR);
    }
    /**
     * Cast an IBinder object into an jp.co.telteno.android.bsreader.hybrid.file.IContentEditorCallback interface,
     * generating a proxy if needed.
     */
    public static jp.co.telteno.android.bsreader.hybrid.file.IContentEditorCallback asInterface(android.os.IBinder obj)
    {
      // A null binder yields null rather than a proxy.
      if ((obj==null)) {
        return null;
      }
      android.os.IInterface iin = (android.os.IInterface)obj.queryLocalInterface(DESCRIPTOR);
      // In the same process the stub itself is returned, so calls go straight to the methods
      // without any parcel.
      if (((iin!=null)&&(iin instanceof jp.co.telteno.android.bsreader.hybrid.file.IContentEditorCallback))) {
        return ((jp.co.telteno.android.bsreader.hybrid.file.IContentEditorCallback)iin);
      }
      // A binder from another process is wrapped in a Proxy that marshals every call.
      return new jp.co.telteno.android.bsreader.hybrid.file.IContentEditorCallback.Stub.Proxy(obj);
    }
    @Override public android.os.IBinder asBinder()
    {
      return this;
    }
    @Override public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException
    {
      switch (code)
      {
        // Answers an interface query with the descriptor so the caller can check which interface
        // this binder serves.
        case INTERFACE_TRANSACTION:
        {
          reply.writeString(DESCRIPTOR);
          return true;
        }
        case TRANSACTION_onFileEditComplated:
        {
          data.enforceInterface(DESCRIPTOR);
          // Reads the single int written by the proxy, the DBStatus ordinal sent by the service.
          this.onFileEditComplated(data.readInt());
          return true;
        }
        case TRANSACTION_onStopFileMove:
        {
          data.enforceInterface(DESCRIPTOR);
          int _arg0;
          // Arguments are read in the same order the proxy wrote them: content id first, then
          // error code number.
          _arg0 = data.readInt();
          int _arg1;
          _arg1 = data.readInt();
          this.onStopFileMove(_arg0, _arg1);
          return true;
        }
        case TRANSACTION_onUpdateContentsList:
        {
          data.enforceInterface(DESCRIPTOR);
          boolean _arg0;
          // Booleans travel as ints; any non-zero value decodes as true, matching the proxy's 1 or
          // 0.
          _arg0 = (0!=data.readInt());
          int _arg1;
          _arg1 = data.readInt();
          this.onUpdateContentsList(_arg0, _arg1);
          return true;
        }
        case TRANSACTION_onStartFileEdit:
        {
          data.enforceInterface(DESCRIPTOR);
          this.onStartFileEdit();
          return true;
        }
      }
      // Codes not handled above go to the default Binder handling.
      return super.onTransact(code, data, reply, flags);
    }
    private static class Proxy implements jp.co.telteno.android.bsreader.hybrid.file.IContentEditorCallback
    {
      /**
       * Remote binder that every call below is sent through.
       */
      private android.os.IBinder mRemote;
      Proxy(android.os.IBinder remote)
      {
        mRemote = remote;
      }
      @Override public android.os.IBinder asBinder()
      {
        return mRemote;
      }
      public java.lang.String getInterfaceDescriptor()
      {
        return DESCRIPTOR;
      }
      @Override public void onFileEditComplated(int type) throws android.os.RemoteException
      {
        // The parcel comes from a pool and is recycled in finally, so it is returned even when
        // transact throws.
        android.os.Parcel _data = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeInt(type);
          // FLAG_ONEWAY with a null reply: the call returns without waiting for the client to run
          // onFileEditComplated.
          mRemote.transact(Stub.TRANSACTION_onFileEditComplated, _data, null, android.os.IBinder.FLAG_ONEWAY);
        }
        finally {
          _data.recycle();
        }
      }

      @Override public void onStopFileMove(int _id, int ErrorCode) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeInt(_id);
          _data.writeInt(ErrorCode);
          mRemote.transact(Stub.TRANSACTION_onStopFileMove, _data, null, android.os.IBinder.FLAG_ONEWAY);
        }
        finally {
          _data.recycle();
        }
      }
      @Override public void onUpdateContentsList(boolean isDelete, int _id) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          // true is written as 1 and false as 0.
          _data.writeInt(((isDelete)?(1):(0)));
          _data.writeInt(_id);
          mRemote.transact(Stub.TRANSACTION_onUpdateContentsList, _data, null, android.os.IBinder.FLAG_ONEWAY);
        }
        finally {
          _data.recycle();
        }
      }
      @Override public void onStartFileEdit() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          // Only the interface token is sent, since onStartFileEdit has no arguments.
          mRemote.transact(Stub.TRANSACTION_onStartFileEdit, _data, null, android.os.IBinder.FLAG_ONEWAY);
        }
        finally {
          _data.recycle();
        }
      }
    }
    /**
     * Codes count up from FIRST_CALL_TRANSACTION; both sides must use the same numbers, or a call
     * reaches the wrong method.
     */
    static final int TRANSACTION_onFileEditComplated = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
    static final int TRANSACTION_onStopFileMove = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
    static final int TRANSACTION_onUpdateContentsList = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);
    static final int TRANSACTION_onStartFileEdit = (android.os.IBinder.FIRST_CALL_TRANSACTION + 3);
  }
  /**
   * ファイル編集が開始された
   */
  public void onStartFileEdit() throws android.os.RemoteException;
  /**
   * DB内容が更新された
   * 
   * @param isDelete 削除処理による更新かどうか
   * @param id 更新されたコンテンツのID
   * @throws android.os.RemoteException
   */
  public void onUpdateContentsList(boolean isDelete, int id) throws android.os.RemoteException;
  /**
   * 削除処理/移動処理が完了した
   * 
   * @param type DBStatusを判別するためのフラグ(0で移動処理、1で削除処理)
   * 
   */
  public void onFileEditComplated(int type) throws android.os.RemoteException;
  /**
   * [削除処理/移動処理中エラー終了時]
   * @param id DBのID
   * @param errorCode エラーコード番号
   */
  public void onStopFileMove(int id, int errorCode) throws android.os.RemoteException;
}
