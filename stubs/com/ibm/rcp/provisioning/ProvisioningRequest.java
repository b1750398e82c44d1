package com.ibm.rcp.provisioning;

/**
 * Stand-in for the RCP provisioning request: a feature to install from an update site, or to
 * uninstall.
 */
public class ProvisioningRequest {
    private String _id;
    private String _version;
    private String _match;
    private String _action;
    private String _url;

    public String getId() {
        return _id;
    }

    public void setId(String id) {
        _id = id;
    }

    public String getVersion() {
        return _version;
    }

    public void setVersion(String version) {
        _version = version;
    }

    /** perfect, equivalent, compatible or greaterOrEqual; none means perfect. */
    public String getMatch() {
        return _match;
    }

    public void setMatch(String match) {
        _match = match;
    }

    /** install or uninstall. */
    public String getAction() {
        return _action;
    }

    public void setAction(String action) {
        _action = action;
    }

    /** The update site of an install. */
    public String getUrl() {
        return _url;
    }

    public void setUrl(String url) {
        _url = url;
    }
}
