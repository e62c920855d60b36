/*
 * Ant task that passes its image, server and credential attributes unchanged to the updater's fix
 * reinstallation and returns the resulting Status to the base class.
 */
package com.zallador.profile.updater.ant;

import com.zallador.profile.updater.Status;

public class ReinstallFixes extends AntSumTask {

    private String imageLocation;

    private String server;

    private String empowerUser;

    private String empowerPass;

    @Override
    public Status internalExecute() throws Exception {
        // Attributes not set in the build file stay null and are passed on as null.
        return profileUpdater.reinstallFixes(imageLocation, server, empowerUser, empowerPass);
    }

    public String getImageLocation() {
        return imageLocation;
    }

    public void setImageLocation(String imageLocation) {
        this.imageLocation = imageLocation;
    }

    public String getServer() {
        return server;
    }

    public void setServer(String server) {
        this.server = server;
    }

    public String getEmpowerUser() {
        return empowerUser;
    }

    public void setEmpowerUser(String empowerUser) {
        this.empowerUser = empowerUser;
    }

    public String getEmpowerPass() {
        return empowerPass;
    }

    public void setEmpowerPass(String empowerPass) {
        this.empowerPass = empowerPass;
    }

}
