package harness;

import android.os.IBinder;
import android.os.Messenger;
import android.os.Parcel;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host's side of a Messenger passed in a message to another process (a reply-to): it stays a
 * binder of the sending process, so messages sent back to it are parceled too (see
 * {@link Host.RemoteBinder}).
 */
@Implements(Messenger.class)
public class HostMessenger {

    @Implementation
    protected static Messenger readMessengerOrNullFromParcel(Parcel in) {
        IBinder binder = in.readStrongBinder();
        return binder == null ? null : new Messenger(new Host.RemoteBinder(binder));
    }
}
