/*
 * Adds an Exchange account described by an AndroidEmailConfiguration through the Samsung
 * ExchangeAccountPolicy, and removes such accounts singly or for every configuration stored by
 * PreferenceEdit. setExchangeAccount uses the long addNewAccount overload when a first specific
 * configuration exists, and the five-argument overload otherwise. Both a successful add and a
 * successful delete send the accounts-changed broadcast. removeAllExchangeAccounts delegates each
 * stored configuration to removeExchangeAccount.
 */
package com.telledex.android.mdm.controller;

import android.annotation.SuppressLint;
import android.app.enterprise.EnterpriseDeviceManager;
import android.app.enterprise.ExchangeAccountPolicy;
import android.content.Context;

import com.telledex.android.mdm.rest.parsedobjs.ErrorCode;
import com.telledex.android.mdm.results.AndroidJobstepResult;
import com.telledex.android.sharedlib.DataTransferObjects.Exchange.AndroidEmailConfiguration;
import com.telledex.android.sharedlib.DataTransferObjects.Exchange.AndroidExchangeSetting;
import com.telledex.android.sharedlib.DataTransferObjects.Exchange.SSExchangeSpecificConfiguration;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressLint("all")
public class SamsungEmailController
{
    private Logger logger;

    public SamsungEmailController()
    {
        logger = LoggerFactory.getLogger(SamsungEmailController.class);
    }

    /**
     * Returns null on success. Returns an UnableToAddExchangeAccount result with an empty message
     * when the returned id is negative or any exception is thrown; the exception is logged, not
     * rethrown.
     */
    public AndroidJobstepResult setExchangeAccount(final Context context, AndroidEmailConfiguration emailConfiguration)
    {
        EnterpriseDeviceManager edm = (EnterpriseDeviceManager) context
                .getSystemService("enterprise_policy");

        ExchangeAccountPolicy exchangeAccountPolicy = edm.getExchangeAccountPolicy();

        long exchangeId = -1;
        AndroidExchangeSetting exchangeSetting = emailConfiguration.getExchangeSetting();

        try
        {
            // These three conditions guard get(0) against a null list, an empty list and a null
            // first element. If any of them fails, the short overload is used instead.
            if(emailConfiguration.getSpecificConfigurations() != null &&
                    emailConfiguration.getSpecificConfigurations().size() > 0 &&
                    emailConfiguration.getSpecificConfigurations().get(0) != null)
            {
                //only the first specific configuration is used
                SSExchangeSpecificConfiguration ssExchangeSpecificConfiguration =
                        (SSExchangeSpecificConfiguration) emailConfiguration.getSpecificConfigurations().get(0);

                // getSyncInterval is passed in two positions, and the boolean contact and calendar
                // flags are converted to 1 or 0. The literal numbers, false and nulls are fixed
                // for every account, whatever the configuration holds.
                exchangeId = exchangeAccountPolicy
                        .addNewAccount(
                                exchangeSetting.getExchangeDisplayName(),
                                exchangeSetting.getExchangeEmailAddress(),
                                exchangeSetting.getExchangeUsername(),
                                exchangeSetting.getExchangeDomain(),
                                ssExchangeSpecificConfiguration.getSyncLookback(),
                                ssExchangeSpecificConfiguration.getSyncInterval(),
                                ssExchangeSpecificConfiguration.isDefault(),
                                null,
                                ssExchangeSpecificConfiguration.getProtocolVersion(),
                                ssExchangeSpecificConfiguration.getSignature(),
                                ssExchangeSpecificConfiguration.getEmailNotificationVibrate(),
                                false,
                                exchangeSetting.getExchangeServerAddress(),
                                exchangeSetting.isSslEncryption(),
                                ssExchangeSpecificConfiguration.isUseTLS(),
                                ssExchangeSpecificConfiguration.isAcceptAllCertificates(),
                                exchangeSetting.getExchangePassword(),
                                null,
                                480,
                                1020,
                                62,
                                ssExchangeSpecificConfiguration.getSyncInterval(),
                                ssExchangeSpecificConfiguration.getRoamingSyncSchedule(),
                                1,
                                ssExchangeSpecificConfiguration.getRetrivalSize(),
                                ssExchangeSpecificConfiguration.getPeriodCalendar(),
                                ssExchangeSpecificConfiguration.isNotify(),
                                ssExchangeSpecificConfiguration.getSyncContacts() ? 1 : 0,
                                ssExchangeSpecificConfiguration.getSyncCalendar() ? 1 : 0,
                                exchangeSetting.getCertificate_data(),
                                exchangeSetting.getCertificate_password());
            }
            else
            {
                //we use the old method - without any other configuration then user paramteres

                exchangeId = exchangeAccountPolicy.addNewAccount(
                        exchangeSetting.getExchangeEmailAddress(),
                        exchangeSetting.getExchangeUsername(),
                        exchangeSetting.getExchangeDomain(),
                        exchangeSetting.getExchangeServerAddress(),
                        exchangeSetting.getExchangePassword());
            }

            // Zero and any positive id count as success. The initial -1 is only kept if neither
            // overload assigns a value.
            if (exchangeId >= 0)
            {
                logger.info("Exchange account installed");

                //notify about the changed accounts
                exchangeAccountPolicy.sendAccountsChangedBroadcast();
                // The broadcast is sent only on success, just before returning null.
                return null;

            }
            else
            {
                logger.error("Exchange account not installed");
            }
        } catch (Exception e)
        {
            logger.error("Error while trying to add exchange account", e);
        }
        return new AndroidJobstepResult(ErrorCode.UnableToAddExchangeAccount, "");
    }

