/*
 * Holds the four settings that become the file server's command-line arguments: port, edit and
 * create permissions, and the directory scope. MainActivity loads it from preferences, edits it,
 * and passes the same object to the service. Fields stay at zero, false and null until a setter
 * runs.
 */
package com.melnevel.filemanagerserver;

public class FileManagerConfiguration
{
    private int port;
    private boolean allowEdit;
    private boolean allowNew;
    /**
     * Absolute directory path passed as the --scope argument. It is not validated here, so any
     * text entered in settings is used as is.
     */
    private String scope;

    public int getPort()
    {
        return port;
    }

    public void setPort(int port)
    {
        this.port = port;
    }

    public boolean isAllowEdit()
    {
        return allowEdit;
    }

    public void setAllowEdit(boolean allowEdit)
    {
        this.allowEdit = allowEdit;
    }

    public boolean isAllowNew()
    {
        return allowNew;
    }

    public void setAllowNew(boolean allowNew)
    {
        this.allowNew = allowNew;
    }

    public String getScope()
    {
        return scope;
    }

    public void setScope(String scope)
    {
        this.scope = scope;
    }
}
