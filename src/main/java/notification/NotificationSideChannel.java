/*
 * Binder interface for sending a notification to another component. asInterface returns the
 * in-process implementation when the binder has one and otherwise wraps the binder in Proxy, which
 * writes the arguments into a Parcel and sends them as a one-way transaction. Both ends must agree
 * on the descriptor and field order.
 */
package notification;

import android.app.Notification;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public interface NotificationSideChannel extends IInterface {
    public static final String DESCRIPTOR = "android$support$v4$app$INotificationSideChannel".replace('$', '.');

    void postNotification(String packageName, int id, String tag, Notification notification) throws RemoteException;

    public static abstract class Stub extends Binder implements NotificationSideChannel {
        public static NotificationSideChannel asInterface(IBinder remote) {
            if (remote == null) {
                return null;
            }
            // A non-null local interface means the binder lives in this process, so calls skip
            // parceling.
            IInterface iInterface = remote.queryLocalInterface(DESCRIPTOR);
            if (iInterface == null || !(iInterface instanceof NotificationSideChannel)) {
                return new Proxy(remote);
            }
            return (NotificationSideChannel)iInterface;
        }

        private static class Proxy implements NotificationSideChannel {
            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public void postNotification(String packageName, int id, String tag, Notification notification) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(packageName);
                    data.writeInt(id);
                    data.writeString(tag);
                    ParcelableHelper.writeParcelable(data, notification, 0);

                    // Code 1 with FLAG_ONEWAY returns without waiting and gets no reply, hence the
                    // null reply parcel.
                    remote.transact(1, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    // Recycled in finally so the parcel goes back to the pool even when transact
                    // throws.
                    data.recycle();
                }
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }
        }
    }

    abstract class ParcelableHelper {
        // Writes a presence flag, then the parcelable if it is not null
        private static void writeParcelable(Parcel parcel, Parcelable parcelable, int parcelableFlags) {
            // A null notification writes just 0; otherwise 1 precedes its fields.
            if (parcelable != null) {
                parcel.writeInt(1);
                parcelable.writeToParcel(parcel, parcelableFlags);
            } else {
                parcel.writeInt(0);
            }
        }
    }
}
