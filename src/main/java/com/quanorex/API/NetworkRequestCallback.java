package com.quanorex.API;

/**
 * Provides a callback interface to responses for network requests.
 */

public interface NetworkRequestCallback {
    void onResponse(String title, String message);
    void onErrorResponse(String title, String message);
    /**
     * Kept apart from errors; callers here pass it to handleUnauthorizedResponse.
     */
    void onUnauthorizedResponse();
}
