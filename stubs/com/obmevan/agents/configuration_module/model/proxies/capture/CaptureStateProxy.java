// Stand-in for the capture agent that loads the plug-in, a host program that cannot be had:
// the agent's record of its capture sessions and their states.
package com.obmevan.agents.configuration_module.model.proxies.capture;

import com.obmevan.agents.bridge.model.MediaProcessingModule;
import com.obmevan.agents.configuration_module.model.vos.capture.CaptureRequest;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import org.puremvc.java.multicore.patterns.proxy.Proxy;

public class CaptureStateProxy extends Proxy {

    public static final String NAME = CaptureStateProxy.class.getName();

    private final CaptureState _captureState = new CaptureState();

    public CaptureStateProxy() {
        super(NAME);
    }

    public CaptureState getCaptureState() {
        return _captureState;
    }

    public static class CaptureState {
        private static final Logger LOGGER = Logger.getLogger(CaptureState.class.getName());

        private final Map<CaptureRequest, MediaProcessingModule.Session.STATE> _states = new ConcurrentHashMap<>();

        public void add(CaptureRequest request, MediaProcessingModule.Session session) {
            _states.put(request, session.getState());
            LOGGER.info(request + " added: " + session.getState());
        }

        /** Changes only a request that has been added. */
        public void update(CaptureRequest request, MediaProcessingModule.Session.STATE state) {
            if (_states.replace(request, state) != null) {
                LOGGER.info(request + " is now " + state);
            }
        }
    }
}
