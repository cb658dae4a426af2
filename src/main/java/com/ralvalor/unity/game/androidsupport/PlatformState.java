package com.ralvalor.unity.game.androidsupport;

/**
 * Platform state passed from Unity to setPlatformState; the ad manager ignores it by design.
 */
public class PlatformState {
}
