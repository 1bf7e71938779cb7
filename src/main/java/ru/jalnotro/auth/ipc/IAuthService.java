/*
 * Client and service sides of an authentication service reached over Binder, with two calls.
 * getAuthData returns an AuthResult in the reply, while startAuth hands over an IAuthCallback
 * binder through which the service can later deliver a result. Each Proxy method writes the
 * interface token and its arguments into a Parcel, calls transact with its code, then reads any
 * exception and the return value. Stub.onTransact reads the same fields in the same order and
 * calls the implementer. As in IAuthCallback, one static default implementation receives calls
 * that the remote binder refuses.
 */
package ru.jalnotro.auth.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import ru.jalnotro.auth.ipc.entity.AuthResult;

public interface IAuthService extends IInterface{

    abstract class Stub extends Binder implements IAuthService{

        private static final String DESCRIPTOR = "ru.jalnotro.auth.ipc.IAuthService";
        public  static final int     TRANSACTION_getAuthData = 0x1;
        public  static final int     TRANSACTION_startAuth   = 0x2;

        /**
         * Attaching under DESCRIPTOR lets asInterface return this object directly to callers in
         * the same process.
         */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IAuthService asInterface(IBinder obj) {
            if(obj == null){
                return null;
            }
            IInterface iinterface = obj.queryLocalInterface(DESCRIPTOR);
            if((iinterface != null) && (iinterface instanceof IAuthService)) {
                return (IAuthService)iinterface;
            }
            return new Proxy(obj);
        }

        public static IAuthService getDefaultImpl() { return Proxy.sDefaultImpl; }

        /**
         * Can succeed only once: a later call throws, and a null argument returns false without
         * setting anything.
         */
        public static boolean setDefaultImpl(IAuthService impl) {
            if(Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            }
            if(impl != null) {
                Proxy.sDefaultImpl = impl;
                return true;
            }

            return false;
        }

        @Override
        public IBinder asBinder() { return this; }

        @Override
        public boolean onTransact(int transactionCode, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Argument reads must mirror the Proxy's writes exactly, since a Parcel carries no
            // field names, and reading in another order would assign values to the wrong
            // arguments.
            switch(transactionCode){
            case TRANSACTION_getAuthData: {
                data.enforceInterface(DESCRIPTOR);
                String clientId = data.readString();
                String clientSecret = data.readString();
                // Any nonzero int reads as true, and Proxy writes 1 for true and 0 for false.
                boolean updateCached = 0 != data.readInt();
                AuthResult authResult = getAuthData(clientId, clientSecret, updateCached);
                // The exception slot is written before the result because Proxy.getAuthData calls
                // readException before it reads the result.
                reply.writeNoException();
                // A flag int comes before the result: 1 followed by the result's fields, or 0
                // alone for null, which Proxy.getAuthData turns back into null.
                if(authResult != null) {
                    reply.writeInt(1);
                    authResult.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                } else {
                    reply.writeInt(0);
                }
                return true;
            }
            case TRANSACTION_startAuth: {
                data.enforceInterface(DESCRIPTOR);
                String clientId = data.readString();
                // The incoming binder becomes a local callback or a Proxy, and a null binder gives
                // a null callback.
                IAuthCallback callback = IAuthCallback.Stub.asInterface(data.readStrongBinder());
                startAuth(clientId, callback);
                reply.writeNoException();
                return true;
            }
            // Replies with DESCRIPTOR so a caller can learn which interface this binder
            // implements.
            case INTERFACE_TRANSACTION: {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            default:
                return super.onTransact(transactionCode, data, reply, flags);
            }
        }

        public static class Proxy implements IAuthService{

            public static IAuthService sDefaultImpl;
            private IBinder mRemote;

            public Proxy(IBinder remote) { mRemote = remote; }

            @Override
            public IBinder asBinder() { return mRemote; }

            @Override
            public AuthResult getAuthData(String clientId, String clientSecret, boolean updateCached) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                AuthResult _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(clientId);
                    _data.writeString(clientSecret);
                    _data.writeInt(updateCached ? 1 : 0);
                    // Flags of 0 make this a blocking call that waits for the service's reply.
                    boolean _status = mRemote.transact(Stub.TRANSACTION_getAuthData, _data, _reply, 0);
                    // If the transaction is refused and a default is set, the method returns the
                    // default's result and never reads the reply.
                    if(!_status && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().getAuthData(clientId, clientSecret, updateCached);
                    }
                    _reply.readException();
                    // For example, a reply holding 0 after the exception slot yields null, while a
                    // 1 is followed by AuthResult fields read through its CREATOR.
                    _result = (0 != _reply.readInt()) ? AuthResult.CREATOR.createFromParcel(_reply) : null;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            public String getInterfaceDescriptor() { return DESCRIPTOR; }

            @Override
            public void startAuth(String clientId, IAuthCallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(clientId);
                    // A null callback, or one whose asBinder is null such as Default, is sent as a
                    // null binder.
                    _data.writeStrongBinder((callback != null) ? callback.asBinder() : null);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_startAuth, _data, _reply, 0);
                    if(!_status && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().startAuth(clientId, callback);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

        }

    }

    /**
     * No-op implementation: getAuthData returns null and startAuth does nothing.
     */
    public static class Default implements IAuthService{

        @Override
        public IBinder asBinder(){ return null; }

        @Override
        public AuthResult getAuthData(String clientId, String clientSecret, boolean updateCached) throws RemoteException { return null; }

        @Override
        public void startAuth(String clientId, IAuthCallback callback) throws RemoteException {}

    }

    public static final int    RESULT_SUCCESS                     = 0;
    public static final int    RESULT_CANCELED                    = 1;
    public static final int    RESULT_ERROR_WEBSSO_START          = 2;
    public static final int    RESULT_ERROR_USER_NOT_AUTHORIZED   = 3;
    public static final int    RESULT_ERROR_REQUEST_AUTH_TOKEN    = 4;
    public static final int    RESULT_ERROR_REQUEST_AUTH_TIMEOUT  = 5;
    public static final String ACTION_SERVICE                     = "ru.jalnotro.auth.ipc.REMOTE_AUTH";

    AuthResult getAuthData(String clientId, String clientSecret, boolean updateCached) throws RemoteException;

    void startAuth(String clientId, IAuthCallback callback) throws RemoteException;

}
