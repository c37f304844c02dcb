/*
 * Configuration job step wrapping a certificate configuration, set and read through its getter and
 * setter.
 */
package com.telledex.android.mdm.rest.parsedobjs.jobsteps.configuration;

import com.telledex.android.mdm.rest.DataTransferObjects.GenericCertificateConfiguration;
import com.telledex.android.mdm.rest.parsedobjs.jobsteps.JobstepConfiguration;

public class JobstepCertificateInstallation extends JobstepConfiguration {
    public static final String JobStepType = "CertificateInstallation";
    private GenericCertificateConfiguration genericCertificateConfiguration;

    public GenericCertificateConfiguration getGenericCertificateConfiguration() {
        return genericCertificateConfiguration;
    }

    public void setGenericCertificateConfiguration(GenericCertificateConfiguration genericCertificateConfiguration) {
        this.genericCertificateConfiguration = genericCertificateConfiguration;
    }

    /**
     * Always returns null, so callers get no uninstall string from this step.
     */
    @Override
    public String getUninstallStringFromEntry() {
        return null;
    }

    /**
     * Returns the CertificateInstallation constant declared above.
     */
    @Override
    public String getJobStepType() {
        return JobStepType;
    }
}
