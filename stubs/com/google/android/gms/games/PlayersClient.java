/*
 * Stand-in for the Play Games players client (see Games.java): the player id is derived from the
 * Google account id.
 */
package com.google.android.gms.games;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class PlayersClient {
    private final String accountId;

    PlayersClient(String accountId) {
        this.accountId = accountId;
    }

    public Task<String> getCurrentPlayerId() {
        return Tasks.forResult("g" + accountId);
    }
}
