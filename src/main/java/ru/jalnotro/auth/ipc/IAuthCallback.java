/*
 * Carries an AuthResult back across a Binder connection. Proxy.onAuthResult flattens the result
 * into a Parcel and sends transaction code 1 to the remote binder. Stub.onTransact on the
 * receiving side reads the same fields back in the same order and calls the implementer's
 * onAuthResult. Stub.asInterface chooses between the local object and a Proxy. One static default
 * implementation, shared by every Proxy, handles calls that the remote binder does not accept.
 */
package ru.jalnotro.auth.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import ru.jalnotro.auth.ipc.entity.AuthResult;

public interface IAuthCallback extends IInterface{

    abstract class Stub extends Binder implements IAuthCallback{

        private static final String DESCRIPTOR = "ru.jalnotro.auth.ipc.IAuthCallback";
        public  static final int     TRANSACTION_onAuthResult = 0x1;

        /**
         * Registering under DESCRIPTOR lets queryLocalInterface find this object, so asInterface
         * in the same process returns it directly instead of a Proxy.
         */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder, the object itself when the binder is local, and
         * otherwise a Proxy that marshals each call.
         */
        public static IAuthCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iinterface = obj.queryLocalInterface(DESCRIPTOR);
            if ((iinterface != null) && (iinterface instanceof IAuthCallback)) {
                return (IAuthCallback)iinterface;
            }
            return new Proxy(obj);
        }

        public static IAuthCallback getDefaultImpl() { return Proxy.sDefaultImpl; }

        /**
         * A default can be set only once: any call after that throws, while passing null returns
         * false and leaves the default unset.
         */
        public static boolean setDefaultImpl(IAuthCallback impl) {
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
            switch(transactionCode) {
            case TRANSACTION_onAuthResult: {
                data.enforceInterface(DESCRIPTOR);
                // A leading 0 marks a null result, and the read order must match what
                // Proxy.onAuthResult writes.
                AuthResult _result = (0 != data.readInt()) ? AuthResult.CREATOR.createFromParcel(data) : null;
                onAuthResult(_result);
                reply.writeNoException();
                return true;
            }
            case INTERFACE_TRANSACTION: {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            default:
                return super.onTransact(transactionCode, data, reply, flags);
            }
        }

        public static class Proxy implements IAuthCallback{

            public static IAuthCallback sDefaultImpl;
            private IBinder mRemote;

            public Proxy(IBinder remote) { mRemote = remote; }

            @Override
            public IBinder asBinder() { return mRemote; }

            public String getInterfaceDescriptor() { return DESCRIPTOR; }

            @Override
            public void onAuthResult(AuthResult result) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if (result != null) {
                        _data.writeInt(1);
                        result.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    boolean _status = mRemote.transact(Stub.TRANSACTION_onAuthResult, _data, _reply, 0);
                    // When the remote binder does not handle the code and a default exists, the
                    // call goes to the default instead and skips readException.
                    if(!_status && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().onAuthResult(result);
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
     * No-op implementation whose asBinder returns null.
     */
    public static class Default implements IAuthCallback{

        @Override
        public IBinder asBinder() { return null; }

        @Override
        public void onAuthResult(AuthResult result) throws RemoteException {}

    }

    void onAuthResult(AuthResult result) throws RemoteException;

}
