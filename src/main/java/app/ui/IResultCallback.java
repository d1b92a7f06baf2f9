/*
 * Declares an IInterface callback with result and warning methods. Each method takes a name, a
 * Bundle and a receiver, and may throw RemoteException.
 */
package app.ui;

import android.os.Bundle;
import android.os.IInterface;
import android.os.RemoteException;

public interface IResultCallback extends IInterface {
    void onResult(String name, Bundle bundle, RemoteResultReceiver receiver) throws RemoteException;

    void onWarning(String name, Bundle bundle, RemoteResultReceiver receiver) throws RemoteException;
}
