/*
 * Base class for Ant tasks that run one profile updater action. Each concrete task's attributes
 * reach the inherited setters before execute runs. execute builds a ProfileUpdater from
 * installDir, sumDir and the strict-mode flag, and routes its log output through Ant's log at the
 * level toAntLevel maps. It then runs the subclass hook and writes the success flag and message
 * into the project properties named by result and message. An exception anywhere in this path is
 * caught and reported as a failure instead of failing the build.
 */
package com.zallador.profile.updater.ant;

import com.zallador.profile.updater.ProfileUpdater;
import com.zallador.profile.updater.Status;
import com.zallador.profile.updater.utils.ProfileUpdaterUtils.LogConsumer;
import com.zallador.profile.updater.utils.ProfileUpdaterUtils.LogConsumer.LogLevel;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;

public abstract class AntSumTask extends Task {

    protected String installDir;
    protected String sumDir;
    protected String enforceStrictMode;
    protected String result;
    protected String message;

    protected ProfileUpdater profileUpdater;

    @Override
    public void execute() throws BuildException {
        boolean success = false;
        String statusMessage = "";
        try {
            // The lambda's message parameter is the log text and shadows the message field only
            // inside the lambda.
            LogConsumer<String, Throwable> antLogConsumer = (level, message, throwable) -> log(message, throwable, toAntLevel(level));
            // if not set, set it to false per default
            boolean enforceStrictMode = false;
            if (this.enforceStrictMode != null) {
                // parseBoolean yields true only for "true" in any case, so "yes" or "1" turn
                // strict mode off.
                enforceStrictMode = Boolean.parseBoolean(this.enforceStrictMode);
            }
            // Assigned before internalExecute runs, so subclasses can rely on profileUpdater being
            // set inside the hook.
            profileUpdater = new ProfileUpdater(installDir, sumDir, enforceStrictMode, antLogConsumer);
            Status status = internalExecute();
            success = status.isSuccess();
            statusMessage = status.getMessage();
        } catch (Exception e) {
            // A construction failure and a failure inside the hook both end here, so the result
            // property becomes "false" either way.
            log("There is an issue while executing the Ant task", e, Project.MSG_ERR);
            success = false;
            statusMessage = e.getMessage();
        }
        // Ant's setNewProperty does not overwrite a property that already exists, so a second run
        // in one project keeps the first values.
        getProject().setNewProperty(result, Boolean.toString(success));
        getProject().setNewProperty(message, statusMessage);
    }

    /**
     * Subclass hook; the returned Status supplies both the success flag and the message property.
     */
    protected abstract Status internalExecute() throws Exception;

    public String getInstallDir() {
        return installDir;
    }

    public void setInstallDir(String installDir) {
        this.installDir = installDir;
    }

    public String getSumDir() {
        return sumDir;
    }

    public void setSumDir(String sumDir) {
        this.sumDir = sumDir;
    }

    public String getEnforceStrictMode() {
        return enforceStrictMode;
    }

    public void setEnforceStrictMode(String enforceStrictMode) {
        this.enforceStrictMode = enforceStrictMode;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * A null level makes the switch throw NullPointerException; the default branch is reached only
     * by constants beyond the five listed.
     */
    public static int toAntLevel(LogLevel internalLevel) {
        switch (internalLevel) {
            case VERBOSE:
                return Project.MSG_VERBOSE;
            case DEBUG:
                return Project.MSG_DEBUG;
            case INFO:
                return Project.MSG_INFO;
            case WARN:
                return Project.MSG_WARN;
            case ERROR:
                return Project.MSG_ERR;
            default:
                return Project.MSG_INFO;
        }
    }

}
