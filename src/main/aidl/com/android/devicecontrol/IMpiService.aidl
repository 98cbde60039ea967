package com.android.devicecontrol;

/** Lets other applications control the TV over MPI through MpiService. */
interface IMpiService {
    boolean isConnected();
    void controlPower(boolean turnOn);
    void toggleMute();
    void volumeUp();
    void volumeDown();
}
