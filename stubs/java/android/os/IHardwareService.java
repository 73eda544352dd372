package android.os;

/**
 * Stand-in for Android's hidden framework interface {@code android.os.IHardwareService}, which no public
 * android.jar holds. It is here only so that PhotographAcitivty compiles: its one caller, the never-called
 * setFlashlightEnabled, gets the service through android.os.ServiceManager by reflection.
 */
public interface IHardwareService extends IInterface {

    void setFlashlightEnabled(boolean on) throws RemoteException;

    abstract class Stub {
        /** The binder of the "hardware" service as the interface; null for a null binder. */
        public static IHardwareService asInterface(final IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface("android.os.IHardwareService");
            if (local instanceof IHardwareService) {
                return (IHardwareService) local;
            }
            return new IHardwareService() {
                @Override
                public void setFlashlightEnabled(boolean on) throws RemoteException {
                    Parcel data = Parcel.obtain();
                    try {
                        data.writeInterfaceToken("android.os.IHardwareService");
                        data.writeInt(on ? 1 : 0);
                        binder.transact(IBinder.FIRST_CALL_TRANSACTION, data, null, 0);
                    } finally {
                        data.recycle();
                    }
                }

                @Override
                public IBinder asBinder() {
                    return binder;
                }
            };
        }
    }
}
