// Stand-in for the capture agent that loads the plug-in, a host program that cannot be had:
// the event that tells the agent's dashboard how a capture session is going.
package com.obmevan.agents.configuration_module.model.vos.events.internal;

import com.obmevan.agents.bridge.model.MediaProcessingModule;
import com.obmevan.agents.configuration_module.model.vos.capture.MediaPackage;

public class CaptureStatusEvent {

    private final MediaPackage _mediaPackage;
    private final MediaProcessingModule.Session.STATE _sessionState;
    private final MediaProcessingModule.Session.NodeState _nodeState;

    public CaptureStatusEvent(MediaPackage mediaPackage, MediaProcessingModule.Session.STATE sessionState,
                              MediaProcessingModule.Session.NodeState nodeState) {
        _mediaPackage = mediaPackage;
        _sessionState = sessionState;
        _nodeState = nodeState;
    }

    @Override
    public String toString() {
        return "CaptureStatusEvent(" + _mediaPackage + ", session " + _sessionState + ", " + _nodeState + ")";
    }
}
