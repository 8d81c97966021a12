/*
 * Code and message pair that createErrorJson turns into JSON.
 */
package com.ixreno.device;

class ErrorInfo {
    private String code;
    private String message;

    public ErrorInfo(String code, String message) {
        this.code = code;
        this.message = message;
    }

}
