/*
 * Stand-in for the device's package installer session, in the host that Robolectric plays: its own
 * session shadow, but the bytes written into the session are kept, the size at fsync is noted, and
 * commit only holds the status receiver, so the host answers as the installer and the user would.
 */
package device;

import android.content.IntentSender;
import android.content.pm.PackageInstaller;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPackageInstaller;

@Implements(PackageInstaller.Session.class)
public class InstallerSession extends ShadowPackageInstaller.ShadowSession {
    public final ByteArrayOutputStream received = new ByteArrayOutputStream();
    public int fsynced = -1;
    public IntentSender statusReceiver;

    @Implementation
    @Override
    protected OutputStream openWrite(String name, long offsetBytes, long lengthBytes) {
        return received;
    }

    @Implementation
    @Override
    protected void fsync(OutputStream out) {
        fsynced = received.size();
    }

    @Implementation
    @Override
    protected void commit(IntentSender statusReceiver) {
        this.statusReceiver = statusReceiver;
    }
}
