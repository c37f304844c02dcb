/*
 * Stand-in for the Samsung Knox SDK's ApnSettingsPolicy (a device API no registry serves): keeps
 * the APNs it is given, each under an id of its own (counted from 1), and which one is preferred.
 * The device starts with no APNs.
 */
package android.app.enterprise;

import java.util.ArrayList;
import java.util.List;

public class ApnSettingsPolicy {

    private final List<ApnSettings> apns = new ArrayList<>();
    private long nextId = 1;
    private long preferredApnId = -1;

    public List<ApnSettings> getApnList() {
        return new ArrayList<>(apns);
    }

    /**
     * Returns the new APN's id, which is also set on the given settings.
     */
    public long createApnSettings(ApnSettings apnSettings) {
        apnSettings.id = nextId++;
        apns.add(apnSettings);
        return apnSettings.id;
    }

    /**
     * Replaces the APN with the settings' id; false if there is none.
     */
    public boolean updateApnSettings(ApnSettings apnSettings) {
        int index = indexOf(apnSettings.id);
        if (index < 0) {
            return false;
        }
        apns.set(index, apnSettings);
        return true;
    }

    public boolean setPreferredApn(long apnId) {
        if (indexOf(apnId) < 0) {
            return false;
        }
        preferredApnId = apnId;
        return true;
    }

    public boolean deleteApn(long apnId) {
        int index = indexOf(apnId);
        if (index < 0) {
            return false;
        }
        apns.remove(index);
        if (preferredApnId == apnId) {
            preferredApnId = -1;
        }
        return true;
    }

    private int indexOf(long apnId) {
        for (int i = 0; i < apns.size(); i++) {
            if (apns.get(i).id == apnId) {
                return i;
            }
        }
        return -1;
    }
}
