// Stand-in for the capture agent that loads the plug-in, a host program that cannot be had:
// a request to capture, the key under which the capture state records a session.
package com.obmevan.agents.configuration_module.model.vos.capture;

public class CaptureRequest {

    private final String _title;
    private final String _templateID;
    private String _mediaPackageID;

    public CaptureRequest(String title, String templateID) {
        _title = title;
        _templateID = templateID;
    }

    public void setMediaPackageID(String mediaPackageID) {
        _mediaPackageID = mediaPackageID;
    }

    @Override
    public String toString() {
        return "CaptureRequest(" + _title + ", template " + _templateID + ", media package " + _mediaPackageID + ")";
    }
}
