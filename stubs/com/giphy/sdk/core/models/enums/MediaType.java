package com.giphy.sdk.core.models.enums;

/**
 * Stand-in for the Giphy SDK's media types. The served core 1.0.2 knows only gifs and stickers; the chat's Giphy
 * panel also asks for emoji and text, which only newer, unserved versions have. This enum replaces the served one
 * (the build leaves its class out); the served client asks its sticker endpoint for stickers and its gif endpoint for
 * every other type.
 */
public enum MediaType {
    gif,
    sticker,
    emoji,
    text
}
