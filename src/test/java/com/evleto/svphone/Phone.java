package com.evleto.svphone;

import com.evleto.svphone.telephony.VBRegistration;

import java.util.ArrayList;
import java.util.List;

import harness.Host;
import harness.World;

/**
 * The phone at home with a stored pairing, PhoneService started as the app's own code starts it,
 * and what its listeners heard.
 */
final class Phone implements PhoneService.CallStateListener, VBRegistrationListener {

    /** Call states, durations and cancellations, in the order heard, e.g. "ESTABLISHED null". */
    final List<String> calls = new ArrayList<>();
    final List<VBRegistrationState> states = new ArrayList<>();
    VBRegistration registration;

    /**
     * Starts the world and PhoneService and waits until the stored registration is registered.
     */
    static Phone registered() throws Exception {
        Phone phone = new Phone();
        World.start();
        phone.registration = World.stored();
        PhoneService.registerCallStateListener(phone);
        PhoneServiceBehaviorVB.registerVBRegistrationListener(phone);
        PhoneService.start(Host.app());
        Host.waitFor(() -> phone.states.contains(VBRegistrationState.CONNECTED));
        return phone;
    }

    /** The running PhoneService. */
    static PhoneService service() {
        return Host.service(PhoneService.class);
    }

    /**
     * Whether the engine got the JSON command (REGISTER, RESET_TRANSPORT) for this phone's
     * account, whose id is sip:user:password@base.
     */
    boolean engineGot(String command) throws Exception {
        String account = "sip:" + registration.sipusername() + ":" + registration.sippassword() + "@" + World.base.ip();
        return World.engineCommands().contains("{\"cid\":\"" + account + "\",\"cmd\":\"" + command + "\"");
    }

    @Override
    public void onCallStateChanged(PhoneService.CallState callState, String callRemoteNumber) {
        calls.add(callState + " " + callRemoteNumber);
    }

    @Override
    public void onCallDurationAvailable(PhoneService.CallState callState, long callDuration) {
        calls.add("DURATION " + callDuration);
    }

    @Override
    public void onCallCancelled(String callRemoteName, String callRemoteNumber) {
        calls.add("CANCELLED " + callRemoteNumber);
    }

    @Override
    public void onVBRegistrationChanged(VBRegistration vbRegistration, VBRegistrationState newState) {
        states.add(newState);
    }

    @Override
    public void onVBRegistrationRemoved(VBRegistration vbRegistration) {
    }
}
