/*
 * Stand-in for HTC's device policy manager (a device API no registry serves). On an HTC device it
 * is the DEVICE_POLICY_SERVICE itself, so it is a DevicePolicyManager; casting the
 * DEVICE_POLICY_SERVICE of any other device to it fails, as the code expects off HTC devices. A
 * host provides it by registering an instance for that service.
 * It keeps the Exchange accounts (by e-mail address), certificates and VPN configurations it is
 * given, lists each Exchange account among the device's accounts while it exists, and reports each
 * account change with the DPM_ERROR_STATUS broadcast: 1 added, 2 removed, -202 account already
 * exists, -203 no such account to delete.
 */
package android.app.admin;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;

import com.htc.app.admin.CertInfo;
import com.htc.app.admin.EasAccountInfo;
import com.htc.app.admin.VpnConfigInfo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class HtcIfDevicePolicyManager extends DevicePolicyManager {

    private static final String ACTION_DPM_ERROR_STATUS = "com.htc.app.admin.dpm.action.DPM_ERROR_STATUS";
    private static final String EXTRA_ERROR_CODE = "com.htc.app.admin.dpm.extra.ERROR_CODE";
    private static final int EAS_ACCOUNT_ADDED = 1;
    private static final int EAS_ACCOUNT_REMOVED = 2;
    private static final int EAS_ACCOUNT_EXISTS = -202;
    private static final int EAS_ACCOUNT_DELETE_FAILED = -203;
    private static final String EAS_ACCOUNT_TYPE = "com.htc.eas";

    private final Context context;
    private final Map<String, EasAccountInfo> easAccounts = new LinkedHashMap<>();
    private final List<CertInfo> certificates = new ArrayList<>();
    private final Map<String, VpnConfigInfo> vpnConfigs = new LinkedHashMap<>();

    public HtcIfDevicePolicyManager(Context context) {
        super(context, null);
        this.context = context;
    }

    public void addEasAccount(EasAccountInfo account) {
        if (easAccounts.containsKey(account.getEmailAddress())) {
            sendStatus(EAS_ACCOUNT_EXISTS);
            return;
        }
        easAccounts.put(account.getEmailAddress(), account);
        AccountManager.get(context).addAccountExplicitly(new Account(account.getEmailAddress(), EAS_ACCOUNT_TYPE), null, null);
        sendStatus(EAS_ACCOUNT_ADDED);
    }

    public void deleteEasAccount(String emailAddress) {
        if (easAccounts.remove(emailAddress) == null) {
            sendStatus(EAS_ACCOUNT_DELETE_FAILED);
            return;
        }
        AccountManager.get(context).removeAccountExplicitly(new Account(emailAddress, EAS_ACCOUNT_TYPE));
        sendStatus(EAS_ACCOUNT_REMOVED);
    }

    public void installCertification(CertInfo certInfo) {
        certificates.add(certInfo);
    }

    public void addVPN(VpnConfigInfo vpnConfig) {
        vpnConfigs.put(vpnConfig.getConfigId(), vpnConfig);
    }

    public void deleteVPN(VpnConfigInfo vpnConfig) {
        vpnConfigs.remove(vpnConfig.getConfigId());
    }

    private void sendStatus(int errorCode) {
        Intent intent = new Intent(ACTION_DPM_ERROR_STATUS);
        intent.putExtra(EXTRA_ERROR_CODE, errorCode);
        context.sendBroadcast(intent);
    }
}
