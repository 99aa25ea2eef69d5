package com.cyvitra.textdrive;

@SuppressWarnings("ALL")
public class SupportedAppModel {

    public String appName;
    public String appPackage;

    /* whether the app not only supports notification read out, but also has the Reply action embedded in it's message window */
    public Boolean supportsReply;
    public Boolean supportsRead;
    public String id;
    public Boolean isEmailClient;
    public int logo;

    public SupportedAppModel(String name, String pack, Boolean reply, Boolean read, Boolean emailClient, int logoInt) {

        this.appName = name;
        this.appPackage = pack;
        this.supportsReply = reply;
        this.supportsRead = read;
        this.id = pack;
        this.isEmailClient = emailClient;
        this.logo = logoInt;
    }
}
