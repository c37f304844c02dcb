/*
 * Stand-in for the Samsung Knox SDK's ExchangeAccountPolicy (a device API no registry serves):
 * keeps the Exchange accounts it is given, each under an id of its own (counted from 1), and finds
 * them again by domain, user and server.
 */
package android.app.enterprise;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class ExchangeAccountPolicy {

    private static class Account {
        final String emailAddress;
        final String user;
        final String domain;
        final String serverAddress;

        Account(String emailAddress, String user, String domain, String serverAddress) {
            this.emailAddress = emailAddress;
            this.user = user;
            this.domain = domain;
            this.serverAddress = serverAddress;
        }
    }

    private final Map<Long, Account> accounts = new LinkedHashMap<>();
    private long nextId = 1;

    public long addNewAccount(String emailAddress, String user, String domain, String serverAddress, String password) {
        long id = nextId++;
        accounts.put(id, new Account(emailAddress, user, domain, serverAddress));
        return id;
    }

    /**
     * Of the detailed settings only the account's identity is kept.
     */
    public long addNewAccount(String displayName, String emailAddress, String user, String domain,
            int syncLookback, int syncInterval, boolean isDefault, String senderName, String protocolVersion,
            String signature, boolean emailNotificationVibrateAlways, boolean emailNotificationVibrateWhenSilent,
            String serverAddress, boolean useSSL, boolean useTLS, boolean acceptAllCertificates,
            String password, String serverPathPrefix, int peakStartTime, int peakEndTime, int peakDays,
            int offPeakSyncSchedule, int roamingSyncSchedule, int retrievalOption, int retrievalSize,
            int periodCalendar, boolean notify, int syncContacts, int syncCalendar,
            byte[] certificateData, String certificatePassword) {
        return addNewAccount(emailAddress, user, domain, serverAddress, password);
    }

    /**
     * Returns -1 if no account matches.
     */
    public long getAccountId(String domain, String user, String serverAddress) {
        for (Map.Entry<Long, Account> entry : accounts.entrySet()) {
            Account account = entry.getValue();
            if (equal(account.domain, domain) && equal(account.user, user) && equal(account.serverAddress, serverAddress)) {
                return entry.getKey();
            }
        }
        return -1;
    }

    public boolean deleteAccount(long accountId) {
        return accounts.remove(accountId) != null;
    }

    /**
     * On a device this tells the mail apps to reload their accounts; none listen here.
     */
    public void sendAccountsChangedBroadcast() {
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}
