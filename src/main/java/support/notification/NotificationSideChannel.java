/*
 * Defines a Binder interface for posting and cancelling notifications on behalf of a package, in
 * three implementations. Stub receives calls in the serving process, Proxy marshals calls from a
 * client, and NoOpSideChannel ignores them. Stub.asInterface turns an IBinder into this interface:
 * it returns the local Stub object when one is in the same process, and a Proxy otherwise. Proxy
 * writes the interface token and then the arguments in a fixed order, and Stub.onTransact reads
 * them back in that same order, so both sides must change together. Each Proxy call is one-way and
 * expects no reply.
 */
package support.notification;

import android.app.Notification;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import androidx.annotation.RestrictTo;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public interface NotificationSideChannel extends IInterface {
    /**
     * The '$' characters become dots when the class loads. The resulting name must equal the
     * descriptor on the other side, because writeInterfaceToken, enforceInterface and
     * queryLocalInterface all compare it exactly.
     */
    static final String DESCRIPTOR = "android$support$v4$app$INotificationSideChannel".replace('$', '.');

    public void cancel(String packageName, int id, String tag) throws RemoteException;

    public void cancelAll(String packageName) throws RemoteException;

    public void notify(String packageName, int id, String tag, Notification notification) throws RemoteException;

    /**
     * Every call returns immediately, and asBinder gives null, so this implementation has no
     * Binder to hand to another process.
     */
    class NoOpSideChannel implements NotificationSideChannel {
        @Override
        public IBinder asBinder() {
            return null;
        }

        @Override
        public void cancel(String packageName, int id, String tag) throws RemoteException {
        }

        @Override
        public void cancelAll(String packageName) throws RemoteException {
        }

        @Override
        public void notify(String packageName, int id, String tag, Notification notification) throws RemoteException {
        }
    }


    abstract class Stub extends Binder implements NotificationSideChannel {
        /**
         * Proxy sends these codes and onTransact dispatches on them.
         */
        public static final int TRANSACTION_cancel = 2;
        public static final int TRANSACTION_cancelAll = 3;
        public static final int TRANSACTION_notify = 1;

        public static class Proxy implements NotificationSideChannel {
            /**
             * The Binder of the serving side. Every call is sent through it, and asBinder hands it
             * back.
             */
            public IBinder remote;

            public Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public void cancel(String packageName, int id, String tag) throws RemoteException {
                // Parcel.obtain takes a pooled parcel. The finally block returns it with recycle
                // even when transact throws.
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Arguments are written as package name, id, tag, which is the order
                    // onTransact reads them for TRANSACTION_cancel.
                    data.writeString(packageName);
                    data.writeInt(id);
                    data.writeString(tag);
                    // FLAG_ONEWAY with no reply parcel: the call returns without waiting and
                    // remote failures are not reported back.
                    this.remote.transact(TRANSACTION_cancel, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void cancelAll(String packageName) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(packageName);
                    this.remote.transact(TRANSACTION_cancelAll, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            public String getDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void notify(String packageName, int id, String tag, Notification notification) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(packageName);
                    data.writeInt(id);
                    data.writeString(tag);
                    // The Notification is preceded by a presence int of 1 or 0. A null
                    // notification is sent as a lone 0 and arrives as null.
                    ParcelHelper.writeParcelable(data, notification, 0);
                    this.remote.transact(TRANSACTION_notify, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }
        }

        public Stub() {
            // attachInterface registers this object under DESCRIPTOR, so queryLocalInterface in
            // asInterface finds it in the same process and no Proxy is created.
            attachInterface(this, DESCRIPTOR);
        }

        public static NotificationSideChannel asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            // A local interface that is not a NotificationSideChannel also gets a Proxy, so the
            // caller always receives this type.
            return (local == null || !(local instanceof NotificationSideChannel)) ? new Proxy(binder) : (NotificationSideChannel) local;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Call codes must start with the interface token. The descriptor query below lies
            // above their range and is answered without one.
            if (code >= IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION) {
                data.enforceInterface(DESCRIPTOR);
            }
            if (code == IBinder.INTERFACE_TRANSACTION) {
                // Answers the descriptor query, letting a client check which interface this binder
                // implements.
                reply.writeString(DESCRIPTOR);
                return true;
            }
            if (code == TRANSACTION_notify) {
                // Reads the arguments in the order Proxy wrote them. The Notification is rebuilt
                // through Notification.CREATOR, or is null when the presence int is 0.
                notify(data.readString(), data.readInt(), data.readString(), (Notification) ParcelHelper.readParcelable(data, Notification.CREATOR));
                return true;
            }
            if (code == TRANSACTION_cancel) {
                cancel(data.readString(), data.readInt(), data.readString());
                return true;
            }
            if (code != TRANSACTION_cancelAll) {
                // Codes this interface does not define fall back to Binder's own handling.
                return super.onTransact(code, data, reply, flags);
            }
            cancelAll(data.readString());
            return true;
        }
    }

    class ParcelHelper {
        public static <T> T readNullableParcelable(Parcel parcel, Parcelable.Creator<T> creator) {
            // The leading int is the presence flag from writeNullableParcelable: nonzero means an
            // object follows, and 0 means null with nothing more to read.
            if (parcel.readInt() != 0) {
                return creator.createFromParcel(parcel);
            }
            return null;
        }

        /**
         * Untyped wrapper, so the caller casts the result, as onTransact does for Notification.
         */
        public static Object readParcelable(Parcel parcel, Parcelable.Creator creator) {
            return readNullableParcelable(parcel, creator);
        }

        public static <T extends Parcelable> void writeNullableParcelable(Parcel parcel, T parcelable, int flags) {
            if (parcelable != null) {
                parcel.writeInt(1);
                parcelable.writeToParcel(parcel, flags);
            } else {
                parcel.writeInt(0);
            }
        }

        public static void writeParcelable(Parcel parcel, Parcelable parcelable, int flags) {
            writeNullableParcelable(parcel, parcelable, flags);
        }
    }
}