    /**
     * The account is found by domain, username and server address; the email address is used only
     * in log messages. Returns true only when an account is found and deleted. An account that is
     * not found, or any exception, yields false.
     */
    public boolean removeExchangeAccount(Context context, AndroidEmailConfiguration emailConfiguration)
    {
        boolean isSuccessful = false;

        AndroidExchangeSetting exchangeSetting = emailConfiguration.getExchangeSetting();

        EnterpriseDeviceManager edm = (EnterpriseDeviceManager) context
                .getSystemService("enterprise_policy");

        ExchangeAccountPolicy exchangeAccountPolicy = edm.getExchangeAccountPolicy();

        try
        {
            long accountId = exchangeAccountPolicy.getAccountId(exchangeSetting.getExchangeDomain(),
                    exchangeSetting.getExchangeUsername(), exchangeSetting.getExchangeServerAddress());

            // A negative id means no matching account exists, which is logged at info level rather
            // than as an error.
            if (accountId >= 0 )
            {
                logger.debug("Removing Exchange Account " + exchangeSetting.getExchangeEmailAddress());
                if (exchangeAccountPolicy.deleteAccount(accountId))
                {
                    isSuccessful = true;
                    exchangeAccountPolicy.sendAccountsChangedBroadcast();
                    logger.info(String.format("successfully removed e-mail configuration %s",
                            exchangeSetting.getExchangeEmailAddress()));
                }
                else
                {
                    logger.error("Exchange account " + exchangeSetting.getExchangeEmailAddress() + " was found but could not be removed");
                }
            }
            else
            {
                //the account was removed by user or the exchange account is not installed on users device
                logger.info("Exchange account " + exchangeSetting.getExchangeEmailAddress()
                        + " not found. Could not be removed");
            }
        } catch (Exception e)
        {
            logger.error(String
                    .format("Exception while trying to remove exchange account %s",
                            exchangeSetting.getExchangeEmailAddress()),
                    e);
        }

        return isSuccessful;
    }

    /**
     * Removes accounts for every stored configuration, ignoring each result. A null entry throws
     * in removeExchangeAccount before its own try block; the catch here absorbs that so the
     * remaining configurations are still attempted.
     */
    public void removeAllExchangeAccounts(Context context)
    {
        ArrayList<AndroidEmailConfiguration> configs = PreferenceEdit.getInstance(context).getEmailProfileEntries();
        if(configs == null || configs.isEmpty())
            return;

        SamsungEmailController controller = new SamsungEmailController();
        for(AndroidEmailConfiguration config : configs)
        {
            try
            {
                controller.removeExchangeAccount(context, config);
            }
            catch(Exception e){};
        }
    }

}
