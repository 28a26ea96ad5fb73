package com.lanmezo.crm;

import android.content.pm.PackageManager;

import com.google.firebase.messaging.RemoteMessage;
import com.valbenor.anruf.AnrufMessagingService;

/**
 * FCM-Empfaenger des CRM. Termin-Pushes werden hier behandelt; Anruf-Pushes
 * werden uebersprungen, wenn die Home-App installiert ist. Alles Uebrige
 * verarbeitet AnrufMessagingService.
 */
public class CrmMessagingService extends AnrufMessagingService {

    static final String HOME_APP = "com.lanmezo.app";

    @Override
    public void onMessageReceived(RemoteMessage message) {
        // Termin-Pushes: Erinnerung zeigen bzw. Widget auffrischen.
        if ("termin".equals(message.getData().get("typ")) && "erinnerung".equals(message.getData().get("aktion"))) {
            TerminWidgetRefreshWorker.erinnern(this, message.getData().get("id"),
                String.valueOf(message.getData().get("start")), "1".equals(message.getData().get("ganztag")));
            return;
        }
        if ("termin".equals(message.getData().get("typ"))) {
            TerminWidgetRefreshWorker.jetztAktualisieren(this,
                "neu".equals(message.getData().get("aktion")));
            return;
        }
        // Ist die Home-App auf dem Geraet installiert, zeigt sie die Anruf-Pushes;
        // hier werden sie dann nicht zusaetzlich gezeigt.
        boolean istAnruf = "anruf".equals(message.getData().get("typ"));
        // Only anruf pushes are dropped when the home app is installed; every other type still
        // goes to the parent class.
        if (istAnruf && homeAppInstalliert()) {
            return;
        }
        super.onMessageReceived(message);
    }

    private boolean homeAppInstalliert() {
        try {
            // NameNotFoundException is the only way this call reports that the package is not
            // installed.
            getPackageManager().getPackageInfo(HOME_APP, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
