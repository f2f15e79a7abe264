package com.zeus.user.api.entity;

/**
 * Player data the game hands to the channel (passed through unchanged).
 */
public class ExtraPlayerInfo {
}
