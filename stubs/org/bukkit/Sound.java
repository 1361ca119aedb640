// A stand-in for the Bukkit API of Spigot 1.16: only what Speedrace2 calls.
package org.bukkit;

public enum Sound {
    BLOCK_ANVIL_PLACE,
    ENTITY_EXPERIENCE_ORB_PICKUP,
    UI_TOAST_CHALLENGE_COMPLETE
}
