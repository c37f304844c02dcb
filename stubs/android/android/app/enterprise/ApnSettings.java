/*
 * Stand-in for the Samsung Knox SDK's ApnSettings (a device API no registry serves): the settings
 * of one access point name.
 */
package android.app.enterprise;

public class ApnSettings {

    public long id;
    public String name;
    public String apn;
    public String user;
    public String password;
    public int authType;
    public String proxy;
    public int port;
    public String mcc;
    public String mnc;
    public String type;
    public String mmsPort;
    public String mmsc;
    public String mmsProxy;
    public String server;
}
