/*
 * Stand-in for HTC's CertInfo (a device API no registry serves): a certificate to install, with
 * its name, three integer settings and its data.
 */
package com.htc.app.admin;

public class CertInfo {

    private final String name;
    private final int type;
    private final int option1;
    private final int option2;
    private final byte[] data;

    public CertInfo(String name, int type, int option1, int option2, byte[] data) {
        this.name = name;
        this.type = type;
        this.option1 = option1;
        this.option2 = option2;
        this.data = data;
    }
}
