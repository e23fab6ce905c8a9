package com.daldavel.peppermint;

import com.prilerex.hivecore.Logger;

public class PeppermintLog {
    public void setLogged(boolean enable) {
        Logger.INSTANCE.setLogEnable(enable);
    }
}
