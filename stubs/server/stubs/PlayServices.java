// Stand-in for Google Play services on the Robolectric device: the com.google.android.gms package, its IID
// receiver (com.google.iid.TOKEN_REQUEST) and its registration service (com.google.android.c2dm.intent.REGISTER),
// which issues the FCM token that Firebase Messaging asks for through play-services-cloud-messaging's
// MessengerIpcClient (bind, Message what=1).
package stubs;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import static org.robolectric.Shadows.shadowOf;

public final class PlayServices {
    static final String GMS = "com.google.android.gms", REGISTER = "com.google.android.c2dm.intent.REGISTER",
            SEND = "com.google.android.c2dm.permission.SEND";
    /** The tokens the registration service issued, in order. */
    public static final List<String> issued = new CopyOnWriteArrayList<>();

    /** Puts the package and its registration service on this test's device. */
    public static void install() {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo p = new PackageInfo();
        p.packageName = GMS;
        p.setLongVersionCode(243731000);
        p.applicationInfo = new ApplicationInfo();
        p.applicationInfo.packageName = GMS;
        p.requestedPermissions = new String[] {SEND};
        p.requestedPermissionsFlags = new int[] {PackageInfo.REQUESTED_PERMISSION_GRANTED};
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        pm.installPackage(p);
        ComponentName service = new ComponentName(GMS, GMS + ".gcm.RegisterService");
        pm.addServiceIfNotPresent(service);
        pm.addIntentFilterForService(service, new IntentFilter(REGISTER));
        ComponentName receiver = new ComponentName(GMS, GMS + ".iid.TokenRequestReceiver");
        pm.addReceiverIfNotPresent(receiver);
        pm.addIntentFilterForReceiver(receiver, new IntentFilter("com.google.iid.TOKEN_REQUEST"));
        Messenger messenger = new Messenger(new Handler(Looper.getMainLooper(), PlayServices::answer));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(REGISTER).setPackage(GMS), service, messenger.getBinder());
    }

    /** One request {what, arg1 = id, replyTo, data {pkg, oneWay, data}}: a token for a token request (scope "*"). */
    static boolean answer(Message m) {
        Bundle request = m.getData().getBundle("data"), out = new Bundle(), reply = new Bundle();
        if (m.getData().getBoolean("oneWay")) reply.putBoolean("ack", true);
        else if (m.what == 1 && request != null && "*".equals(request.getString("scope")) && request.getString("delete") == null) {
            // An FCM token: the installation ID, then a part made from the app, its sender and app ID, and a serial number.
            String token = request.getString("appid") + ":APA91b" + Integer.toHexString((m.getData().getString("pkg") + "|"
                    + request.getString("sender") + "|" + request.getString("gmp_app_id")).hashCode()) + "-" + (issued.size() + 1);
            issued.add(token);
            out.putString("registration_id", token);
        } else reply.putBoolean("unsupported", true);
        reply.putBundle("data", out);
        Message r = Message.obtain();
        r.arg1 = m.arg1;
        r.setData(reply);
        try { m.replyTo.send(r); } catch (RemoteException e) { throw new IllegalStateException(e); }
        return true;
    }
}
